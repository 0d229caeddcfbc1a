/*
 * Lists "top 5" entries parsed from a cached server response in the local table t_top, and opens
 * each entry's HTML page from external storage in a WebView. If the page is missing, its zip
 * archive is first downloaded and then unzipped. getList fills the list from the cache. When the
 * cache is empty it requests data at once; otherwise it schedules one background refresh.
 * onTaskDone stores a changed response and calls getList again. The download runs on a worker
 * thread controlled by the volatile run flag, which the dialog's Cancel button clears, and it
 * hands off to an unzip thread and back to the UI thread. The progress dialog field is shared by
 * all three.
 */
package com.galvitia.penangtourism;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import database.MySQLiteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Downloader;
import utils.Function;
import utils.Globarvar;
import utils.PicassoCache;
import utils.UnzipAssets;
import utils.ZRService;

public class Top5Activity extends Activity implements ZRService.OnTaskDoneListener{

	/**
	 * Entries parsed from the cached JSON; getList clears and refills it on every call, so a
	 * refresh replaces the list rather than appending to it.
	 */
	ArrayList<ProductItem> arrayList=new ArrayList<ProductItem>(); 
	/**
	 * Shared by the UI thread and the worker threads. It holds the download dialog first and is
	 * later reassigned to the unzip dialog.
	 */
	ProgressDialog dialog;
	private WebView webView;
	/**
	 * Written on the UI thread by Cancel and read on the download thread between chunks. Being
	 * volatile lets the worker see the change without locking.
	 */
	volatile boolean run = false;

	private RelativeLayout rl_Loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is set, so this
		// comes before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top5);
		init();
		// Must follow init, because getList may call showLoading, which needs rl_Loading to be
		// found first.
		getList();
		MyActivity.gv.sendAnalyticsTracker(this, "Top 5 Menu");
	}

	private void init()
	{
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		rl_Loading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// swallow touches while the loading overlay is shown
			}
		});
		webView = (WebView) findViewById(R.id.webview);
		((ImageView) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		((ImageView) findViewById(R.id.img_back2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clears the old page before hiding it, so the next entry opened does not briefly
				// show the previous one.
				webView.clearView();
				((RelativeLayout) findViewById(R.id.rl_secondpage)).setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.rl_firstpage)).setVisibility(View.VISIBLE);
			}
		});
		((ImageView) findViewById(R.id.img_home)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Triggers MyActivity's home tab and then finishes this screen, so the user lands
				// back on home.
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		((ImageView) findViewById(R.id.img_home2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taken from the adapter by the tapped position, since getItemId returns 0 for
				// every row.
				ProductItem data=(ProductItem) ((ListView) findViewById(R.id.listview)).getAdapter().getItem(position);

				((TextView)findViewById(R.id.text_tittle)).setText(data.titte);
				MyActivity.gv.sendAnalyticsTracker(Top5Activity.this, "Top 5 Menu : "+data.titte);

				((RelativeLayout) findViewById(R.id.rl_secondpage)).setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);
				// If Split breaks the string at each separator, a link ending in ".../12345.zip"
				// gives "12345.zip", then "12345". The page path then becomes
				// <storage>/html_penang/12345/unzip/<shortName>/<shortName>.html.
				String[] split_link = Function.Split(data.zipLink, "/");
				final String[] tmp_gettimestap = Function.Split(split_link[split_link.length-1],".");
				final String html_path= Environment.getExternalStorageDirectory().toString()+"/html_penang/"+ tmp_gettimestap[0] +"/unzip/"+data.shortName+"/"+data.shortName+".html";

				// A page already extracted by an earlier download opens directly, with no network
				// use.
				if(new File(html_path).exists())
				{
					Log.v("INFO", "have file");

					webView.clearView();
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setAllowFileAccess(true);
					webView.getSettings().setAllowContentAccess(true);
					// JavaScript runs, but file URLs may not read other files or reach other
					// origins.
					webView.getSettings().setAllowFileAccessFromFileURLs(false);
					webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
					webView.loadUrl("file://"+ html_path);
					// Returning true after loading the URL manually keeps followed links inside
					// this WebView instead of handing them to another app.
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return true;
						}
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

						}
					});
				}
				else
				{
					// The dialog cannot be dismissed by touch or back, so the Cancel button is its
					// only manual exit.
					dialog = new ProgressDialog(Top5Activity.this);
					dialog.setMessage("Loading...");
					dialog.setCancelable(false);

					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface di, int which) {
							// Clearing run makes the download loop stop before its next read. The
							// partial folder for this timestamp is then deleted.
							run = false;

							File path = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+tmp_gettimestap[0]);

							if(path.exists())
							{
								MyActivity.function.deleteRecursive(path);
							}

							// Checks again after the delete, only to log whether removal worked.
							if(new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+tmp_gettimestap[0]).exists())
							{
								Log.v("ID", "failed");
							}
							else
							{
								Log.v("ID", "succes");
								run = false;
							}
							Top5Activity.this.dialog.dismiss();

						}
					});
					dialog.show();
					// Set before the thread starts, because the worker's outer loop exits at once
					// if run is false.
					run = true;
					downloadZipFile(data.zipLink,tmp_gettimestap[0],data.shortName);
				}
			}
		});
	}

	/**
	 * Bytes written so far and the server's Content-Length. The worker writes them and the posted
	 * UI runnables read them to build the progress text.
	 */
	private int fileSize = 0;
	private int maxSize = 0;
	private void downloadZipFile(final String link, final String File_Name_timestamp,final String shortName) {
		// Keeps a handle to the download dialog, because the dialog field is replaced by the unzip
		// dialog before the download dismisses its own.
		final ProgressDialog downloadDialog = dialog;
		if(!MyActivity.gv.checkInternetConnection()){
			Toast.makeText(Top5Activity.this, "Download fail. Please try again in a while or connect to wifi for better connection.", Toast.LENGTH_LONG).show();
			dialog.dismiss();
			return;
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				Log.v("ID","url link = "+link);

				// Each pass ends by clearing run, either after the body is read or in the catch,
				// so this loop makes a single attempt.
				while(run){
					String folder_main = Environment.getExternalStorageDirectory().toString()+"/html_penang";
					File f = new File(folder_main, ""+File_Name_timestamp);
					f.mkdirs();

					// The archive is saved as <timestamp>.zip inside the timestamp folder, the
					// same folder Cancel deletes.
					File zipFile = new File (f, File_Name_timestamp+".zip");
					try {
						zipFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

					Log.v("INFO", "here");
					FileOutputStream fileOutput = null;
					HttpURLConnection urlConnection = null;
					try {
						fileOutput = new FileOutputStream(zipFile);

						URL url = new URL(link);
						urlConnection = (HttpURLConnection) url.openConnection();
						// Asking for an uncompressed body makes Content-Length match the bytes
						// actually read, so the progress ratio is meaningful.
						urlConnection.setRequestProperty("Accept-Encoding", "identity");
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoOutput(false);
						urlConnection.connect();
						Log.v("INFO", "here2");
						InputStream inputStream;
						int bufferSize;
						byte[] buffer;
						fileSize = 0;

						maxSize = urlConnection.getContentLength();

						inputStream = urlConnection.getInputStream();
						buffer = new byte[1024];
						bufferSize = 0;

						// run is tested before each read, so a Cancel stops the transfer at the
						// next 1024-byte chunk. read returns -1 at end of stream, which ends the
						// loop.
						while (run && (bufferSize = inputStream.read(buffer)) > 0)
						{
							Log.v("INFO", "here3");
							fileOutput.write(buffer, 0, bufferSize);
							fileSize = fileSize + bufferSize;

							runOnUiThread(new Runnable() {
								public void run() {

									dialog.setMessage("Downloading..." + "\n" + "\n" + Downloader.FormetFileSize(fileSize) + "/"+ Downloader.FormetFileSize(maxSize));
									// Integer arithmetic: 512000 of 1024000 bytes gives 50, and
									// only a complete transfer reaches exactly 100 to switch the
									// message.
									if((fileSize*100)/maxSize==100)
									{
										dialog.setMessage("Download Complete" + "\n" + "\n" + Downloader.FormetFileSize(fileSize) + "/"+ Downloader.FormetFileSize(maxSize));
									}
								}
							});
						}

						Log.v("ID","success download!");

						// Only a download that was not cancelled goes on to extraction.
						if(run)
						{

							Top5Activity.this.runOnUiThread(new Runnable() {									
								@Override
								public void run() {									
									// Reassigns the shared field, so code that later uses dialog
									// now refers to the unzip dialog, not the download dialog.
									dialog = new ProgressDialog(Top5Activity.this);
									dialog.setTitle("Alert");
									dialog.setMessage("Unziping file,Please wait...");
									dialog.show();

									Thread t = new Thread() {

										public void run() {
											try {

												// dir is the timestamp folder that holds the
												// archive. Extraction works from here.
												String dir =Environment.getExternalStorageDirectory().toString()+"/html_penang/"+File_Name_timestamp.replaceAll(".zip", "");
												Log.d("DEBUG_ZR",dir);

												// The unzip subfolder is created before extraction,
												// and the page path below expects it.
												File unzipDir = new File(dir,"unzip");
												if(!unzipDir.exists()){  
													unzipDir.mkdir();
													Log.d("DEBUG_ZR","Create Folder");
												}  
												UnzipAssets.unZip(Top5Activity.this, File_Name_timestamp+".zip", dir.toString(),true);
											} catch (IOException e1) {
												e1.printStackTrace();
											}


											// Closes the unzip dialog whether or not extraction
											// threw, since the IOException is caught above.
											dialog.cancel();

											// Moves back to the UI thread, because the WebView
											// must be touched there.
											runOnUiThread(new Runnable() {
												public void run() {
													final String html_path= Environment.getExternalStorageDirectory().toString()+"/html_penang/"+ File_Name_timestamp +"/unzip/"+shortName+"/"+shortName+".html";
													try{


														// By Android convention, a .nomedia file makes the
														// media scanner skip this folder, so the page's
														// images stay out of gallery apps.
														File nomedia = new File(Environment.getExternalStorageDirectory().toString()+"/html_penang/"+ File_Name_timestamp +"/unzip",".nomedia");
														if(!nomedia.exists())
														{
															nomedia.createNewFile();
															Log.v("INFO2", "YEA");
														}
														else
														{
															Log.v("INFO2", "fail");
														}

													}
													catch(Exception e)
													{

													}

													// The page is shown only if the archive held
													// <shortName>/<shortName>.html. Otherwise the second
													// page stays blank.
													if(new File(html_path).exists())
													{
														Log.v("INFO", "have file");

														webView.clearView();
														webView.getSettings().setJavaScriptEnabled(true);
														webView.getSettings().setAllowFileAccess(true);
														webView.getSettings().setAllowContentAccess(true);
														webView.getSettings().setAllowFileAccessFromFileURLs(false);
														webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
														webView.loadUrl("file://"+Environment.getExternalStorageDirectory().toString()+"/html_penang/"+ File_Name_timestamp +"/unzip/"+shortName+"/"+shortName+".html");
														webView.setWebViewClient(new WebViewClient() {
															@Override
															public boolean shouldOverrideUrlLoading(WebView view, String url) {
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


									};
									t.start();
								}						
							});
						}
						// Ends the outer loop and closes the download dialog whether the transfer
						// finished or was cancelled.
						run = false;
						downloadDialog.dismiss();
						System.gc();
						fileOutput.close();

					} catch (Exception e) {
						e.printStackTrace();
						if (run) {
							run = false;
							// The run check keeps a cancelled download from being reported as
							// failed. Only failures while still running go to Downloader.failed.
							Downloader.failed(Top5Activity.this, downloadDialog);
						}
					} finally {
						// The stream and connection are passed to Downloader.release in every
						// outcome, including exceptions.
						Downloader.release(fileOutput, urlConnection);
					}
				}

			}
		});
		t.start();
	}

	private void getList()
	{
		// Only the first row of t_top is read. Its informationJason column holds a whole server
		// response, and its Data array holds the entries.
		Cursor cursor = MyActivity.dbw.readDB("t_top");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			try {
				String informationJson = cursor.getString(cursor.getColumnIndex("informationJason"));
				Log.v("INFO", "" + informationJson);

				JSONArray arr = new  JSONObject(informationJson).getJSONArray("Data");
				Log.v("INFO", "news got ="+ arr.length());
				arrayList.clear();
				for (int i = 0; i < arr.length(); i++) {    
					JSONObject obj = new JSONObject(arr.getString(i));
					// Type becomes the title, File_Name the zip link, Image__thumbnail the
					// thumbnail URL and Type_Short the page's short name.
					String Type = obj.get("Type").toString();
					String File_Name = obj.get("File_Name").toString();
					String Image__thumbnail = obj.get("Image__thumbnail").toString();
					String Type_Short = obj.get("Type_Short").toString();
					arrayList.add(new ProductItem(Type, File_Name, Image__thumbnail, Type_Short, ""));
					((ListView) findViewById(R.id.listview)).setAdapter(new ProductListAdapter(this, arrayList));


				}

			} catch (Exception e) {
				// A missing key or bad JSON stops parsing. Entries added before it stay visible,
				// because the adapter is reset after each addition.
				e.printStackTrace();
			}
			// With cached data shown, a refresh runs after 3000 ms. It runs only if the shared
			// TOP5ACTIVITY flag is still false and this screen is resumed, which limits it to one
			// request while the flag stays set.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if(!MyActivity.gv.TOP5ACTIVITY )
					{
						if(bln_Active)
						{
							MyActivity.gv.TOP5ACTIVITY = true;
							if(Globarvar.isConnect(Top5Activity.this))
							{
								requestProtocol_top5();
							}
						}

					}
				}
			},3000);
		} else
		{
			// With no cache, the request goes out at once behind the loading overlay. Without a
			// connection the list simply stays empty.
			if(Globarvar.isConnect(this))
			{
				MyActivity.gv.TOP5ACTIVITY = true;
				showLoading();
				requestProtocol_top5();
			}
		}
		// Closed on both branches. The delayed refresh does not use this cursor.
		cursor.close();
	}

	private void requestProtocol_top5() {

		try {
			JSONObject json = new JSONObject();
			// Request body: screen size, OS details, settings index, app version and device IMEI.
			json.put("width", MyActivity.screenWidth);
			json.put("os_version", Globarvar.os_version);
			json.put("os_type", "AND");
			json.put("settingIndex", Globarvar.settingIndex);
			json.put("version", Globarvar.version);
			json.put("imei", MyActivity.gv.getIMEI());
			json.put("height", MyActivity.screenHeight);

			// This activity is the listener, so the reply arrives in onTaskDone or onError.
			new ZRService(Globarvar.Data, Globarvar.Protocol_TOP5, json, this).execute();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Back first returns from the page view to the list. Only from the list does it close the
	 * screen with the slide animation.
	 */
	private void back(){
		if(((RelativeLayout) findViewById(R.id.rl_secondpage)).getVisibility()==View.VISIBLE)
		{
			webView.clearView();
			((RelativeLayout) findViewById(R.id.rl_secondpage)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.rl_firstpage)).setVisibility(View.VISIBLE);
		}
		else
		{
			Top5Activity.this.finish();
			Top5Activity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}
	@Override
	public void onBackPressed() {
		back();
	}
	@Override
	public void onTaskDone(String protocol, String result) {
		// Hides the overlay on every reply, before any parsing can fail.
		dismissLoading();

		try {
			if(protocol.equals(Globarvar.Protocol_TOP5)){
				JSONObject json = new JSONObject(result);

				if(json.has("AppData")){
					String AppData = json.get("AppData").toString();
					JSONObject jsonObj = new JSONObject(AppData);
					String last_updated_at = jsonObj.get("last_updated_at").toString();

					Cursor cursor = MyActivity.dbw.readDB("t_top");
					String last_updated_at_db = "";
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						last_updated_at_db = cursor.getString(cursor.getColumnIndex("last_updated_at"));
					}

					// The stored row is replaced only when last_updated_at changes. Deleting
					// before inserting keeps one current row rather than adding another.
					if (!last_updated_at.equals(last_updated_at_db)) {
						if (cursor.getCount() > 0) {
							MyActivity.dbw.deleteAll("t_top");
						}
						ContentValues values = new ContentValues();
						values.put("last_updated_at", last_updated_at);
						values.put("informationJason", result);
						MyActivity.dbw.insert("t_top", values);
					}
					cursor.close();
					// Reloads the list from the table. TOP5ACTIVITY was set before the request, so
					// this call schedules no further refresh and cannot loop.
					getList();
				}



			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String protocol, String error) {
		dismissLoading();

		// Error code "500" shows CONNECTION_ERROR3. Every other error shows CONNECTION_ERROR1.
		if(error.equals("500"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle("Alert");
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.CONNECTION_ERROR3));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
					.show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle("Alert");
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.CONNECTION_ERROR1));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
					.show();
		}
	}
	/**
	 * One list entry. File_Name_timestamp is passed as an empty string by getList.
	 */
	private class ProductItem {
		String titte="";
		String zipLink = "";
		String imageUrl = "";
		String shortName="";
		String File_Name_timestamp="";

		public ProductItem(String titte,String zipLink, String imageUrl, String shortName,String File_Name_timestamp) {
			super();
			this.titte = titte;
			this.zipLink = zipLink;
			this.imageUrl = imageUrl;
			this.shortName = shortName;
			this.File_Name_timestamp = File_Name_timestamp;
		}

	}

	/**
	 * Row adapter over arrayList. getView inflates a new row for every position and does not reuse
	 * convertView.
	 */
	private class ProductListAdapter extends BaseAdapter{
		private ArrayList<ProductItem> list;
		private Context mContext;
		private LayoutInflater vi ;
		private Bitmap blank;

		public ProductListAdapter(Context context, ArrayList<ProductItem> list) {

			this.mContext = context;
			this.list = list;
			blank = BitmapFactory.decodeResource(getResources(), R.drawable.thumsnail);

			vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ProductItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click handler relies on position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ProductItem item = list.get(position);
			View v = null;

			v = vi.inflate(R.layout.list_top5, null);
			TextView titte = (TextView) v.findViewById(R.id.txt_tittle);
			titte.setText(item.titte);

			// An empty thumbnail URL shows the bundled placeholder. Otherwise Picasso loads the
			// URL, with the same placeholder while loading and on error.
			if(item.imageUrl.equals("")){
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.thumsnail);
				((ImageView) v.findViewById(R.id.img_logo)).setImageBitmap(bm);

			}else{
				PicassoCache.getPicassoInstance(Top5Activity.this)
						.load(item.imageUrl)
						.placeholder(R.drawable.thumsnail)
						.error(R.drawable.thumsnail)
						.into(((ImageView) v.findViewById(R.id.img_logo)));
			}
			return v;
		}

	}

	/**
	 * Changes visibility only when needed, and does nothing if init has not yet found the overlay.
	 */
	private void showLoading(){
		if(rl_Loading!=null) {
			if (rl_Loading.getVisibility()==View.GONE){
				rl_Loading.setVisibility(View.VISIBLE);
			}
		}
	}
	private void dismissLoading(){
		if(rl_Loading!=null) {
			if (rl_Loading.getVisibility()==View.VISIBLE){
				rl_Loading.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True between onResume and onStop. It keeps the delayed refresh from firing while this screen
	 * is not in the foreground.
	 */
	private boolean bln_Active = false;


	@Override
	protected void onResume() {
		super.onResume();
		bln_Active = true;
	}

	@Override
	protected void onStop() {
		bln_Active = false;
		super.onStop();
	}
}
