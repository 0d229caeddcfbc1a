/*
 * Shows the climate page as local HTML in a WebView, fetching the data and the page package when
 * they are missing. initWebview reads the cached JSON from the t_aboutpenang table. If no row
 * exists and the device is connected, it requests the data through ZRService, and onTaskDone
 * stores the response and calls initWebview again. For each Data entry, an already unzipped
 * Climate.html on external storage is loaded directly; otherwise downloadZipFile streams the zip
 * on a background thread, unzips it and loads the page on the UI thread. The volatile run flag is
 * shared by the Cancel button and the download loops and stops them when cleared.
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

public class ClimateActivity extends Activity implements ZRService.OnTaskDoneListener{
	/**
	 * Holds the current progress dialog, which starts as the download dialog and is replaced by
	 * the unzip dialog; progress updates and dismissLoading act on whichever one the field holds
	 * at that moment.
	 */
	ProgressDialog dialog;
	/**
	 * Set to true just before a download starts and cleared by Cancel, at the end of a transfer or
	 * on failure; worker threads poll it, which is why it is volatile.
	 */
	volatile boolean run=false;
	private RelativeLayout rl_Loading;
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_climate);
		init();
		
		//for google analytic
		MyActivity.gv.sendAnalyticsTracker(this, "Guide : About Penang : Climate");
	}
	
	private void init() {
		rl_Loading=(RelativeLayout) findViewById(R.id.rl_Loading);
		// The empty listener makes the overlay consume taps, so touches do not reach the views
		// beneath it while loading.
		rl_Loading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		webView=(WebView) findViewById(R.id.webview);
		
		ImageView img_back=(ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		
		ImageView img_home=(ImageView) findViewById(R.id.img_home);
		img_home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Simulates a click on MyActivity's txt_home view, then closes this screen with
				// the same slide-out animation as back.
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		
		initWebview();
	}

	private void initWebview() {
		// Only the first row is used; its informationJason column holds the whole protocol
		// response stored by onTaskDone.
		Cursor mCur = MyActivity.dbw.readDB("t_aboutpenang");
		if(mCur.getCount()>0){
			mCur.moveToFirst();
			try {
				String strJson=mCur.getString(mCur.getColumnIndex("informationJason"));
				Log.v("INFO", ""+strJson);
				JSONObject jobjAboutPenang=new JSONObject(strJson);
				JSONArray jsonArray = jobjAboutPenang.getJSONArray("Data");
				Log.v("INFO", "news got ="+jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++)
				{	
					JSONObject jsonObj = new JSONObject(jsonArray.getString(i));
					// Each Climate value is treated as the URL of a zip package; the last URL
					// segment, cut at its first dot, becomes the folder name under html_penang.
					String urlHtml=jsonObj.get("Climate").toString();
					String [] spUrlHtml = MyActivity.function.Split(urlHtml, "/");
					String [] spNameZip = MyActivity.function.Split(spUrlHtml[spUrlHtml.length-1], ".");

					String rootFolder = Environment.getExternalStorageDirectory().toString()+"/html_penang/";

					String indexPlace = rootFolder+spNameZip[0]+"/unzip/Climate/Climate.html";
					File indexFile = new File(indexPlace);	  		 
					if (indexFile.exists())
					{
						Log.v("INFO","have file");
						webView.clearView();
						webView.getSettings().setJavaScriptEnabled(true);		
						webView.getSettings().setAllowFileAccess(true);
						webView.getSettings().setAllowContentAccess(true);
						webView.getSettings().setAllowFileAccessFromFileURLs(false);
						webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
						webView.loadUrl("file://"+indexPlace);
						// MyWebViewClient keeps link navigation inside this WebView.
						webView.setWebViewClient(new MyWebViewClient());
					}
					else {
						//page not on storage yet, download the zip
						dialog = new ProgressDialog(this);
						dialog.setMessage("Loading...");  
						dialog.setCancelable(false);  
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() 
						{         @Override         
						public  void  onClick(DialogInterface dialog, int  which) 
						{     
							// Clearing run stops both download loops; the package folder is then
							// removed so that a partial zip or unzip is not taken for a finished
							// page on the next visit.
							run = false;
							File zipFolder = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+spNameZip[0]); 
							if (zipFolder.exists())
							{
								MyActivity.function.deleteRecursive(zipFolder);
							}
							// The folder is checked again only to log whether the deletion worked.
							File idfinal = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+spNameZip[0]); 
							if (idfinal.exists())
							{
								Log.v("ID", "failed");
							}
							else {
								Log.v("ID", "succes");
								run = false;
							}
							ClimateActivity.this.dialog.dismiss();
						}      
						}
								);
						dialog.show();
						// run must be true before downloadZipFile starts its thread, or the outer
						// loop ends without downloading.
						run = true;
						downloadZipFile(urlHtml, spNameZip[0], "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			// With no cached data and no connection, nothing is requested and the WebView stays
			// empty.
			if(Globarvar.isConnect(ClimateActivity.this)){
				showLoading();
				requestProtocol_aboutPenang();
			}
		}
		mCur.close();	
	}
	
	private class MyWebViewClient extends WebViewClient 
	{		         
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{		                 
			// Loading the URL here and returning true keeps clicked links in this WebView instead
			// of handing them to another app.
			view.loadUrl(url);		                 
			return  true;
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}
	
	@SuppressWarnings("deprecation")
	private void downloadZipFile(final String s_url,final String nameZip,final String extPdf)
	{
		// Captured now because the dialog field is replaced by the unzip dialog before this thread
		// dismisses the download dialog.
		final ProgressDialog downloadDialog = dialog;
		// Without a connection the download is abandoned before any thread starts.
		if (!MyActivity.gv.checkInternetConnection()) {
			Toast.makeText(ClimateActivity.this, "Download fail. Please try again in a while or connect to wifi for better connection.", Toast.LENGTH_LONG).show();
			dialog.dismiss();
			return;
		}
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				String path = s_url;
				Log.v("ID", "url link = "+path);				
				// Both the normal path and the exception handler clear run, so the body executes
				// once.
				while(run){
					String rootFile = Environment.getExternalStorageDirectory().toString()+"/html_penang";
					File rootFolder = new File(rootFile);
					File zipFolder = new File(rootFolder,""+nameZip);
					// mkdirs creates html_penang and the package folder together; an existing zip
					// of the same name is overwritten by the FileOutputStream.
					zipFolder.mkdirs();
					File zipFile = new File(zipFolder,nameZip+".zip");
					try {
						zipFile.createNewFile();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					Log.v("INFO", "here");
					FileOutputStream out = null;
					HttpURLConnection c = null;
					try {
						out = new FileOutputStream(zipFile);
						URL url = new URL(path);
						c = (HttpURLConnection) url.openConnection();
						// Requesting identity encoding keeps getContentLength equal to the bytes
						// actually read, which the progress percentage relies on.
						c.setRequestProperty("Accept-Encoding", "identity");
						c.setRequestMethod("GET");
						c.setDoOutput(false);
						c.connect();
						Log.v("INFO", "here2");
						fileSize=0;
						// getContentLength returns -1 when the server sends no length.
						maxSize = c.getContentLength();
						InputStream in = c.getInputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						// Reading stops at end of stream or as soon as Cancel clears run; each
						// chunk of up to 1024 bytes posts a progress update to the UI thread.
						while(run){
							len = in.read(buffer);	
							if(len <= 0){
								break;
							}
							Log.v("INFO", "here3");
							out.write(buffer, 0, len); 
							fileSize+=len;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.setMessage("Downloading...\n\n"+Downloader.FormetFileSize(fileSize)+"/"+Downloader.FormetFileSize(maxSize));
									// Integer math: 2,048,000 of 2,048,000 bytes gives 204,800,000
									// / 2,048,000 = 100 and switches the text to Download
									// Complete; 2,047,000 bytes gives 99.
									if((fileSize*100/maxSize)==100){
										dialog.setMessage("Download Complete\n\n"+Downloader.FormetFileSize(fileSize)+"/"+Downloader.FormetFileSize(maxSize));
									}
								}
							});
						}
						Log.v("ID", "success download!");
						// Only a download that was not canceled goes on to unzip.
						if(run){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// From here the dialog field refers to the unzip dialog, so
									// later progress messages and dismissLoading act on it.
									dialog=new ProgressDialog(ClimateActivity.this);
									dialog.setTitle("Alert"); 
									dialog.setMessage("Unziping file,Please wait..."); 
									dialog.show();
									// Unzipping runs on its own thread so the UI thread stays free
									// while the dialog is shown.
									new Thread(){
										public void run() {
											try {
												Log.v("ID", "start unzip!");
												String path = Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip;
												File unzipFolder = new File(path,"unzip");
												// The unzip subfolder is created first, because the
												// page is later looked for inside it.
												if(!unzipFolder.exists()){
													unzipFolder.mkdir();
													Log.v("ID", "exits! folder html");
												}
												UnzipAssets.unZip(ClimateActivity.this, nameZip+".zip", path.toString(), true);
											}
											catch (IOException ioe) {
												ioe.printStackTrace();
												Log.v("ID", "error io!");
											}
											// Reached whether or not unzipping threw an
											// IOException.
											dialog.cancel();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													final String indexPlace = Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/Climate/Climate.html";
													try{
														// A .nomedia file tells the Android media scanner to
														// skip this folder, keeping the extracted images out
														// of gallery apps.
														File nomedia = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip",".nomedia");
														if (!nomedia.exists()) {
															nomedia.createNewFile();
															Log.v("INFO2","YEA");
														}
														else{
															Log.v("INFO2","fail");
														}
													}catch(Exception e){}
													File indexFile = new File(indexPlace);	  		 
													// If unzipping produced no Climate.html, the WebView
													// is left unchanged.
													if (indexFile.exists())
													{
														Log.v("INFO","have file");
														webView.clearView();
														webView.getSettings().setJavaScriptEnabled(true);		
														webView.getSettings().setAllowFileAccess(true);
														webView.getSettings().setAllowContentAccess(true);
														webView.getSettings().setAllowFileAccessFromFileURLs(false);
														webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
														webView.loadUrl("file://"+Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/Climate/Climate.html");
														webView.setWebViewClient(new MyWebViewClient());
													}
												}
											});
										}
									}.start();
								}
							});
						}
						// Ends the outer loop; this runs even when Cancel has already cleared run.
						run = false;
						// Dismisses the download dialog captured at the start, not the unzip
						// dialog now held in the field.
						downloadDialog.dismiss();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
						// The failure handler runs only when the error was not preceded by a
						// cancel, which has already cleared run and dismissed the dialog.
						if (run) {
							run = false;
							Downloader.failed(ClimateActivity.this, downloadDialog);
						}
					} finally {
						// Downloader.release receives the stream and connection on every path,
						// including after the stream was already closed.
						Downloader.release(out, c);
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Byte counts shared between the download thread and the UI progress updates; fileSize is
	 * reset at the start of each transfer.
	 */
	private int fileSize = 0;
	private int maxSize = 0;
	
	/**
	 * Sends screen size, OS and app settings and the device IMEI; the reply arrives in onTaskDone
	 * or onError.
	 */
	private void requestProtocol_aboutPenang() {	
		try {
			JSONObject jobjMain = new JSONObject();
			jobjMain.put("width", MyActivity.screenWidth);
	    	jobjMain.put("os_version", Globarvar.os_version);
	    	jobjMain.put("os_type", "AND");
	    	jobjMain.put("settingIndex", Globarvar.settingIndex);
	    	jobjMain.put("version", Globarvar.version);
	    	jobjMain.put("imei", MyActivity.gv.getIMEI());
	    	jobjMain.put("height", MyActivity.screenHeight);
			new ZRService(Globarvar.Data, Globarvar.Protocol_ABOUTPENANG, jobjMain, ClimateActivity.this).execute();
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
	public void onTaskDone(String protocol, String response) {
		dismissLoading();
		try {
			// Replies for any other protocol are ignored.
			if (protocol.equals(Globarvar.Protocol_ABOUTPENANG)) {
				JSONObject jobjInfo = new JSONObject(response);
				String strAppData = jobjInfo.get("AppData").toString();
				JSONObject jobjAppData = new JSONObject(strAppData);
				
				// The cached row is replaced only when this timestamp differs from the stored one;
				// with no cached row, db_last_updated_at keeps its initial value for the
				// comparison.
				String last_updated_at = jobjAppData.get("last_updated_at").toString();
				String db_last_updated_at = "";
				
				Cursor mCurEvent = MyActivity.dbw.readDB("t_aboutpenang");
				if (mCurEvent.getCount()>0) {
					mCurEvent.moveToFirst();
					db_last_updated_at = mCurEvent.getString(mCurEvent.getColumnIndex("last_updated_at"));
				}
				
				if(!(last_updated_at.equals(db_last_updated_at))){
					if(mCurEvent.getCount()>0){
						//delete from db
						MyActivity.dbw.deleteAll("t_aboutpenang");
					}
					ContentValues cv = new ContentValues();
					cv.put("last_updated_at", last_updated_at);				
					// The whole response is stored, because initWebview reads the Data array from
					// its top level.
					cv.put("informationJason", response);
					MyActivity.dbw.insert("t_aboutpenang", cv);
				}
				mCurEvent.close();
				// Runs even when nothing changed, and now finds the cached row, so it either loads
				// the page or starts the download.
				initWebview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String protocol, String error) {
		dismissLoading();
		// A 500 error gets its own message; every other error shows the general connection
		// message.
		if(error.equals("500"))	{
			AlertDialog.Builder builder = new AlertDialog.Builder(ClimateActivity.this); 
			builder.setTitle("Alert"); 
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.CONNECTION_ERROR3)); 
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {							
				@Override
				public void onClick(DialogInterface dialog, int which) {								
					dialog.dismiss();
				}
			}).show();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(ClimateActivity.this); 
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
	
	private void showLoading(){
		if(rl_Loading!=null){
			if(rl_Loading.getVisibility()==View.GONE){
				rl_Loading.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Also closes the progress dialog if one is showing, so a protocol reply closes whichever
	 * dialog the field currently holds.
	 */
	private void dismissLoading(){
		if(rl_Loading!=null){
			if(rl_Loading.getVisibility()==View.VISIBLE){
				rl_Loading.setVisibility(View.GONE);
			}
		}
		if(dialog!=null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}
}
