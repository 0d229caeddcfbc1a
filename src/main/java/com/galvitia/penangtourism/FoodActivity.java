/*
 * Shows a food guide page as a local HTML file in a WebView and fetches the content package when
 * it is missing. initWebview reads a cached JSON record from the t_aboutpenang table and turns
 * each entry's "Food" URL into a folder name under external storage. It then either loads
 * Food.html from that folder or starts downloadZipFile, which streams the zip on a worker thread,
 * unzips it on another thread and loads the page on the UI thread. Three seconds after initWebview
 * runs, a refresh request may be sent; onTaskDone stores a newer response and calls initWebview
 * again. The volatile run flag is shared between the UI thread and the download threads to start,
 * skip or stop downloads.
 */
package com.galvitia.penangtourism;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Downloader;
import utils.Globarvar;
import utils.UnzipAssets;
import utils.ZRService;

/**
 * Receives the results of the refresh request through onTaskDone and onError, matched by protocol
 * name.
 */
public class FoodActivity extends Activity implements ZRService.OnTaskDoneListener {

	/**
	 * Progress dialog shared by initWebview, the download thread and its UI callbacks; the unzip
	 * step replaces it with a new dialog, so later reads of this field see the unzip dialog.
	 */
	ProgressDialog dialog;
	/**
	 * True while a download is wanted. It is written on the UI thread by initWebview and the
	 * cancel button and read in the worker's loops, hence volatile; completion, failure and cancel
	 * all clear it.
	 */
	volatile boolean run=false;
	/**
	 * Bytes written so far; the worker updates it and the posted progress runnable reads it.
	 */
	private int fileSize=0;
	private int maxSize=0;
	/**
	 * True between onResume and onStop, so the delayed refresh sends nothing once the activity has
	 * stopped.
	 */
	private boolean bln_Active				= false;
	
	private WebView webView;
	private RelativeLayout rl_Loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature request is rejected.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_food);
		
		// init runs first because initWebview uses webView and, through showLoading, rl_Loading.
		init();
		initWebview();
		MyActivity.gv.sendAnalyticsTracker(this, "Guide : About Penang : Food");
	}
	
	private void init(){
		rl_Loading = (RelativeLayout)findViewById(R.id.rl_Loading);
		rl_Loading.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Swallows clicks so views under the loading overlay stay untouched
			}
		});
		webView = (WebView) findViewById(R.id.webview);
		
		ImageView imgBackButton = (ImageView)findViewById(R.id.img_back);
		imgBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
		
		ImageView imgHome = (ImageView)findViewById(R.id.img_home);
		imgHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Triggers the home action on the main screen's view, then closes this screen.
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
	}
	
private void initWebview(){
	Cursor cursor_about_penang = MyActivity.dbw.readDB("t_aboutpenang");
	
	// An empty table means no cached data; the else branch fetches it, and onTaskDone stores it
	// and calls this method again.
	if (cursor_about_penang.getCount()>0) {
		cursor_about_penang.moveToFirst();
		try {
			String info = cursor_about_penang.getString(cursor_about_penang
					.getColumnIndex("informationJason"));
			
			Log.v("INFO",""+info);
			
			JSONObject jsonObject = new JSONObject(info);
			JSONArray arr = jsonObject.getJSONArray("Data");
			
			Log.v("INFO", "news got ="+arr.length());
			
			// Every entry is checked. Once one download starts, run is true, so later missing
			// entries start none.
			for (int i = 0; i < arr.length(); i++) {
				JSONObject introduction_obj = new JSONObject(arr.getString(i));
				
				String url_zip = introduction_obj.get("Food").toString();
				
				String [] tmp_url = MyActivity.function.Split(url_zip, "/");
				
				String [] tmp_gettimestap = MyActivity.function.Split(tmp_url[tmp_url.length-1], ".");
					
				String url = Environment.getExternalStorageDirectory().toString() + "/html_penang/"
				+ tmp_gettimestap[0] + "/unzip/Food/Food.html";
				
				File file = new File(url);
				
				if (file.exists()) {

					
					Log.v("INFO","have file");
					
					webView.clearView();
					// JavaScript and file access are on so the local page runs; pages loaded from
					// file URLs are denied access to other file URLs and to other origins.
					webView.getSettings().setJavaScriptEnabled(true);
				    webView.getSettings().setAllowFileAccess(true);
				    webView.getSettings().setAllowContentAccess(true);
					webView.getSettings().setAllowFileAccessFromFileURLs(false);                     
					webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
					webView.loadUrl("file://"+ url);

				    
					// Links clicked in the page open in this WebView, because the client loads
					// them itself and returns true; load errors are ignored.
					webView.setWebViewClient(new WebViewClient() {
						
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return true;
						}
						
						@Override
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
						}
					});
					
				} else if (!run) { // a download already under way is not started twice
					dialog = new ProgressDialog(FoodActivity.this);
					dialog.setMessage("Loading...");
					dialog.setCancelable(false);
					
					// Cancel clears run, which ends the worker's read loop and outer loop, then
					// deletes the partly written folder and logs whether it is gone.
					dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
								
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							run = false;
							
							File file = new File(Environment.getExternalStorageDirectory().toString() + "/html_penang/"+ tmp_gettimestap[0]);
							
							if (file.exists()) {
								MyActivity.function.deleteRecursive(file);
							}
							
							File checkfolder = new File(Environment
									.getExternalStorageDirectory()
									.toString()
									+ "/html_penang/"
									+tmp_gettimestap[0]);
							if (checkfolder.exists()) {
								
								Log.v("ID","failed");
									
							}else{
								Log.v("ID","succes");
									
								run = false;
							
							}
							
							dialog.dismiss();
						}

					});
					
					dialog.show();
					
					// Set before the call because the worker's outer loop only runs while run is
					// true.
					run = true;
					
					downloadZipFile(url_zip, tmp_gettimestap[0], "");
				}
				
			}
			
			// Posted on the UI thread after 3000 ms. It requests fresh data only when the activity
			// is still active, the device is online and FOODACTIVITY is not yet set, and it sets
			// that flag before sending.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!MyActivity.gv.FOODACTIVITY && bln_Active && Globarvar.isConnect(FoodActivity.this)) {
						MyActivity.gv.FOODACTIVITY = true;
						requestProtocol_aboutPenang();
					}
				}
			}, 3000);
			
		}catch (Exception e) {
			// JSON or cursor errors are logged only; the cursor is still closed below because the
			// catch does not rethrow.
			e.printStackTrace();
		}
		
	} else {
		if (Globarvar.isConnect(FoodActivity.this)) {
			MyActivity.gv.FOODACTIVITY = true;
			showLoading();
			requestProtocol_aboutPenang();
		}
	}
	
	cursor_about_penang.close();
}
	
	private void downloadZipFile(final String downloadLink,
			final String nameZip, final String type) {
		// Keeps the download dialog, since the field is swapped for the unzip dialog before the
		// dismiss at the end.
		final ProgressDialog downloadDialog = dialog;
		// Offline: shows a toast and closes the dialog without starting a thread.
		if (MyActivity.gv.checkInternetConnection() == false) {
			Toast.makeText(this,
				"Download fail. Please try again in a while or connect to wifi for better connection.",Toast.LENGTH_LONG).show();
			
		dialog.dismiss();
			return;
	}

	new Thread(new Runnable() {
			public void run() {

				Log.v("ID","url link = "+downloadLink);
				
				// Each pass is one full download attempt. Success sets run false, and so does the
				// catch when run is still true, so a pass normally ends the loop.
				while (run) {

					String path = Environment.getExternalStorageDirectory()
							.toString() + "/html_penang";
					File dirFile = new File(path, nameZip + "");
					dirFile.mkdirs();

					File zipFile = new File(dirFile, nameZip + ".zip");
					try {

						// If the file already exists nothing is created here, and the
						// FileOutputStream below truncates it.
						zipFile.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					Log.v("INFO","here");
					
					FileOutputStream fos = null;
					HttpURLConnection urlConnection = null;
					try {
						fos = new FileOutputStream(zipFile);
						URL url = new URL(downloadLink);

						urlConnection = (HttpURLConnection) url
								.openConnection();
						// Identity encoding keeps the reported content length equal to the bytes
						// written, which the progress text relies on.
						urlConnection
								.setRequestProperty("Accept-Encoding", "identity");
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoOutput(false);
						urlConnection.connect();
						Log.v("INFO","here2");
						
						fileSize = 0;
						maxSize=urlConnection.getContentLength();
						
						InputStream inputStream;
						
						inputStream = urlConnection.getInputStream();
						
						byte[] buffer = new byte[1024];
						int bufferLength = 0;
						// Stops at end of stream (read returns -1) or as soon as cancel clears
						// run.
						while (run == true
								&& (bufferLength = inputStream.read(buffer)) > 0) {
							Log.v("INFO","here3");

							fos.write(buffer, 0, bufferLength);
							
							fileSize += bufferLength;
							
							// Dialog text must change on the UI thread. For example, 512000 of
							// 1024000 bytes gives 50; when fileSize equals maxSize the result is
							// 100 and the text switches to "Download Complete".
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									dialog.setMessage("Downloading...\n\n"
											+ Downloader.FormetFileSize(fileSize)
											+ "/"
											+ Downloader.FormetFileSize(maxSize));
									if ((fileSize * 100 / maxSize) == 100) {
										dialog.setMessage("Download Complete\n\n"
												+ Downloader.FormetFileSize(fileSize)
												+ "/"
												+ Downloader
														.FormetFileSize(maxSize));
									}

								}
							});
							

						}

						Log.v("ID", "success download!");

						// run is checked again because the read loop may have ended by cancel; a
						// cancelled download is never unzipped.
						if (run) {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									dialog = new ProgressDialog(FoodActivity.this);
									dialog.setTitle("Alert");
									dialog.setMessage("Unziping file,Please wait...");
									dialog.show();

									// Unzipping runs on its own thread so the UI thread keeps
									// drawing the dialog.
									new Thread() {

										@Override
										public void run() {

											try {

												Log.v("ID", "start unzip!");

												String path = Environment
														.getExternalStorageDirectory()
														.toString()
														+ "/html_penang/" + nameZip;

												File dirFile = new File(path, "unzip");

												if (!dirFile.exists()) {
													dirFile.mkdir();
													Log.v("ID", "exits! folder html");
												}
												UnzipAssets.unZip(FoodActivity.this,
														nameZip + ".zip",
														path.toString(), true);
												
												

											} catch (IOException e1) {
												e1.printStackTrace();
												Log.v("ID", "error io!");
											}

											if (dialog != null) {
												dialog.cancel();

											}
											
											// WebView calls must happen on the UI thread, so
											// loading is posted back there.
											runOnUiThread(new Runnable(){
												@Override
												public void run() {
													
													String url = Environment
															.getExternalStorageDirectory()
															.toString()
															+ "/html_penang/"
															+ nameZip
															+ "/unzip/Food/Food.html";
													
													try {
														
														// A .nomedia file makes the Android media scanner
														// skip the unzipped folder.
														File nomedia = new File(Environment
																.getExternalStorageDirectory()
																.toString()
																+ "/html_penang/"
																+ nameZip + "/unzip",
																".nomedia");
														if (!nomedia.exists()) {
															nomedia.createNewFile();
															Log.v("INFO2","YEA");
														}else{
															Log.v("INFO2","fail");
														}
													} catch (Exception e) {
													}

													// The page loads only if the unzipped package
													// contains Food/Food.html.
													if (new File(url).exists()) {

														
														Log.v("INFO","have file");
														
														
														webView.clearView();
														webView.getSettings().setJavaScriptEnabled(true);
													    webView.getSettings().setAllowFileAccess(true);
													    webView.getSettings().setAllowContentAccess(true);
														webView.getSettings().setAllowFileAccessFromFileURLs(false);                     
														webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
														webView.loadUrl("file://"
															+ Environment
																	.getExternalStorageDirectory()
																	.toString() + "/html_penang/"
															        + nameZip + "/unzip/Food/Food.html");

													    
														webView.setWebViewClient(new WebViewClient() {
															
															@Override
															public boolean shouldOverrideUrlLoading(WebView view, String url) {
																view.loadUrl(url);
																return true;
															}
															
															@Override
															public void onReceivedError(WebView view, int errorCode,
																	String description, String failingUrl) {
															}
														});
														
													}
												}
												
											});
											

										}

									}.start();
								}
							});

						}

						
						
						
						// Cleared right away, so the outer loop exits even while the unzip thread
						// may still be running.
						run = false;
						// Closes the download dialog captured at the start, not the unzip dialog
						// now in the field.
						downloadDialog.dismiss();
						
						
						System.gc();
						fos.close();

						

					} catch (Exception e) {
						e.printStackTrace();
						// Failure is reported only if run is still set, so an error caused by
						// cancelling stays silent.
						if (run) {
							run = false;
							Downloader.failed(FoodActivity.this, downloadDialog);
						}
					} finally {
						Downloader.release(fos, urlConnection);
					}

				}
			}
		}).start();
	}
	
	/**
	 * Sends screen size, OS data, settings index, version and IMEI; the reply comes back through
	 * onTaskDone or onError with this protocol.
	 */
	private void requestProtocol_aboutPenang() {
		try{
			JSONObject data = new JSONObject();
			data.put("width", MyActivity.screenWidth);
			data.put("os_version", Globarvar.os_version);
			data.put("os_type", "AND");
			data.put("settingIndex", Globarvar.settingIndex);
			data.put("version", Globarvar.version);
			data.put("imei",MyActivity.gv.getIMEI());
			data.put("height", MyActivity.screenHeight);
	
			new ZRService(Globarvar.Data, Globarvar.Protocol_ABOUTPENANG, data, this).execute();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
	}

	/**
	 * Stores the reply only when its last_updated_at differs from the cached one. For example,
	 * cached "A" and received "B" deletes the row and inserts the new JSON, while "A" and "A"
	 * keeps the cache.
	 */
	@Override
	public void onTaskDone(String protocol, String result) {
		try{
			
			dismissLoading();
			
			if (protocol.equals(Globarvar.Protocol_ABOUTPENANG)) {
				
				JSONObject jsonObject = new JSONObject(result);
				// A reply without AppData returns before initWebview, so the page is not reloaded.
				if (!jsonObject.has("AppData")) {

					return;

				}
				
				String appData = jsonObject.get("AppData").toString();
				
				JSONObject jsonObject2 = new JSONObject(appData);
				String last_updated_at_get = jsonObject2.get("last_updated_at").toString();
			
				// Stays empty when the table has no row, so any received value differs and the
				// reply is inserted.
				String last_updated_atDB = "";
				
				Cursor cursor_about_penang = MyActivity.dbw.readDB("t_aboutpenang");

				if (cursor_about_penang.getCount() > 0) {

					cursor_about_penang.moveToFirst();

					last_updated_atDB = cursor_about_penang.getString(cursor_about_penang.getColumnIndex("last_updated_at"));

				}

				if (!last_updated_at_get.equals(last_updated_atDB)) {

					if (cursor_about_penang.getCount() > 0) {

						MyActivity.dbw.deleteAll("t_aboutpenang");

					}

					ContentValues contentValues = new ContentValues();

					contentValues.put("last_updated_at", last_updated_at_get);

					contentValues.put("informationJason", result);

					MyActivity.dbw.insert("t_aboutpenang", contentValues);

				}
				
				cursor_about_penang.close();
				
				
			}
			
			// Re-reads the stored data; while FOODACTIVITY stays true, the delayed check in
			// initWebview does not send another request.
			initWebview();

			
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		

	}

	/**
	 * Error "500" shows the CONNECTION_ERROR3 message; any other error shows CONNECTION_ERROR1.
	 */
	@Override
	public void onError(String protocol, String error) {
		dismissLoading();
		
		
		if (error.equals("500")) {
			new AlertDialog.Builder(this)
			.setTitle("Alert")
			.setCancelable(false)
			.setMessage(getString(R.string.CONNECTION_ERROR3))
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							dialog.dismiss();

						}
					}).show();
			
		}else {
			new AlertDialog.Builder(this)
			.setTitle("Alert")
			.setCancelable(false)
			.setMessage(getString(R.string.CONNECTION_ERROR1))
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							dialog.dismiss();

						}
					}).show();
		}
			
		
	}
	
	private void showLoading() {
		// Only a GONE overlay becomes visible; an INVISIBLE one is left as it is.
		if (rl_Loading != null && rl_Loading.getVisibility() == View.GONE) {
			rl_Loading.setVisibility(View.VISIBLE);
		}
	}
	
	private void dismissLoading() {
		if (rl_Loading != null && rl_Loading.getVisibility() == View.VISIBLE) {
			rl_Loading.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Allows the delayed refresh in initWebview to send its request.
		bln_Active = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		bln_Active = false;
	}
}
