/*
 * Shows a transportation guide as a local HTML page in a web view, taking the page from a zip
 * package whose link sits in a cached JSON record. initWebview reads that record and either loads
 * the already unzipped page or calls downloadZipFile, which streams the zip to external storage on
 * a worker thread, reports progress in a ProgressDialog, then unzips it and loads the page. When
 * nothing is cached, or three seconds after the screen opens while the TRANSPORTACTIVITY flag on
 * MyActivity.gv is unset, requestProtocol_aboutPenang asks the server, and onTaskDone stores a
 * newer response and re-runs initWebview. The volatile run flag is shared by the UI thread, the
 * Cancel button and the download thread to start and stop a download.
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

/**
 * Receives the server reply for requestProtocol_aboutPenang through onTaskDone or onError.
 */
public class TransportActivity extends Activity implements ZRService.OnTaskDoneListener{
    private WebView webView;
    ProgressDialog dialog;
    /**
     * True while a download is wanted; the download thread polls it in both of its loops and the
     * Cancel button clears it from the UI thread, hence volatile.
     */
    volatile boolean run = false;
    /**
     * Bytes written so far by the download thread, read on the UI thread for the progress text.
     */
    private int fileSize = 0;
    /**
     * Taken from the response's Content-Length, which is -1 when the server does not send one.
     */
    private int maxSize = 0;
    /**
     * True between onResume and onStop; the delayed server request only fires while it is true.
     */
    private boolean bln_Active = false;

    private RelativeLayout rl_Loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transport);
        init();
        initWebview();
        MyActivity.gv.sendAnalyticsTracker(TransportActivity.this,"Guide : About Penang : Transportation");
    }
    private void init(){
        rl_Loading = (RelativeLayout)findViewById(R.id.rl_Loading);
        // The empty listener absorbs taps on the loading overlay so they do not reach the views
        // beneath it while it is shown.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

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
                // Triggers that view's click handling in MyActivity before this screen closes.
                MyActivity.txt_home.performClick();
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            }
        });
    }

    private void initWebview(){
        // An empty table means nothing has been cached yet, which sends control to the else branch
        // that fetches from the server.
        Cursor  cursor=MyActivity.dbw.readDB("t_aboutpenang");
        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            try {
                // This column holds the whole server response saved by onTaskDone, so it parses
                // back into an object with a "Data" array.
                String info = cursor.getString(cursor.getColumnIndex("informationJason"));
                Log.v("INFO", "" + info);
                JSONObject object;
                object = new JSONObject(info);
                JSONArray jsona = object.getJSONArray("Data");
                Log.v("INFO", "news got ="+ jsona.length());
                    for (int i = 0; i < jsona.length(); i++) {
                        // Each array element is itself a JSON string whose "Transportation" value
                        // is the zip link.
                        String linkZip = new JSONObject(jsona.getString(i)).get("Transportation").toString();

                        // The folder name comes from the link by splitting on "/" and then ".";
                        // for example ".../files/guide.zip" gives "guide.zip", then "guide", so
                        // the page is looked for at
                        // html_penang/guide/unzip/Transportation/Transportation.html.
                        String linkSplit[]=MyActivity.function.Split(linkZip,"/");

                        String namezipfile[]=MyActivity.function.Split(linkSplit[linkSplit.length-1],".");



                        String htmlPath=Environment.getExternalStorageDirectory().toString() +"/html_penang/" +namezipfile[0]+ "/unzip/Transportation/Transportation.html";



                        File f = new File(htmlPath);
                        // The page already exists when an earlier download and unzip finished, so
                        // it is loaded straight away without network access.
                        if (f.exists()) {
                            webView.clearView();
                            // Script, file and content access are on so the local page and its
                            // relative resources load, while file URLs are kept from reading other
                            // files or other origins through script.
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.getSettings().setAllowFileAccess(true);
                            webView.getSettings().setAllowContentAccess(true);
                            webView.getSettings().setAllowFileAccessFromFileURLs(false);
                            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                            webView.loadUrl("file://" + htmlPath);
                            // Every link is loaded inside this same web view instead of being
                            // handed to another app.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    view.loadUrl(url);
                                    return true;
                                }

                                // Load errors are ignored, leaving whatever the view already
                                // shows.
                                @Override
                                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                                }
                            });
                        }
                        else if(!run){ // a download already under way is not started twice
                            // Kept in a field because the download thread rewrites its message as
                            // bytes arrive.
                            dialog = new ProgressDialog(TransportActivity.this);
                            dialog.setMessage("Loading...");
                            dialog.setCancelable(false);
                            // Cancel clears run, which stops both download loops, then deletes the
                            // whole folder for this package so a partial zip is not mistaken for a
                            // complete one.
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    run=false;
                                    File f = new File(Environment.getExternalStorageDirectory().toString() + "/html_penang/" + namezipfile[0]);
                                    if (f.exists()) {
                                        MyActivity.function.deleteRecursive(f);
                                    }
                                    // Checks the folder again only to log whether the delete
                                    // worked.
                                    if (new File(Environment.getExternalStorageDirectory().toString() + "/html_penang/"+namezipfile[0]).exists()){
                                        Log.v("ID", "failed");

                                    }else{
                                        Log.v("ID", "succes");
                                        run=false;
                                    }
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                            // Must be set before downloadZipFile, since its worker loop only runs
                            // while run is true.
                            run=true;
                            downloadZipFile(linkZip, namezipfile[0],"");
                        }
                    }
                      // Ask the server once for newer content while the screen is still shown
                      new Handler().postDelayed(new Runnable() {
                          @Override
                          public void run() {
                              // The flag is set before the request so this check-for-newer-content
                              // request is not repeated while the flag stays set, and bln_Active
                              // skips it if the user has already left the screen.
                              if(!MyActivity.gv.TRANSPORTACTIVITY&&bln_Active){

                                  MyActivity.gv.TRANSPORTACTIVITY =true;
                                  if (Globarvar.isConnect(TransportActivity.this))requestProtocol_aboutPenang();
                              }

                          }
                      },(3*1000));
            } catch (Exception e) {
                // Any parse or key error leaves the web view as it was.
                e.printStackTrace();
            }

        }else {
            // With no cache and no connection nothing is shown; with a connection the overlay
            // stays up until onTaskDone or onError hides it, and onTaskDone then re-runs this
            // method with the new row.
            if (Globarvar.isConnect(TransportActivity.this)) {
                MyActivity.gv.TRANSPORTACTIVITY = true;
                showLoading();
                requestProtocol_aboutPenang();
            }

        }

        cursor.close();
    }

    /**
     * Downloads the zip on a new thread, then on the UI thread opens an unzip dialog and starts a
     * second thread to unzip, and finally loads the page on the UI thread; the third argument is
     * not read.
     */
    private void downloadZipFile(final String downloadLink, final String nameZip, String pdf_or_sticker) {
        // Captures the download dialog now, because the UI thread later points the dialog field at
        // the unzip dialog before this thread dismisses the download one.
        final ProgressDialog downloadDialog = dialog;
        if (!MyActivity.gv.checkInternetConnection()) {
            Toast.makeText(TransportActivity.this, "Download fail. Please try again in a while or connect to wifi for better connection.", Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                Log.v("ID","url link = "+downloadLink);
                // Both the success path and the catch clear run, so this body normally runs once;
                // the loop only ends early if Cancel cleared run first.
                while(run) {
                    String PATH = Environment.getExternalStorageDirectory().toString() + "/html_penang";
                    File file = new File(PATH, "" + nameZip);
                    // Creates html_penang/<name>, the folder Cancel deletes and the unzip step
                    // later fills.
                    file.mkdirs();
                    // Saved as <name>/<name>.zip, the name the unzip step is later given.
                    File outputFile = new File(file, nameZip + ".zip");

                    try {
                        outputFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.v("INFO", "here");
                    FileOutputStream fos = null;
                    HttpURLConnection urlConnection = null;
                    try {
                        fos = new FileOutputStream(outputFile);
                        URL url = new URL(downloadLink);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // Asking for identity encoding keeps the body uncompressed, so the bytes
                        // counted match Content-Length in the progress text.
                        urlConnection.setRequestProperty("Accept-Encoding", "identity");
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoOutput(false);
                        urlConnection.connect();
                        Log.v("INFO", "here2");
                        fileSize = 0;
                        maxSize = urlConnection.getContentLength();
                        InputStream inputStream = urlConnection.getInputStream();
                        byte[] buffer = new byte[1024];
                        int length = 0;
                        // Stops on end of stream, when read returns -1, or as soon as Cancel
                        // clears run.
                        while (run && (length = inputStream.read(buffer)) > 0) {
                            Log.v("INFO", "here3");
                            fos.write(buffer, 0, length);
                            fileSize += length;

                            // Each 1024-byte chunk posts a progress update to the UI thread, since
                            // dialogs may only be changed there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.setMessage("Downloading...\n\n" + Downloader.FormetFileSize(fileSize) + "/" + Downloader.FormetFileSize(maxSize));
                                    // Integer math: with maxSize 1024000, 1023999 bytes gives
                                    // 102399900 / 1024000 = 99, so "Download Complete" appears
                                    // only once every byte is counted.
                                    if (fileSize * 100 / maxSize == 100) {
                                        dialog.setMessage("Download Complete\n\n" + Downloader.FormetFileSize(fileSize) + "/" + Downloader.FormetFileSize(maxSize));

                                    }
                                }
                            });

                        }
                        Log.v("ID", "success download!");
                        // Still true here only if the user did not cancel, so a cancelled download
                        // is never unzipped.
                        if (run) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Replaces the field with an unzip dialog; the download dialog
                                    // is still dismissed through downloadDialog.
                                    dialog = new ProgressDialog(TransportActivity.this);
                                    dialog.setTitle("Alert");
                                    dialog.setMessage("Unziping file,Please wait...");
                                    dialog.show();
                                    // Unzipping runs on its own thread so the UI thread stays free
                                    // while the dialog shows.
                                    new Thread() {
                                        public void run() {
                                            try {
                                                Log.v("ID", "start unzip!");
                                                String PATH = Environment.getExternalStorageDirectory().toString() + "/html_penang/" + nameZip;
                                                File file = new File(PATH, "unzip");
                                                // Makes sure the unzip folder exists before
                                                // extracting.
                                                if (!file.exists()) {
                                                    file.mkdir();
                                                    Log.v("ID", "exits! folder html");
                                                }
                                                // Extracts <name>.zip into the package folder; the
                                                // page is then expected under unzip/Transportation.
                                                UnzipAssets.unZip(TransportActivity.this, nameZip + ".zip", PATH.toString(), true);

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            // Runs whether the unzip succeeded or threw, so the
                                            // dialog never stays open.
                                            dialog.cancel();
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    String htmlPath = Environment.getExternalStorageDirectory().toString() + "/html_penang/" + nameZip + "/unzip/Transportation/Transportation.html";
                                                    try {
                                                        // A .nomedia file tells Android's media scanner to
                                                        // skip this folder, keeping the guide's images out
                                                        // of gallery apps.
                                                        File f = new File(Environment.getExternalStorageDirectory().toString() + "/html_penang/" + nameZip + "/unzip", ".nomedia");
                                                        if (!f.exists()) {
                                                            f.createNewFile();
                                                            Log.v("INFO2", "YEA");
                                                        } else {
                                                            Log.v("INFO2", "fail");
                                                        }
                                                    } catch (Exception e) {

                                                    }
                                                    // The page only loads if the unzip actually produced
                                                    // it; otherwise the view stays blank.
                                                    if (new File(htmlPath).exists()) {
                                                        Log.v("INFO", "have file");
                                                        webView.clearView();
                                                        webView.getSettings().setJavaScriptEnabled(true);
                                                        webView.getSettings().setAllowFileAccess(true);
                                                        webView.getSettings().setAllowContentAccess(true);
                                                        webView.getSettings().setAllowFileAccessFromFileURLs(false);
                                                        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                                                        webView.loadUrl("file://" + Environment.getExternalStorageDirectory().toString() + "/html_penang/" + nameZip + "/unzip/Transportation/Transportation.html");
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
                                    }.start();

                                }
                            });
                        }
                        // Ends the outer while loop once the download has finished.
                        run = false;
                        downloadDialog.dismiss();
                        System.gc();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure that happens after Cancel is not reported, because run is
                        // already false then.
                        if (run) {
                            run = false;
                            Downloader.failed(TransportActivity.this, downloadDialog);
                        }
                    } finally {
                        // Runs on every path, including cancel and failure, to release the output
                        // stream and connection.
                        Downloader.release(fos, urlConnection);
                    }
                }
            }

        }).start();
    }

    /**
     * Sends screen size, OS details, app settings, version and device id; ZRService reports back
     * to this activity through onTaskDone or onError.
     */
    private void requestProtocol_aboutPenang(){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("width", MyActivity.screenWidth);
            jsonObject.put("os_version", Globarvar.os_version);
            jsonObject.put("os_type", "AND");
            jsonObject.put("settingIndex",Globarvar.settingIndex );
            jsonObject.put("version", Globarvar.version);
            jsonObject.put("imei", MyActivity.gv.getIMEI());
            jsonObject.put("height", MyActivity.screenHeight);

            new ZRService(Globarvar.Data, Globarvar.Protocol_ABOUTPENANG, jsonObject, TransportActivity.this).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Hides the overlay, then for the about-page protocol keeps at most one cached row, replacing
     * it only when the server's last_updated_at differs from the stored one; initWebview runs
     * again either way.
     */
    @Override
    public void onTaskDone(String protocal, String response) {
        dismissLoading();
        try{
            if  (protocal.equals(Globarvar.Protocol_ABOUTPENANG)){
                JSONObject jsonObject = new JSONObject(response);
                if(jsonObject.has("AppData")) {
                    String ver= jsonObject.get("AppData").toString();
                    JSONObject data=new JSONObject(ver);

                    String ver_in_json=data.get("last_updated_at").toString();
                    String ver_in_local_db="";
                    Cursor cursor = MyActivity.dbw.readDB("t_aboutpenang");
                    if(cursor.getCount()>0){
                        cursor.moveToFirst();
                        ver_in_local_db = cursor.getString(cursor.getColumnIndex("last_updated_at"));
                    }
                    // For example, a stored "A" and a server "B" differ, so the old row is removed
                    // and the new response saved; the reload then uses the zip link from the new
                    // response.
                    if(!ver_in_json.equals(ver_in_local_db)){
                        if(cursor.getCount()>0){
                            // Deleting only when a row exists keeps the table to a single record.
                            MyActivity.dbw.deleteAll("t_aboutpenang");
                        }
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("last_updated_at", ver_in_json);
                        // The raw response is stored unchanged, and initWebview later parses its
                        // "Data" array.
                        contentValues.put("informationJason", response);
                        MyActivity.dbw.insert("t_aboutpenang", contentValues);
                    }
                    cursor.close();
                    initWebview();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hides the overlay and shows a dialog that can only be closed with OK, using one message for
     * code "500" and another for every other code.
     */
    @Override
    public void onError(String protocal, String errorcode) {
        dismissLoading();
        if(errorcode.equals("500")){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Alert");
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.CONNECTION_ERROR3));
            builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).show();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Alert");
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.CONNECTION_ERROR1));
            builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Shows the full-screen overlay only if it is currently hidden.
     */
    private void showLoading(){
        if(rl_Loading!=null){
            if(rl_Loading.getVisibility()==View.GONE)rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay only if it is currently visible.
     */
    private void dismissLoading(){
        if(rl_Loading!=null){
            if(rl_Loading.getVisibility()==View.VISIBLE)rl_Loading.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the delayed server request in initWebview run.
        bln_Active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the delayed server request in initWebview from firing after the screen is left.
        bln_Active = false;
    }
}
