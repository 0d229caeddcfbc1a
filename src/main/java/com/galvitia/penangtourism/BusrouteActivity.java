/*
 * Shows a bus route guide as three stacked pages inside one activity: a region list, a route list
 * for the chosen region, and a WebView showing one route's HTML. Region and route data come from
 * JSON cached in the t_gettingaround table. getList parses that JSON into vector_penang and
 * vector_seberang, and fetches fresh data through ZRService when the table is empty or a delayed
 * refresh fires. onTaskDone stores the response and calls getList again. Choosing a route opens
 * its unzipped HTML from external storage, or first downloads and unzips it on worker threads,
 * with the volatile run flag shared between the Cancel button and the download loop.
 */
package com.galvitia.penangtourism;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Downloader;
import utils.Function;
import utils.Globarvar;
import utils.UnzipAssets;
import utils.ZRService;

public class BusrouteActivity extends Activity implements ZRService.OnTaskDoneListener
{
	/**
	 * Shared by the route click handler, the download thread's UI callbacks and dismissLoading;
	 * during extraction it is reassigned to the unzip dialog.
	 */
	private ProgressDialog dialog;
	private WebView webView;
	/**
	 * Volatile because the Cancel button writes it on the UI thread while the download thread
	 * reads it before every chunk.
	 */
	private volatile boolean run = false;
	/**
	 * Bytes written so far and the reported Content-Length; the UI runnables posted by the
	 * download loop read both to format progress.
	 */
	private int fileSize = 0;
	private int maxSize = 0;
	private RelativeLayout rl_Loading;
	private ArrayList<ProductItem> arrayList; 
	/**
	 * Each inner Vector holds four strings in the order name, zip link, image URL, short name, as
	 * appended by getPenang and getSeberang.
	 */
	private Vector<Vector> vector_penang,vector_seberang;
	private ArrayList<ProductItem_2> arrayList2;
	/**
	 * True between onResume and onStop; the delayed refresh in getList runs only while it is true.
	 */
	private boolean bln_Active = false;
	/**
	 * onRequestPermissionsResult reads these three and restarts a download only when none of them
	 * is empty.
	 */
	private String downloadLink ="";
	private String nameZip = "";
	private String nameshort = "";

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// The window feature has to be requested before setContentView adds content, otherwise
		// Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busroute);
        
        // init must come first: getList clears the vectors it creates and sets an adapter on the
        // list it wires up.
        init();
        getList();
        MyActivity.gv.sendAnalyticsTracker(this, "Guide : Getting Around : Bus Route");
		
    }
	
	private void init ()
	{
		// The lists are created up front so the click handlers and getList never see them null.
		arrayList = new ArrayList<>();
		arrayList2 = new ArrayList<>();
		vector_penang = new Vector<>();
		vector_seberang = new Vector<>();
		
		// The overlay is made visible by showLoading while the first fetch runs and hidden again
		// by dismissLoading.
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		// Swallow touches while the loading overlay is shown
		rl_Loading.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
			}
		});
		
		webView = (WebView) findViewById(R.id.webview);
		
		ImageView img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		// Returns from the route list to the region list; because the adapter holds this same list
		// object, clearing it empties the route rows.
		ImageView img_back2 = (ImageView) findViewById(R.id.img_back2);
		img_back2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				(findViewById(R.id.rl_secondpage)).setVisibility(View.GONE);
				(findViewById(R.id.rl_firstpage)).setVisibility(View.VISIBLE);
				arrayList2.clear();
			}
		});
		
		// Returns from the web page to the route list and blanks the WebView so the old page is
		// not shown next time.
		ImageView img_back3 = (ImageView) findViewById(R.id.img_back3);
		img_back3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				(findViewById(R.id.rl_secondpage)).setVisibility(View.VISIBLE);
				(findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);
				(findViewById(R.id.rl_thirdpage)).setVisibility(View.GONE);
				webView.clearView();
			}
		});


		
		// All three home buttons trigger the home item in MyActivity and then close this activity
		// with the slide-out animation.
		ImageView img_home = (ImageView) findViewById(R.id.img_home);
		img_home.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		ImageView img_home2 = (ImageView) findViewById(R.id.img_home2);
		img_home2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		ImageView img_home3 = (ImageView) findViewById(R.id.img_home3);
		img_home3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});


		// Region list: position 0 is Penang Island and 1 is Seberang Perai because getList adds
		// them in that order; any other position does nothing.
		ListView listview = (ListView)findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped region item is used only for its title on the next page.
				ProductItem productItem = ((ProductListAdapter)((ListView)findViewById(R.id.listview)).getAdapter()).getItem(position);
				
				// Cleared before refilling so the routes of the previously chosen region do not
				// remain in the list.
				arrayList2.clear();

				if(position == 0)
				{
					for(int i = 0; i < vector_penang.size();i++)
					{
						// Vector indexes 0 to 3 map to title, zip link, image URL and short name
						// of the route item.
						arrayList2.add(new ProductItem_2(vector_penang.get(i).get(0).toString(),vector_penang.get(i).get(1).toString(),vector_penang.get(i).get(2).toString(),vector_penang.get(i).get(3).toString()));
					}
					
					ListView listview = (ListView)findViewById(R.id.listview2);
					listview.setAdapter(new ProductListAdapter_2(BusrouteActivity.this,arrayList2));
					TextView text_tittle = (TextView)findViewById(R.id.text_tittle);
					text_tittle.setText(productItem.titte);

					(findViewById(R.id.rl_secondpage)).setVisibility(View.VISIBLE);
					(findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);
				}
				else if(position == 1)
				{
					for(int i = 0; i < vector_seberang.size();i++)
					{
						arrayList2.add(new ProductItem_2(vector_seberang.get(i).get(0).toString(),vector_seberang.get(i).get(1).toString(),vector_seberang.get(i).get(2).toString(),vector_seberang.get(i).get(3).toString()));
					}
					
					ListView listview = (ListView)findViewById(R.id.listview2);
					listview.setAdapter(new ProductListAdapter_2(BusrouteActivity.this,arrayList2));
					TextView text_tittle = (TextView)findViewById(R.id.text_tittle);
					text_tittle.setText(productItem.titte);

					(findViewById(R.id.rl_secondpage)).setVisibility(View.VISIBLE);
					(findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);
				}
			}
		});
		
		// Route list: a tap shows the third page, then loads the route HTML from disk or downloads
		// it first.
		ListView listview2 = (ListView)findViewById(R.id.listview2);
		listview2.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final ProductItem_2 productItem = ((ProductListAdapter_2)((ListView)findViewById(R.id.listview2)).getAdapter()).getItem(position);
				
				TextView text_tittle = (TextView)findViewById(R.id.text_tittle3);
				text_tittle.setText(productItem.titte);

				(findViewById(R.id.rl_thirdpage)).setVisibility(View.VISIBLE);
				(findViewById(R.id.rl_secondpage)).setVisibility(View.GONE);
				(findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);
				
				// zipLink holds the route's File_Name value from the JSON.
				final String url = productItem.zipLink;
				
				String[] getlink = Function.Split(url, "/");

				// The zip file name without extension names the local folder
				String[] tmp_gettimestap = Function.Split(getlink[getlink.length-1], ".");

				String path = Environment.getExternalStorageDirectory().toString()+"/html_penang/";

				String index = path + tmp_gettimestap[0] +"/unzip/" + productItem.nameShort + "/" + productItem.nameShort + ".html";

				File file2 = new File(index);
				// A page already extracted is shown directly, with no network access.
				if (file2.exists())
				{
					webView.clearView();
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setAllowFileAccess( true );
					webView.getSettings().setAllowContentAccess( true );
					webView.loadUrl("file://"+index);

					// The client is set after loadUrl and only governs later link taps.
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Keep link navigation inside this WebView.
							view.loadUrl(url);
							return true;
						}

						@Override
						public void onReceivedError(WebView view, int errorCode,
													String description, String failingUrl) {

						}
					});
				}
				else
				{
					// Not cancelable, so the only way to stop the download is the Cancel button
					// below.
					dialog = new ProgressDialog(BusrouteActivity.this);
					dialog.setMessage("Loading...");
					dialog.setCancelable(false);
					dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Clearing run makes the download loop stop before its next read.
							run = false;

							// Deletes the partly written folder, so the next tap sees no HTML and
							// downloads again.
							File file = new File(Environment.getExternalStorageDirectory().toString() + "/html_penang/" + tmp_gettimestap[0]);
							if (file.exists()) {
								MyActivity.function.deleteRecursive(file);
							}
							String zipFolder = "/html_penang/" + tmp_gettimestap[0];
							File file2 = new File(Environment.getExternalStorageDirectory().toString() + zipFolder);
							if (!file2.exists()) {
								run = false;
							}
							dialog.dismiss();
						}
					});
					dialog.show();
					// run must be true before downloadZipFile starts, because its thread loops
					// only while run holds.
					run = true;

					downloadZipFile(url, tmp_gettimestap[0], productItem.nameShort);
				}
			}
		});
	}
	
	/**
	 * Builds the region list from the cached row; if no row exists and the device is online, shows
	 * the overlay and requests the data instead.
	 */
	private void getList ()
	{
		Cursor cursor = MyActivity.dbw.readDB("t_gettingaround");

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			
			try
			{
				if (arrayList == null) {
					arrayList = new ArrayList<>();
				}
				arrayList.clear();
				vector_penang.clear();
				vector_seberang.clear();
				
				// informationJason holds the whole server response, as stored by onTaskDone.
				String s_information = cursor.getString(cursor.getColumnIndex("informationJason"));
				JSONObject jsonobject = new JSONObject(s_information);
				// Each entry of Data adds two region rows; with one entry the list has exactly
				// rows 0 and 1, as the click handler expects.
				JSONArray jsonarray = jsonobject.getJSONArray("Data");
				
				for (int i = 0; i < jsonarray.length(); i++)
				{
					JSONObject obj = new JSONObject(jsonarray.getString(i));
					String s_penangisland = obj.get("Penang_Island_Image_resizedImage").toString();
					String s_seberang = obj.get("Seberang_Perai_Image_resizedImage").toString();

					String s_link = obj.get("linksData").toString();

					arrayList.add(new ProductItem("Penang Island", "Penang Island",s_penangisland));
					arrayList.add(new ProductItem("Seberang Perai", "Seberang Perai",s_seberang));
					
					// Both parsers read the same linksData string, each under its own key.
					getPenang(s_link);
					getSeberang(s_link);

				}
				
				ListView listview = (ListView)findViewById(R.id.listview);
				listview.setAdapter(new ProductListAdapter(BusrouteActivity.this,arrayList));
				
				// After 3000 ms, if this activity is still active and online, the data is
				// refreshed once; setting MyActivity.gv.BUSROUTEACTIVITY to true makes later
				// checks skip the refresh while it stays true.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (MyActivity.gv.BUSROUTEACTIVITY == false && bln_Active)
						{
							if (Globarvar.isConnect(BusrouteActivity.this))
							{
								MyActivity.gv.BUSROUTEACTIVITY = true;
								requestProtocol_gettingaround();
							}
						}
					}
				}, 3000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// With an empty table and no connection, nothing is shown and no request is made.
			if (Globarvar.isConnect(BusrouteActivity.this))
			{
				MyActivity.gv.BUSROUTEACTIVITY = true;
				showLoading();
				requestProtocol_gettingaround();
			}
		}
		
		// The cursor is closed on both branches, after the parse has finished reading it.
		cursor.close();
	}
	
	/**
	 * Appends one four-string Vector per Penang Island route; a missing key stops parsing of the
	 * remaining routes.
	 */
	private void getPenang(String value)
	{
		try
		{
			JSONObject jsonobject = new JSONObject(value);
			JSONArray jsonarray = jsonobject.getJSONArray("Bus_Route_Penang_Island");
			for (int i = 0; i < jsonarray.length(); i++)
			{
				JSONObject obj = new JSONObject(jsonarray.getString(i));
				String s_name = obj.get("Name").toString();
				String s_file = obj.get("File_Name").toString();
				String s_img = obj.get("Image_resizedImage").toString();
				String s_nameshort = obj.get("Name_Short").toString();


				Vector temp = new Vector();
				
				temp.add(s_name);
				temp.add(s_file);
				temp.add(s_img);
				temp.add(s_nameshort);
				vector_penang.add(temp);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same as getPenang, for the Seberang Perai routes.
	 */
	private void getSeberang(String value)
	{
		try
		{
			JSONObject jsonobject = new JSONObject(value);
			JSONArray jsonarray = jsonobject.getJSONArray("Bus_Route_Seberang_Perai");
			for (int i = 0; i < jsonarray.length(); i++)
			{
				JSONObject obj = new JSONObject(jsonarray.getString(i));
				String s_name = obj.get("Name").toString();
				String s_file = obj.get("File_Name").toString();
				String s_img = obj.get("Image_resizedImage").toString();
				String s_nameshort = obj.get("Name_Short").toString();

				Vector temp = new Vector();
				
				temp.add(s_name);
				temp.add(s_file);
				temp.add(s_img);
				temp.add(s_nameshort);
				vector_seberang.add(temp);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends screen size, OS, app version, settings index and IMEI, with __pull naming both route
	 * children; the reply arrives through onTaskDone or onError on this activity.
	 */
	private void requestProtocol_gettingaround()
	{
		try
		{
			JSONObject jsonobject = new JSONObject();
			jsonobject.put("width",MyActivity.screenWidth);
			jsonobject.put("os_version",Globarvar.os_version);
			jsonobject.put("os_type","AND");
			jsonobject.put("settingIndex", Globarvar.settingIndex);
			jsonobject.put("version",Globarvar.version);
			jsonobject.put("imei",MyActivity.gv.getIMEI());
			jsonobject.put("height",MyActivity.screenHeight);
			jsonobject.put("__pull",Globarvar.Protocol_child_ROUTEPENANGPERAI+","+Globarvar.Protocol_child_ROUTEPENANGISLAND);
			
			ZRService service = new ZRService(Globarvar.Data, Globarvar.Protocol_GETTINGAROUND, jsonobject, this);
			service.execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.v("INFO", "error = "+e.toString());
		}
		
	}
	
	private void downloadZipFile(final String url, final String nameZip, final String nameshort)
	{
		// Captures the download dialog now, because the dialog field is later replaced by the
		// unzip dialog; dismissals below must target this one.
		final ProgressDialog downloadDialog = dialog;
		// Offline: the progress dialog is closed and a failure notice shown without starting a
		// thread.
		if (!MyActivity.gv.checkInternetConnection())
		{
			run =false;
			if(dialog != null)
				if(dialog.isShowing())
					dialog.dismiss();

			MyActivity.gv.zipDownloadFailed(BusrouteActivity.this);
		}
		else
		{
			new Thread(new Runnable()
			{
				public void run() {

					// Each pass ends with run false, set at 584 or in the catch, or already false
					// after Cancel, so the body runs once per call.
					while(run)
					{
						String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "html_penang";


						File file = new File(directoryPath,nameZip);
						if(!file.exists())
							file.mkdirs();

						// The archive is saved as html_penang/<nameZip>/<nameZip>.zip.
						File newFile = new File(file, nameZip+".zip");
						try {
							newFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}

						FileOutputStream newfos = null;
						HttpURLConnection urlConnection = null;
						try {
							newfos = new FileOutputStream(newFile);

							URL validURL = new URL(url);
							urlConnection = (HttpURLConnection) validURL.openConnection();
							// Asking for identity encoding keeps the body uncompressed, so
							// Content-Length matches the bytes written and the progress figures
							// agree.
							urlConnection.setRequestProperty("Accept-Encoding", "identity");
							urlConnection.setRequestMethod("GET");
							urlConnection.setDoOutput(false);
							urlConnection.connect();

							fileSize = 0;
							// getContentLength returns -1 when the server sends no length.
							maxSize = urlConnection.getContentLength();
							InputStream in = urlConnection.getInputStream();

							byte[] buffer = new byte[1024];
							int bufferLength;

							// read through the input buffer and write the contents to the file
							while ( run && (bufferLength = in.read(buffer)) > 0 ) {
								newfos.write(buffer, 0, bufferLength);
								// add up the size so we know how much is downloaded
								fileSize += bufferLength;

								runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										try
										{
											if(dialog != null)
											{
												dialog.setMessage("Downloading...\n\n"+Downloader.FormetFileSize(fileSize)+"/"+ Downloader.FormetFileSize(maxSize));

												// Example: 512000 of 1024000 bytes gives 50; once
												// the count reaches 100 the message switches to
												// Download Complete.
												int progress = (fileSize * 100)/ maxSize;
												if(progress == 100)
												{
													dialog.setMessage("Download Complete\n\n"+Downloader.FormetFileSize(fileSize)+"/"+ Downloader.FormetFileSize(maxSize));
												}
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								});

							}

							// Extraction happens only when the loop ended without Cancel.
							if (run) {
								// Unzipping runs on its own thread so the UI stays responsive;
								// dialog changes are posted back with runOnUiThread.
								Thread tt = new Thread() {
									public void run() {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {

												dialog = new ProgressDialog(BusrouteActivity.this);
												dialog.setTitle("Alert");
												dialog.setMessage("Unziping file,Please wait...");
												dialog.show();
											}
										});

										try {
											String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "html_penang" + File.separator + nameZip;
											File file = new File(path, "unzip");
											if (!file.exists())
												file.mkdir();
											// Passes the zip name and its folder; the unzip
											// subfolder made just above must exist for the path
											// opened at 575.
											UnzipAssets.unZip(BusrouteActivity.this, nameZip + ".zip", path, true);
										} catch (IOException e) {
											e.printStackTrace();
										}

										runOnUiThread(new Runnable() {

											public void run() {
												if (dialog != null)
													if (dialog.isShowing())
														dialog.dismiss();

												// Same path layout the route click checks, so this
												// page opens directly on later taps.
												openZipHtml(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "html_penang" + File.separator + nameZip + "/unzip/" + nameshort + "/" + nameshort + ".html");
											}
										});
									}
								};
								tt.start();

							}

							run = false;
							if (downloadDialog != null)
								if (downloadDialog.isShowing())
									downloadDialog.dismiss();

							newfos.close();
						}
						catch (final Exception e)
						{
							if(downloadDialog != null)
								if(downloadDialog.isShowing())
									downloadDialog.dismiss();

							e.printStackTrace();
							if (run) {
								run = false;
								Downloader.failed(BusrouteActivity.this, downloadDialog);
							}
						}
						finally
						{
							// Runs on success and failure, releasing the file stream and
							// connection.
							Downloader.release(newfos, urlConnection);
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Mirrors the on-screen back buttons: third page goes to second, second goes to first, first
	 * closes the activity.
	 */
	private void back()
	{
		int show = (findViewById(R.id.rl_thirdpage)).getVisibility();
		if(show == View.VISIBLE)
		{
			(findViewById(R.id.rl_secondpage)).setVisibility(View.VISIBLE);
			(findViewById(R.id.rl_thirdpage)).setVisibility(View.GONE);
			(findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);
		}
		else
		{
			show = (findViewById(R.id.rl_secondpage)).getVisibility();
			if(show == View.VISIBLE)
			{
				(findViewById(R.id.rl_secondpage)).setVisibility(View.GONE);
				(findViewById(R.id.rl_firstpage)).setVisibility(View.VISIBLE);
				arrayList2.clear();
			}
			else
			{
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		back();
	}
	
	/**
	 * Stores the reply only when its AppData.last_updated_at differs from the stored one, then
	 * rebuilds the lists with getList.
	 */
	@Override
	public void onTaskDone(final String method_name, final String response) {
		dismissLoading();
		try
		{
			// Responses for other method names are ignored apart from hiding the loading overlay.
			if (method_name.equals(Globarvar.Protocol_GETTINGAROUND))
			{
				JSONObject jsonobject = new JSONObject(response);
				String s_appdata = jsonobject.get("AppData").toString();				
				jsonobject = new JSONObject(s_appdata);
				String s_lastupdateAt = jsonobject.get("last_updated_at").toString();
			
				String s_lastupdateAtDb = "";
				
				ContentValues cv = new ContentValues();
				cv.put("last_updated_at", s_lastupdateAt);
				cv.put("informationJason", response);

				Cursor cursor = MyActivity.dbw.readDB("t_gettingaround");
				
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					s_lastupdateAtDb = cursor.getString(cursor.getColumnIndex("last_updated_at"));
				}
				
				
				// Example: stored X and received Y replaces the row; with no row the stored value
				// is "", so any received value is inserted.
				if (!s_lastupdateAt.equals(s_lastupdateAtDb))
				{
					if (cursor.getCount() > 0)
					{
						MyActivity.dbw.deleteAll("t_gettingaround");
					}

					MyActivity.dbw.insert("t_gettingaround", cv);
					
				}
				
				cursor.close();
				
				// getList runs even when nothing changed; the refresh it schedules is skipped
				// while MyActivity.gv.BUSROUTEACTIVITY stays true.
				getList();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Error "500" shows CONNECTION_ERROR3; any other error shows CONNECTION_ERROR1.
	 */
	@Override
	public void onError(String method_name, final String error) {
		// dismissLoading also closes the progress dialog, so a late service reply hides an open
		// download dialog too.
		dismissLoading();
		if (error.equals("500"))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(BusrouteActivity.this);
			alert.setTitle("Alert");
			alert.setCancelable(false);
			alert.setMessage(getString(R.string.CONNECTION_ERROR3));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface alert, int which)
				{
					alert.dismiss();
				}
			}).show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(BusrouteActivity.this);
			alert.setTitle("Alert");
			alert.setCancelable(false);
			alert.setMessage(getString(R.string.CONNECTION_ERROR1));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface alert, int which)
				{
					alert.dismiss();
				}
			}).show();
		}
	}
	
	/**
	 * Keeps a reference to the caller's list rather than a copy, and inflates a new row on every
	 * getView call.
	 */
	private class ProductListAdapter extends BaseAdapter
	{
		private Context mContext;
		private ArrayList<ProductItem> list;
		private LayoutInflater vi;
		private Bitmap blank;

		public ProductListAdapter(Context context,ArrayList<ProductItem> _list)
		{
			mContext = context;
			list = _list;
			blank = BitmapFactory.decodeResource(getResources(), R.drawable.thumsnail);
			vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}
		@Override
		public ProductItem getItem(int position)
		{
			return list.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			// Items are always reached through getItem(position), never by id.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			ProductItem de = list.get(position);
			
			View vi2 = vi.inflate(R.layout.list_pro1st, null);
			TextView txt_tittle = (TextView)vi2.findViewById(R.id.txt_tittle);
			txt_tittle.setText(de.titte);

			// An empty image URL shows the bundled thumbnail; any other value goes to
			// Globarvar.downloadImage.
			if(de.imageUrl.equals("")) {
				// When no image is available, show blank image.
				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.thumsnail);
				ImageView image = (ImageView) vi2.findViewById(R.id.img_logo);
				image.setImageBitmap(icon);
			} else {
				ImageView image = (ImageView) vi2.findViewById(R.id.img_logo);
				Globarvar.downloadImage(BusrouteActivity.this, de.imageUrl, image, false);
			}
			
			return vi2;
		}

	}
	/**
	 * Region row; getList passes the region name as both title and category.
	 */
	private class ProductItem
	{
		String titte = "";
		String category = "";
		String imageUrl = "";
		public ProductItem(String strtitte, String strcategory,String imageurl)
		{
			titte = strtitte;
			category = strcategory;
			imageUrl = imageurl;
		}
	}
	
	/**
	 * Route list adapter; it uses the same row layout and image rules as the region adapter.
	 */
	private class ProductListAdapter_2 extends BaseAdapter
	{
		private Context mContext;
		private ArrayList<ProductItem_2> list;
		private LayoutInflater vi;
		private Bitmap blank;

		public ProductListAdapter_2(Context context,ArrayList<ProductItem_2> _list)
		{
			mContext = context;
			list = _list;
			blank = BitmapFactory.decodeResource(getResources(), R.drawable.thumsnail);
			vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}
		@Override
		public ProductItem_2 getItem(int position)
		{
			return list.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			ProductItem_2 de = list.get(position);
			
			View vi2 = vi.inflate(R.layout.list_pro1st, null);
			TextView txt_tittle = (TextView)vi2.findViewById(R.id.txt_tittle);
			txt_tittle.setText(de.titte);

			if(de.imageUrl.equals("")) {
				// When no image is available, show blank image.
				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.thumsnail);
				ImageView image = (ImageView) vi2.findViewById(R.id.img_logo);
				image.setImageBitmap(icon);
			} else {
				ImageView image = (ImageView) vi2.findViewById(R.id.img_logo);
				Globarvar.downloadImage(BusrouteActivity.this, de.imageUrl, image, false);
			}
			
			return vi2;
		}

	}
	
	/**
	 * One route row; zipLink and nameShort together locate its extracted HTML on disk.
	 */
	private class ProductItem_2
	{
		String titte = "";
		String zipLink = "";
		String imageUrl = "";
		String nameShort = "";
		public ProductItem_2(String strtitte, String strzipLink,String imageurl,String namesh)
		{
			titte = strtitte;
			zipLink = strzipLink;
			imageUrl = imageurl;
			nameShort = namesh;
		}
	}

	/**
	 * Shows the overlay only when it is hidden, so repeated calls do nothing.
	 */
	private void showLoading()
	{
		if (rl_Loading != null)
			if (rl_Loading.getVisibility() == View.GONE)
				rl_Loading.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the overlay and closes whichever progress dialog the dialog field currently holds.
	 */
	private void dismissLoading()
	{
		if (rl_Loading != null)
			if (rl_Loading.getVisibility() == View.VISIBLE)
				rl_Loading.setVisibility(View.GONE);

		if(dialog != null)
			if(dialog.isShowing())
				dialog.dismiss();
	}

	/**
	 * On request code 1, a grant restarts the saved download only if all three saved values are
	 * set; a denial closes the activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] pms, int[] result) {
		switch (requestCode) {
			case 1: {

				if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission is granted

					if(!downloadLink.equals("") && !nameZip.equals("") && !nameshort.equals(""))
						downloadZipFile(downloadLink, nameZip, nameshort);

				} else {
					finish();
				}
				return;
			}
		}
	}

	/**
	 * Stops the delayed refresh from firing while the activity is not visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		bln_Active = false;

	}

	/**
	 * Marks the activity active again so a pending refresh may run.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		bln_Active = true;
	}

	/**
	 * Opens an extracted route page after unzipping; unlike the cached branch it also enables zoom
	 * controls and turns off cross-origin access for file URLs.
	 */
	private void openZipHtml(String path) {
		try {
			webView.clearView();
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setAllowFileAccess( true );
			webView.getSettings().setAllowContentAccess( true );
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.loadUrl("file://" + path);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Keep link navigation inside this WebView.
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl) {

				}
			});


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
