/*
 * Shows the Shopping guide as a local HTML page unpacked from a zip on external storage,
 * downloading and unzipping that zip when the page is missing. initWebview reads the cached
 * about-Penang JSON from the t_aboutpenang table and derives a folder name from each entry's
 * Shopping link. It then either loads the page or starts downloadZipFile, whose worker thread
 * streams the zip and hands unzipping and page loading back through the UI thread.
 * requestProtocol_aboutPenang asks the server for fresh data, and onTaskDone replaces the stored
 * row when last_updated_at changes, then calls initWebview again. The volatile run flag is shared
 * by the cancel button and the download thread.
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
import android.view.View.OnClickListener;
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

public class ShoppingActivity extends Activity implements ZRService.OnTaskDoneListener{
	private RelativeLayout rl_Loading;
	private WebView webView;
	/**
	 * Dialog for the current phase; downloadZipFile reassigns it to the unzip dialog, so code that
	 * must close the download dialog uses its own captured copy.
	 */
	ProgressDialog dialog; 
	/**
	 * True while a download is wanted. It is set before a download starts and cleared by Cancel,
	 * after a finished transfer, or on failure. The worker thread checks it between reads, and
	 * volatile makes a change from the UI thread visible there.
	 */
	volatile boolean run=false;
	   /**
	    * Bytes written so far and the server's Content-Length, written by the download thread and
	    * read by the progress updates it posts to the UI thread.
	    */
	   private int fileSize=0;
	   private int maxSize=0;
	   /**
	    * True from onResume until onStop; the delayed refresh in initWebview only sends a request
	    * while this is set.
	    */
	   private boolean bln_Active = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping);
		init();
		initWebview();
		MyActivity.gv.sendAnalyticsTracker(this, "Guide : About Penang : Shopping");
	}
	
	private void init(){
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		rl_Loading.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Consumes clicks so the views under the loading overlay stay untouched
				
			}
		});
		webView = (WebView) findViewById(R.id.webview);
		((ImageView)findViewById(R.id.img_back)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
		
		((ImageView)findViewById(R.id.img_home)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Fires the click handler of MyActivity.txt_home before this screen closes.
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
	}
	
	private void initWebview(){
		// An empty table means nothing has been fetched yet, which sends control to the else
		// branch below.
		Cursor cursor = MyActivity.dbw.readDB("t_aboutpenang");
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			try {
				JSONArray jsonArrayNews;
				// informationJason holds the whole server response stored by onTaskDone, whose
				// top-level Data array lists the content entries.
				String information=cursor.getString(cursor.getColumnIndex("informationJason"));
				Log.v("INFO", information+"");
				JSONObject obj = new JSONObject(information);
				jsonArrayNews = obj.getJSONArray("Data");
				Log.v("INFO", "news got ="+jsonArrayNews.length());
				for (int i=0; i < jsonArrayNews.length(); i++) {
						JSONObject jsonChildNode = new JSONObject(jsonArrayNews.getString(i));
					
						String url =jsonChildNode.get("Shopping").toString();
						// The folder name is the link's last path segment up to its first dot, so
						// a link ending in /guide.zip means the page is looked for at
						// html_penang/guide/unzip/Shopping/Shopping.html.
						String[] arrayurl=MyActivity.function.Split(url, "/");
						String[] nameZip = MyActivity.function.Split(arrayurl[arrayurl.length-1], ".");
						String linkGet=Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip[0]+"/unzip/Shopping/Shopping.html"; 
						File file = new File(linkGet);
						if(file.exists()){
							Log.v("INFO", "have file");
							webView.clearView();
							// JavaScript and plain file access are enabled for the unpacked page,
							// while file URLs are kept from reading other files or other origins.
							webView.getSettings().setJavaScriptEnabled(true);
							webView.getSettings().setAllowFileAccess(true);
							webView.getSettings().setAllowContentAccess(true);
							webView.getSettings().setAllowFileAccessFromFileURLs(false);
							webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
							webView.loadUrl("file://"+linkGet);
							webView.setWebViewClient(new WebViewClient() {
								@Override
								public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
								
								}
								// Loading the URL here and returning true keeps link clicks inside
								// this WebView instead of handing them to another app.
								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									view.loadUrl(url);
									return true;
								}
							});
							
						}else if(!run){ // a download already under way is not started twice
							// setCancelable(false) blocks back presses and outside taps, so the
							// Cancel button is the only way to close this dialog.
							dialog = new ProgressDialog(this);

							dialog.setMessage("Loading...");

							dialog.setCancelable(false);

							dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clearing run stops the download thread at its next read and
									// skips unzipping; the partly written folder is deleted so the
									// next visit starts afresh.
									run=false;
									File file = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip[0]);
							    	if(file.exists()){
							    		MyActivity.function.deleteRecursive(file);
							    	}
							    	
							    	File file1 = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip[0]);
							    	if(file1.exists()){
							    		Log.v("ID","failed");
								    }else{
								    	Log.v("ID","succes");
								    	run=false;
								    }
							    	ShoppingActivity.this.dialog.dismiss();
								}
							});
							dialog.show();
							// run must be true before the thread starts, because its loops exit at
							// once when it is false.
							run=true;
							downloadZipFile(url,nameZip[0],"");
						}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After 3 seconds, asks the server for newer data once. The shared SHOPPINGACTIVITY
			// flag is set before the request, so the initWebview call from onTaskDone does not
			// schedule another fetch. bln_Active skips the request if the screen was stopped
			// meanwhile.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!MyActivity.gv.SHOPPINGACTIVITY){
						if(bln_Active){
							MyActivity.gv.SHOPPINGACTIVITY = true;
							if(Globarvar.isConnect(ShoppingActivity.this)){
								requestProtocol_aboutPenang();
							}
						}
					}
					
				}
			}, 3000);
		}else{
			// Without cached data the fetch runs at once behind the loading overlay; onTaskDone
			// hides it, stores the result and re-enters initWebview.
			if(Globarvar.isConnect(ShoppingActivity.this)){
				MyActivity.gv.SHOPPINGACTIVITY = true;
				showLoading();
				requestProtocol_aboutPenang();
			}
		}
		cursor.close();
	}
	private void downloadZipFile(final String downloadLink, final String nameZip, String idPdf){
		// Captured now because dialog is reassigned to the unzip dialog on the UI thread before
		// this download dialog is dismissed.
		final ProgressDialog downloadDialog = dialog;
		if(!MyActivity.gv.checkInternetConnection()){
			Toast.makeText(ShoppingActivity.this, "Download fail. Please try again in a while or connect to wifi for better connection." ,Toast.LENGTH_LONG).show();
			dialog.dismiss();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.v("ID", "url link = "+downloadLink);
				// Every pass ends with run false, set after the transfer or in the catch, so the
				// body runs once per start.
				while (run) {
					
					final String path = Environment.getExternalStorageDirectory().toString()+"/html_penang";
					File file = new File(path, nameZip+"");
					file.mkdirs();
		    		File outputFile = new File(file, nameZip+".zip");
		    		try {
						outputFile.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
		    		Log.v("INFO", "here");
					FileOutputStream  fos = null;
					HttpURLConnection c = null;
					try {
						fos = new FileOutputStream(outputFile);
						URL url = new URL(downloadLink);
						c = (HttpURLConnection) url.openConnection();
						// Identity encoding keeps the body uncompressed, so the content length
						// matches the bytes read and the progress total is right.
						c.setRequestProperty("Accept-Encoding", "identity");
						c.setRequestMethod("GET");
						c.setDoOutput(false);
						c.connect();
						Log.v("INFO", "here2");
						fileSize=0;
						maxSize=c.getContentLength();
						InputStream is = c.getInputStream();
						
						byte[] buffer = new byte[1024];
						int len1 = 0;
						
						// run is tested before each read, so Cancel stops the transfer within one
						// 1 KB buffer; read returning -1 at end of stream ends the loop.
						while (run && (len1 = is.read(buffer)) > 0) {
							Log.v("INFO", "here3");
							fos.write(buffer,0, len1);
							fileSize+=len1;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.setMessage("Downloading...\n\n"+Downloader.FormetFileSize(fileSize)+"/"+Downloader.FormetFileSize(maxSize));
									// The integer percent reaches 100 only when every byte is in:
									// with maxSize 1024000, fileSize 1023990 gives
									// 102399000/1024000 = 99, while 1024000 gives 100.
									if(fileSize*100/maxSize==100){
										dialog.setMessage("Download Complete\n\n"+Downloader.FormetFileSize(fileSize)+"/"+Downloader.FormetFileSize(maxSize));
									}
								}
							});
						}
						
						Log.v("ID", "success download!");
						// run still true means the transfer was not cancelled. Extraction then
						// runs on its own thread behind a new dialog, so the UI keeps drawing.
						if (run) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog = new ProgressDialog(ShoppingActivity.this);
					    			dialog.setTitle("Alert");
					    			dialog.setMessage("Unziping file,Please wait...");
					    			dialog.show();
						    		new Thread() {
					    		        @Override
					    		        public void run() {
					    		            try {
					    		              Log.v("ID", "start unzip!");
					    		              String destination =Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip;
					    		              File file = new File(destination, "unzip");
					    		              if (!file.exists()) {
					    		                        file.mkdir();
					    		                        Log.v("ID", "exits! folder html");
					    		               }
					    		              // The unzip folder is created before extraction
					    		              // writes into the destination.
					    		              UnzipAssets.unZip(ShoppingActivity.this,nameZip+".zip",destination.toString(),true);

					    		            } catch (IOException e) {
					    		              e.printStackTrace();
					    		              Log.v("ID", "error io!");
					    		        } 
					    		        // Closes the unzip dialog whether extraction succeeded or
					    		        // threw, then moves to the UI thread, where WebView calls
					    		        // must be made.
					    		        dialog.cancel();
					    		        runOnUiThread(new Runnable() {
											@Override
											public void run() {
												String linkGet=Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/Shopping/Shopping.html"; 
												try {
													// A .nomedia file tells Android's media scanner to
													// skip this folder, so its images stay out of
													// gallery apps.
													File outputFile = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip",".nomedia");
													if(!outputFile.exists()){
														outputFile.createNewFile();
														Log.v("INFO2","YEA");
													}else{
														Log.v("INFO2","fail");
													}
												} catch (Exception e) {
												}
												File file = new File(linkGet);
												// The page is loaded only if extraction produced it;
												// otherwise the WebView keeps its earlier content.
												if(file.exists()){
													Log.v("INFO", "have file");
													webView.clearView();
													webView.getSettings().setJavaScriptEnabled(true);
													webView.getSettings().setAllowFileAccess(true);
													webView.getSettings().setAllowContentAccess(true);
													webView.getSettings().setAllowFileAccessFromFileURLs(false);
													webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
													webView.loadUrl("file://"+Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/Shopping/Shopping.html");
													webView.setWebViewClient(new WebViewClient() {
														@Override
														public void onReceivedError(WebView view, int errorCode,
																String description, String failingUrl) {
														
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
						// Clearing run ends the outer loop. The captured download dialog is
						// dismissed, since dialog may already point to the unzip dialog.
						run=false;
						downloadDialog.dismiss();
						System.gc();
						fos.close();
					} catch (Exception e) {
			        	e.printStackTrace();
			        	// run already false means the transfer was cancelled or already wrapped
			        	// up, so no second failure notice is shown.
			        	if(run){
			        		run=false;
			        		Downloader.failed(ShoppingActivity.this, downloadDialog);
			        	}
					} finally {
						Downloader.release(fos, c);
					}			
				}
			}
		}).start();
		return;
	}
	
	/**
	 * Sends screen size, OS, settings index, app version and IMEI to the about-Penang endpoint;
	 * ZRService reports back through onTaskDone or onError.
	 */
	private void requestProtocol_aboutPenang(){
		try{
			JSONObject jsonData = new JSONObject();
			
			jsonData.put("width",MyActivity.screenWidth);
			jsonData.put("os_version", Globarvar.os_version);
			jsonData.put("os_type", "AND");
			jsonData.put("settingIndex", Globarvar.settingIndex);
			jsonData.put("version", Globarvar.version);
			jsonData.put("imei", MyActivity.gv.getIMEI());
			jsonData.put("height",MyActivity.screenHeight);
			
			new ZRService(Globarvar.Data, Globarvar.Protocol_ABOUTPENANG, jsonData, this).execute();
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
	}
	
	private void showLoading(){
		if(rl_Loading != null){
			if(rl_Loading.getVisibility() == View.GONE){
				rl_Loading.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void dismissLoading(){
		if(rl_Loading != null){
			if(rl_Loading.getVisibility() == View.VISIBLE){
				rl_Loading.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onTaskDone(String callback, String response) {
		// The overlay is hidden on any reply, including ones for other callbacks.
		dismissLoading();
		try{
			if(callback.equals(Globarvar.Protocol_ABOUTPENANG)){ 
				
				JSONObject jsonObjectRespone = new JSONObject(response);
				if (jsonObjectRespone.has("AppData")){
					String APPDATA =jsonObjectRespone.get("AppData").toString();
					JSONObject jsonObjectappData = new JSONObject(APPDATA);
					// last_updated_at serves as the version stamp of the server data.
					String snew_version=jsonObjectappData.get("last_updated_at").toString();
					
					// Stays empty when nothing is stored, so any stamp from the server counts as
					// new and is inserted.
					String sold_version ="";
					Cursor cursor = MyActivity.dbw.readDB("t_aboutpenang");
					if(cursor.getCount()>0){
						cursor.moveToFirst();
						sold_version=cursor.getString(cursor.getColumnIndex("last_updated_at"));
					}
					// The whole response is stored, not just AppData, because initWebview reads
					// the Data array at its top level; old rows are deleted first so the new row
					// replaces them.
					if(!snew_version.equals(sold_version)){
						if(cursor.getCount()>0){
							MyActivity.dbw.deleteAll("t_aboutpenang");
						}
							ContentValues newValues = new ContentValues();
							newValues.put("last_updated_at", snew_version);
							newValues.put("informationJason", response);
							MyActivity.dbw.insert("t_aboutpenang", newValues);
					}
					cursor.close();
					// Runs even when the stamp is unchanged, loading the page or starting its
					// download; the SHOPPINGACTIVITY flag set before the request stops this from
					// scheduling another fetch.
					initWebview();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onError(String callback, String err_code) {
		dismissLoading();
		// A 500 status gets its own message, and every other error code shares the generic
		// connection message.
		if(err_code.equals("500")){
			AlertDialog.Builder builder = new AlertDialog.Builder(
			ShoppingActivity.this);
			
			builder.setTitle("Alert");
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.CONNECTION_ERROR3));
			
			builder.setPositiveButton("OK", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(
			ShoppingActivity.this);
			
			builder.setTitle("Alert");
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.CONNECTION_ERROR1));
			
			builder.setPositiveButton("OK", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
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
