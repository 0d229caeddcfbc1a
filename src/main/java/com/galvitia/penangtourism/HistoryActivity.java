/*
 * Shows a History page stored on external storage in a WebView, downloading and unzipping its zip
 * when the page is absent. initWebview reads the cached JSON row from table t_aboutpenang and
 * derives a folder name from each entry's History URL. It then either loads the extracted
 * History.html or starts downloadZipFile, which streams the zip on a background thread, unzips it
 * on a second thread and loads the page on the UI thread. The volatile run flag is shared by the
 * Cancel button and both threads and keeps a second download from starting. onTaskDone replaces
 * the cached row when the server's last_updated_at differs, then re-runs initWebview.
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

public class HistoryActivity extends Activity implements ZRService.OnTaskDoneListener{
	private WebView webView;
	private RelativeLayout rl_Loading;
	/**
	 * True from just before a download starts until it finishes, fails or is cancelled; the read
	 * loop checks it before every chunk, so clearing it stops the transfer.
	 */
	volatile boolean run=false;   
	/**
	 * Starts as the download progress dialog and is replaced by the unzip dialog once the zip is
	 * written, so code that must close the first one keeps its own reference.
	 */
	ProgressDialog dialog;
	/**
	 * Bytes written so far; written on the download thread and read by the progress runnables
	 * posted to the UI thread.
	 */
	private int fileSize=0;
	/**
	 * Total size as reported by getContentLength for the current download.
	 */
	private int maxSize=0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		init();
		initWebview();
		MyActivity.gv.sendAnalyticsTracker(this,"Guide : About Penang : History");
	}
	private void init()
	{
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		rl_Loading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// swallow clicks while the loading overlay is shown
			}
		});
		webView=(WebView)findViewById(R.id.webview);
		
		ImageView img_back = (ImageView)findViewById(R.id.img_back);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
        
        ImageView img_home = (ImageView)findViewById(R.id.img_home);
        img_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks the main activity's home tab before finishing, so the user lands on the
				// home screen rather than on whatever screen opened this one.
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
	}
	
	private void initWebview()
	{
		Cursor cursor = MyActivity.dbw.readDB("t_aboutpenang");
		
		
		if(cursor.getCount() >0){
			cursor.moveToFirst();
			try {
				// Holds the whole server response that onTaskDone saved, so its Data array is the
				// same one the server sent.
				String newsJson  = cursor.getString(cursor.getColumnIndex("informationJason"));
				Log.v("INFO",""+newsJson);
				JSONObject json;
				json = new JSONObject(newsJson);
				JSONArray jos = json.getJSONArray("Data");
				Log.v("INFO","news got ="+jos.length());
				
				for(int i = 0 ; i < jos.length();i++)
				{
					JSONObject ab = new JSONObject(jos.getString(i));
					String History = ab.get("History").toString();
					// For a History URL ending in ".../files/history.zip", the last '/' piece is
					// "history.zip" and its first '.' piece is "history", giving the folder
					// html_penang/history.
					String[] name_split = MyActivity.function.Split(History,"/");
					String[] nameFile = MyActivity.function.Split(name_split[name_split.length-1],".");
					String url;
					url = Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameFile[0]+"/unzip/History/History.html";
					File htmlFile = new File(url);
		        	// A present page is loaded straight away; otherwise a download starts only
		        	// when none is running.
		        	if(htmlFile.exists()){
		        		Log.v("INFO","have file");
		        		 webView.clearView();
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setAllowFileAccess(true);
						webView.getSettings().setAllowContentAccess(true);
						// File access is allowed so the local page and its assets load, while
						// scripts in file URLs are kept from reading other file or web origins.
						webView.getSettings().setAllowFileAccessFromFileURLs(false);
						webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
						webView.loadUrl("file://"+url);
						// Returning true after loading the link in the same view keeps links
						// inside this WebView instead of handing them to a browser; load errors
						// are ignored.
						webView.setWebViewClient(new WebViewClient() {
				        	public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
				        		 
				        	}
				        	@Override
				            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				            	view.loadUrl(url);
				                  return true;
				             }
						});
		        	}else if(!run){ // a download already under way is not started twice
		        			dialog = new ProgressDialog(this);
		    				dialog.setMessage("Loading...");
		    				dialog.setCancelable(false);
		    				dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
		    					
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						  // Clearing run ends the download loop within one chunk, and
		    						  // deleting the whole folder removes any partial zip, so the
		    						  // next visit finds no page and downloads again.
		    						  run = false;
		    						  File checke = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameFile[0]);
		    						  if(checke.exists()){
		    							  	MyActivity.function.deleteRecursive(checke);
		    							  	
		    							}
		    						  	File mfile = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameFile[0]);
										if( mfile.exists()){
											Log.v("ID","failed");
										}else{
											Log.v("ID","succes");
											run=false;
										}		    						  	
		    						  	 HistoryActivity.this.dialog.dismiss();
		    							
		    					}
		    				});
		    				dialog.show();
		    				// Set after the dialog is shown and before the thread starts, because
		    				// the download loop body runs only while run is true.
		    				run = true;
		    		
		    			downloadZipFile(History,nameFile[0],"");
		        	}
				}
				
				// Three seconds later, if no refresh has yet been requested in this process and
				// the screen is still in the foreground, asks the server once for newer data; the
				// static HISTORYACTIVITY flag blocks repeat requests on later visits.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if(!MyActivity.gv.HISTORYACTIVITY&&bln_Active){
							MyActivity.gv.HISTORYACTIVITY =true;
							if(Globarvar.isConnect(HistoryActivity.this)){
								requestProtocol_aboutPenang();
							}
						}
					}
				}, 3000);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else{
			// With no cached row there is nothing to show, so the overlay blocks the screen until
			// onTaskDone stores the response and calls initWebview again.
			if(Globarvar.isConnect(HistoryActivity.this)){
				MyActivity.gv.HISTORYACTIVITY =true;
				showLoading();
				requestProtocol_aboutPenang();
			}
		}
		
		// Reached on both branches, since exceptions inside the try are caught above.
		cursor.close();
	}
	
	
	private void downloadZipFile(final String url,final String nameZip,final String filename)
	{	
		// Kept locally because the dialog field is swapped for the unzip dialog before this thread
		// finishes and dismisses the original.
		final ProgressDialog downloadDialog = dialog;
		if(!MyActivity.gv.checkInternetConnection()){
				Toast.makeText(HistoryActivity.this, "Download fail. Please try again in a while or connect to wifi for better connection.", Toast.LENGTH_LONG).show();
				dialog.dismiss();
				return;
			 }
		new Thread(new Runnable() {
			  public void run() {
				  Log.v("ID", "url link = "+url);
				  // The body sets run to false at the end of a normal pass and on a caught
				  // failure, so it ends after one pass in both cases.
				  while(run){
					  	String root = Environment.getExternalStorageDirectory().toString()+"/html_penang";
						File myDir = new File(root, ""+nameZip);
						// Creates html_penang/<name>/ and an empty <name>.zip inside it for the
						// stream to fill.
						myDir.mkdirs();
						File file = new File(myDir, nameZip+".zip");
		        		 try {
							file.createNewFile();
		        		 } catch (IOException e) {
	        		 	 e.printStackTrace();
	        		 	}
		        		 	
		        		 	Log.v("INFO","here"); 
		        		 	
		        		 	FileOutputStream f = null;
		        		 	HttpURLConnection c = null;
						try {
							f = new FileOutputStream(file);
							URL u = new URL(url);
		        		 	c = (HttpURLConnection) u.openConnection();
		        		 	// Asks for an uncompressed body so the byte count read matches the
		        		 	// reported length used for progress.
		        		 	c.setRequestProperty("Accept-Encoding", "identity");
							c.setRequestMethod("GET");
							c.setDoOutput(false);
							c.connect();
							Log.v("INFO","here2"); 
							fileSize =0;
							maxSize= c.getContentLength();
							InputStream in = c.getInputStream();
							byte[] buffer = new byte[1024];
							int len1 = 0;
							
								// Checking run before each read lets Cancel stop the transfer
								// after at most one more 1024-byte chunk.
								while (run &&(len1 = in.read(buffer)) > 0) {
									Log.v("INFO","here3");
										
										f.write(buffer,0, len1);
										fileSize += len1;
										// Dialog updates are posted to the UI thread because views
										// may only be touched there.
										runOnUiThread(new Runnable() { 
									        public void run() {
									        	dialog.setMessage("Downloading...\n\n"+Downloader.FormetFileSize(fileSize)+"/"+Downloader.FormetFileSize(maxSize));
									        	// Integer arithmetic: 512000 of 512000 bytes gives
									        	// 100 and shows "Download Complete", while 1023 of
									        	// 1024 gives 99 and keeps "Downloading...".
									        	if((fileSize*100/maxSize)==100){
									        	dialog.setMessage("Download Complete\n\n"+Downloader.FormetFileSize(fileSize)+"/"+Downloader.FormetFileSize(maxSize));
										
										        }
									        }
									   });
										
									
								}
								
							
							Log.v("ID","success download!");
							
							// Unzipping happens only when the download was not cancelled; a new
							// dialog is shown on the UI thread and the extraction runs on its own
							// thread to keep I/O off it.
							if(run){
								runOnUiThread(new Runnable() { 
									        public void run() {
									        	// report unzipping start
									        	dialog = new ProgressDialog(HistoryActivity.this);
						 						dialog.setTitle("Alert");
						 						dialog.setMessage("Unziping file,Please wait...");
						 						dialog.show();
						 						new Thread(){
						 				    		public void run(){
						 				    			try {
						 				    				Log.v("ID","start unzip!");
						 				    				String root = Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip;
						 				    				// Makes the unzip subfolder that initWebview and the
						 				    				// code below expect History/History.html to be
						 				    				// under.
						 				    				File myDir = new File(root, "unzip");
						 				    				if(!myDir.exists())
						 				    				{
						 				    					myDir.mkdir();
						 				    					Log.v("ID","exits! folder html");
						 				    				}
						 				    				UnzipAssets.unZip(HistoryActivity.this, nameZip+".zip", root.toString(),true);
						 				    			} catch (IOException e) {
						 							    	e.printStackTrace();
						 							    	Log.v("ID","error io!");
						 							    }
						 				    			dialog.cancel();
						 				    			runOnUiThread(new Runnable() { 
	 				    								        public void run() {
				 				    								//MAKE .nomedia
	 				    											String inforHtml = Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/History/History.html";
				 				    								try {
				 				    									// A .nomedia file makes Android's media scanner skip
				 				    									// the extracted images, so they do not appear in
				 				    									// gallery apps.
				 				    									File mfile = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip", ".nomedia");
	 		 		    												if(!mfile.exists()){
	 		 		    													mfile.createNewFile();
	 		 		    													Log.v("INFO2","YEA");
	 		 		    												}else{
	 		 		    													Log.v("INFO2","fail");
	 		 		    												}
				 				    								} catch (Exception e) {}
				 				    								File htmlFile = new File(inforHtml);
				 				    					        	// The page loads only if the archive actually
				 				    					        	// contained History/History.html; otherwise the view
				 				    					        	// is left as it was.
				 				    					        	if(htmlFile.exists()){
				 				    					        		Log.v("INFO","have file");
				 				    					        		 webView.clearView();
				 				    									webView.getSettings().setJavaScriptEnabled(true);
				 				    									webView.getSettings().setAllowFileAccess(true);
				 				    									webView.getSettings().setAllowContentAccess(true);
				 				    									webView.getSettings().setAllowFileAccessFromFileURLs(false);
				 				    									webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				 				    									webView.loadUrl("file://"+Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/History/History.html");
				 				    									webView.setWebViewClient(new WebViewClient() {
				 				    							        	public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
				 				    							        		 
				 				    							        	}
				 				    							        	@Override
				 				    							            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 				    							            	view.loadUrl(url);
				 				    							                  return true;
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
							// Clearing run ends the outer loop, and the original progress dialog
							// is closed through the local reference.
							run = false;
							
							downloadDialog.dismiss();
							System.gc();
							f.close();	
						} catch (Exception e1) {
							e1.printStackTrace();
							// A cancel also breaks the stream, but Cancel has already cleared run,
							// so only failures during an active download report through
							// Downloader.failed.
							if (run) {
								run = false;
								Downloader.failed(HistoryActivity.this, downloadDialog);
							}
						} finally {
							// Runs on success, failure and cancel alike, handing the stream and
							// connection to Downloader.release.
							Downloader.release(f, c);
						}
				 } //run outer loop 
			}
		  }).start();
	}
	/**
	 * Sends screen size, OS, settings, app version and device IMEI; the reply comes back through
	 * onTaskDone or onError keyed by Protocol_ABOUTPENANG.
	 */
	private void requestProtocol_aboutPenang() {
		try {
						JSONObject jsonO = new JSONObject();
						jsonO.put("width", MyActivity.screenWidth);
						jsonO.put("os_version", Globarvar.os_version);
						jsonO.put("os_type", "AND");
						jsonO.put("settingIndex", Globarvar.settingIndex);
						jsonO.put("version", Globarvar.version);
						jsonO.put("imei",MyActivity.gv.getIMEI());
						jsonO.put("height",MyActivity.screenHeight); 
						new ZRService(MyActivity.gv.Data,MyActivity.gv.Protocol_ABOUTPENANG, jsonO, HistoryActivity.this).execute().execute();
				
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
	public void onTaskDone(String KeyCode, String Data) {
		try {
			dismissLoading();
			if (KeyCode.equals(MyActivity.gv.Protocol_ABOUTPENANG)) {
				JSONObject json = new JSONObject(Data);
				if (!json.has("AppData")) {
					return;
				}
				String appData= json.get("AppData").toString();
				JSONObject json2 = new JSONObject(appData);
				String newLastUpdate = json2.get("last_updated_at").toString();
				// With no cached row this stays empty, so any non-empty server timestamp counts as
				// new and a row is inserted.
				String oldLastUpdate = "";
				Cursor cursor = MyActivity.dbw.readDB("t_aboutpenang");
				if(cursor.getCount() >0){
					cursor.moveToFirst();
					oldLastUpdate = cursor.getString(cursor.getColumnIndex("last_updated_at"));
				}
				
					// Example: cached "A" and server "B" replaces the row with the new response;
					// equal values keep the old row.
					if (!newLastUpdate.equals(oldLastUpdate)) {
						// data changed on the server: replace the cached row
						if(cursor.getCount() >0)
							MyActivity.dbw.deleteAll("t_aboutpenang");
							
							
							ContentValues cvTa = new ContentValues();
							cvTa.put("last_updated_at", newLastUpdate);
							cvTa.put("informationJason", Data);
							
							MyActivity.dbw.insert("t_aboutpenang", cvTa);
						
						
						
					}
				cursor.close();
				// Re-reads the table, which loads the page or starts a download for a new zip
				// name; its delayed refresh check does nothing now, since HISTORYACTIVITY is
				// already true.
				initWebview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onError(String KeyCode, String ErrorCode) {
		dismissLoading();
		// A server-side 500 error gets its own message; every other error code shares the general
		// connection message.
		if(ErrorCode.equals("500")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Alert");
			builder.setCancelable(false);
			builder.setMessage( getString(R.string.CONNECTION_ERROR3));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Alert");
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.CONNECTION_ERROR1));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			
		}
	}
	
	
    private void showLoading() {
		// The visibility check means repeated calls leave the overlay unchanged.
		if (rl_Loading != null && rl_Loading.getVisibility() == View.GONE) {
			rl_Loading.setVisibility(View.VISIBLE);
		}
	}

	private void dismissLoading() {
		if (rl_Loading != null && rl_Loading.getVisibility() == View.VISIBLE) {
			rl_Loading.setVisibility(View.GONE);
		}
	}
	/**
	 * True between onResume and onStop; the delayed refresh in initWebview reads it to skip the
	 * request once the user has left.
	 */
	private boolean bln_Active = false;
	@Override
	protected void onResume() {
		super.onResume();
		bln_Active =true;
	}
	@Override
	protected void onStop() {
		super.onStop();
		bln_Active = false;
	}
	
}
