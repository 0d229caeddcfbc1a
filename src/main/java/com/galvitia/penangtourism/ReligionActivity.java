/*
 * Shows the religion page of the about-Penang guide from an HTML file unpacked out of a zip on
 * external storage. initWebview reads the cached t_aboutpenang row and works out a folder name
 * from the Religion link. It then either loads the page, or starts downloadZipFile, which fetches
 * the zip on a worker thread, unzips it on a second thread and loads the page on the UI thread.
 * The volatile run flag is shared by the download loop and the Cancel button. When online, a
 * server request goes out: at once if nothing is cached, otherwise once after three seconds.
 * onTaskDone stores a changed response and calls initWebview again.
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

public class ReligionActivity extends Activity implements ZRService.OnTaskDoneListener{
	private RelativeLayout rl_Loading;
	private WebView webView;
	ProgressDialog dialog;
	/**
	 * Set true just before a download starts and cleared on Cancel, on completion or on failure;
	 * the read loop checks it for each chunk, and the check in initWebview stops a second download
	 * from starting while one runs.
	 */
	volatile boolean run=false;
	/**
	 * Bytes written so far and the length the server reported, written by the download thread and
	 * read by the UI runnables that build the progress text.
	 */
	private int fileSize=0;
	private int maxSize=0;
	/**
	 * True between onResume and onStop; the delayed refresh only fires while this screen is in
	 * front.
	 */
	private boolean bln_Active=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before the content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_religion);
		
		// init must run first so that webView and rl_Loading are found before initWebview uses
		// them.
		init();
		initWebview();
		MyActivity.gv.sendAnalyticsTracker(this, "Guide : About Penang : Religion");
	}
	
	private void init(){
		rl_Loading=(RelativeLayout)findViewById(R.id.rl_Loading);
		// The empty listener makes the loading overlay take taps, so the views behind it cannot be
		// pressed while it shows.
		rl_Loading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		webView=(WebView)findViewById(R.id.webview);
		ImageView img_back=(ImageView)findViewById(R.id.img_back);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				 overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		ImageView img_home=(ImageView)findViewById(R.id.img_home);
		img_home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyActivity.txt_home.performClick();
				finish();
				 overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
	}
	
	private void initWebview(){
		// A count of zero means nothing is cached yet, and the else branch then asks the server
		// directly.
		Cursor c = MyActivity.dbw.readDB("t_aboutpenang");
		if(c.getCount()>0){
			c.moveToFirst();
			try {
				String jsonString=c.getString(c.getColumnIndex("informationJason"));
				Log.v("INFO",""+jsonString);
				JSONObject jsond = new JSONObject(jsonString);
				JSONArray data=jsond.getJSONArray("Data");
				Log.v("INFO",""+"news got ="+data.length());
				
				// Each Data entry loads its own page or starts a download; only one download runs
				// at a time because of the run check, and the last page loaded is the one left
				// showing.
				for (int i=0;i<data.length();i++) {
					JSONObject obj=new JSONObject(data.getString(i));
					String linkZip=obj.get("Religion").toString();

					// The folder is the link's file name cut at its first dot: for a link ending
					// in /Religion.zip, splieUrl ends with Religion.zip, splieUrlFile[0] is
					// Religion, and the page is read from
					// html_penang/Religion/unzip/Religion/Religion.html.
					final String splieUrl[]=MyActivity.function.Split(linkZip, "/");
					final String splieUrlFile[]=MyActivity.function.Split(splieUrl[splieUrl.length-1], ".");
					
					final String htmlPath = Environment.getExternalStorageDirectory().toString()+"/html_penang/" + splieUrlFile[0]+"/unzip/Religion/Religion.html";
					final File file =new File(htmlPath);
					
					if(file.exists()){
						//display
						Log.v("INFO","have file");
						// JavaScript and file access are on so the local page and its files load,
						// while scripts in file URLs may not read other files or origins.
						webView.clearView();
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setAllowFileAccess(true);
						webView.getSettings().setAllowContentAccess(true);
						webView.getSettings().setAllowFileAccessFromFileURLs(false);
						webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
						webView.loadUrl("file://"+htmlPath);
						// Links tapped in the page are loaded in this same WebView, and load
						// errors are ignored.
						webView.setWebViewClient(new WebViewClient() {
							public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {}
							public boolean shouldOverrideUrlLoading(WebView view1,String url) {
								view1.loadUrl(url);
								return true;
							}
						});
					}else if(!run){ // a download already under way is not started twice
					// Start download------
					dialog = new ProgressDialog(ReligionActivity.this);
					// Being not cancelable, the dialog closes only through its Cancel button or
					// the download code.
					dialog.setMessage("Loading...");
					dialog.setCancelable(false);
					dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di,int which) {
					// Clearing run makes the read loop stop at its next chunk; the whole folder
					// for this zip is then deleted so no partial download or unzip is left to be
					// found on the next visit.
					run=false;
					File fileD=new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/" + splieUrlFile[0]);
					if(fileD.exists()) {
						MyActivity.function.deleteRecursive(fileD);
					}
					// The folder is checked again only to log whether the delete worked.
					File fileD2= new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/" + splieUrlFile[0]);
					if(fileD2.exists()){
					Log.v("ID","failed");
					}else{
						Log.v("ID","succes");
						run=false;
					}
					dialog.dismiss();
					}});
					dialog.show();
					// run is set before the thread starts, so the thread's while(run) loop sees it
					// as true.
					run=true;
					// Download file and unzip file
					downloadZipFile(linkZip,splieUrlFile[0],"");
					} 
				}
				
				// Refresh from the server once, a few seconds after the cached content is shown
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The global RELIGIONACTIVITY flag lets this refresh happen at most once
						// while it stays set, and bln_Active skips it if the user left the screen
						// within the three seconds.
						if(!MyActivity.gv.RELIGIONACTIVITY&&bln_Active){
							MyActivity.gv.RELIGIONACTIVITY=true;
							if(Globarvar.isConnect(ReligionActivity.this))requestProtocol_aboutPenang();
						}
					}
				}, 3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// Call Url
			if(Globarvar.isConnect(ReligionActivity.this)){
				// Setting the flag before the first request means that when onTaskDone fills the
				// cache and calls initWebview, the delayed refresh scheduled there does not send a
				// second request.
				MyActivity.gv.RELIGIONACTIVITY=true;
				showLoading();
				requestProtocol_aboutPenang();
			}
		}
		// Reached after both branches, because exceptions in the cached branch are caught above.
		c.close();
	}	
	
	/**
	 * Downloads the link into html_penang/<nameZip>/<nameZip>.zip, then unzips it and shows
	 * Religion.html from the unzip folder.
	 */
	private void downloadZipFile(final String downloadLink, final String nameZip, final String id) {
		// The download dialog is kept here because the dialog field is later replaced by the unzip
		// dialog, and the download dialog still has to be dismissed.
		final ProgressDialog downloadDialog = dialog;
		// Without a connection the dialog is closed and no thread is started.
		if (!MyActivity.gv.checkInternetConnection()) {
			Toast.makeText(ReligionActivity.this,"Download fail. Please try again in a while or connect to wifi for better connection.",Toast.LENGTH_LONG).show();
			dialog.dismiss();
			return;
		}
		Thread thread=new Thread(new Runnable() {
			public void run() {
				Log.v("ID", "url link = " + downloadLink);
				// The outer loop ends once run is cleared, which happens after a finished
				// download, after a caught failure, or on Cancel.
				while(run) {
					final String PATH = Environment.getExternalStorageDirectory().toString()+ "/html_penang";
					// Creates html_penang/<nameZip> and an empty zip file in it; a failure to
					// create the file is only logged, and the error shows up when the stream is
					// opened.
					File file = new File(PATH, ""+ nameZip);
					file.mkdirs();
					File outputFile = new File(file, nameZip+ ".zip");
					try {
						outputFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Log.v("INFO","here");
					FileOutputStream fos = null;
					HttpURLConnection c = null;
					try {
						fos = new FileOutputStream(outputFile);
						URL u = new URL(downloadLink);
						c = (HttpURLConnection) u.openConnection();
						// Asking for identity encoding keeps the reported content length equal to
						// the bytes read, so the progress total matches.
						c.setRequestProperty("Accept-Encoding", "identity");
						c.setRequestMethod("GET");
						c.setDoOutput(false);
						c.connect();
						Log.v("INFO","here2");
						fileSize=0;
						maxSize=c.getContentLength();
						InputStream in = c.getInputStream();
						byte[] buffer = new byte[1024];
						int len1 = 0;
						// run is checked before each read, so Cancel stops the copy after at most
						// one more 1024-byte chunk.
						while (run&&(len1 = in.read(buffer)) > 0) {
							Log.v("INFO","here3");
							fos.write(buffer, 0, len1);
							fileSize=fileSize+len1;
							// Progress text is set on the UI thread; because of integer division,
							// 1023000 of 1024000 bytes gives 99 and keeps Downloading, while
							// 1024000 of 1024000 gives 100 and switches to Download Complete.
							runOnUiThread(new Runnable() {
								public void run() {
									dialog.setMessage("Downloading...\n\n"+ Downloader.FormetFileSize(fileSize) + "/"+ Downloader.FormetFileSize(maxSize));
									if(fileSize*100/maxSize==100)dialog.setMessage("Download Complete\n\n"+ Downloader.FormetFileSize(fileSize) + "/"+ Downloader.FormetFileSize(maxSize));
								}
							});
						}
						Log.v("ID", "success download!");
						// Only a download that was not cancelled goes on to unzip; the UI thread
						// shows the new dialog and starts the unzip thread, so the unzip work
						// stays off the UI thread.
						if(run) runOnUiThread(new Runnable() {
							public void run() {
								dialog = new ProgressDialog(ReligionActivity.this);
								dialog.setTitle("Alert");
								dialog.setMessage("Unziping file,Please wait...");
								dialog.show();
								Thread thread=new Thread() {
									public void run() {
										try {
											Log.v("ID", "start unzip!");
											// The unzip folder is created before UnzipAssets.unZip
											// is given the zip name and the html_penang/<nameZip>
											// path.
											final String PATH = Environment.getExternalStorageDirectory().toString()+ "/html_penang/" + nameZip;
											File file = new File(PATH, "unzip");
											if (!file.exists()) {
												file.mkdir();
												Log.v("ID","exits! folder html");
											}
											UnzipAssets.unZip(ReligionActivity.this,nameZip+".zip", PATH.toString(),true);
										} catch (IOException e) {
											e.printStackTrace();
											Log.v("ID", "error io!");
										}
										// The unzip dialog is cancelled once unzipping ends,
										// whether or not an IOException was thrown.
										dialog.cancel();
										runOnUiThread(new Runnable() {
											public void run() {
												final String htmlPath = Environment.getExternalStorageDirectory().toString()+"/html_penang/" + nameZip+"/unzip/Religion/Religion.html";
												try {
													// A .nomedia file in the unzip folder tells the
													// Android media scanner to skip the extracted
													// images.
													File file=new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/" + nameZip+"/unzip", ".nomedia");
													if(!file.exists()){
														file.createNewFile();
														Log.v("INFO2","YEA");
													}else Log.v("INFO2","fail");
												} catch (Exception e) {}
												//display--------
												if(new File(htmlPath).exists()){
													//display
													Log.v("INFO","have file");
													// The settings and link handling are the same as in
													// initWebview; if the archive holds no
													// Religion/Religion.html, the view stays as it was.
													webView.clearView();
													webView.getSettings().setJavaScriptEnabled(true);
													webView.getSettings().setAllowFileAccess(true);
													webView.getSettings().setAllowContentAccess(true);
													webView.getSettings().setAllowFileAccessFromFileURLs(false);
													webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
													webView.loadUrl("file://"+Environment.getExternalStorageDirectory().toString()+"/html_penang/" + nameZip+"/unzip/Religion/Religion.html");
													webView.setWebViewClient(new WebViewClient() {
														public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {}
														public boolean shouldOverrideUrlLoading(WebView view1,String url) {
															view1.loadUrl(url);
															return true;
														}
													});
												}
											}});
									}
								};thread.start();
							}});
							// These run on the download thread right after the unzip step is
							// posted: clearing run ends the outer loop, and the dialog saved at
							// the start is dismissed.
							run=false;
							if(downloadDialog!=null)downloadDialog.dismiss();
							fos.close();
					} catch (Exception e) {
						e.printStackTrace();
						// A failure after Cancel is not reported, because Cancel already cleared
						// run; otherwise the flag is cleared and Downloader.failed gets the
						// download dialog.
						if(run){
							run=false;
							Downloader.failed(ReligionActivity.this, downloadDialog);
						}
					} finally {
						// Called on every path with the stream and the connection, either of which
						// may still be null if opening failed.
						Downloader.release(fos, c);
					}
				}
			}
		});thread.start();
	}
	
	/**
	 * Builds the device and screen fields for the about-Penang protocol and starts ZRService with
	 * this activity as listener, so the answer comes back in onTaskDone or onError.
	 */
	private void requestProtocol_aboutPenang(){
		try {
			JSONObject jb = new JSONObject();
			jb.put("width", MyActivity.screenWidth);
			jb.put("os_version",Globarvar.os_version);
			jb.put("os_type", "AND");
			jb.put("settingIndex",Globarvar.settingIndex);
			jb.put("version", Globarvar.version);
			jb.put("imei", MyActivity.gv.getIMEI());
			jb.put("height",MyActivity.screenHeight);
			new ZRService(Globarvar.Data,Globarvar.Protocol_ABOUTPENANG, jb, this).execute();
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
	public void onTaskDone(String protocolname, String response) {
		// The loading overlay is hidden first, whatever the protocol name.
		dismissLoading();
		try {
			if(protocolname.equals(Globarvar.Protocol_ABOUTPENANG)){
				JSONObject json=new JSONObject(response);
				if(json.has("AppData")){
					String strJson=json.get("AppData").toString();
					JSONObject jbJson=new JSONObject(strJson);
					String last_updated_at=jbJson.get("last_updated_at").toString();

					String last_updated_at2="";

					Cursor c = MyActivity.dbw.readDB("t_aboutpenang");
					if(c.getCount()>0){
						c.moveToFirst();
						last_updated_at2=(c.getString(c.getColumnIndex("last_updated_at")));
					}

					// The response is cached only when its last_updated_at differs from the stored
					// one; with no row the stored value is the empty string, so any non-empty
					// server value counts as new.
					if(!last_updated_at.equals(last_updated_at2)){
						//Insert
						if(c.getCount()>0) {
							// The table keeps a single row: the old one is deleted and the whole
							// response is stored, and initWebview later reads Data from the top
							// level of it.
							MyActivity.dbw.deleteAll("t_aboutpenang");
						}
						ContentValues values = new ContentValues();
						values.put("last_updated_at", last_updated_at);
						values.put("informationJason", response);
						MyActivity.dbw.insert("t_aboutpenang", values);
					}
					c.close();
					// initWebview runs even when nothing changed, which reloads the page from the
					// stored row.
					initWebview();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onError(String protocolname, String errorCode) {
		dismissLoading();
		// Code 500 shows CONNECTION_ERROR3 and any other code shows CONNECTION_ERROR1; both alerts
		// close only through OK.
		if (errorCode.equals("500")) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Alert");
			dialogBuilder.setCancelable(false);
			dialogBuilder.setMessage(getString(R.string.CONNECTION_ERROR3));
			dialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			return;
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Alert");
		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage(getString(R.string.CONNECTION_ERROR1));
		dialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	private void showLoading() {
		// Both helpers change visibility only from the opposite state, and do nothing before init
		// has set rl_Loading.
		if(rl_Loading!=null)if(rl_Loading.getVisibility()==RelativeLayout.GONE)rl_Loading.setVisibility(RelativeLayout.VISIBLE);
	}	
	private void dismissLoading() {
		if(rl_Loading!=null)if(rl_Loading.getVisibility()==RelativeLayout.VISIBLE)rl_Loading.setVisibility(RelativeLayout.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// bln_Active is read by the delayed refresh scheduled in initWebview.
		bln_Active=true;
	}
	@Override
	protected void onStop() {
		super.onStop();
		bln_Active=false;
	}
}
