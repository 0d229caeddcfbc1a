/*
 * Displays a fare page stored as HTML on external storage, downloading and unpacking it when
 * absent, and keeps its source record in the local t_gettingaround table current. On create,
 * initWebview reads that table, and each Data entry's Fare value names a folder under html_penang.
 * The page in that folder is either loaded into the WebView or fetched as a zip by downloadZipFile
 * on a worker thread, unzipped on a second thread and loaded back on the UI thread. A server
 * request, guarded by the global FAREACTIVITY flag, returns through onTaskDone, which stores newer
 * data and calls initWebview again. The volatile run flag is shared by the cancel button and the
 * download thread; it stops a download and prevents a second one from starting.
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

/**
 * Implements the ZRService listener so that server replies from requestProtocol_gettingaround
 * arrive in onTaskDone or onError.
 */
public class FareActivity extends Activity implements ZRService.OnTaskDoneListener {

	/**
	 * Full-screen loading overlay shown while the first server request is pending.
	 */
	private RelativeLayout rl_Loading;
	
	private WebView webView;
	
	/**
	 * Bytes written so far, updated by the download thread and read by the UI progress runnable.
	 */
	private int fileSize = 0;
	
	/**
	 * Content length reported by the server, or -1 when it sends none.
	 */
	private int maxSize = 0;
	
	/**
	 * Volatile because the UI thread's Cancel button and the download thread both read and write
	 * it.
	 */
	volatile boolean run = false;
	/**
	 * Current progress dialog; it is replaced by the unzip dialog partway through a download.
	 */
	ProgressDialog dialog;
	
	/**
	 * True between onResume and onStop; the delayed refresh in initWebview checks it.
	 */
	private boolean bln_Active = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fare);
		
		init();
		
		initWebview();
		
		MyActivity.gv.sendAnalyticsTracker(FareActivity.this,"Guide : Getting Around : Fare");
	}
	
	private void init() {
		rl_Loading = (RelativeLayout)findViewById(R.id.rl_Loading);
		// The empty listener makes the overlay consume taps, so touches do not reach the views
		// beneath it while it is visible.
		rl_Loading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		
		webView = (WebView)findViewById(R.id.webview);
		
		ImageView img_back = (ImageView)findViewById(R.id.img_back);
		img_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		
		ImageView img_home = (ImageView)findViewById(R.id.img_home);
		img_home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks the home control held statically by MyActivity, then closes this screen
				// with the same slide-out animation as back.
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		
	}
	
	private void initWebview() {
		// Only the first row is read; onTaskDone keeps the table to one row by deleting all rows
		// before inserting.
		Cursor cursor = MyActivity.dbw.readDB("t_gettingaround");
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			try {
				String informationJson = cursor.getString(cursor.getColumnIndex("informationJason"));
				
				JSONObject object_json = new JSONObject(informationJson);
				
				// informationJason holds the whole server response saved by onTaskDone, so Data is
				// read from its top level.
				JSONArray jsonArray = object_json.getJSONArray("Data");
				
				// Each Data entry is handled in turn, all targeting the same WebView, so a later
				// entry replaces what an earlier one loaded.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = new JSONObject(jsonArray.getString(i));
					String fare = json.get("Fare").toString();
					String divide[] = Function.Split(fare, "/");
					// name[0] is the first element after splitting the last element of the '/'
					// split on '.'; the cancel handler and downloadZipFile build paths from it the
					// same way.
					String name[] = Function.Split(divide[divide.length-1], ".");
					
					String path = Environment.getExternalStorageDirectory().toString() + "/html_penang/" + name[0] + "/unzip/Fare/Fare.html";
					
					File file = new File(path);
					if (file.exists()) {
						Log.v("INFO", "have file");
						
						webView.clearView();
						// JavaScript and file access are enabled so the local page renders, while
						// file URLs are barred from reading other files or other origins.
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setAllowFileAccess(true);
						webView.getSettings().setAllowContentAccess(true);
						webView.getSettings().setAllowFileAccessFromFileURLs(false);
						webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
						webView.loadUrl("file://" + path);
						// Links open inside this WebView rather than in another app, and load
						// errors are ignored, leaving whatever the view shows.
						webView.setWebViewClient(new WebViewClient(){
							 @Override
						      public boolean shouldOverrideUrlLoading(WebView view, String url) {
						         view.loadUrl(url);
						         return true;
						      }
							 
							 @Override
						      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						         
						      }
							 
						});
					}else if(!run){ // a download already under way is not started twice
						
						// The dialog is stored in the field so the download thread can update its
						// message; because it is not cancelable, Cancel is its only way out.
						dialog = new ProgressDialog(this);
						dialog.setMessage("Loading...");
						dialog.setCancelable(false);
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Clearing run stops the download thread's read loop and
										// makes it skip unzipping; the partly written folder is
										// deleted so a later visit finds no page and downloads
										// again.
										run = false;
										File file1 = new File(Environment.getExternalStorageDirectory().toString() 
												+ "/html_penang/" + name[0]);
										if(file1.exists())
											MyActivity.function.deleteRecursive(file1);
										File file_id = new File(Environment.getExternalStorageDirectory().toString()
												+ "/html_penang/" + name[0]);
										
										if (file_id.exists()) {
											Log.v("ID", "failed");
										}else{
											Log.v("ID","succes");
											run= false;
										}
										FareActivity.this.dialog.dismiss();
									}
								});
						dialog.show();
						// Set before the thread starts, because the thread's loops only run while
						// it is true.
						run = true;
						downloadZipFile(fare, name[0], "");
					}
				}
				
				// After three seconds a refresh is requested only if none has been flagged, the
				// screen is still in front and a connection exists.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (!MyActivity.gv.FAREACTIVITY && bln_Active && Globarvar.isConnect(FareActivity.this)) {
							MyActivity.gv.FAREACTIVITY = true;
							requestProtocol_gettingaround();
						}
					}
				}, 3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// With no stored row there is nothing to show, so the overlay appears and a request is
			// sent; without a connection the screen stays empty.
			if (Globarvar.isConnect(this)) {
				MyActivity.gv.FAREACTIVITY = true;
				showLoading();
				requestProtocol_gettingaround();
			}
		}
		
		// Reached after both branches, because exceptions are caught inside the first one.
		cursor.close();
	}
	
	private void downloadZipFile(final String linkdownload,final String nameZip,String name2) {
		// The dialog present at call time is kept locally, because the field is later replaced by
		// the unzip dialog and the final dismiss must close the download one.
		final ProgressDialog downloadDialog = dialog;
	    boolean connected = MyActivity.gv.checkInternetConnection();
		if (!connected) {
			Toast.makeText(FareActivity.this,"Download fail. Please try again in a while or connect to wifi for better connection."
						, Toast.LENGTH_LONG).show();
				if(dialog!=null && dialog.isShowing())
					dialog.dismiss();
	    }else{
		      new Thread(new Runnable() {
		         @Override
		         public void run() {
		        	 Log.v("ID", "url link = " + linkdownload);
		        	 // runs until a download finishes, fails or is cancelled
		        	 while (run) {
		        	 
		        	// Every path through this body ends with run false, either after the download
		        	// or in the catch, so it runs once per call.
		        	String filepath = Environment.getExternalStorageDirectory().toString() + "/html_penang"; 
				    File directory = new File(filepath, ""+nameZip);
				    directory.mkdirs();
				    File zipFile = new File(directory, nameZip+".zip");
				    // An existing zip file is not an error here; the stream opened below truncates
				    // and overwrites it.
				    try{zipFile.createNewFile();}catch (IOException e1) {e1.printStackTrace();}
				    
				   Log.v("INFO", "here");
   				FileOutputStream  fos = null;
   				HttpURLConnection connection = null;
   				try {
   					fos = new FileOutputStream (zipFile);
   					
  					URL url = new URL(linkdownload);
  					connection=(HttpURLConnection)url.openConnection();
  							// Asking for identity encoding keeps the body uncompressed, so the
  							// bytes read can be compared with the Content-Length used for
  							// progress.
  							connection.setRequestProperty("Accept-Encoding",  "identity");
  							connection.setRequestMethod("GET");
  							connection.setDoOutput(false);
  							connection.connect();
  							
  							Log.v("INFO", "here2");
  							fileSize = 0;
						maxSize = connection.getContentLength();
  							InputStream is = connection.getInputStream();
  							
  							 byte[] buffer =new byte[1024];
  							while(run)
  							{
  								// read returns -1 at the end of the stream, and a count of 0 is
  								// treated as the end too.
  								int bufferdLength= is.read(buffer);
  								if (bufferdLength <= 0) {
  									break;
  								}
  								Log.v("INFO", "here3");
  								fos.write(buffer, 0, bufferdLength);
  								
								fileSize += bufferdLength;
								
								// Dialogs may only be changed on the UI thread. For 512000 of
								// 1024000 bytes, percent is 51200000 / 1024000 = 50; it reaches
								// 100 and shows completion only when fileSize equals maxSize.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog.setMessage("Downloading...\n\n" + Downloader.FormetFileSize(fileSize) + "/" + Downloader.FormetFileSize(maxSize));
										int percent = (fileSize*100) / maxSize;
										if (percent == 100) {
											dialog.setMessage("Download Complete" + "\n\n" + Downloader.FormetFileSize(fileSize) + "/" + Downloader.FormetFileSize(maxSize));
										}
									}
								});
								
  							}
  							Log.v("ID", "success download!");
				  			// A cancelled download has run false here and skips unzipping.
				  			if(run){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog = new ProgressDialog(FareActivity.this);
						            	dialog.setTitle("Alert");
						            	dialog.setMessage("Unziping file,Please wait...");
						            	dialog.show();
						            	
						            	// Unzipping runs on its own thread so the UI thread that
						            	// posted it is not blocked; it passes nameZip.zip and the
						            	// folder path to UnzipAssets.unZip.
						            	new Thread()
						                {
						                    public void run()
						                    {
	  							                 try{
	  							     				Log.v("ID", "start unzip!");
	  							     				String path = Environment.getExternalStorageDirectory().toString() + "/html_penang/"+nameZip;
	  							     				File dirpath = new File(path, "unzip");
	  							     				// Creates the unzip directory that Fare.html is
	  							     				// later looked up in.
	  							     				if(!dirpath.exists()){
	  							     					dirpath.mkdir();
	  							     					  Log.v("ID", "exits! folder html");
	  							     				}
							     					  
	  							     		       UnzipAssets.unZip(FareActivity.this, nameZip+".zip", path.toString(), true);
	  							     				
	  							            	 }catch (IOException e2) {
	  							     		    	  e2.printStackTrace();
	  							     		    	  Log.v("ID", "error io!");
	  											}  
	  							     		
	  							                
	  							     		// Closes the unzip dialog whether or not unZip threw
	  							     		// an IOException.
	  							     		dialog.cancel();
	  							     		
	  							     		runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													String path = Environment.getExternalStorageDirectory().toString() + "/html_penang/"+nameZip+"/unzip/Fare/Fare.html";
								       				try {
								       					// A .nomedia file tells the Android media scanner to
								       					// skip the unpacked folder, keeping its images out
								       					// of media listings.
								       					File file =new File(Environment.getExternalStorageDirectory().toString() + "/html_penang/"+nameZip+"/unzip",".nomedia");
								         				if (!file.exists()) {
								         					file.createNewFile();
								   							Log.v("INFO2", "YEA");
								   						}else{
								   							Log.v("INFO2", "fail");
								   						}
								         			} catch (Exception e) {
								   						
								   					}
													
								       				File htmlFile = new File(path);
								       				// The page loads only if the archive produced
								       				// Fare/Fare.html; otherwise the WebView is left as
								       				// it was.
								       				if (htmlFile.exists()) {
								       					Log.v("INFO", "have file");
								       					
								       					{
								       					webView.clearView();
														webView.getSettings().setJavaScriptEnabled(true);
														webView.getSettings().setAllowFileAccess(true);
														webView.getSettings().setAllowContentAccess(true);
														webView.getSettings().setAllowFileAccessFromFileURLs(false);
														webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
														webView.loadUrl("file://" + Environment.getExternalStorageDirectory().toString() + "/html_penang/"+nameZip+"/unzip/Fare/Fare.html");
														
														webView.setWebViewClient(new WebViewClient(){
															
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
												}
											});
	  							                
	  							        	}
						                }.start();
									}
								});
				  			}
				  			// Cleared even while unzipping may still be running, so the outer
				  			// while loop ends and initWebview can start a later download.
				  			run=false;
				  			if (downloadDialog != null) {
								downloadDialog.dismiss();
							}
							fos.close();
			    		} catch (Exception e1) {
				    			e1.printStackTrace();
				    			// Failure is reported only when a cancel did not cause the error,
				    			// since Cancel has already cleared run.
				    			if (run) {
				    				run = false;
				    				Downloader.failed(FareActivity.this, downloadDialog);
				    			}
			    		} finally {
			    			// Stream and connection are released on every path, including success
			    			// and cancel.
			    			Downloader.release(fos, connection);
			    		}
		        	 }
						 
		        	}
		      }).start();
	    	}
	   
	 }

	
	/**
	 * Sends screen size, platform, settings and device details to ZRService with this activity as
	 * listener, so the reply arrives in onTaskDone or onError.
	 */
	private void requestProtocol_gettingaround() {
		try {
			JSONObject object = new JSONObject();
			object.put("width", MyActivity.screenWidth);
			object.put("os_version", Globarvar.os_version);
			object.put("os_type", "AND");
			object.put("settingIndex", Globarvar.settingIndex);
			object.put("version", Globarvar.version);
			object.put("imei", MyActivity.gv.getIMEI());
			object.put("height", MyActivity.screenHeight);
			// __pull joins the two route child protocol names with a comma.
			object.put("__pull", Globarvar.Protocol_child_ROUTEPENANGPERAI+","+ Globarvar.Protocol_child_ROUTEPENANGISLAND);
			ZRService zrService = new ZRService(Globarvar.Data,
					Globarvar.Protocol_GETTINGAROUND, object, FareActivity.this);
			zrService.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	@Override
	public void onTaskDone(String function, String result) {
		try {
			// Hides the overlay that initWebview shows when the table was empty.
			dismissLoading();
			if (function.equals(Globarvar.Protocol_GETTINGAROUND)) {
				JSONObject json_mainObject = new JSONObject(result);
				if (json_mainObject.has("AppData")) {
					String json_AppData = json_mainObject.get(
							"AppData").toString();

					JSONObject object_json_AppData = new JSONObject(json_AppData);

					String lastUpdate = object_json_AppData
							.get("last_updated_at").toString();
					
					String lastupdatedTemp = "";
					Cursor cursor = MyActivity.dbw.readDB("t_gettingaround");
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						lastupdatedTemp = cursor.getString(cursor.getColumnIndex("last_updated_at"));
					}
					
					// The table is rewritten only when last_updated_at differs; an empty table
					// gives an empty previous value, so any non-empty timestamp inserts the first
					// row.
					if (!lastUpdate.equals(lastupdatedTemp)) {
						if (cursor.getCount() > 0) {
							MyActivity.dbw.deleteAll("t_gettingaround");
						}
						
						ContentValues values = new ContentValues();
						values.put("last_updated_at", lastUpdate);
						// The whole response is stored, which is why initWebview reads Data from
						// the top level.
						values.put("informationJason", result);
						MyActivity.dbw.insert("t_gettingaround", values);
					}
					
					cursor.close();
				}
				
				// Reloads from the updated table; when a row exists, the delayed refresh it
				// schedules is skipped because FAREACTIVITY is now set.
				initWebview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String function, String result) {
		dismissLoading();
		
		// A "500" result gets CONNECTION_ERROR3 and any other result gets CONNECTION_ERROR1; both
		// alerts need OK to close.
		if (result.equals("500")) {
			new AlertDialog.Builder(FareActivity.this).setTitle("Alert")
					.setCancelable(false)
					.setMessage(FareActivity.this.getString(R.string.CONNECTION_ERROR3))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
					}).show();
		}else{
			new AlertDialog.Builder(FareActivity.this).setTitle("Alert")
					.setCancelable(false)
					.setMessage(FareActivity.this.getString(R.string.CONNECTION_ERROR1))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
					}).show();
		}
	}
	
	/**
	 * Only a GONE overlay is shown and only a VISIBLE one is hidden; an INVISIBLE overlay is left
	 * alone by both.
	 */
	private void showLoading() {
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
	protected void onStop() {
		super.onStop();
		
		// Leaving the screen before the three-second delay ends cancels the pending refresh.
		bln_Active = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set on each return to the screen, so a refresh delayed by initWebview can go ahead.
		bln_Active = true;
	}
	
}
