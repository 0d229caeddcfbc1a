/*
 * Shows the "About Penang" overview page, an HTML file unpacked from a zip on external storage.
 * initWebview reads the cached server response from the t_aboutpenang table and takes a zip name
 * from each entry's Overview link. It then either loads the unpacked page into the WebView, or
 * downloads and unzips it on background threads that load the page when done. A request through
 * ZRService refreshes the cache: onTaskDone stores the response when last_updated_at changed and
 * calls initWebview again. The cancel button, the download loop and the re-entry check all share
 * the run flag, and the dialog field is replaced between the download and unzip phases.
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
import utils.Function;
import utils.Globarvar;
import utils.UnzipAssets;
import utils.ZRService;

public class OverviewActivity extends Activity implements ZRService.OnTaskDoneListener{
	private WebView webView;
	ProgressDialog dialog;
	/**
	 * True while a download is wanted. The UI thread writes it on start and cancel, and the
	 * download thread writes it on finish and failure, hence volatile. Clearing it stops the read
	 * loop and skips the unzip step.
	 */
	volatile boolean run=false;
	/**
	 * Bytes written so far and the Content-Length of the current download. The download thread
	 * sets them and the progress update posted to the UI thread reads them.
	 */
	private int fileSize = 0;
	private int maxSize = 0;
	/**
	 * True between onResume and onStop, so the delayed refresh in initWebview only fires while the
	 * screen is still shown.
	 */
	private boolean bln_Active = false;
	private RelativeLayout rl_Loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overview);
		
		// init must run first because initWebview uses webView and rl_Loading.
		init();
		initWebview();
		
		MyActivity.gv.sendAnalyticsTracker(this, "Guide : About Penang : Overview");
	}

	private void init() {
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		// Consume clicks so the views behind the loading overlay are not touched
		rl_Loading.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
		
		webView = (WebView)findViewById(R.id.webview);

		ImageView img_back=(ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		ImageView img_home=(ImageView) findViewById(R.id.img_home);
		img_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
	}

	private void initWebview() {
		// Only the first row is read; its informationJason column holds the whole ZRService
		// response stored by onTaskDone.
		Cursor c1 = MyActivity.dbw.readDB("t_aboutpenang");
		if(c1.getCount()>0){
			c1.moveToFirst();
			try{
				String j1 = c1.getString(c1.getColumnIndex("informationJason"));
				JSONObject jobj1 = new JSONObject(j1);
				JSONArray asset1 = jobj1.getJSONArray("Data");
				// Each Data entry is handled the same way. Once an earlier entry has started a
				// download, run is set, so missing pages of later entries are not fetched in this
				// pass.
				for (int x = 0; x < asset1.length(); x++) {
					JSONObject asset_obj = new JSONObject(asset1.getString(x));
					final String data = asset_obj.get("Overview").toString();
					// The last "/" piece of the link is taken, then its first "." piece, so a link
					// ending in /overview.zip gives overview and the page is expected at
					// html_penang/overview/unzip/Overview/Overview.html.
					String[] linkSplit = Function.Split(data, "/");
					String nameZip = linkSplit[linkSplit.length-1];
					final String[] nameSplit = Function.Split(nameZip, ".");
					nameZip = nameSplit[0];
					String htmlPath =Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/Overview/Overview.html";
					final File check = new File(htmlPath);

					// A page already unpacked on an earlier visit is shown straight away, with no
					// network use.
					if(check.exists()){
						Log.v("INFO", "have file");
						webView.clearView();
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setAllowFileAccess(true);
						webView.getSettings().setAllowContentAccess(true);
						webView.getSettings().setAllowFileAccessFromFileURLs(false);
						webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
						webView.loadUrl("file://"+Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/Overview/Overview.html");
						// Links clicked inside the page load in this same WebView instead of being
						// handed to another app.
						webView.setWebViewClient(new WebViewClient(){
							@Override  
							public boolean shouldOverrideUrlLoading(WebView view, String url) {  
								view.loadUrl(url);   
								return true;  
							}

							public void onReceivedError(WebView view, int i, String description, String failingUrl) {

							}
						});
					}else if(!run){ // a download already under way is not started twice
						// Touching outside does not close the dialog; its Cancel button is the
						// only way out during the download.
						dialog = new ProgressDialog(this);
						dialog.setMessage("Loading...");
						dialog.setCancelable(false);
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Clearing run makes the download thread stop reading and
										// skip the unzip. The partly written html_penang/<name>
										// folder is then deleted so no partial zip is left behind.
										run=false;
										File dir=new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameSplit[0]);
										if(dir.exists()){
											MyActivity.function.deleteRecursive(dir);

										}
										File dir2 = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameSplit[0]);

										if(dir2.exists()){
											Log.v("ID", "failed");
										}else{
											Log.v("ID", "succes");
											run=false;
										}
										OverviewActivity.this.dialog.dismiss();
									}
								});
						dialog.show();

						// run is set before the thread starts because the thread's outer loop
						// exits at once if it is false.
						run=true;
						downloadZipFile(data,nameSplit[0],"");
					}

				}

			}catch(Exception e){
				e.printStackTrace();
			}

			// Three seconds after the cached page is handled, a refresh is requested, but only if
			// the shared OVERVIEWACTIVITY flag is still false, the screen is still active and the
			// device is online. Setting the flag first also keeps the onTaskDone -> initWebview
			// chain from posting another request.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					if (!MyActivity.gv.OVERVIEWACTIVITY) {
						if (bln_Active) {
							MyActivity.gv.OVERVIEWACTIVITY = true;
							if (Globarvar.isConnect(OverviewActivity.this)) {
								if (OverviewActivity.this != null) {
									requestProtocol_aboutPenang();
								}
							}
						}
					}
				}
			}, 3000);
		} else {
			// With no cached row there is nothing to show, so the request goes out at once with
			// the loading overlay up; onTaskDone or onError takes the overlay down.
			if (Globarvar.isConnect(OverviewActivity.this)) {
				MyActivity.gv.OVERVIEWACTIVITY = true;
				showLoading();
				requestProtocol_aboutPenang();
			}
		}

		c1.close();
	}

	private void downloadZipFile(String link, final String nameZip,final String linkView){
		// Kept in a local because the dialog field is replaced by the unzip dialog before this
		// download dialog is dismissed.
		final ProgressDialog downloadDialog = dialog;
		if(!MyActivity.gv.checkInternetConnection()){
			Toast.makeText(this, "Download fail. Please try again in a while or connect to wifi for better connection.", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		}else{
			Thread thread=new Thread(new Runnable() {
				public void run() {
					String link2=link;
					Log.v("ID", "url link = "+link2);
					// The outer loop runs the download once: the normal path clears run at its
					// end, and a failure either clears it or finds it already cleared.
					while(run){
						String path=Environment.getExternalStorageDirectory().toString()+"/html_penang";
						File folder = new File(path, ""+nameZip);
						folder.mkdirs();

						File myFile = new File(folder, ""+nameZip+".zip");
						try {
							// A createNewFile failure is only logged; opening the FileOutputStream
							// below decides whether the download can go on.
							myFile.createNewFile();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						Log.v("INFO", "here");

						FileOutputStream fos = null;
						HttpURLConnection urlConnection = null;
						try{
							fos = new FileOutputStream(myFile);

							URL url = new URL(link2);
							urlConnection = (HttpURLConnection)url.openConnection();
							// Asking for identity encoding keeps the body uncompressed, so
							// getContentLength matches the bytes read and the progress total is
							// right.
							urlConnection.setRequestProperty("Accept-Encoding", "identity");
							urlConnection.setRequestMethod("GET");

							urlConnection.setDoOutput(false);               
							urlConnection.connect();   
							Log.v("INFO", "here2");
							fileSize = 0;
							maxSize = urlConnection.getContentLength();

							InputStream in = urlConnection.getInputStream();

							byte[] buffer = new byte[1024];
							int len1 = 0;

							// run is checked before each read, so a cancel stops the transfer
							// within one 1024-byte buffer.
							while ( run && (len1 = in.read(buffer)) > 0 ) {
								Log.v("INFO", "here3");
								fos.write(buffer,0, len1); 
								fileSize += len1;
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dialog.setMessage("Downloading...\n\n"+Downloader.FormetFileSize(fileSize)+"/"+Downloader.FormetFileSize(maxSize));
										// Integer percent: with maxSize 2048, fileSize 2047 gives
										// 99 and only 2048 gives 100, which switches the text to
										// Download Complete.
										if(fileSize*100/maxSize == 100){
											dialog.setMessage("Download Complete\n\n"+Downloader.FormetFileSize(fileSize)+"/"+Downloader.FormetFileSize(maxSize));
										}
									}
								});
							}

							Log.v("ID", "success download!");
							// Only a download that was not cancelled is unpacked. The unzip runs
							// on another thread with its own dialog, then loads the page on the UI
							// thread.
							if(run){
								OverviewActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog = new ProgressDialog(OverviewActivity.this);
										dialog.setTitle("Alert");
										dialog.setMessage("Unziping file,Please wait...");
										dialog.show();
										new Thread(){
											public void run(){

												try 
												{
													Log.v("ID", "start unzip!");
													String sdCardPath=Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip; 
													File folder2=new File(sdCardPath,"unzip");
													if(!folder2.exists()){
														// mkdir creates only the last level;
														// html_penang/<name> already exists from the
														// download.
														folder2.mkdir();
														Log.v("ID", "exits! folder html");
													}

													// UnzipAssets is given the zip's file name and its
													// folder; the page is then looked for under that
													// folder's unzip/Overview.
													UnzipAssets.unZip(
															OverviewActivity.this, 
															nameZip+".zip", 
															sdCardPath.toString(), 
															true
															);
												}
												catch (IOException e) 
												{
													e.printStackTrace();
													Log.v("ID", "error io!");
												}

												dialog.cancel();


												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														final String htmlPath =Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/Overview/Overview.html";

														// An empty .nomedia file tells the Android media
														// scanner to skip the unpacked files.
														File nomedia = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip",".nomedia");
														try { 
															if(!nomedia.exists()){
																nomedia.createNewFile();
																Log.v("INFO2", "YEA");
															} else {
																Log.v("INFO2", "fail");
															}

														} catch(Exception e) {

														}

														final File check = new File(htmlPath);
														// If unzipping produced no Overview.html, nothing is
														// loaded and the WebView stays as it was.
														if(check.exists()){
															Log.v("INFO", "have file");
															webView.clearView();
															webView.getSettings().setJavaScriptEnabled(true);
															webView.getSettings().setAllowFileAccess(true);
															webView.getSettings().setAllowContentAccess(true);
															webView.getSettings().setAllowFileAccessFromFileURLs(false);
															webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
															webView.loadUrl("file://"+Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/Overview/Overview.html");
															webView.setWebViewClient(new WebViewClient(){
																@Override  
																public boolean shouldOverrideUrlLoading(WebView view, String url) {  
																	view.loadUrl(url);   
																	return true;  
																}
																public void onReceivedError(WebView view, int i, String description, String failingUrl) {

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

							// Ends the outer loop and dismisses the download dialog. The posted
							// unzip step uses its own dialog, so this does not close it.
							run=false;
							downloadDialog.dismiss();
							System.gc();
							fos.close();
						}catch (Exception e){
							e.printStackTrace();
							// A failure after a cancel is silent; only a failure during a live
							// download is reported through Downloader.failed.
							if(run){
								run=false;
								Downloader.failed(OverviewActivity.this, downloadDialog);
							}
						}finally{
							Downloader.release(fos, urlConnection);
						}

					}
				}
			});
			thread.start();
		}
	}

	private void requestProtocol_aboutPenang()
	{
		try
		{
			// The request body describes the device: screen size, OS type and version, app
			// settings index and version, and IMEI.
			JSONObject json = new JSONObject();
			json.put("width", MyActivity.screenWidth);
			json.put("os_version", Globarvar.os_version);
			json.put("os_type", "AND");
			json.put("settingIndex", Globarvar.settingIndex);
			json.put("version", Globarvar.version);
			json.put("imei", MyActivity.gv.getIMEI());
			json.put("height", MyActivity.screenHeight);
			// ZRService reports the result back through this listener's onTaskDone or onError.
			new ZRService(Globarvar.Data, Globarvar.Protocol_ABOUTPENANG, json, OverviewActivity.this).execute();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onTaskDone(String webservice, String data) {
		try{
			dismissLoading();
			// Responses for other web services are ignored.
			if(webservice.equals(Globarvar.Protocol_ABOUTPENANG)){
				JSONObject jobj = null;
				jobj = new JSONObject(data);
				if(jobj.has("AppData")){
					String appData = jobj.get("AppData").toString();
					JSONObject dObj = new JSONObject(appData);				
					String newLastUpdatesAt = dObj.get("last_updated_at").toString();
					String oldLastUpdateAt = "";
					Cursor cursor = MyActivity.dbw.readDB("t_aboutpenang");
					if(cursor.getCount()>0){
						cursor.moveToFirst();
						oldLastUpdateAt = cursor.getString(cursor.getColumnIndex("last_updated_at"));
					}


					// The response is cached only when last_updated_at differs from the stored
					// value, so an unchanged answer leaves the table as is. With an empty table
					// the stored value is "", which differs from any non-empty timestamp.
					if(!newLastUpdatesAt.equals(oldLastUpdateAt)){
						if(cursor.getCount()>0){
							MyActivity.dbw.deleteAll("t_aboutpenang");
						}
						ContentValues ctvDT = new ContentValues();
						ctvDT.put("last_updated_at", newLastUpdatesAt);
						ctvDT.put("informationJason", data);
						MyActivity.dbw.insert("t_aboutpenang", ctvDT);						
					}
					cursor.close();

					// Re-run to show the page. The OVERVIEWACTIVITY flag set before the request
					// keeps this from starting another refresh.
					initWebview();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String webService, String errorCode) {
		dismissLoading();
		// Server error 500 gets its own message; any other code gets the general connection error.
		if(errorCode.equals("500"))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(OverviewActivity.this);
			alert.setTitle("Alert");
			alert.setCancelable(false);
			alert.setMessage(getString(R.string.CONNECTION_ERROR3));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(OverviewActivity.this);
			alert.setTitle("Alert");
			alert.setCancelable(false);
			alert.setMessage(getString(R.string.CONNECTION_ERROR1));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	private void showLoading() {
		// The visibility check makes repeated calls harmless, and the null check skips the work
		// when the overlay is missing.
		if(rl_Loading != null && rl_Loading.getVisibility() == View.GONE) {
			rl_Loading.setVisibility(View.VISIBLE);
		}
	}

	private void dismissLoading() {
		if(rl_Loading != null && rl_Loading.getVisibility() == View.VISIBLE) {
			rl_Loading.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bln_Active = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		bln_Active = false;
	}

}
