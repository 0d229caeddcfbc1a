/*
 * Runs the app's home screen. It picks a random background and connects every menu tile to one of
 * two actions: starting another activity, or switching which of four scroll panels (main, guide,
 * about Penang, getting around) is shown. An event id in the launch extras opens the event screen
 * straight away. The video id comes from a cached about-Penang JSON row in the local database.
 * When that row is missing, or the flag on the shared application object is clear, a ZRService
 * request fetches fresh data; onTaskDone stores it if its last_updated_at changed and then rereads
 * the cache. backStatus records the open panel so back() can step outward, and two back presses
 * within two seconds on the main panel close the activity.
 */
package com.galvitia.penangtourism;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.galvitia.penangtourism.About.AboutActivity;

import database.MySQLiteHelper;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Function;
import utils.Globarvar;
import utils.ZRService;

/**
 * Acts as its own click listener for the four bottom tiles and the loading overlay. It is also the
 * ZRService callback for the about-Penang request it sends, so onTaskDone and onError both arrive
 * here.
 */
public class MyActivity extends Activity implements
        View.OnClickListener, ZRService.OnTaskDoneListener {
    /**
     * Static handles that every onCreate overwrites, so they always hold the objects of the most
     * recently created instance. gv is this process's Application object cast to Globarvar; the
     * helpers below it are created fresh in onCreate.
     */
    public static Globarvar gv;
    public static TextView txt_home;
    public static MySQLiteHelper dbw;
    public static Function function;

    /**
     * Static double-back flag. It is true for two seconds after the first back press on the main
     * panel. Being static, it is shared by every instance, so onDestroy resets it to keep a new
     * instance from starting armed.
     */
    private static Boolean isQuit = false;
    /**
     * Display size in pixels, filled in onCreate before any request is built.
     * requestProtocol_aboutPenang sends these values as width and height.
     */
    public static int screenWidth, screenHeight;
    public static String WhatsHappenTittle = "Date";
    Display mDisplay;

    /**
     * Name of the open panel: empty for main, or "guide", "about penang" or "getting around". The
     * panel tiles set it before switching views, and back() reads it to choose the panel one level
     * up.
     */
    String backStatus = "";
    private ImageView img_eCoupon, img_ContactUs;
    private ImageView img_Download, img_penangtravel;
    /**
     * Video id taken from the cached about-Penang JSON. It stays empty until a cached row with a
     * Video field is parsed; while it is empty, the video tile falls back to a fixed link.
     */
    private String str_videoLink = "";

    private RelativeLayout rl_Loading;
    /**
     * Runs the task that clears isQuit after the exit window. There is one Timer per instance, and
     * onDestroy cancels it together with its thread.
     */
    Timer timer = new Timer();
    /**
     * Chooses the layout in onCreate and the set of back-navigation rules in back(). "V1" and "V2"
     * each have their own branch in both methods.
     */
    private String strVersion = "V2";
    private TextView tv_Version = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The version string picks the layout. Only the V2 layout has the tv_Version label, so
        // that label is looked up and filled only inside its branch.
        if (strVersion.equals("V1")) {
            setContentView(R.layout.activity_my);
        } else if (strVersion.equals("V2")) {
            setContentView(R.layout.activity_myv2);
            tv_Version = (TextView) findViewById(R.id.tv_Version);
            tv_Version.setText("v" + "2.50.0");
        }

        // gv.onCreate() is called here directly, on top of the framework's own call on the
        // Application object. It runs before the database helper is built.
        gv = (Globarvar) MyActivity.this.getApplication();
        gv.onCreate();
        dbw = new MySQLiteHelper(MyActivity.this);
        function = new Function();

        // Launch extras can carry an event to open at once: either a plain "protocol" and "id"
        // pair, or a JSON string under "NOTI_DATA". The two are exclusive, because NOTI_DATA is
        // read only when the "protocol" extra is absent.
        Bundle extrasBundle = getIntent().getExtras();
        if(extrasBundle != null){
            if(extrasBundle.getString("protocol") != null){
                // Only the event protocol with a non-null id leads anywhere; the id goes to
                // WhatshappenActivity as GO_IN. Setup of this screen carries on afterwards, so the
                // home screen sits beneath the event screen and appears when the user backs out of
                // it.
                if(extrasBundle.getString("protocol").equals(Globarvar.Protocol_EVENT)
                        && extrasBundle.getString("id")!= null){

                    Intent i = new Intent(MyActivity.this,
                            WhatshappenActivity.class);
                    i.putExtra("GO_IN", extrasBundle.getString("id"));
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_left_in,
                            R.anim.slide_left_out);
                }
            }else if(extrasBundle.getString("NOTI_DATA") != null){

                // The NOTI_DATA payload must contain both protocol and id. For example, a payload
                // whose protocol equals Protocol_EVENT and whose id is "42" opens the event screen
                // with GO_IN "42". Malformed JSON is caught and printed, and the home screen still
                // builds normally.
                try{
                    JSONObject jsonObject = new JSONObject(extrasBundle.getString("NOTI_DATA"));
                    if(jsonObject.has("protocol") && jsonObject.has("id")){
                        if(jsonObject.get("protocol").toString().equals(Globarvar.Protocol_EVENT)){
                            Intent i = new Intent(MyActivity.this,
                                    WhatshappenActivity.class);
                            i.putExtra("GO_IN", jsonObject.get("id").toString());
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_left_in,
                                    R.anim.slide_left_out);
                        }
                    }
                }catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        }
        // Registering a listener makes the overlay clickable, so while it is visible it takes
        // touches that would otherwise reach the tiles beneath. onClick has no case for its id, so
        // nothing else happens.
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        // Screen size is captured here, before init() and before getVideoLink(), because the
        // about-Penang request that getVideoLink may send reads both values.
        mDisplay = getWindowManager().getDefaultDisplay();
        screenWidth = mDisplay.getWidth();
        screenHeight = mDisplay.getHeight();


        txt_home = (TextView) findViewById(R.id.text_home);
        gv.getIMEI();
        // These four bottom tiles share this activity's onClick. Every other tile gets its own
        // anonymous listener in init().
        img_eCoupon = (ImageView) findViewById(R.id.img_eCoupon);
        img_eCoupon.setOnClickListener(this);
        img_ContactUs = (ImageView) findViewById(R.id.img_ContactUs);
        img_ContactUs.setOnClickListener(this);
        img_Download = (ImageView) findViewById(R.id.img_Download);
        img_Download.setOnClickListener(this);
        img_penangtravel = (ImageView) findViewById(R.id.img_penangtravel);
        img_penangtravel.setOnClickListener(this);

        // Order matters. init() needs txt_home and the other views found above. getVideoLink() may
        // call showLoading, which needs rl_Loading, and then requestProtocol_aboutPenang, which
        // needs the screen size.
        init();
        requestPermissions();
        getVideoLink();


    }

    // request information for the module about penang
    private void requestProtocol_aboutPenang() {
        // The request body carries screen width and height, OS version and type, settingIndex, app
        // version and the device id from gv. If building the JSON or the service throws, the
        // exception is printed and execute() is never reached.
        try {
            JSONObject jo = new JSONObject();
            jo.put("width", screenWidth);
            jo.put("os_version", Globarvar.os_version);
            jo.put("os_type", "AND");
            jo.put("settingIndex", Globarvar.settingIndex);
            jo.put("version", Globarvar.version);
            jo.put("imei", gv.getIMEI());
            jo.put("height", screenHeight);

            // This activity is the listener; onTaskDone branches on this same Protocol_ABOUTPENANG
            // value.
            new ZRService(Globarvar.Data,
                    Globarvar.Protocol_ABOUTPENANG, jo, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case starts one screen with the slide-left transition. Ids without a case, such as
        // the loading overlay's, fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.img_eCoupon:
                Intent intent1 = new Intent(this, eCouponActivity.class);
                startActivity(intent1);
                overridePendingTransition(R.anim.slide_left_in,
                        R.anim.slide_left_out);
                break;
            case R.id.img_ContactUs:
                Intent intent2 = new Intent(this, ContactUsActivity.class);
                startActivity(intent2);
                overridePendingTransition(R.anim.slide_left_in,
                        R.anim.slide_left_out);
                break;
            case R.id.img_Download:
                Intent intent3 = new Intent(this, DownloadActivity.class);
                startActivity(intent3);
                overridePendingTransition(R.anim.slide_left_in,
                        R.anim.slide_left_out);
                break;
            case R.id.img_penangtravel:
                Intent intent4 = new Intent(this, TravelActivity.class);
                startActivity(intent4);
                overridePendingTransition(R.anim.slide_left_in,
                        R.anim.slide_left_out);
                break;
        }
    }

    /**
     * Sets a background, then attaches a listener to each remaining tile. A tile either switches
     * the visible ScrollView panel, setting backStatus and the back arrow to match, or starts
     * another activity with optional extras.
     */
    private void init() {
        changeBackground();

        txt_home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to the main panel from any depth in one step. It hides the three
                // sub-panels, shows sv_main with the slide-up animation, hides the back arrow and
                // clears backStatus. The next back press on main then starts the double-back exit.
                Animation bottomUp = AnimationUtils.loadAnimation(
                        MyActivity.this, R.anim.bottom_to_top);
                ((ScrollView) findViewById(R.id.sv_guide))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_aboutpenang))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_gettingaround))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_main))
                        .setVisibility(View.VISIBLE);
                ((ScrollView) findViewById(R.id.sv_main))
                        .setAnimation(bottomUp);
                ((ImageView) findViewById(R.id.img_back)).setVisibility(View.GONE);
                backStatus = "";
            }
        });

        ((TextView) findViewById(R.id.text_gurney))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tries to launch the other app through the package manager's launch
                        // intent. When that launch fails, for example because no launch intent is
                        // found, the exception is caught.
                        try {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            PackageManager manager = getPackageManager();
                            Intent appIntent = manager.getLaunchIntentForPackage(
                                    "com.galvitia.gurneyparagon");
                            startActivity(appIntent);
                        } catch (Exception e) {
                            // app not installed: open its store page instead
                            Intent intent2 = new Intent(Intent.ACTION_VIEW);
                            intent2.setData(Uri.parse("https://play.google.com/store/" +
                                    "apps/details?id=com.galvitia.gurneyparagon"));
                            startActivity(intent2);
                        }

                    }
                });


        ((ImageView) findViewById(R.id.img_back))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Gives the on-screen arrow the same panel-by-panel navigation as the
                        // system back key.
                        back();
                    }
                });
        ((ImageView) findViewById(R.id.img_top5))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                Top5Activity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });

        ((ImageView) findViewById(R.id.img_whatshappen))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                WhatshappenActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_whatsnearby))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Without location permission, the tile asks for it and returns without
                        // opening anything. If a rationale should be shown, gv's explanation
                        // dialog appears. Otherwise both location permissions are requested with
                        // code 123, and the result handler replays this click once access is
                        // given.
                        if (!gv.checkLocationPermission()) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale
                                    (MyActivity.this,
                                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                                gv.alertDialog(MyActivity.this, gv.LOCATION_PERMISSION);
                            } else {
                                ActivityCompat.requestPermissions
                                        (MyActivity.this, new String[]{
                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.ACCESS_FINE_LOCATION},
                                                123);
                            }
                            return;
                        }

                        // With permission, WhatsnearbyActivity opens with module "whatsNearby" on
                        // its "discover" tab. The guide tiles further down reuse the same activity
                        // with module "guide".
                        Bundle bundle = new Bundle();
                        bundle.putString("module", "whatsNearby");
                        bundle.putString("bottom", "discover");
                        Intent i = new Intent(MyActivity.this,
                                WhatsnearbyActivity.class);
                        i.putExtras(bundle);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_guide))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets backStatus before switching panels so that back() knows the guide
                        // panel is open. The back arrow is shown only while a sub-panel is open.
                        backStatus = "guide";

                        Animation bottomUp = AnimationUtils.loadAnimation(
                                MyActivity.this, R.anim.bottom_to_top);
                        ((ScrollView) findViewById(R.id.sv_main))
                                .setVisibility(View.GONE);
                        ((ScrollView) findViewById(R.id.sv_aboutpenang))
                                .setVisibility(View.GONE);
                        ((ScrollView) findViewById(R.id.sv_gettingaround))
                                .setVisibility(View.GONE);
                        ((ScrollView) findViewById(R.id.sv_guide))
                                .setVisibility(View.VISIBLE);
                        ((ScrollView) findViewById(R.id.sv_guide))
                                .setAnimation(bottomUp);
                        ((ImageView) findViewById(R.id.img_back)).setVisibility(View.VISIBLE);
                    }
                });



        ((ImageView) findViewById(R.id.img_video))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String strLink = "";
                        if(str_videoLink.equals("")){
                            strLink = "http://www.youtube.com/watch?v=CAXc6RotDCg";
                        }else{
                            strLink = "http://www.youtube.com/watch?v=" + str_videoLink;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(strLink));
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_down_in,
                                R.anim.slide_down_out);
                        // The analytics event is sent after the viewer has been started, each time
                        // the tile is tapped.
                        gv.sendAnalyticsTracker(MyActivity.this, "Video");

                    }
                });

        ((ImageView) findViewById(R.id.img_aboutpenang))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks about penang as open. Under the V2 back rules this panel returns
                        // straight to main; under V1 it returns to the guide panel.
                        backStatus = "about penang";
                        gv.sendAnalyticsTracker(MyActivity.this,
                                "Guide : About Penang");
                        Animation bottomUp = AnimationUtils
                                .loadAnimation(MyActivity.this,
                                R.anim.bottom_to_top);
                        ((ScrollView) findViewById(R.id.sv_main))
                                .setVisibility(View.GONE);
                        ((ScrollView) findViewById(R.id.sv_aboutpenang))
                                .setVisibility(View.VISIBLE);
                        ((ScrollView) findViewById(R.id.sv_gettingaround))
                                .setVisibility(View.GONE);
                        ((ScrollView) findViewById(R.id.sv_guide))
                                .setVisibility(View.GONE);
                        ((ScrollView) findViewById(R.id.sv_aboutpenang))
                                .setAnimation(bottomUp);
                        ((ImageView) findViewById(R.id.img_back))
                                .setVisibility(View.VISIBLE);
                    }
                });

        ((ImageView) findViewById(R.id.img_discover))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The discover, indulge and explore tiles differ only in the "bottom"
                        // extra, which is passed along to WhatsnearbyActivity with module "guide".
                        Bundle bundle = new Bundle();
                        bundle.putString("module", "guide");
                        bundle.putString("bottom", "discover");
                        Intent i = new Intent(MyActivity.this,
                                WhatsnearbyActivity.class);
                        i.putExtras(bundle);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });

        ((ImageView) findViewById(R.id.img_indulge))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("module", "guide");
                        bundle.putString("bottom", "indulge");
                        Intent i = new Intent(MyActivity.this,
                                WhatsnearbyActivity.class);
                        i.putExtras(bundle);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_explore))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("module", "guide");
                        bundle.putString("bottom", "explore");
                        Intent i = new Intent(MyActivity.this,
                                WhatsnearbyActivity.class);
                        i.putExtras(bundle);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });

        ((ImageView) findViewById(R.id.img_Before))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        // The About tiles all open AboutActivity and differ only in the MODULE
                        // string passed with it. Culture uses "Culture_&_Religion", with the
                        // ampersand, exactly as written.
                        Intent intent = new Intent(MyActivity.this,
                                AboutActivity.class);
                        intent.putExtra("MODULE", "Before_You_Go");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_Accommodations))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {


                        Intent intent = new Intent(MyActivity.this,
                                AboutActivity.class);
                        intent.putExtra("MODULE", "Accommodations");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_Penang_Weather))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyActivity.this,
                                AboutActivity.class);
                        intent.putExtra("MODULE", "Penang_Weather");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_Culture))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {


                        Intent intent = new Intent(MyActivity.this,
                                AboutActivity.class);
                        intent.putExtra("MODULE", "Culture_&_Religion");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_Transportation))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyActivity.this,
                                AboutActivity.class);
                        intent.putExtra("MODULE", "Transportation");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_overview))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        // The overview, history, climate, language, religion, food, shopping and
                        // transport tiles each open their own activity with no extras.
                        Intent i = new Intent(MyActivity.this,
                                OverviewActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_history))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                HistoryActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_climate))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                ClimateActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_language))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                LanguageActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_religion))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                ReligionActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_food))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                FoodActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_shopping))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                ShoppingActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_transport))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                TransportActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });

        ((ImageView) findViewById(R.id.img_gettingaround))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The getting-around panel is reached from the guide panel. Back in both
                        // versions therefore returns from here to guide rather than to main.
                        backStatus = "getting around";
                        gv.sendAnalyticsTracker(MyActivity.this,
                                "Guide : Getting Around");

                        Animation bottomUp = AnimationUtils.loadAnimation(
                                MyActivity.this, R.anim.bottom_to_top);
                        ((ScrollView) findViewById(R.id.sv_main))
                                .setVisibility(View.GONE);
                        ((ScrollView) findViewById(R.id.sv_guide))
                                .setVisibility(View.GONE);
                        ((ScrollView) findViewById(R.id.sv_gettingaround))
                                .setVisibility(View.VISIBLE);
                        ((ScrollView) findViewById(R.id.sv_gettingaround))
                                .setAnimation(bottomUp);
                        ((ImageView) findViewById(R.id.img_back))
                                .setVisibility(View.VISIBLE);
                    }
                });
        ((ImageView) findViewById(R.id.img_usefulcontact))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        // Useful contacts and the four bus tiles below each start their own
                        // activity with no extras, using the same slide-left transition.
                        Intent i = new Intent(MyActivity.this,
                                UsefulcontactActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_penangbus))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                PenangbusActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_routemap))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                RoutemapActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_busroute))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                BusrouteActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });
        ((ImageView) findViewById(R.id.img_fare))
                .setOnClickListener(new View.OnClickListener() {
                    // Start new list activity
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MyActivity.this,
                                FareActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.slide_left_out);
                    }
                });

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // sv_main gets the bottom_to_top animation, so the main menu slides up when the screen
        // first appears.
        Animation bottomUp = AnimationUtils.loadAnimation(
                MyActivity.this, R.anim.bottom_to_top);
        ((ScrollView) findViewById(R.id.sv_main))
                .setAnimation(bottomUp);
    }

    // picks one of the eight background images at random
    private void changeBackground() {
        // nextInt(8) yields 0 to 7, and adding 1 gives 1 to 8, so exactly one case always matches.
        // For example, nextInt returning 5 gives num 6 and main_bg6. It is called from both init
        // and onResume, so the first launch picks twice and every return to this screen picks
        // again.
        int max = 8;
        int min = 1;
        Random rand = new Random();
        int num = rand.nextInt(max) + min;
        switch (num) {
            case 1:
                ((ImageView) findViewById(R.id.img_background))
                        .setImageResource(R.drawable.main_bg1);
                break;
            case 2:
                ((ImageView) findViewById(R.id.img_background))
                        .setImageResource(R.drawable.main_bg2);
                break;
            case 3:
                ((ImageView) findViewById(R.id.img_background))
                        .setImageResource(R.drawable.main_bg3);
                break;
            case 4:
                ((ImageView) findViewById(R.id.img_background))
                        .setImageResource(R.drawable.main_bg4);
                break;
            case 5:
                ((ImageView) findViewById(R.id.img_background))
                        .setImageResource(R.drawable.main_bg5);
                break;
            case 6:
                ((ImageView) findViewById(R.id.img_background))
                        .setImageResource(R.drawable.main_bg6);
                break;
            case 7:
                ((ImageView) findViewById(R.id.img_background))
                        .setImageResource(R.drawable.main_bg7);
                break;
            case 8:
                ((ImageView) findViewById(R.id.img_background))
                        .setImageResource(R.drawable.main_bg8);
                break;
        }
    }



    /**
     * Reads the video id from the cached about-Penang row and decides whether to ask the server
     * for fresh data. It runs from onCreate and again from onTaskDone after a response has been
     * stored.
     */
    private void getVideoLink() {
        Cursor c = dbw.readDB("t_aboutpenang");
        if (c.getCount() > 0) {
            c.moveToFirst();
            // reading the information of the module from the stored json
            try {
                // informationJason holds the whole earlier response body. Its Data array is read
                // as a list of objects that each carry a Video field.
                String strinformation = c.getString(c
                        .getColumnIndex("informationJason"));

                JSONObject jInformation = new JSONObject(strinformation);

                JSONArray jArrayData = jInformation.getJSONArray("Data");

                // Each element overwrites str_videoLink, so the last element's Video value wins.
                // For example, Data [{Video:"a"},{Video:"b"}] leaves "b". An element without Video
                // throws, and the catch keeps whatever the earlier elements set.
                for(int i = 0; i < jArrayData.length(); i++){
                    JSONObject jsonAbout = new JSONObject(jArrayData.getString(i));
                    str_videoLink  = jsonAbout.get("Video").toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With a cache present, a refresh is sent in the background only while
            // gv.LANDINGACTIVITY is false, and no loading overlay is shown. The flag is set first,
            // so the getVideoLink call inside onTaskDone finds it true and sends no second
            // request, ending the round after one fetch.
            if(!gv.LANDINGACTIVITY){
                gv.LANDINGACTIVITY = true;
                requestProtocol_aboutPenang();
            }
        } else {// nothing stored yet: load from the api only if connected
            // With no cache and no connection, nothing is sent: str_videoLink stays empty and the
            // video tile uses its fallback link. With a connection, the overlay stays up until
            // onTaskDone or onError hides it.
            if (Globarvar.isConnect(MyActivity.this)) {
                gv.LANDINGACTIVITY = true;
                showLoading();
                requestProtocol_aboutPenang();
            }
        }

        // The cursor is closed on both branches, after any request has been started.
        c.close();
    }

    @Override
    public void onTaskDone(String protocol, String strResult) {
        try {
            dismissLoading();

            // Only the about-Penang protocol is handled; any other protocol just hides the
            // overlay.
            if (protocol.equals(Globarvar.Protocol_ABOUTPENANG)) {
                JSONObject jResult = new JSONObject(strResult);
                // A response is cached only when it has AppData containing last_updated_at. The
                // row stores the whole response as informationJason, which getVideoLink later
                // reads for its Data array, so one response body has to supply both parts.
                if(jResult.has("AppData")){// check app data exists on api response
                    String strAppData = jResult.get("AppData").toString();
                    String last_updated_at =
                            new JSONObject(strAppData).get("last_updated_at").toString();
                    // Keeps its initial value when no row is cached.
                    String localLastUpdatedTime = "";
                    Cursor c = dbw.readDB("t_aboutpenang");
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        localLastUpdatedTime = c.getString(c
                                .getColumnIndex("last_updated_at"));
                    }
                    // The cache is replaced only when the timestamps differ. For example, stored
                    // "T1" with response "T1" leaves the row untouched. Response "T2" deletes
                    // every row in the table and inserts one new row carrying T2 and the full
                    // body.
                    if (!last_updated_at.equals(localLastUpdatedTime)) {
                        if (c.getCount() > 0) {
                            dbw.deleteAll("t_aboutpenang");
                        }

                        ContentValues cv = new ContentValues();
                        cv.put("last_updated_at", last_updated_at);
                        cv.put("informationJason", strResult);
                        dbw.insert("t_aboutpenang", cv);
                    }
                    c.close();
                }

                // Rereads the cache so str_videoLink picks up the new data. LANDINGACTIVITY is
                // already true at this point, so this call starts no further request.
                getVideoLink();

            }

        } catch (Exception e) {
            // On a parse or database error, the cached data is still read if a row exists, and the
            // stack trace is printed afterwards.
            if (protocol.equals(Globarvar.Protocol_ABOUTPENANG)) {
                getVideoLink();
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String protocol, String strerror) {
        dismissLoading();
        if(strerror.equals("500")){

            AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);
            builder.setTitle("Alert");
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.CONNECTION_ERROR3));
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);
            builder.setTitle("Alert");
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.CONNECTION_ERROR1));
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        // A new random background is picked on every return to this screen, including the first
        // one right after onCreate.
        super.onResume();
        changeBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the back-press Timer's thread; its pending task, if any, would have cleared isQuit.
        timer.cancel();
        // Resets the static flag so that an instance created later does not inherit an armed exit.
        isQuit = false;
    }

    /**
     * Steps out one panel level based on backStatus; on the main panel it runs the double-back
     * exit instead. The V1 and V2 rules differ only for "about penang", which V1 sends to guide
     * and V2 sends to main.
     */
    private void back() {
        if (strVersion.equals("V1")) {
            if (backStatus.equals("guide")) {
                Animation bottomUp = AnimationUtils.loadAnimation(
                        MyActivity.this, R.anim.bottom_to_top);
                ((ScrollView) findViewById(R.id.sv_guide))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_aboutpenang))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_gettingaround))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_main))
                        .setVisibility(View.VISIBLE);
                ((ScrollView) findViewById(R.id.sv_main))
                        .setAnimation(bottomUp);
                ((ImageView) findViewById(R.id.img_back))
                        .setVisibility(View.GONE);
                backStatus = "";
            } else if (backStatus.equals("getting around")) {
                Animation bottomUp = AnimationUtils.loadAnimation(
                        MyActivity.this, R.anim.bottom_to_top);
                ((ScrollView) findViewById(R.id.sv_main))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_aboutpenang))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_gettingaround))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_guide))
                        .setVisibility(View.VISIBLE);
                ((ScrollView) findViewById(R.id.sv_guide))
                        .setAnimation(bottomUp);
                ((ImageView) findViewById(R.id.img_back))
                        .setVisibility(View.VISIBLE);
                backStatus = "guide";
            } else if (backStatus.equals("about penang")) {
                Animation bottomUp = AnimationUtils.loadAnimation(
                        MyActivity.this, R.anim.bottom_to_top);
                ((ScrollView) findViewById(R.id.sv_main))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_aboutpenang))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_gettingaround))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_guide))
                        .setVisibility(View.VISIBLE);
                ((ScrollView) findViewById(R.id.sv_guide))
                        .setAnimation(bottomUp);
                ((ImageView) findViewById(R.id.img_back))
                        .setVisibility(View.VISIBLE);
                backStatus = "guide";
            } else {
                // The first press on main arms isQuit and schedules its reset on the Timer's
                // thread after 2000 ms. A second press inside that window finishes the activity.
                // For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms
                // each show the toast.
                if (!isQuit) {
                    isQuit = true;
                    Toast.makeText(getBaseContext(),
                            "Please click BACK again to exit",
                            Toast.LENGTH_SHORT).show();
                    TimerTask task = new TimerTask() {

                        @Override
                        public void run() {
                            isQuit = false;
                        }
                    };
                    timer.schedule(task, 2000);
                } else {
                    finish();
                }
            }
        } else if (strVersion.equals("V2")) {
            // In V2, both guide and about penang return straight to main and clear backStatus.
            if(backStatus.equals("guide") || backStatus.equals("about penang")){
                Animation bottomUp = AnimationUtils.loadAnimation(
                        MyActivity.this, R.anim.bottom_to_top);
                ((ScrollView) findViewById(R.id.sv_guide))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_aboutpenang))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_gettingaround))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_main))
                        .setVisibility(View.VISIBLE);
                ((ScrollView) findViewById(R.id.sv_main))
                        .setAnimation(bottomUp);
                ((ImageView) findViewById(R.id.img_back))
                        .setVisibility(View.GONE);
                backStatus = "";
            } else if (backStatus.equals("getting around")) {
                Animation bottomUp = AnimationUtils.loadAnimation(
                        MyActivity.this, R.anim.bottom_to_top);
                ((ScrollView) findViewById(R.id.sv_main))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_aboutpenang))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_gettingaround))
                        .setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.sv_guide))
                        .setVisibility(View.VISIBLE);
                ((ScrollView) findViewById(R.id.sv_guide))
                        .setAnimation(bottomUp);
                ((ImageView) findViewById(R.id.img_back))
                        .setVisibility(View.VISIBLE);
                backStatus = "guide";
            } else {
                // Same two-second double-back exit as in V1, using the shared static isQuit flag
                // and this instance's Timer.
                if (!isQuit) {
                    isQuit = true;
                    Toast.makeText(getBaseContext(),
                            "Please click BACK again to exit",
                            Toast.LENGTH_SHORT).show();
                    TimerTask task = new TimerTask() {

                        @Override
                        public void run() {
                            isQuit = false;
                        }
                    };
                    timer.schedule(task, 2000);
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Asks for storage and calendar access together with request code 1 as soon as the screen is
     * created. If issuing the request throws, the exception is printed and setup carries on.
     */
    private void requestPermissions() {
        try {
            ActivityCompat.requestPermissions(MyActivity.this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR},
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // In each case, only the first entry of grantResults is checked.
        switch (requestCode){
            // Code 982: a denied first permission shows gv's storage-permission dialog.
            case 982:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    gv.alertDialog(MyActivity.this,
                            gv.STORAGE_PERMISSION);
                }

                break;
            // Code 123 comes from the nearby tile, and its first entry is coarse location, in the
            // order it was requested there. A denial shows gv's dialog. Otherwise the tile's click
            // is replayed, which checks permission again and then opens the screen. An empty
            // result array, as after a cancelled request, also takes the replay branch.
            case 123:
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_DENIED){
                    gv.alertDialog(MyActivity.this, gv.LOCATION_PERMISSION);
                }else{
                    ((ImageView) findViewById(R.id.img_whatsnearby)).callOnClick();
                }
                break;
        }
    }

    /**
     * Shows the overlay only if it exists and is hidden, so repeated calls change nothing.
     */
    private void showLoading(){
        if(rl_Loading != null &&
                rl_Loading.getVisibility() == View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay only if it exists and is visible. It is safe to call from both callbacks
     * even when no overlay was shown.
     */
    private void dismissLoading(){
        if(rl_Loading != null &&
                rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }
    }
}
