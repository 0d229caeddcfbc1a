/*
 * Shows a bus information page from an HTML bundle kept on external storage, and fetches that
 * bundle when it is missing. initWebview reads the cached server response from the t_gettingaround
 * table and takes each Bus_Info zip link from its Data array. If the unzipped page already exists
 * it loads it into the WebView; if not, downloadZipFile streams the zip on a worker thread, unzips
 * it on another thread, and then loads the page on the UI thread. If nothing is cached, ZRService
 * requests the data, and onTaskDone stores the response and calls initWebview again. The download
 * thread, the Cancel button and the UI callbacks coordinate through the shared run flag and the
 * dialog field.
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

public class PenangbusActivity extends Activity implements ZRService.OnTaskDoneListener{

	private WebView webView;
	private RelativeLayout rl_Loading;
	ProgressDialog dialog;
	/**
	 * Set to true before a download starts and cleared by Cancel, on completion or on failure. It
	 * is volatile because the download thread reads it while the UI thread writes it.
	 */
	volatile boolean run=false;
	/**
	 * The worker thread writes the byte counts for the progress message, and UI runnables read
	 * them later, so the values shown may be newer than the chunk that posted them.
	 */
	private int fileSize=0;
	private int maxSize=0;
	/**
	 * True between onResume and onStop, so the delayed refresh only fires while this screen is in
	 * front.
	 */
	private boolean bln_Active=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_penangbus);
		init();
		initWebview();
		MyActivity.gv.sendAnalyticsTracker(this, "Guide : Getting Around : Penang Bus Info");
	}

	
	private void init() {
		
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		// The empty click listener makes the loading overlay swallow touches, so the views
		// underneath stay unusable while it is visible.
		rl_Loading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		
		webView=(WebView) findViewById(R.id.webview);
		
		//btn back
		ImageView img_back=(ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
		//home
		ImageView img_home=(ImageView) findViewById(R.id.img_home);
		img_home.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Triggers the main screen's home tab before closing this one.
				MyActivity.txt_home.performClick();//home
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
	}
	
	private void  initWebview()
	{
		 // A count of zero means no server response has been cached yet, which sends control to
		 // the request branch below.
		 Cursor cursor = MyActivity.dbw.readDB("t_gettingaround");
		 if(cursor.getCount()>0)
	     {
	     	 cursor.moveToFirst();
			 try {
				 // This column holds the whole raw server response that onTaskDone stored.
				 String informationJson = (cursor.getString(cursor.getColumnIndex("informationJason")));
				 Log.v("INFO", ""+informationJson);
				 JSONObject jsonObj = new JSONObject(informationJson);
				 JSONArray array = jsonObj.getJSONArray("Data");
				 Log.v("INFO", "news got ="+array.length());
				 for (int i = 0; i < array.length(); i++) 
				 {
					 jsonObj = new JSONObject(array.getString(i));
					 String  linkZip = jsonObj.get("Bus_Info").toString();
					 
					 String[] SplitLink=MyActivity.function.Split(linkZip, "/");
					 // For example, a link ending in "bus2.zip" gives the folder name "bus2" and
					 // the page path html_penang/bus2/unzip/Bus_Info/Bus_Info.html.
					 final String[] nameFolder=MyActivity.function.Split(SplitLink[SplitLink.length-1], ".");
					 String filenameA=Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameFolder[0]+"/unzip/"+"Bus_Info"+"/"+"Bus_Info.html";
					 File f = new File(filenameA);
					 if(!f.exists()){//new file
						 if(run) continue; // a download already under way is not started twice
						 // The field is replaced later by the unzip dialog, so downloadZipFile
						 // keeps its own reference to this instance.
						 dialog =new ProgressDialog(this);
						 dialog.setMessage("Loading...");
						 dialog.setCancelable(false);
						 dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clearing run ends the read loop, and the download thread
									// then skips unzipping. The whole folder, including the
									// partial zip, is deleted afterwards.
									run=false;
									
									
									File delete=new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameFolder[0]);
									if(delete.exists())
									MyActivity.function.deleteRecursive(delete);
									
									File f=new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameFolder[0]);
									if(f.exists()){
										Log.v("ID", "failed");
									}else{
										Log.v("ID", "succes");
										
										  run=false;
									}	
									PenangbusActivity.this.dialog.dismiss();
								}
							});
						 dialog.show();
						 // This must be set before the call, because the download thread's loop
						 // condition checks it immediately.
						 run=true;
						 downloadZipFile(linkZip, nameFolder[0], "");
						
						 }else{//openFile
						 Log.v("INFO", "have file");
						 webView.clearView();
						 webView.getSettings().setJavaScriptEnabled(true);
						 webView.getSettings().setAllowFileAccess(true);
						 webView.getSettings().setAllowContentAccess(true);
						 webView.getSettings().setAllowFileAccessFromFileURLs(false);
						 webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
						
						 webView.loadUrl("file://"+filenameA);
						 
						 // Links open inside this WebView instead of an external browser, and load
						 // errors are ignored.
						 webView.setWebViewClient(new WebViewClient(){
								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) 
								{
									view.loadUrl(url);
									return true;
								}
								@Override
								public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
								{
								}
							});
						 }
					 }
			 }catch (Exception e) {
				 e.printStackTrace();
			}
			 // refresh the data from the server once, after a short delay
			 new Handler().postDelayed(new Runnable() {
				 public void run() {
					 if(!MyActivity.gv.PENANGBUSACTIVITY && bln_Active){
						 MyActivity.gv.PENANGBUSACTIVITY = true;
						 if(Globarvar.isConnect(PenangbusActivity.this)){
						 	requestProtocol_gettingaround();
						 }
					 }
				 }
			 }, 3000);
		 }else if(Globarvar.isConnect(this)){
			 // if first download the setting from server;
			 MyActivity.gv.PENANGBUSACTIVITY = true;
			 // The overlay is hidden again in onTaskDone or onError.
			 showLoading();
			 requestProtocol_gettingaround();
		 }
		 // The try above catches every exception, so the cursor is closed on every path through
		 // it.
		 cursor.close();
	}
	
	
	private void downloadZipFile(final String downloadLink,final String nameZip,final String html) {
		// Holds the download dialog so that the final dismiss and the failure handler still reach
		// it after the field is reassigned for unzipping.
		final ProgressDialog downloadDialog = dialog;

		if (!MyActivity.gv.checkInternetConnection()) {
			Toast.makeText(this,
					"Download fail. Please try again in a while or connect to wifi for better connection.",
					Toast.LENGTH_LONG).show();
			dialog.dismiss();
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.v("ID", "url link = " + downloadLink);
				// Every pass ends with run set to false, either after the download or in the
				// catch, so the body runs at most once. The loop only lets an early cancel skip
				// the body entirely.
				while (run) {
					  
					String path = Environment.getExternalStorageDirectory().toString() + "/html_penang";
					File file1 = new File(path, "" + nameZip);
					file1.mkdirs();
					// The zip is saved as html_penang/<name>/<name>.zip, next to the unzip folder
					// that is created later.
					file1 = new File(file1, "" + nameZip + ".zip");
					//Create file to store the document
					try {
						file1.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					Log.v("INFO", "here");
					FileOutputStream fileOutput = null;
					HttpURLConnection conexion = null;
					try
					{
						fileOutput = new FileOutputStream(file1);
						URL u = new URL(downloadLink);
						
						
						  
						  conexion = (HttpURLConnection)u.openConnection();
						  // Asking for an unencoded body keeps getContentLength equal to the
						  // number of bytes actually read.
						  conexion.setRequestProperty("Accept-Encoding", "identity");
						  conexion.setRequestMethod("GET");
						  conexion.setDoOutput(false);
						  
						  //connect
						  conexion.connect();
						  Log.v("INFO", "here2");
							fileSize = 0;
							maxSize = conexion.getContentLength();
						 
						InputStream  inputStream = conexion.getInputStream();
				    	byte[] buffer = new byte[1024];
						int bufferLength = 0;
							// Reading stops at end of stream or as soon as Cancel clears run.
							while (run && (bufferLength = inputStream.read(buffer)) > 0)	{
							Log.v("INFO", "here3");
							fileOutput.write(buffer, 0, bufferLength);
							fileSize +=bufferLength;
							runOnUiThread(new Runnable() {
								public void run() {
									
									dialog.setMessage("Downloading...\n\n"+ Downloader.FormetFileSize(fileSize) + "/"+ Downloader.FormetFileSize(maxSize));
									// With fileSize 524288 and maxSize 524288 the percentage is
									// 100, and the message switches to the completed text.
									if(fileSize*100/maxSize==100)
									dialog.setMessage("Download Complete\n\n"+ Downloader.FormetFileSize(fileSize) + "/"+ Downloader.FormetFileSize(maxSize));
								}
							});
							}
						Log.v("ID", "success download!");
						// A cancelled download is not unzipped.
						if(run){
							
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								// This assigns a new dialog to the shared field. The captured
								// downloadDialog still points to the download progress dialog.
								dialog =new ProgressDialog(PenangbusActivity.this);
								dialog.setTitle("Alert");
								dialog.setMessage("Unziping file,Please wait...");
								dialog.show();
								new Thread() {
									public void run() {
										try {
											
											Log.v("ID", "start unzip!");
											String folderNamePath = Environment.getExternalStorageDirectory()
													.toString() + "/html_penang/"+nameZip;
											File appFolder = new File(folderNamePath, "/" + "unzip"); // folder
											if (!appFolder.exists()) {
												appFolder.mkdir();
												Log.v("ID", "exits! folder html");
											}
											// unZip receives the zip's file name and the bundle
											// folder path.
											UnzipAssets.unZip(PenangbusActivity.this, nameZip+".zip", folderNamePath.toString(),true);
										} catch (IOException e1) {
											e1.printStackTrace();
											Log.v("ID", "error io!");
										}
										dialog.cancel();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												String filenameA=Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/"+"Bus_Info"+"/"+"Bus_Info"+".html";
												 //no media
										    	 try {
									        		    // An empty .nomedia file follows the Android
									        		    // convention that tells the media scanner to skip
									        		    // this folder's images.
									        		    File file1 = new File(Environment.getExternalStorageDirectory()
																	.toString()+"/html_penang/"+nameZip+"/unzip","/.nomedia");
									        		    if(!file1.exists()){
									        		     file1.createNewFile();;
									        		     Log.v("INFO2", "YEA");
									        		    }else{
									        		    	Log.v("INFO2", "fail");	
									        		    }
									        		   } catch (Exception e) {

									        		   }
									        	 //END no media	 
												 File f = new File(filenameA);
												 // If the page is missing after unzipping, the
												 // WebView is left unchanged.
												 if(f.exists()){
												 Log.v("INFO", "have file");
												 webView.clearView();
												 webView.getSettings().setJavaScriptEnabled(true);
												 webView.getSettings().setAllowFileAccess(true);
												 webView.getSettings().setAllowContentAccess(true);
												 webView.getSettings().setAllowFileAccessFromFileURLs(false);
												 webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
												
												 webView.loadUrl("file://"+Environment.getExternalStorageDirectory().toString()+"/html_penang/"+nameZip+"/unzip/"+"Bus_Info"+"/"+"Bus_Info"+".html");
												 
												 webView.setWebViewClient(new WebViewClient(){
														@Override
														public boolean shouldOverrideUrlLoading(WebView view,String url) {
															view.loadUrl(url);
															return true;
														}
														@Override
														public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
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
						// Clearing run ends the outer loop and allows a later initWebview to start
						// a new download.
						run=false;
					    downloadDialog.dismiss();
						System.gc();
						fileOutput.close();
					} catch (Exception e) {
						e.printStackTrace();// downlode fail
						// The failure handler runs only when the download was not cancelled,
						// because Cancel has already dismissed the dialog and cleared run.
						if(run){
							run=false;
							Downloader.failed(PenangbusActivity.this, downloadDialog);
						}
					} finally {
						// Runs on every path and hands both the stream and the connection to
						// Downloader.release.
						Downloader.release(fileOutput, conexion);
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * The response arrives through onTaskDone or onError on this activity. __pull joins two child
	 * protocol names with a comma.
	 */
	private void requestProtocol_gettingaround() {
		try { // Create the request parameters
			JSONObject json = new JSONObject();
			json.put("width", MyActivity.screenWidth);
			json.put("os_version", Globarvar.os_version);
			json.put("os_type", "AND");
			json.put("settingIndex", Globarvar.settingIndex);
			json.put("version", Globarvar.version);
			json.put("imei", MyActivity.gv.getIMEI());
			json.put("height", MyActivity.screenHeight);
			json.put("__pull", Globarvar.Protocol_child_ROUTEPENANGPERAI+","+Globarvar.Protocol_child_ROUTEPENANGISLAND);
			new ZRService(MyActivity.gv.Data,Globarvar.Protocol_GETTINGAROUND, json, this).execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	/**
	 * The visibility checks make repeated show or dismiss calls do nothing.
	 */
	private void showLoading() {
		if (rl_Loading!=null && rl_Loading.getVisibility() == View.GONE) {

			rl_Loading.setVisibility(View.VISIBLE);
		}
	}// end function

	private void dismissLoading() {
		if (rl_Loading!=null && rl_Loading.getVisibility() == View.VISIBLE) {
			rl_Loading.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onTaskDone(String procName, String rsp) {
		dismissLoading();
		try {
			if(procName.equals(MyActivity.gv.Protocol_GETTINGAROUND)){
				JSONObject jsonObj = new JSONObject(rsp);
				if(jsonObj.has("AppData"))
				{
					 String AppData = jsonObj.get("AppData").toString();
					 JSONObject obj= new JSONObject(AppData);
					 String lastUpdatedAt = obj.get("last_updated_at").toString();
					 Cursor cursor = MyActivity.dbw.readDB("t_gettingaround");
				     String Opt_lastUpdatedAt = "";
				     if(cursor.getCount()>0)
				     {
				     	cursor.moveToFirst();
				     	Opt_lastUpdatedAt = (cursor.getString(cursor.getColumnIndex("last_updated_at")));
				     }
					  if(!lastUpdatedAt.equals(Opt_lastUpdatedAt)){
						   if(cursor.getCount()>0) MyActivity.dbw.deleteAll("t_gettingaround");
		        			ContentValues values = new ContentValues();
							values.put("last_updated_at", lastUpdatedAt);
							values.put("informationJason", rsp);
							MyActivity.dbw.insert("t_gettingaround", values);
					   }
					  cursor.close();
					  initWebview();//after update now show;		  
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String procName, String errorCode) {
		dismissLoading();
		 // A 500 code shows CONNECTION_ERROR3, and every other code shows CONNECTION_ERROR1.
		 if(errorCode.equals("500")){
     		AlertDialog.Builder builder = new AlertDialog.Builder(this);
     		builder.setTitle("Alert");
     		builder.setCancelable(false);
     		builder.setMessage(getString(R.string.CONNECTION_ERROR3)); 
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
	
	@Override
	protected void onResume() {
		super.onResume();
		// Allows the delayed refresh scheduled in initWebview to proceed.
		bln_Active = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Blocks the delayed refresh once the screen is no longer visible.
		bln_Active = false;
	}
}
