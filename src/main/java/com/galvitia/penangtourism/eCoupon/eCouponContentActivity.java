/*
 * Shows one e-coupon's details and lets the user download it. The values come from static fields
 * that AllActivity holds for the coupon that was opened. init fills the views from those fields
 * and parses the parent JSON for the merchant's contact details and location. It also counts how
 * many coupons saved in the "MYCOUPON" preference match the current promo id and initial. A
 * download tap posts a request through ZRService, and onTaskDone reads the reply, saves it with
 * the stored coupons, raises the count and swaps the download bar for the serial-number panel. The
 * map arrives asynchronously, so placeMarker keeps a pending position until onMapReady supplies
 * the map, and onDestroy clears the shared fields only when the screen is really finishing.
 */
package com.galvitia.penangtourism.eCoupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import api.TouchImageView;

import com.galvitia.penangtourism.MyActivity;
import com.galvitia.penangtourism.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Globarvar;
import utils.ZRService;

/**
 * Registers itself as the click listener for its views, as the map-ready callback and as the
 * ZRService result listener, so all three kinds of events come back through the methods below.
 */
public class eCouponContentActivity extends Activity implements View.OnClickListener, OnMapReadyCallback, ZRService.OnTaskDoneListener{

    private RelativeLayout rl_Loading, rl_Picture, rl_BtmDownload, rl_DownloadIndicator,rl_GoogleMap;
    private ImageView img_picture, img_back, img_x, img_home;
    private TouchImageView img_image;
    private TextView tv_Content, tv_Title, tv_Time, tv_Description, tv_TnC, tv_DownloadedCount, tv_Download,
    tv_Name, tv_Opening, tv_Contact, tv_Email, tv_Address, tv_GPS, tv_downloadIndicator,
    tv_SerialNumber, tv_DownloadDate;
    private LinearLayout ll_Serial;
    /**
     * Static, so one value is shared by every instance of this screen; init sets it to null and
     * onMapReady fills it, and placeMarker treats null as "map not ready yet".
     */
    public static GoogleMap map;

    private ScrollView sv_Coupon;

    /**
     * Parsed parent record of the coupon; the contact and email taps read Contact_Number and Email
     * from it. It stays null if parsing fails in init, and those reads then throw and are caught.
     */
    private JSONObject jsonObject_Main;

    /**
     * CLICK must be true before taps on the picture or the close button open or hide the full-size
     * viewer; DOWNLOAD must be true before a download tap sends a request, and the reply handlers
     * set it back to true.
     */
    private boolean CLICK = false, DOWNLOAD = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecouponcontent);

        init();
        MyActivity.gv.sendAnalyticsTracker(this, "E-COUPON CONTENT");
    }

    /**
     * Holds a marker request that arrived before the map existed, so onMapReady can replay it.
     */
    private boolean bln_PlaceMarker = false;
    private double latidute = 0.0, longitude = 0.0;

    /**
     * With no map yet, records the position and returns; otherwise it clears any pending flag,
     * centres the camera on the point and adds one marker there. Errors from the map calls are
     * only printed.
     */
    private void placeMarker(double lat, double lng) {
        if (map == null) {
            bln_PlaceMarker = true;
            this.latidute = lat;
            this.longitude = lng;
            return;
        } else if (bln_PlaceMarker) bln_PlaceMarker = false;
        try {


            LatLng latlng = new LatLng(lat, lng);
            // Moves without animation at zoom level 16, a street-level view.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
            map.addMarker(new MarkerOptions().position(latlng));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void init(){
        // The map of an earlier coupon screen is not this screen's map.
        map = null;
        // MapsInitializer is called before the fragment is asked for its map. If the fragment is
        // missing or of another type the exception is only printed, map stays null and the marker
        // remains pending.
        try {
            MapsInitializer.initialize(this);
            ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // The loading overlay takes clicks itself, so while it is visible, taps do not reach the
        // views beneath it; onClick does nothing for its id.
        rl_Loading.setOnClickListener(this);

        sv_Coupon = (ScrollView) findViewById(R.id.sv_Coupon);

        img_back = (ImageView) findViewById(R.id.img_back);
        img_home = (ImageView) findViewById(R.id.img_home);
        img_picture = (ImageView) findViewById(R.id.img_picture);

        tv_Content = (TextView) findViewById(R.id.tv_Content);
        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Time = (TextView) findViewById(R.id.tv_Time);
        tv_Description = (TextView) findViewById(R.id.tv_Description);
        tv_TnC = (TextView) findViewById(R.id.tv_TnC);
        tv_Name = (TextView) findViewById(R.id.tv_Name);
        tv_Opening = (TextView) findViewById(R.id.tv_Opening);
        tv_Contact = (TextView) findViewById(R.id.tv_Contact);
        tv_Email = (TextView) findViewById(R.id.tv_Email);
        tv_Address = (TextView) findViewById(R.id.tv_Address);
        tv_GPS = (TextView) findViewById(R.id.tv_GPS);
        tv_DownloadedCount = (TextView) findViewById(R.id.tv_DownloadedCount);
        tv_Download = (TextView) findViewById(R.id.tv_Download);

        rl_Picture = (RelativeLayout) findViewById(R.id.rl_Picture);
        img_image = (TouchImageView) findViewById(R.id.img_image);
        img_x = (ImageView) findViewById(R.id.img_x);

        rl_GoogleMap = (RelativeLayout) findViewById(R.id.rl_GoogleMap);

        tv_downloadIndicator = (TextView) findViewById(R.id.tv_downloadIndicator);

        ll_Serial = (LinearLayout) findViewById(R.id.ll_Serial);
        tv_SerialNumber = (TextView) findViewById(R.id.tv_SerialNumber);
        tv_DownloadDate = (TextView) findViewById(R.id.tv_DownloadDate);

        rl_BtmDownload = (RelativeLayout) findViewById(R.id.rl_BtmDownload);
        rl_DownloadIndicator = (RelativeLayout) findViewById(R.id.rl_DownloadIndicator);

        //clicks
        img_back.setOnClickListener(this);
        img_home.setOnClickListener(this);
        img_picture.setOnClickListener(this);
        tv_Contact.setOnClickListener(this);
        tv_Email.setOnClickListener(this);
        tv_Download.setOnClickListener(this);
        img_x.setOnClickListener(this);



        //SET DATA
        if (!AllActivity.strTitle.equals("")) {
            // Maps the three category names to their display labels, and any other title is shown
            // as it is. An empty title leaves the layout's own text.
            if (AllActivity.strTitle.equals("Explore")) tv_Content.setText("Nature & Adventure");
            else if (AllActivity.strTitle.equals("Discover")) tv_Content.setText("Culture & Heritage");
            else if (AllActivity.strTitle.equals("Indulge")) tv_Content.setText("Food & Lifestyle");
            else tv_Content.setText(AllActivity.strTitle);
        }

        // Each shared field is compared with the empty string, which the fields hold after
        // onDestroy clears them; an empty field leaves that view's layout text in place. The
        // fields must not be null, since equals is called on them.
        if (!AllActivity.strImage.equals(""))
            Globarvar.downloadImage(this, AllActivity.strImage, img_picture, true);
        if (!AllActivity.strCouponTitle.equals("")) tv_Title.setText(AllActivity.strCouponTitle);
        if (!AllActivity.strTime.equals(""))
            tv_Time.setText(Html.fromHtml("<font color='#000000'>Validity : </font><font color='#007EFA'>" + AllActivity.strTime + "</font>"));
        if (!AllActivity.strDescription.equals(""))
            tv_Description.setText(AllActivity.strDescription);
        if (!AllActivity.strTnC.equals(""))
            tv_TnC.setText(AllActivity.strTnC);
        if (!AllActivity.strDownload.equals("")) tv_DownloadedCount.setText(AllActivity.strDownload);
        // For each key, a non-empty value is shown and an empty one hides the view, while an
        // absent key leaves the view as laid out. An exception stops the remaining keys, so bad
        // JSON leaves every view unchanged.
        if (!AllActivity.strParent.equals("")) {
            try {

                jsonObject_Main = new JSONObject(AllActivity.strParent);

                if (jsonObject_Main.has("Name")) {
                    if (jsonObject_Main.get("Name").toString().length() > 0)
                        tv_Name.setText(jsonObject_Main.get("Name").toString());
                    else
                        tv_Name.setVisibility(View.GONE);
                }

                if (jsonObject_Main.has("Operating_Time")) {
                    if (jsonObject_Main.get("Operating_Time").toString().length() > 0)
                        tv_Opening.setText("Operation Hours : " + jsonObject_Main.get("Operating_Time").toString());
                    else
                        tv_Opening.setVisibility(View.GONE);
                }

                if (jsonObject_Main.has("Contact_Number")) {
                    if (jsonObject_Main.get("Contact_Number").toString().length() > 0)
                        tv_Contact.setText(Html.fromHtml("<font color='#000000'>Contact : </font><font color='#007EFA'>" + jsonObject_Main.get("Contact_Number").toString() + "</font>"));
                    else
                        tv_Contact.setVisibility(View.GONE);
                }

                if (jsonObject_Main.has("Email")) {
                    if (jsonObject_Main.get("Email").toString().length() > 0)
                        tv_Email.setText(Html.fromHtml("<font color='#000000'>Email : </font><font color='#007EFA'>" + jsonObject_Main.get("Email").toString() + "</font>"));
                    else
                        tv_Email.setVisibility(View.GONE);
                }

                if (jsonObject_Main.has("Address")) {
                    if (jsonObject_Main.get("Address").toString().length() > 0)
                        tv_Address.setText("Address : " + jsonObject_Main.get("Address").toString());
                    else
                        tv_Address.setVisibility(View.GONE);
                }

                // The map and GPS line are kept only when both coordinates are present and
                // non-empty; otherwise both are hidden. For example, Latitude "5.4" and Longitude
                // "100.3" call placeMarker(5.4, 100.3) and show "GPS : Latitude 5.4 , Longitude
                // 100.3". A non-numeric value makes parseDouble throw, which skips the GPS text
                // but leaves the map visible.
                if (jsonObject_Main.has("Latitude") && jsonObject_Main.has("Longitude")) {
                    if (jsonObject_Main.get("Latitude").toString().length() > 0 && jsonObject_Main.get("Longitude").toString().length() > 0) {

                        placeMarker(Double.parseDouble(jsonObject_Main.get("Latitude").toString()), Double.parseDouble(jsonObject_Main.get("Longitude").toString()));

                        tv_GPS.setText("GPS : Latitude " + jsonObject_Main.get("Latitude").toString() + " , Longitude " + jsonObject_Main.get("Longitude").toString());
                    }
                    else {
                        rl_GoogleMap.setVisibility(View.GONE);
                        tv_GPS.setVisibility(View.GONE);
                    }
                }
                else {
                    rl_GoogleMap.setVisibility(View.GONE);
                    tv_GPS.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else jsonObject_Main = new JSONObject();

        // Opened from the saved-coupon list: the coupon is already owned, so the download controls
        // are hidden and the serial panel shows the stored number and date.
        if(AllActivity.strModule.equals("My e-coupons")) {
            rl_DownloadIndicator.setVisibility(View.GONE);
            rl_BtmDownload.setVisibility(View.GONE);
            ll_Serial.setVisibility(View.VISIBLE);
            if(!AllActivity.strNumber.equals("")) tv_SerialNumber.setText(AllActivity.strNumber);
            if(!AllActivity.strDate.equals("")) tv_DownloadDate.setText(AllActivity.strDate);
        }


        // Each saved entry holds, under "COUPON", the whole server reply of a download, whose
        // "Data" object carries promo_id and initial. An entry counts when both match the current
        // coupon; for example, three saved entries of which two match show "2". An entry without
        // Data or promo_id throws and ends the loop, but the count found so far is still shown.
        String strMemory = Globarvar.sharedPreferences.getString("MYCOUPON","");
        if(!strMemory.equals("")){

            int count = 0;
            try {

                JSONArray jsonArray = new JSONArray(strMemory);
                for(int i=0;i < jsonArray.length(); i++){

                    JSONObject j_Obj = new JSONObject(jsonArray.getJSONObject(i).toString());
                    if(j_Obj.has("COUPON")) {
                        if (j_Obj.get("COUPON").toString().length() > 0) {

                            JSONObject j_temp = new JSONObject(j_Obj.get("COUPON").toString());
                            JSONObject mData = new JSONObject(j_temp.get("Data").toString());

                            if(mData.get("promo_id").toString().equals(AllActivity.strDPromoID) && mData.get("initial").toString().equals(AllActivity.strInitial)) {

                                count++;
                            }
                        }
                    }
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            // Only set when something is saved. onTaskDone later reads this text back as an
            // integer to raise it by one.
            tv_downloadIndicator.setText(String.valueOf(count));
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.img_back:

                // Back closes the picture viewer first. Otherwise, if the serial panel is showing
                // after a download on a coupon not opened from the saved list, it is hidden, the
                // view scrolls to the top and the download bar returns. Failing both, the screen
                // exits. onKeyDown repeats this logic, and the two must be kept in step.
                if (rl_Picture.getVisibility() == View.VISIBLE)
                    img_x.performClick();
                else if(ll_Serial.getVisibility() == View.VISIBLE && !AllActivity.strModule.equals("My e-coupons")){
                    ll_Serial.setVisibility(View.GONE);
                    sv_Coupon.fullScroll(View.FOCUS_UP);
                    rl_BtmDownload.setVisibility(View.VISIBLE);
                    rl_DownloadIndicator.setVisibility(View.VISIBLE);
                } else {
                    Exit_Activity();
                }

                break;


            case R.id.img_home:

                // Triggers AllActivity's home button, held in a static field, and then closes this
                // screen.
                AllActivity.img_home.performClick();
                Exit_Activity();

                break;


            case R.id.tv_Download:

                // Without a connection no request is made and an alert explains why.
                if (Globarvar.isConnect(this)) {

                    if (DOWNLOAD) {

                        try {

                            // Needs promo id, prefix and initial all non-empty. They are sent as
                            // parent_link_id, prefix and initial with a fixed protocol value, and
                            // the reply returns to onTaskDone under the task name
                            // Globarvar.download. The overlay shown first is removed in onTaskDone
                            // or onError.
                            if(AllActivity.strDPromoID.length() > 0 && AllActivity.strPrefix.length() > 0 && AllActivity.strInitial.length() > 0) {

                                showLoading();


                                JSONObject j_Sub = new JSONObject();
                                j_Sub.put("protocol", "1458720737");
                                j_Sub.put("parent_link_id", AllActivity.strDPromoID);
                                j_Sub.put("prefix", AllActivity.strPrefix);
                                j_Sub.put("initial", AllActivity.strInitial);

                                new ZRService(Globarvar.strCoupon + "/", Globarvar.download, j_Sub, this).execute();
                            }else{
                                DOWNLOAD = true;
                                Toast.makeText(this, "Fail to download coupon", Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage("Network connection failesd.\nPlease check internet connectivity.");
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;


            case R.id.tv_Contact:

                try {
                    // The character class keeps digits, '+' and '|' and removes everything else;
                    // for example "(04) 12-34" becomes "tel:041234". ACTION_DIAL only opens the
                    // dialer with the number filled in and does not place the call.
                    String number = "tel:" + jsonObject_Main.get("Contact_Number").toString().replaceAll("[^0-9|\\+]", "");
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
                    startActivity(callIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;


            case R.id.tv_Email:

                try {
                    // Opens a mail chooser addressed to the parent's Email, with a fixed subject
                    // and an empty body; a missing Email key throws and is caught.
                    Intent email = new Intent(Intent.ACTION_SENDTO);
                    email.setType("text/plain");
                    email.setData(Uri.parse("mailto:" + jsonObject_Main.get("Email").toString()));
                    email.putExtra(Intent.EXTRA_SUBJECT, "Penang Tourist Info");
                    email.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(email, "Send Email"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;


            case R.id.img_picture:

                // Loads the same image URL into the zoomable view each time it opens, then shows
                // the overlay that holds it.
                if (CLICK) {
                    Globarvar.downloadImage(this, AllActivity.strImage, img_image, true);
                    rl_Picture.setVisibility(View.VISIBLE);
                }
                break;


            case R.id.img_x:

                if (CLICK)
                    rl_Picture.setVisibility(View.GONE);

                break;

            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the down event of the back key and returns true so the system does not also
        // close the screen; other keys return false and are not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (rl_Picture.getVisibility() == View.VISIBLE)
                img_x.performClick();
            else if(ll_Serial.getVisibility() == View.VISIBLE && !AllActivity.strModule.equals("My e-coupons")){
                ll_Serial.setVisibility(View.GONE);
                sv_Coupon.fullScroll(View.FOCUS_UP);
                rl_BtmDownload.setVisibility(View.VISIBLE);
                rl_DownloadIndicator.setVisibility(View.VISIBLE);
            } else {
                Exit_Activity();
            }
            return true;
        }
        return false;
    }

    /**
     * The slide animation is set right after finish so it applies to this screen's exit
     * transition.
     */
    private void Exit_Activity() {

        this.finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Clears the shared coupon fields so the next coupon opened does not show stale values.
     * strModule is left as it was set. A screen recreated on rotation reads the same fields again,
     * so they are kept unless this screen is closing.
     */
    @Override
    protected void onDestroy() {

        if (!isFinishing()) {
            super.onDestroy();
            return;
        }
        AllActivity.strTitle = "";
        AllActivity.strImage = "";
        AllActivity.strCouponTitle = "";
        AllActivity.strTime = "";
        AllActivity.strParent = "";
        AllActivity.strDescription = "";
        AllActivity.strTnC = "";
        AllActivity.strDownload = "";

        // The download identifiers are cleared too, so a later screen that finds them empty
        // refuses the request rather than sending this coupon's ids.
        AllActivity.strPrefix = "";
        AllActivity.strDPromoID = "";
        AllActivity.strInitial = "";

        AllActivity.strNumber = "";
        AllActivity.strDate = "";


        super.onDestroy();
    }

    /**
     * Posts the list request with the same protocol value, but only when connected. The reply is
     * handled by the listAll branch of onTaskDone, which refreshes the downloaded count.
     */
    private void request_listAll() {

        if (Globarvar.isConnect(this)) {

            try {

                showLoading();
                JSONObject obj;
                obj = new JSONObject();
                obj.put("protocol", "1458720737");
                {

                    new ZRService(Globarvar.strCoupon + "/", Globarvar.listAll, obj, this).execute();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stores the map in the shared static field and draws any marker that init asked for before
     * the map was ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        if(bln_PlaceMarker){
            placeMarker(latidute,longitude);
        }
    }

    /**
     * The overlay is removed first, whichever task finished; the reply is then handled according
     * to the task name, and any exception thrown while reading it is caught at the end.
     */
    @Override
    public void onTaskDone(String taskName, String taskResult) {

        dismissLoading();

        try {

            if (taskName.equals(Globarvar.listAll)) {

                // The raw list reply is cached in preferences under the task name before it is
                // parsed.
                Globarvar.updateSharedPreferences(Globarvar.listAll, taskResult);

                JSONObject object = new JSONObject(taskResult);
                if (object.has("Data")) {

                    JSONArray jsonArray = new JSONArray(object.get("Data").toString());
                    if (jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject j_promo = new JSONObject(jsonArray.getJSONObject(i).toString());

                            String strPrefix = "", strInitial = "", strDPromoID = "";

                            if (j_promo.has("prefix"))
                                if (j_promo.get("prefix").toString().length() > 0)
                                    strPrefix = j_promo.get("prefix").toString();

                            if (j_promo.has("initial"))
                                if (j_promo.get("initial").toString().length() > 0)
                                    strInitial = j_promo.get("initial").toString();

                            if (j_promo.has("link_id"))
                                if (j_promo.get("link_id").toString().length() > 0)
                                    strDPromoID = j_promo.get("link_id").toString();

                            // Finds the first promo whose prefix, initial and link_id all equal
                            // the current ones, with missing or empty keys compared as ""; its
                            // downloaded value replaces the shown count and the search stops.
                            if (strPrefix.equals(AllActivity.strPrefix) && strInitial.equals(AllActivity.strInitial) && strDPromoID.equals(AllActivity.strDPromoID)
                                    && j_promo.has("downloaded") && j_promo.get("downloaded").toString().length() > 0) {

                                try {

                                    tv_DownloadedCount.setText(j_promo.get("downloaded").toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                }

            } else if (taskName.equals(Globarvar.download)) {

                JSONObject appData, couponData;
                JSONObject response = new JSONObject(taskResult);
                // The status is compared case-sensitively. "Success" shows any message and returns
                // without saving, "success" goes on to save Data, and "error" shows the first
                // entry of the message array. Any other status only resets DOWNLOAD.
                appData = response.getJSONObject("AppData");
                if (appData.get("status").toString().equals("Success")) {

                    // DOWNLOAD is set back to true only when the user dismisses this dialog.
                    if (appData.has("message"))
                        if (appData.get("message").toString().length() > 0) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Alert");
                            builder.setCancelable(false);
                            builder.setMessage(appData.get("message").toString());
                            builder.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            DOWNLOAD = true;
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    return;
                } else if (appData.get("status").toString().equals("success")) {
                    couponData = response.getJSONObject("Data");
                }else{
                    if(appData.get("status").toString().equals("error")){

                        // Here message is expected to be a JSON array; the dialog is built on the
                        // UI thread and falls back to "ERROR" when the array is empty.
                        final JSONArray messages = new JSONArray(appData.get("message").toString());
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {

                                try {

                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(eCouponContentActivity.this);
                                    builder2.setTitle("Alert");
                                    builder2.setCancelable(false);
                                    if (messages.length() > 0)
                                        builder2.setMessage(messages.get(0).toString());
                                    else
                                        builder2.setMessage("ERROR");

                                    builder2.setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    DOWNLOAD = true;
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                                catch (Exception ex){
                                    DOWNLOAD = true;
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    else
                        DOWNLOAD = true;

                    return;
                }

                // Rebuilds the saved list. The loop runs length + 1 times, copying each old entry
                // that has a COUPON key and then appending this reply at the last index. The list
                // is stored as the toString form of a list of maps, with entries like
                // {COUPON=<reply>}, and init and this method read it back with new JSONArray.
                String strMemory = Globarvar.sharedPreferences.getString("MYCOUPON","");
                ArrayList<HashMap<String,String>> arrayList = new ArrayList<HashMap<String, String>>();
                if(strMemory.equals("")){

                    HashMap<String,String> hashMap = new HashMap<String, String>();
                    hashMap.put("COUPON",taskResult);
                    arrayList.add(hashMap);

                    Log.d("COUPON","download : " + arrayList.toString());

                    Globarvar.updateSharedPreferences("MYCOUPON", arrayList.toString());

                }else{

                    try{

                        Log.d("COUPON",">>> : " + strMemory);

                        JSONArray jsonArray = new JSONArray(strMemory);

                        Log.d("COUPON","Hello0 : " + jsonArray.toString());

                        for(int i = 0; i < jsonArray.length()+1 ; i++) {

                            if (i == jsonArray.length()) {

                                Log.d("COUPON","IN : " + couponData.get("couponTitle").toString());

                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("COUPON", taskResult);
                                arrayList.add(hashMap);
                                Log.d("JSON", "New " + arrayList.toString());
                            } else {

                                JSONObject j_temp = new JSONObject(jsonArray.getJSONObject(i).toString());
                                if (j_temp.has("COUPON")) {

                                    Log.d("COUPON", "IN : " + j_temp.get("COUPON").toString());

                                    HashMap<String, String> hashMap = new HashMap<String, String>();
                                    hashMap.put("COUPON", j_temp.get("COUPON").toString());
                                    arrayList.add(hashMap);
                                    Log.d("JSON", "Old" + arrayList.toString());
                                }
                            }
                        }
                        Log.d("COUPON","download many : " + arrayList.toString());
                        Globarvar.updateSharedPreferences("MYCOUPON", arrayList.toString());
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        Log.d("COUPON","Hello0 : " + ex.toString());
                    }
                }

                // Raises the on-screen count by one, for example "2" to "3". Text that is not a
                // number throws and goes to the outer catch, which skips the toast and the serial
                // panel.
                int downloadedCount = Integer.parseInt(tv_downloadIndicator.getText().toString());
                downloadedCount = downloadedCount + 1;
                tv_downloadIndicator.setText(String.valueOf(downloadedCount));

                Toast.makeText(this, "e-Coupon downloaded.", Toast.LENGTH_LONG).show();

                //SERIAL NUMBER
                if(couponData.has("prefix") && couponData.has("initial") && couponData.has("code") && couponData.has("random_code")){
                    try {
                        tv_SerialNumber.setText("M-"+couponData.get("prefix").toString() +
                                "-"+couponData.get("initial").toString() +
                                "-"+couponData.get("code").toString() +
                                "-"+couponData.get("random_code").toString());
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // Takes the part of updated_at before the first space, parses it as year-month-day
                // and shows it as day, short month name and year; a parse failure leaves the date
                // text unchanged.
                if(couponData.has("updated_at")){
                    try{
                        if(couponData.get("updated_at").toString().length() > 0){
                            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd MMM yyyy");

                            Date date = inputDateFormat.parse(Globarvar.Split(couponData.get("updated_at").toString()," ")[0]);
                            tv_DownloadDate.setText(outputDateFormat.format(date));
                        }
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // Swaps the download controls for the serial panel; back or the back arrow can
                // switch them again for a coupon not opened from the saved list.
                rl_BtmDownload.setVisibility(View.GONE);
                rl_DownloadIndicator.setVisibility(View.GONE);
                ll_Serial.setVisibility(View.VISIBLE);

                DOWNLOAD = true;

                MyActivity.gv.ALLACTIVITY = false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the overlay, then shows one message for status "500" and a general connection
     * message for any other status; DOWNLOAD is not changed here.
     */
    @Override
    public void onError(String taskName, String statusCode) {

        dismissLoading();
        if (statusCode.equals("500")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Alert");
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.CONNECTION_ERROR3));
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Alert");
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.CONNECTION_ERROR1));
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }


    /**
     * Safe to call before init has found the overlay; it only changes visibility when the overlay
     * is hidden, so repeated calls do nothing more.
     */
    private void showLoading(){

        if(rl_Loading != null){

            if (rl_Loading.getVisibility() == View.GONE)
                rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The counterpart of showLoading, used by both result callbacks; calling it when the overlay
     * is already hidden has no effect.
     */
    private void dismissLoading(){

        if(rl_Loading != null){

            if (rl_Loading.getVisibility() == View.VISIBLE)
                rl_Loading.setVisibility(View.GONE);
        }
    }
}
