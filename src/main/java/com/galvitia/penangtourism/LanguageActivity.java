/*
 * Shows the Language guide page by loading a locally stored HTML file into a WebView, and
 * downloads and unpacks that page as a zip when it is not on external storage yet. initWebview
 * reads the cached JSON from the single "t_aboutpenang" row, builds a folder name from each
 * "Language" link, and either loads the page or starts downloadZipFile on a worker thread, which
 * saves the zip, unzips it and loads the page. After a delay it asks the server once for fresh
 * data, and onTaskDone stores a changed reply and calls initWebview again. The volatile run flag
 * is shared between the UI thread, the Cancel button and the download thread, and it stops the
 * transfer.
 */
package com.galvitia.penangtourism;

import android.annotation.SuppressLint;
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
 * JavaScript is turned on for a page read from a local file, so the lint warning is suppressed for
 * the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LanguageActivity extends Activity implements ZRService.OnTaskDoneListener {
	/**
	 * Full-screen loading overlay, shown only while the first server request runs because no
	 * cached data exists yet.
	 */
	private RelativeLayout rl_Loading;
	private WebView webView;
	ProgressDialog dialog;
	/**
	 * True while a download is under way; the worker checks it before each chunk, so clearing it
	 * from the Cancel button or the end of the transfer stops the copy loop.
	 */
	volatile boolean run = false;
	/**
	 * Bytes written so far, set by the worker thread and read by UI-thread runnables to update the
	 * progress text.
	 */
	private int fileSize = 0;
	/**
	 * Length reported by the server for the download, or -1 when the server sends none.
	 */
	private int maxSize = 0;
	/**
	 * Set in onResume and cleared in onStop, so the delayed refresh only fires while the screen is
	 * still in the foreground.
	 */
	private boolean bln_Active = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		init();
		initWebview();

		MyActivity.gv.sendAnalyticsTracker(this, "Guide : About Penang : Language");
	}

	private void init() {
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		// The empty listener makes the overlay take every tap, so views beneath it can't be
		// pressed while it is shown.
		rl_Loading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		webView = (WebView) findViewById(R.id.webview);

		ImageView img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		});

		ImageView img_home = (ImageView) findViewById(R.id.img_home);
		img_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Triggers the home tab's own click handling before this screen closes.
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		});
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebview() {
		String jsonAboutPenang = "";

		Cursor cursor = null;

		cursor = MyActivity.dbw.readDB("t_aboutpenang");
		// An empty table means nothing is cached yet; the else branch then fetches the data from
		// the server.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			try {
				jsonAboutPenang = cursor.getString(cursor
						.getColumnIndex("informationJason"));

				JSONObject jObj;
				jObj = new JSONObject(jsonAboutPenang);
				JSONArray jArrdata = jObj.getJSONArray("Data");
				String link;
				// Each entry in "Data" names a zip link; when there are several entries, the last
				// one whose page exists is the one left loaded.
				for (int i = 0; i < jArrdata.length(); i++) {
					JSONObject jObj2 = new JSONObject(jArrdata.getString(i));
					link = jObj2.get("Language").toString();
					// Takes the last path segment, then the part before its first dot; if Split
					// divides at each separator, ".../files/lang.zip" gives the folder name
					// "lang".
					String split1[] = MyActivity.function.Split(link, "/");
					String split2[] = MyActivity.function.Split(split1[split1.length - 1], ".");

					File htmlFile = new File(
							Environment.getExternalStorageDirectory().toString() +
									"/html_penang/" + split2[0] + "/unzip/Language/Language.html");

					if (htmlFile.exists()) {
						Log.v("INFO" , "have file");
						webView.clearView();
						// File access stays on so the page's own files can load, while the two
						// cross-origin file flags below are kept off.
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setAllowFileAccess(true);
						webView.getSettings().setAllowContentAccess(true);
						webView.getSettings().setAllowFileAccessFromFileURLs(false);
						webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
						webView.loadUrl("file://" +
								Environment.getExternalStorageDirectory().toString() +
								"/html_penang/" + split2[0] + "/unzip/Language/Language.html");
						webView.setWebViewClient(new WebViewClient() {
							@Override
							public void onReceivedError(WebView view,
														int errorCode, String description,
														String failingUrl) {
							}

							@Override
							public boolean shouldOverrideUrlLoading(
									WebView view, String url) {

								// Links clicked in the page open inside this WebView instead of in
								// an outside browser.
								view.loadUrl(url);
								return true;
							}
						});
					} else if (!run) { // a download already under way is not started twice
						dialog = new ProgressDialog(LanguageActivity.this);
						dialog.setMessage("Loading...");
						dialog.setCancelable(false);
						// Cancel stops the worker and deletes the whole folder for this zip, so a
						// partial download is never mistaken for a finished one on the next visit.
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int whichButton) {
										run = false;
										File dir = new File(
												Environment
														.getExternalStorageDirectory()
														.toString()
														+ "/html_penang/"
														+ split2[0]);
										if (dir.exists()) {
											MyActivity.function.deleteRecursive(dir);
										}
										if (!new File(
												Environment
														.getExternalStorageDirectory()
														.toString()
														+ "/html_penang/"
														+ split2[0]).exists()) {
											Log.v("ID", "succes");
											run = false;
										} else
											Log.v("ID", "failed");

										dialog.dismiss();
									}
								});
						dialog.show();
						// Set before the thread starts so the worker's while (run) loop is
						// entered.
						run = true;
						downloadZipFile(link, split2[0], "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Three seconds after the page is shown, a background refresh is requested at most
			// once, guarded by the shared LANGUAGEACTIVITY flag and only when the screen is still
			// active.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(!MyActivity.gv.LANGUAGEACTIVITY && bln_Active){
						MyActivity.gv.LANGUAGEACTIVITY = true;
						if (Globarvar.isConnect(LanguageActivity.this)) {
							requestProtocol_aboutPenang();
						}
					}
				}
			}, 3 * 1000);

		} else {
			// With no cached row, the flag is set right away and the overlay covers the screen
			// until onTaskDone or onError hides it.
			if (Globarvar.isConnect(LanguageActivity.this)) {
				MyActivity.gv.LANGUAGEACTIVITY = true;
				showLoading();
				requestProtocol_aboutPenang();
			}
		}
		cursor.close();
	}

	/**
	 * Downloads str_url into html_penang/<nameZip>/<nameZip>.zip, unzips it into the "unzip"
	 * subfolder and loads Language.html. folderPath is not used.
	 */
	private void downloadZipFile(final String str_url, final String nameZip, final String folderPath) {
		// The field dialog is replaced by the unzip dialog later, so this local copy keeps a
		// handle on the progress dialog that must be dismissed.
		final ProgressDialog downloadDialog = dialog;

		if (!MyActivity.gv.checkInternetConnection()) {
			Toast.makeText(this,
					"Download fail. Please try again in a while or connect to wifi for better connection.",
					Toast.LENGTH_LONG).show();
			dialog.dismiss();
			return;
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {

				Log.v("ID", "url link = " + str_url);
				// Each pass sets run to false at its end or in the catch, so the body runs once
				// unless the flag is set again.
				while (run) {
					File myDir = new File(Environment.getExternalStorageDirectory()
							.toString()
							+ "/html_penang");
					File zipFolder = new File(myDir, "" + nameZip);
					zipFolder.mkdirs();
					File zipFile = new File(zipFolder, nameZip + ".zip");
					try {
						zipFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Log.v("INFO", "here");
					FileOutputStream outStream = null;
					HttpURLConnection urlConnection = null;
					try {
						outStream = new FileOutputStream(zipFile);
						URL url = new URL(str_url);
						urlConnection = (HttpURLConnection) url
								.openConnection();
						// Asking for an unencoded body keeps the reported content length equal to
						// the bytes actually read.
						urlConnection.setRequestProperty("Accept-Encoding",
								"identity");
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoOutput(false);
						urlConnection.connect();
						Log.v("INFO", "here2");
						fileSize = 0;
						maxSize = urlConnection.getContentLength();

						InputStream is = urlConnection.getInputStream();
						byte[] buffer = new byte[1024];
						int len1 = 0;
						// Checking run before each 1024-byte read lets Cancel stop the transfer
						// after the current chunk.
						while (run && (len1 = is.read(buffer)) > 0) {
							Log.v("INFO", "here3");
							outStream.write(buffer, 0, len1);
							fileSize += len1;
							runOnUiThread(new Runnable() {
								public void run() {
									dialog.setMessage("Downloading...\n\n"
											+ Downloader.FormetFileSize(fileSize) + "/"
											+ Downloader.FormetFileSize(maxSize));

									// Integer percentage: with maxSize 2048, fileSize 2040 gives
									// 99 and only 2048 gives 100, which switches the text to
									// "Download Complete".
									if(fileSize*100/maxSize==100){
										dialog.setMessage("Download Complete\n\n"
												+ Downloader.FormetFileSize(fileSize) + "/"
												+ Downloader.FormetFileSize(maxSize));
									}
								}
							});

						}
						Log.v("ID", "success download!");
						// Unzipping starts only if the copy loop ended because the stream ran out
						// and not because Cancel cleared run.
						if (run) {
							runOnUiThread(new Runnable() {
								public void run() {
									// A new dialog is put into the shared field here, which is why
									// the progress dialog is dismissed through downloadDialog.
									dialog = new ProgressDialog(LanguageActivity.this);
									dialog.setTitle("Alert");
									dialog.setMessage("Unziping file,Please wait...");
									dialog.show();

									// Unzipping runs on a separate thread so the UI thread stays
									// free while the archive is expanded.
									Thread th = new Thread() {
										public void run() {
											try {
												Log.v("ID", "start unzip!");
												String zipFolderPath = Environment
														.getExternalStorageDirectory()
														.toString()
														+ "/html_penang/" + nameZip;
												File file = new File(zipFolderPath, "unzip");
												if (!file.exists()) {
													file.mkdir();
													Log.v("ID", "exits! folder html");
												}

												UnzipAssets.unZip(
														LanguageActivity.this,
														nameZip + ".zip",
														zipFolderPath.toString(), true);

											} catch (IOException e) {
												e.printStackTrace();
												Log.v("ID", "error io!");
											}
											dialog.cancel();
											runOnUiThread(new Runnable() {
												public void run() {

													String html_link = Environment
															.getExternalStorageDirectory()
															.toString()
															+ "/html_penang/"
															+ nameZip
															+ "/unzip/Language/Language.html";
													try {
														// An empty ".nomedia" file tells the Android media
														// scanner to skip the unpacked folder, so its images
														// don't show up in gallery apps.
														File newFile = new File(Environment
																.getExternalStorageDirectory()
																.toString()+ "/html_penang/"+ nameZip +"/unzip",".nomedia");
														if (!newFile.exists()) {
															newFile.createNewFile();
															Log.v("INFO2", "YEA");
														} else {
															Log.v("INFO2", "fail");
														}

													} catch (Exception e) {
													}
													File htmlFile = new File(html_link);
													// The page is only loaded if the archive actually
													// contained Language/Language.html.
													if (htmlFile.exists()) {
														Log.v("INFO", "have file");
														webView.clearView();
														webView.getSettings().setJavaScriptEnabled(true);
														webView.getSettings().setAllowFileAccess(true);
														webView.getSettings().setAllowContentAccess(true);
														webView.getSettings().setAllowFileAccessFromFileURLs(false);
														webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
														webView.loadUrl("file://" +
																Environment.getExternalStorageDirectory().toString() +
																"/html_penang/" + nameZip + "/unzip/Language/Language.html");
														webView.setWebViewClient(new WebViewClient() {
															@Override
															public void onReceivedError(
																	WebView view,
																	int errorCode,
																	String description,
																	String failingUrl) {
															}

															@Override
															public boolean shouldOverrideUrlLoading(
																	WebView view,
																	String url) {

																view.loadUrl(url);
																return true;
															}
														});
													}
												}
											});
										}
									};
									th.start();
								}
							});
						}
						// Ends the outer while loop after this single pass.
						run = false;
						downloadDialog.dismiss();
						System.gc();
						outStream.close();

					} catch (Exception e) {
						e.printStackTrace();
						// A failure is only reported when no cancel came first; Cancel has already
						// cleared run and dismissed the dialog.
						if (run) {
							run = false;
							Downloader.failed(LanguageActivity.this, downloadDialog);
						}
					} finally {
						// Runs on every path, success or failure, so the stream and connection are
						// released.
						Downloader.release(outStream, urlConnection);
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends the screen size, OS and app settings and device ID as JSON; ZRService reports back
	 * through onTaskDone or onError.
	 */
	private void requestProtocol_aboutPenang() {
		try {
			JSONObject jObj = new JSONObject();

			jObj.put("width", MyActivity.screenWidth);

			jObj.put("os_version", Globarvar.os_version);

			jObj.put("os_type", "AND");

			jObj.put("settingIndex", Globarvar.settingIndex);

			jObj.put("version", Globarvar.version);

			jObj.put("imei", MyActivity.gv.getIMEI());

			jObj.put("height", MyActivity.screenHeight);


			new ZRService(Globarvar.Data, Globarvar.Protocol_ABOUTPENANG, jObj, LanguageActivity.this).execute();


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
	public void onTaskDone(String protocol, String data) {
		try {
			dismissLoading();
			String strAppData;
			String lastUpdatedDate = "";
			String updatedDate = "";
			ContentValues cv;
			Cursor cursor = null;

			if (protocol.equals(Globarvar.Protocol_ABOUTPENANG)) {

				JSONObject jObjAll = new JSONObject(data);
				if (jObjAll.has("AppData")) {
					strAppData = jObjAll.get("AppData").toString();
					JSONObject jObj2 = new JSONObject(strAppData);
					lastUpdatedDate = jObj2.get("last_updated_at").toString();

					cursor = MyActivity.dbw.readDB("t_aboutpenang");
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						updatedDate = cursor.getString(cursor
								.getColumnIndex("last_updated_at"));
					}

					// An empty table leaves updatedDate as "", so the first reply is always
					// stored.
					if (!lastUpdatedDate.equals(updatedDate)) {
						if (cursor.getCount() > 0) {
							// The old row is removed so the table keeps one row, which is the one
							// initWebview reads with moveToFirst.
							MyActivity.dbw.deleteAll("t_aboutpenang");
						}

						cv = new ContentValues();
						cv.put("last_updated_at", lastUpdatedDate);
						cv.put("informationJason", data);

						MyActivity.dbw.insert("t_aboutpenang", cv);
					}

					cursor.close();

					// LANGUAGEACTIVITY is already true at this point, so the delayed refresh
					// inside initWebview does not send the request again.
					initWebview();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String Protocol, String data) {
		dismissLoading();
		// A "500" result gets its own message string; any other error gets the general connection
		// message.
		if (data.equals("500")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Alert");
			alert.setCancelable(false);
			alert.setMessage(getString(R.string.CONNECTION_ERROR3));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			}).show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Alert");
			alert.setCancelable(false);
			alert.setMessage(getString(R.string.CONNECTION_ERROR1));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			}).show();
		}
	}

	private void showLoading() {
		if (rl_Loading != null) {
			if (rl_Loading.getVisibility() == View.GONE) {
				rl_Loading.setVisibility(View.VISIBLE);
			}
		}
	}

	private void dismissLoading() {
		if (rl_Loading != null) {
			if (rl_Loading.getVisibility() == View.VISIBLE) {
				rl_Loading.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read by the delayed refresh posted in initWebview.
		bln_Active = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		bln_Active = false;
	}
}
