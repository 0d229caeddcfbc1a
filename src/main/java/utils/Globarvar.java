/*
 * Holds the app-wide constants and preference keys, keeps the whole app's local copy of CMS
 * content fresh, and offers shared helpers for preferences, connectivity, image loading,
 * analytics, permissions and alert dialogs. onCreate opens the static preferences, records screen
 * size and OS version, sends the push token, and starts backgroundReferesh. That method sends one
 * ZRService request per step, chosen by COUNT. Each reply comes back through onTaskDone or
 * onError, which store the data and call nextApi to advance COUNT and schedule the next step. The
 * activity lifecycle callbacks keep startedActivities and currentActivity up to date, and the
 * chain reads startedActivities to decide whether to go on.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.galvitia.penangtourism.R;
import com.galvitia.penangtourism.MyActivity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;

public class Globarvar extends Application implements ZRService.OnTaskDoneListener, Application.ActivityLifecycleCallbacks {
    public static String SPERATOR = ":-:";
    /**
     * Only loadPreferences prepends this to its stored UUID; getIMEI builds the same text from its
     * own literal, so changing prefix alone does not change what getIMEI returns.
     */
    public static String prefix = "AND:";
    public static String developerMode = "";
    /*****************
     * INFORMATION PROTOCOl
     **************/
    public static String Coupon_Category = "1458788757";
    /**
     * Each protocol value is both the tag passed to ZRService and the value onTaskDone matches
     * against tag, so the values must stay distinct. Coupon_Category also serves as a
     * preferences key for its reply.
     */
    public static String Protocol_USEFULCONTACT = "1436865260";
    public static String Protocol_TOP5 = "1436759540";
    public static String Protocol_POISUBCATEGORY = "1436866900";
    public static String Protocol_POI = "1436866062";
    public static String Protocol_ABOUTPENANG = "1436341010";
    public static String Protocol_EVENT = "1436324488";
    public static String Protocol_EVENTCATEGORY = "1436406230";
    public static String Protocol_ABOUTPENANG2 = "1521085927";
    /**
     * onCreate replaces this with the package versionName. request_Token removes any "version="
     * text before sending, while the protocol requests send the value as it stands.
     */
    public static String version = "version=";
    public static String Protocol_GETTINGAROUND = "1436841979";
    /**
     * Neither child value is a request tag; requestProtocol_gettingaround sends both, joined by a
     * comma, as its "__pull" field.
     */
    public static String Protocol_child_ROUTEPENANGISLAND = "1436853619";
    public static String Protocol_child_ROUTEPENANGPERAI = "1436853647";
    /**
     * getTracker builds the APP_TRACKER tracker from this property id; the other tracker names use
     * the XML configuration instead.
     */
    private final static String PROPERTY_ID = "UA-XXXXXXXX-X";
    /**
     * Serves as the tag of request_listAll and as the static-preferences key under which
     * onTaskDone stores that reply.
     */
    public static String listAll = "listAll";
    /**
     * Stays null until onCreate opens the "PENANG_E" file, so a call to updateSharedPreferences
     * before then throws NullPointerException.
     */
    public static SharedPreferences sharedPreferences;
    public static String demo_id = "1";
    /**
     * Data ends with a slash and is passed as is. CMS and strCoupon get the slash appended at
     * their call sites. The system property "cms.url" points every request at another origin.
     */
    public static String CMS_ORIGIN = System.getProperty("cms.url", "https://cms.backend.example");
    public static String CMS = CMS_ORIGIN + "/index.php/protocol";
    public static String Data = CMS_ORIGIN + "/index.php/protocol/";
    public static String strCoupon = CMS_ORIGIN + "/index.php/pl/ecoupon";
    /**
     * Names the preferences file where loadPreferences and saveIMEIPreferences keep the generated
     * UUID under the key "IMEI".
     */
    public static String preferences_name = "uem";
    public static String os_version = "";
    public static String redeem = "redeem";
    /**
     * Each of these strings names its own preferences file, not a key. The profile accessors below
     * store their value under the key "language" inside that file. Because the file names differ,
     * the repeated key does not make one field overwrite another.
     */
    public static String versionId = "versionId";
    public static String tutorial = "tutorial";
    public static String tutoriol = "tutoriol";
    public static String download = "download";
    public static String language = "language";
    public static String name = "name";
    public static String ic_number = "ic_number";
    public static String mobile_number = "mobile_number";
    public static String email_address = "email_address";
    public static String state = "state";
    public static String district = "district";
    public static String session_id = "session_id";
    public static String token = "token";
    public static String api_key = "api_key";
    public static String sos_whichpage = "sos_whichpage";
    public static String sos_id = "sos_id";
    public static String passcode_lock = "passcode_lock";
    public static String passonoff = "passonoff";
    public static String opt_id = "opt_id";
    public static String sos = "sos";
    public static String mobile_x = "mobile_x";
    /**
     * Every request in this class sends this value as "settingIndex", and nothing in the class
     * changes it.
     */
    public static String settingIndex = "0000-00-00 00:00:00";
    public static boolean RUN = true;
    /**
     * Unlike the static protocol values above, these are instance fields, so reading them needs
     * the Globarvar instance.
     */
    public String Protocol_ContactUs = "1604039865";
    public String Protocol_Brochure = "1604287466";
    public String Protocol_Social = "1606107923";
    /**
     * Assigned inside the same try as getPackageInfo, so it stays null if that lookup throws;
     * Firebase_CurrentScreen then returns without reporting.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created once on the thread that runs onCreate. The pause at the end of a refresh pass posts
     * through it; nextApi and the offline retry create their own Handler on whatever thread calls
     * them.
     */
    private Handler handler;
    /**
     * COUNT is the step index of backgroundReferesh. startedActivities is the number of activities started
     * and not yet stopped; at 0 the refresh chain halts until an activity is started again.
     */
    private int COUNT = 0;
    private int startedActivities = 0;
    /**
     * Filled from the system display metrics in onCreate. onActivityCreated measures the
     * activity's display only when both values are still 0.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    public boolean ABOUTACTIVITY = false;
    public boolean ALLACTIVITY = false;
    public boolean BUSROUTEACTIVITY = false;
    public boolean FAREACTIVITY = false;
    public boolean FOODACTIVITY = false;
    public boolean HISTORYACTIVITY = false;
    public boolean LANGUAGEACTIVITY = false;
    public boolean OVERVIEWACTIVITY = false;
    public boolean PENANGBUSACTIVITY = false;
    public boolean RELIGIONACTIVITY = false;
    public boolean ROUTEMAPACTIVITY = false;
    public boolean SHOPPINGACTIVITY = false;
    public boolean TOP5ACTIVITY = false;
    public boolean TRANSPORTACTIVITY = false;
    public boolean USEFULCONTACTACTIVITY = false;
    public boolean WHATSNEARBYACTIVITY = false;
    public boolean WHATSHAPPENACTIVITY = false;
    public boolean LANDINGACTIVITY = false;
    public String STORAGE_PERMISSION = "Storage permission is needed to access this app.";
    public String LOCATION_PERMISSION = "Location permission is needed to access this app.";
    public String CALENDAR_PERMISSION = "Calendar permission is needed to access this app.";
    /**
     * True while a refresh chain is running or scheduled. It keeps onCreate and onActivityStarted
     * from starting a second chain. A scheduled step that finds no started activity clears it, so
     * the next onActivityStarted can start a new chain.
     */
    private boolean bln_Background = false;
    /**
     * Caches one Tracker per TrackerName, filled on first use by getTracker, which is synchronized
     * around all access to it.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    /**
     * Holds the activity seen by the latest lifecycle callback; onActivityDestroyed sets it to
     * null even when other activities are still alive.
     */
    private Activity currentActivity;

    /**
     * Lifecycle callbacks are registered first so startedActivities counts the very first activity. The
     * refresh chain checks startedActivities before every step.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Created only after getPackageInfo returns, so it depends on the package lookup
            // succeeding.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        Globarvar.version = pinfo.versionName;
        // The token listener and the refresh chain both write through updateSharedPreferences, so
        // this assignment must come before either of them starts.
        Globarvar.sharedPreferences = getSharedPreferences("PENANG_E", MODE_PRIVATE);
        Globarvar.os_version = Build.VERSION.RELEASE;
        handler = new Handler();
        try {
            // Any exception in this block, from the telephony service through the folder creation,
            // is caught below, so onCreate still goes on to the token and refresh steps.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = "";
            if (tm.getNetworkOperatorName() != null)
                carrierName = tm.getNetworkOperatorName();

            boolean isRooted = CommonUtils.isRooted(this);
            String language = "";
            if (Locale.getDefault().getDisplayLanguage() != null)
                language = Locale.getDefault().getDisplayLanguage();

            // Taken from system resources because no activity window exists yet at this point;
            // onActivityCreated can measure again if both values are 0.
            screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            // The base folder every zip screen downloads into (html_penang/<name>/).
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            File dir = new File(path, "html_penang");
            if (!dir.exists()) {
                // The boolean that mkdir returns is not checked, so the folder may still be
                // missing afterwards.
                dir.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs asynchronously, after onCreate has returned. It stores the token under
        // "MY_PT_TOKEN" and sends it only when a network is up. On a start with a network, the
        // branch below also sends a token, so the server can receive it twice.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        updateSharedPreferences("MY_PT_TOKEN", newToken);
                        if (isConnect(Globarvar.this)) {
                            request_Token(newToken);
                        }
                    }
                });
        // getToken may return null if Firebase has not yet produced a token; that value is still
        // stored and sent.
        if (isConnect(this)) {
            String mToken = FirebaseInstanceId.getInstance().getToken();
            updateSharedPreferences("MY_PT_TOKEN", mToken);
            request_Token(mToken);
            // bln_Background is false on a fresh start. Setting it here means the first
            // onActivityStarted, which runs after onCreate, does not start a second chain.
            if (!bln_Background) {
                bln_Background = true;
                backgroundReferesh();
            }
        } else {
            if (!bln_Background) {
                bln_Background = true;
                // Without a network, the first step waits 30000 ms; backgroundReferesh then keeps
                // retrying every 30 s on its own until a network appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundReferesh();
                    }
                }, 30000);
            }
        }
    }

    /**************SHARED PREFERENCES***************/
    public static void updateSharedPreferences(String key, String value) {
        // commit writes synchronously on the calling thread, and its boolean result is discarded.
        SharedPreferences.Editor editor = Globarvar.sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Splits on the whole delimiter string, not on a regex. For example, Split("a:-:b:-:c", ":-:")
     * gives [a, b, c], and Split("a:-::-:b", ":-:") gives [a, , b], keeping the empty middle
     * piece. The delimiter must be non-empty, because an empty one matches at index 0 on every
     * pass without shortening str.
     */
    public static String[] Split(String str, String delimiter)
    {
        Vector<String> l = new Vector<String>();
        while (str.indexOf(delimiter) > -1)
        {
            l.addElement(str.substring(0, str.indexOf(delimiter)));
            str = str.substring(str.indexOf(delimiter) + delimiter.length(), str.length());
        }

        // Only a last piece that is exactly one space is dropped. So Split("a:-: ", ":-:") gives
        // [a], while Split("a:-:", ":-:") gives [a, ] and Split("", ":-:") gives one empty string.
        if (str.equals(" ")){
        }
        else {
            l.addElement(str);
        }

        String[] array = new String[l.size()];
        for (int i = 0; i < l.size(); i++)
        {
            array[i] = l.elementAt(i).toString();
        }
        return array;
    }
    /**
     * Accepts anything Double.parseDouble takes, such as " 12 ", "1e3", "NaN" or "Infinity". A
     * null argument throws NullPointerException, which this method does not catch.
     */
    public static boolean isNumeric(String string) {
        try {
            Double.parseDouble(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /*************************
     * CONNECTIVITY
     ******************/
    public static boolean isConnect(Context context) {
        // Counts only mobile and Wi-Fi networks: mobile is checked first, and Wi-Fi only when
        // mobile is absent or not connected. Other network types count as offline. Any exception
        // also yields false.
        boolean mIsConnect = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile == null || mobile.getState() != NetworkInfo.State.CONNECTED) {
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED)
                    return mIsConnect;
            }
            mIsConnect = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return mIsConnect;
    }

    /*************************
     * REQUEST FUNCTIONS
     **********************/
    public void request_Token(String token) {
        // Tagged "APP7" and posted to CMS_ORIGIN + "/pl/" rather than to Data. onTaskDone has no
        // branch for this tag, so the reply is not stored. Both listener methods also skip nextApi
        // for it, keeping it out of the refresh chain.
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("imei", getIMEI());
            jsonData.put("width", screenWidth);
            jsonData.put("height", screenHeight);
            jsonData.put("os_version", os_version);
            // After onCreate, version already holds the bare versionName. The replaceAll still
            // removes "version=" if it runs before that assignment.
            jsonData.put("version", version.replaceAll("version=", ""));
            jsonData.put("push_token", token);
            jsonData.put("settingIndex", settingIndex);
            new ZRService(CMS_ORIGIN + "/pl/", "APP7", jsonData, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the protocol field, with no device data. onTaskDone stores the raw reply in the
     * static preferences under listAll.
     */
    public void request_listAll() {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("protocol", "1458720737");
            new ZRService(Globarvar.strCoupon + "/", Globarvar.listAll, jsonData, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CMS + "/" is the same URL as Data. Unlike the requestProtocol_* methods, this request sends
     * no os_type. Coupon_Category serves as both the tag and the preferences key for the stored
     * reply.
     */
    public void request_Coupon() {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("imei", getIMEI());
            jsonData.put("width", screenWidth);
            jsonData.put("height", screenHeight);
            jsonData.put("os_version", os_version);
            jsonData.put("version", version);
            jsonData.put("settingIndex", settingIndex);
            new ZRService(Globarvar.CMS + "/", Coupon_Category, jsonData, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**************************
     * ZRSERVICE LISTENER
     ******************/
    @Override
    public void onError(String tag, String message) {
        // A failed step is not retried; the chain moves to the next step after 1 second. The
        // token request is no step of the chain.
        if (!tag.equals("APP7"))
            nextApi(1000);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Measures screen size here only when both values are still 0, that is, when the system
        // metrics in onCreate produced no size.
        currentActivity = activity;
        if (currentActivity != null) {
            if (screenWidth == 0 && screenHeight == 0) {
                DisplayMetrics mDisplayMetrics = new DisplayMetrics();
                currentActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
                screenHeight = mDisplayMetrics.heightPixels;
                screenWidth = mDisplayMetrics.widthPixels;
            }
        }
    }

    /**
     * Pairs with the decrement in onActivityStopped; every start must be matched by a stop for
     * startedActivities to return to 0.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        startedActivities++;
        // A step that lapsed while no activity was started resumes the chain here.
        if (!bln_Background) {
            bln_Background = true;
            backgroundReferesh();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Reaching 0 here lets the next scheduled refresh step lapse instead of running, until
     * onActivityStarted resumes the chain.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        currentActivity = activity;
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared on any destroy, not only when the destroyed activity is the current one, so
        // currentActivity can be null while another activity is still running.
        currentActivity = null;
    }

    /**
     * Creates each tracker once and reuses it afterwards. ECOMMERCE_TRACKER falls into the last
     * branch, so it gets the same XML configuration as GLOBAL_TRACKER but its own Tracker instance
     * under its own key. mContext plays no part in the result.
     */
    public synchronized Tracker getTracker(TrackerName trackerId, Context mContext) {
        Log.v("INFO", "yo1");
        if (!mTrackers.containsKey(trackerId)) {
            Log.v("INFO", "yo2");
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Log.v("INFO", "yo3");
            Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            Log.v("INFO", "yo4");
            mTrackers.put(trackerId, t);
            Log.v("INFO", "yo5");
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Returns the device's ANDROID_ID setting, not a telephony IMEI, with "AND:" in front. If the
     * lookup throws, only "AND:" is returned.
     */
    public String getIMEI() {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "AND:" + androidId;
    }

    /**
     * Creates a random UUID once and reuses it from then on. A stored value of "", "null" or null
     * counts as missing: a new UUID is made and saved, and the method returns prefix plus that
     * UUID, i.e. "AND:" followed by 36 characters.
     */
    private String loadPreferences() {
        SharedPreferences myPrefs = getSharedPreferences(preferences_name, MODE_PRIVATE);
        String IMEI = myPrefs.getString("IMEI", "");
        if (IMEI == null || IMEI.equals("") || IMEI.equals("null")) {
            IMEI = UUID.randomUUID().toString();
            saveIMEIPreferences(IMEI);
        }
        return Globarvar.prefix + IMEI;
    }

    /**
     * Writes to the same file and key that loadPreferences reads, so the two methods must keep
     * matching names.
     */
    private void saveIMEIPreferences(String imei) {
        SharedPreferences registrationPrefs = getSharedPreferences(preferences_name, MODE_PRIVATE);
        SharedPreferences.Editor editor = registrationPrefs.edit();
        editor.putString("IMEI", imei);
        editor.commit();
    }

    /**
     * A Wi-Fi or mobile network must be both available and connected. Unlike isConnect,
     * exceptions are not caught here.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifi != null && wifi.isAvailable() && wifi.isConnected()
                || mobile != null && mobile.isAvailable() && mobile.isConnected()) {
            return true;
        }
        return false;
    }

    /*************************
     * SET SHAREPREFERENCES
     ******************/
    public void saveNewVersionId(String _id) {
        // Uses the file named "versionId" and stores under the key of the same name. getVersionId
        // returns "0" until a value has been saved.
        SharedPreferences mPrefer = getSharedPreferences(versionId, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("versionId", _id);
        mEditor.commit();
    }

    public String getVersionId() {
        SharedPreferences mPrefer = getSharedPreferences(versionId, MODE_PRIVATE);
        return mPrefer.getString("versionId", "0");
    }

    /**************************
     * TUTORIOL
     *******************************/
    public void saveTutoriol(String _data) {
        // Uses the "tutoriol" file with the key "data"; it is separate from the "tutorial" file
        // that savetutorial writes.
        SharedPreferences mPrefer = getSharedPreferences(tutoriol, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("data", _data);
        mEditor.commit();
    }

    public String getTutoriol() {
        SharedPreferences mPrefer = getSharedPreferences(tutoriol, MODE_PRIVATE);
        return mPrefer.getString("data", "");
    }

    /***********************
     * User profile
     **************************/
    public void saveLanguage(String _data) {
        // Here the key "language" matches the file name. The profile methods that follow reuse the
        // same key, each in its own file.
        SharedPreferences mPrefer = getSharedPreferences(language, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getLanguage() {
        SharedPreferences mPrefer = getSharedPreferences(language, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    /**
     * The value is stored under the key "language" in the file named "name", and getName reads
     * that same pair, so any change to the key must be made in both methods.
     */
    public void saveName(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(name, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getName() {
        SharedPreferences mPrefer = getSharedPreferences(name, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveIc(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(ic_number, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getIc() {
        SharedPreferences mPrefer = getSharedPreferences(ic_number, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveMobile_x(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(mobile_x, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }


    public String getMobile_x() {
        SharedPreferences mPrefer = getSharedPreferences(mobile_x, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveMobile_number(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(mobile_number, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getMobile_number() {
        SharedPreferences mPrefer = getSharedPreferences(mobile_number, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveEmail(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(email_address, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getEmail() {
        SharedPreferences mPrefer = getSharedPreferences(email_address, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveState(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(state, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getState() {
        SharedPreferences mPrefer = getSharedPreferences(state, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveDistrict(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(district, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getDistrict() {
        SharedPreferences mPrefer = getSharedPreferences(district, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveSoS(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(sos, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getSoS() {
        SharedPreferences mPrefer = getSharedPreferences(sos, MODE_PRIVATE);
        // Returns "0" by default, unlike the other profile getters, which return an empty string
        // when nothing has been saved.
        return mPrefer.getString("language", "0");
    }

    public void saveSessonId(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(session_id, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getSessionId() {
        SharedPreferences mPrefer = getSharedPreferences(session_id, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveToken(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(token, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getToken() {
        SharedPreferences mPrefer = getSharedPreferences(token, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }


    public void saveApiKey(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(api_key, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getApiKey() {
        SharedPreferences mPrefer = getSharedPreferences(api_key, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveSosWhichPage(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(sos_whichpage, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getSosWhichPage() {
        SharedPreferences mPrefer = getSharedPreferences(sos_whichpage, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveSosId(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(sos_id, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getSosId() {
        SharedPreferences mPrefer = getSharedPreferences(sos_id, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void savePasscode(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(passcode_lock, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getPasscode() {
        SharedPreferences mPrefer = getSharedPreferences(passcode_lock, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void savePassOnOff(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(passonoff, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getPassOnOff() {
        SharedPreferences mPrefer = getSharedPreferences(passonoff, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    public void saveOptId(String _data) {
        SharedPreferences mPrefer = getSharedPreferences(opt_id, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("language", _data);
        mEditor.commit();
    }

    public String getOptId() {
        SharedPreferences mPrefer = getSharedPreferences(opt_id, MODE_PRIVATE);
        return mPrefer.getString("language", "");
    }

    /******************************
     * HIDE KEYBOARD
     **************************/
    public static void hide_keyboard(Activity activity) {
        // A null activity throws here, because the input service is fetched from it before
        // anything else.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a fresh View that is not attached to any window provides the token
        // passed below.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /******************
     * TO TUTORIL
     **************************/
    public void savetutorial(String _data) {
        // Uses the "tutorial" file with the key "status", apart from saveTutoriol's "tutoriol"
        // file.
        SharedPreferences mPrefer = getSharedPreferences(tutorial, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefer.edit();
        mEditor.putString("status", _data);
        mEditor.commit();
    }

    public String gettutorial() {
        SharedPreferences mPrefer = getSharedPreferences(tutorial, MODE_PRIVATE);
        return mPrefer.getString("status", "");
    }

    /**
     * path must not be null, because length() is called on it. A null ImageView or an empty path
     * loads nothing.
     */
    public static void downloadImage(Context context, String path, ImageView iv, boolean isToggle) {
        if (iv != null && path.length() > 0) {
            // When isToggle is set, the placeholder image appears while loading and stays if the
            // load fails; otherwise the view keeps its current content on failure.
            if (isToggle) {
                PicassoCache.getPicassoInstance(context).load(path).placeholder(R.drawable.image_placeholder).error(R.drawable.image_placeholder).into(iv);
            } else {
                PicassoCache.getPicassoInstance(context).load(path).into(iv);
            }
        }
    }

    /**
     * The image becomes the layout's background once loaded. Both a failed load and an empty path
     * leave the background unchanged, because the two empty callbacks below ignore the drawables
     * Picasso hands them.
     */
    public static void downloadTarget(final Context mContext, String path, final RelativeLayout relativeLayout) {
        if (path.length() > 0) {
            PicassoCache.getPicassoInstance(mContext).load(path).placeholder(R.drawable.image_placeholder).error(R.drawable.image_placeholder).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices
                    // use setBackgroundDrawable and the BitmapDrawable constructor that takes no
                    // Resources.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        BitmapDrawable ob = new BitmapDrawable(bitmap);
                        relativeLayout.setBackgroundDrawable(ob);
                    } else {
                        relativeLayout.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
                    }
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {

                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            });
        }
    }

    /**
     * Unlike downloadImage, there is no null or empty check on url or iv, and no placeholder while
     * loading; only the error image applies.
     */
    public static void downloadImage_Zoom(Context context, String url, ImageView iv) {
        PicassoCache.getPicassoInstance(context).load(url).error(R.drawable.image_placeholder).into(iv);
    }

    /********
     * BACKGROUND
     *************/
    private void backgroundReferesh() {
        // Offline, COUNT is left unchanged, so the same step runs again once a network is up.
        if (isConnect(this)) {
            // COUNT picks one request per step, 0 through 9. The reply reaches onTaskDone or
            // onError, whose nextApi call raises COUNT and schedules the next step.
            switch (COUNT) {
                case 0:
                    requestProtocol_usefulcontact();
                    break;
                case 1:
                    requestProtocol_top5();
                    break;
                case 2:
                    requestProtocol_poisubcategory();
                    break;
                case 3:
                    requestProtocol_poi();
                    break;
                case 4:
                    requestProtocol_aboutPenang();
                    break;
                case 5:
                    requestProtocol_event();
                    break;
                case 6:
                    requestProtocol_eventcategory();
                    break;
                case 7:
                    requestProtocol_gettingaround();
                    break;
                case 8:
                    request_listAll();
                    break;
                case 9:
                    request_Coupon();
                    break;
                // COUNT of 10 or more means the pass is done. After a 5-minute pause (60000 * 5 =
                // 300000 ms), the pass restarts from 0, but only while some activity is started.
                // Otherwise the chain stops here until an activity is started again.
                default:
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {

                            public void run() {
                                if (Globarvar.this != null && startedActivities != 0) {
                                    COUNT = 0;
                                    backgroundReferesh();
                                } else {
                                    bln_Background = false;
                                }
                            }
                        }, 60000 * 5);
                    }
                    break;
            }
        } else {
            // The offline retry does not look at startedActivities, so it keeps re-posting every
            // 30000 ms until a network is up.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    backgroundReferesh();
                }
            }, 30000);
        }
    }

    /**
     * *********** USE FULL CONTACT ****************
     */
    private void requestProtocol_usefulcontact() {
        // The requestProtocol_* methods build the same device fields and post them to Data, using
        // the protocol value as the tag. A failure while building or starting the request is only
        // printed.
        try {
            JSONObject obj = new JSONObject();
            obj.put("width", screenWidth);
            obj.put("os_version", os_version);
            obj.put("os_type", "AND");
            obj.put("settingIndex", settingIndex);
            obj.put("version", version);
            obj.put("imei", getIMEI());
            obj.put("height", screenHeight);
            new ZRService(Globarvar.Data, Protocol_USEFULCONTACT, obj, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * COUNT rises as soon as this is called, not when the post runs. If no activity is started
     * when the post fires, bln_Background is cleared, and onActivityStarted later resumes at the
     * already-raised COUNT. For example, if step 3 fails, COUNT becomes 4 and
     * requestProtocol_aboutPenang runs 1000 ms later.
     */
    private void nextApi(int time) {
        COUNT = COUNT + 1;
        new Handler().postDelayed(new Runnable() {

            public void run() {
                if (startedActivities != 0) {
                    backgroundReferesh();
                } else {
                    bln_Background = false;
                }
            }
        }, time);
    }

    /**
     * Used after a successful reply, with a 2000 ms gap. For example, a reply at COUNT 9 raises it
     * to 10, so the next call reaches the default branch and starts the 5-minute pause.
     */
    private void nextApi() {
        COUNT = COUNT + 1;
        new Handler().postDelayed(new Runnable() {

            public void run() {
                if (startedActivities != 0) {
                    backgroundReferesh();
                } else {
                    bln_Background = false;
                }
            }
        }, 2000);
    }

    /**
     * *********** TOP 5 ****************
     */
    private void requestProtocol_top5() {
        // Sends the same fields as requestProtocol_usefulcontact; only the tag Protocol_TOP5
        // differs.
        try {
            JSONObject obj = new JSONObject();
            obj.put("width", screenWidth);
            obj.put("os_version", os_version);
            obj.put("os_type", "AND");
            obj.put("settingIndex", settingIndex);
            obj.put("version", version);
            obj.put("imei", getIMEI());
            obj.put("height", screenHeight);
            new ZRService(Globarvar.Data, Protocol_TOP5, obj, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * *********** POI SubCategory ****************
     */
    private void requestProtocol_poisubcategory() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("width", screenWidth);
            obj.put("os_version", os_version);
            obj.put("os_type", "AND");
            obj.put("settingIndex", settingIndex);
            obj.put("version", version);
            obj.put("imei", getIMEI());
            obj.put("height", screenHeight);
            new ZRService(Globarvar.Data, Protocol_POISUBCATEGORY, obj, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * *********** POI ****************
     */
    private void requestProtocol_poi() {
        // Unlike the sibling requests, this one sends no os_type and adds a "__pull" field.
        // onTaskDone stores its reply unparsed under the preferences key "POI".
        try {
            JSONObject obj = new JSONObject();
            obj.put("imei", getIMEI());
            obj.put("width", screenWidth);
            obj.put("height", screenHeight);
            obj.put("os_version", os_version);
            obj.put("version", version);
            obj.put("settingIndex", settingIndex);
            obj.put("__pull", "1458720737");
            new ZRService(Globarvar.Data, Protocol_POI, obj, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * *********** About Penang ****************
     */
    private void requestProtocol_aboutPenang() {
        // Uses the same payload as the other table protocols. The reply goes to the t_aboutpenang
        // table through the last_updated_at rule in onTaskDone.
        try {
            JSONObject obj = new JSONObject();
            obj.put("width", screenWidth);
            obj.put("os_version", os_version);
            obj.put("os_type", "AND");
            obj.put("settingIndex", settingIndex);
            obj.put("version", version);
            obj.put("imei", getIMEI());
            obj.put("height", screenHeight);

            new ZRService(Globarvar.Data, Protocol_ABOUTPENANG, obj, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * *********** Event ****************
     */
    private void requestProtocol_event() {
        // Its reply replaces the t_event row only when last_updated_at has changed.
        try {
            JSONObject obj = new JSONObject();
            obj.put("width", screenWidth);
            obj.put("os_version", os_version);
            obj.put("os_type", "AND");
            obj.put("settingIndex", settingIndex);
            obj.put("version", version);
            obj.put("imei", getIMEI());
            obj.put("height", screenHeight);
            new ZRService(Globarvar.Data, Protocol_EVENT, obj, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * *********** Event Category ****************
     */
    private void requestProtocol_eventcategory() {
        // Its reply replaces the t_eventcategory row only when last_updated_at has changed.
        try {
            JSONObject obj = new JSONObject();
            obj.put("width", screenWidth);
            obj.put("os_version", os_version);
            obj.put("os_type", "AND");
            obj.put("settingIndex", settingIndex);
            obj.put("version", version);
            obj.put("imei", getIMEI());
            obj.put("height", screenHeight);
            new ZRService(Globarvar.Data, Protocol_EVENTCATEGORY, obj, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * *********** GETTINGAROUNDRESPONSE ****************
     */
    private void requestProtocol_gettingaround() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("width", screenWidth);
            obj.put("os_version", os_version);
            obj.put("os_type", "AND");
            obj.put("settingIndex", settingIndex);
            obj.put("version", version);
            obj.put("imei", getIMEI());
            obj.put("height", screenHeight);
            // The joined value is the two child constants separated by a comma, PERAI first, then
            // ISLAND.
            obj.put("__pull", Protocol_child_ROUTEPENANGPERAI + "," + Protocol_child_ROUTEPENANGISLAND);
            new ZRService(Globarvar.Data, Protocol_GETTINGAROUND, obj, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /******
     * RETURN RESPONSE
     *********/
    @Override
    public void onTaskDone(String tag, String response) {
        try {
            // nextApi runs before any parsing, so the chain moves on whatever this reply holds,
            // including replies that no branch below matches; the token reply is no step of it.
            if (!tag.equals("APP7"))
                nextApi();
            // The listAll and coupon replies are stored raw, with no parsing and no change check,
            // so each pass overwrites them.
            if (tag.equals(listAll)) {
                updateSharedPreferences(listAll, response);
            } else if (tag.equals(Coupon_Category)) {
                updateSharedPreferences(Coupon_Category, response);
            } else if (tag.equals(Protocol_USEFULCONTACT)) {
                // AppData is read through toString and parsed again. This works whether the server
                // sends it as a nested object or as a string that holds JSON.
                JSONObject jsonObj = new JSONObject(response);
                if (jsonObj.has("AppData")) {
                    String json = jsonObj.get("AppData").toString();
                    jsonObj = new JSONObject(json);
                    // A missing last_updated_at throws here, before the cursor is opened, and the
                    // catch below handles it.
                    String last_updated_at = jsonObj.get("last_updated_at").toString();
                    Cursor mCursor = MyActivity.dbw.readDB("t_usefulcontact");
                    String old_last_updated_at = "";
                    // Only the first row's timestamp is compared. An empty table leaves
                    // old_last_updated_at empty, so any received timestamp other than "" causes an
                    // insert.
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        old_last_updated_at = mCursor.getString(mCursor.getColumnIndex("last_updated_at"));
                    }

                    // Rows are replaced only when the timestamp differs. For example, old "5" and
                    // new "6" cause a delete and an insert, while old "6" and new "6" leave the
                    // table as it is.
                    if (!last_updated_at.equals(old_last_updated_at)) {
                        if (mCursor.getCount() > 0) {
                            MyActivity.dbw.deleteAll("t_usefulcontact");
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("last_updated_at", last_updated_at);
                        // The whole response is stored, not only AppData, so readers of this
                        // column parse the full envelope again.
                        cv.put("informationJason", response);
                        MyActivity.dbw.insert("t_usefulcontact", cv);
                    }
                    mCursor.close();
                }
            } else if (tag.equals(Protocol_TOP5)) {
                // Same update rule as the useful-contact branch, applied to the t_top table.
                JSONObject jsonObj = new JSONObject(response);
                if (jsonObj.has("AppData")) {
                    String json = jsonObj.get("AppData").toString();
                    jsonObj = new JSONObject(json);
                    String last_updated_at = jsonObj.get("last_updated_at").toString();
                    Cursor mCursor = MyActivity.dbw.readDB("t_top");
                    String old_last_updated_at = "";
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        old_last_updated_at = mCursor.getString(mCursor.getColumnIndex("last_updated_at"));
                    }
                    if (!last_updated_at.equals(old_last_updated_at)) {
                        if (mCursor.getCount() > 0) {
                            MyActivity.dbw.deleteAll("t_top");
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("last_updated_at", last_updated_at);
                        cv.put("informationJason", response);
                        MyActivity.dbw.insert("t_top", cv);
                    }
                    mCursor.close();
                }
            } else if (tag.equals(Protocol_POISUBCATEGORY)) {
                // Same update rule, applied to the t_poisubcategory table.
                JSONObject jsonObj = new JSONObject(response);
                if (jsonObj.has("AppData")) {
                    String json = jsonObj.get("AppData").toString();
                    jsonObj = new JSONObject(json);
                    String last_updated_at = jsonObj.get("last_updated_at").toString();
                    Cursor mCursor = MyActivity.dbw.readDB("t_poisubcategory");
                    String old_last_updated_at = "";
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        old_last_updated_at = mCursor.getString(mCursor.getColumnIndex("last_updated_at"));
                    }
                    if (!last_updated_at.equals(old_last_updated_at)) {
                        if (mCursor.getCount() > 0) {
                            MyActivity.dbw.deleteAll("t_poisubcategory");
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("last_updated_at", last_updated_at);
                        cv.put("informationJason", response);
                        MyActivity.dbw.insert("t_poisubcategory", cv);
                    }
                    mCursor.close();
                }
            } else if (tag.equals(Protocol_POI)) {
                // Stored whole in the static preferences with no last_updated_at check, so every
                // pass rewrites it.
                updateSharedPreferences("POI", response);
            } else if (tag.equals(Protocol_ABOUTPENANG)) {
                // Same update rule, applied to the t_aboutpenang table.
                JSONObject jsonObj = new JSONObject(response);
                if (jsonObj.has("AppData")) {
                    String json = jsonObj.get("AppData").toString();
                    jsonObj = new JSONObject(json);
                    String last_updated_at = jsonObj.get("last_updated_at").toString();
                    Cursor mCursor = MyActivity.dbw.readDB("t_aboutpenang");
                    String old_last_updated_at = "";
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        old_last_updated_at = mCursor.getString(mCursor.getColumnIndex("last_updated_at"));
                    }
                    if (!last_updated_at.equals(old_last_updated_at)) {
                        if (mCursor.getCount() > 0) {
                            MyActivity.dbw.deleteAll("t_aboutpenang");
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("last_updated_at", last_updated_at);
                        cv.put("informationJason", response);
                        MyActivity.dbw.insert("t_aboutpenang", cv);
                    }
                    mCursor.close();
                }
            } else if (tag.equals(Protocol_EVENT)) {
                // Same update rule, applied to the t_event table.
                JSONObject jsonObj = new JSONObject(response);
                if (jsonObj.has("AppData")) {
                    String json = jsonObj.get("AppData").toString();
                    jsonObj = new JSONObject(json);
                    String last_updated_at = jsonObj.get("last_updated_at").toString();
                    Cursor mCursor = MyActivity.dbw.readDB("t_event");
                    String old_last_updated_at = "";
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        old_last_updated_at = mCursor.getString(mCursor.getColumnIndex("last_updated_at"));
                    }
                    if (!last_updated_at.equals(old_last_updated_at)) {
                        if (mCursor.getCount() > 0) {
                            MyActivity.dbw.deleteAll("t_event");
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("last_updated_at", last_updated_at);
                        cv.put("informationJason", response);
                        MyActivity.dbw.insert("t_event", cv);
                    }
                    mCursor.close();
                }
            } else if (tag.equals(Protocol_EVENTCATEGORY)) {
                // Same update rule, applied to the t_eventcategory table.
                JSONObject jsonObj = new JSONObject(response);
                if (jsonObj.has("AppData")) {
                    String json = jsonObj.get("AppData").toString();
                    jsonObj = new JSONObject(json);
                    String last_updated_at = jsonObj.get("last_updated_at").toString();
                    Cursor mCursor = MyActivity.dbw.readDB("t_eventcategory");
                    String old_last_updated_at = "";
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        old_last_updated_at = mCursor.getString(mCursor.getColumnIndex("last_updated_at"));
                    }
                    if (!last_updated_at.equals(old_last_updated_at)) {
                        if (mCursor.getCount() > 0) {
                            MyActivity.dbw.deleteAll("t_eventcategory");
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("last_updated_at", last_updated_at);
                        cv.put("informationJason", response);
                        MyActivity.dbw.insert("t_eventcategory", cv);
                    }
                    mCursor.close();
                }
            } else if (tag.equals(Protocol_GETTINGAROUND)) {
                // Same update rule, applied to the t_gettingaround table.
                JSONObject jsonObj = new JSONObject(response);
                if (jsonObj.has("AppData")) {
                    String appData = jsonObj.get("AppData").toString();
                    jsonObj = new JSONObject(appData);
                    String last_updated_at = jsonObj.get("last_updated_at").toString();
                    Cursor mCursor = MyActivity.dbw.readDB("t_gettingaround");
                    String old_last_updated_at = "";
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        old_last_updated_at = mCursor.getString(mCursor.getColumnIndex("last_updated_at"));
                    }

                    if (!last_updated_at.equals(old_last_updated_at)) {
                        if (mCursor.getCount() > 0) {
                            MyActivity.dbw.deleteAll("t_gettingaround");
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("last_updated_at", last_updated_at);
                        cv.put("informationJason", response);
                        MyActivity.dbw.insert("t_gettingaround", cv);
                    }
                    mCursor.close();
                }
            }
        } catch (Exception e) {
            // A body that is not JSON, or an AppData without "last_updated_at", lands here. The
            // next step is already scheduled above.
            e.printStackTrace();
        }
    }

    /**
     * getTracker gives APP_TRACKER the PROPERTY_ID tracker; the other two names both use
     * R.xml.global_tracker.
     */
    public static enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg:
        // roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a
        // company.
    }

    /*******************
     * ANALYTICS
     ***************************/
    public void sendAnalyticsTracker(Activity activity, String NAME) {
        // A null activity skips both reports. Otherwise the screen name goes to Firebase first and
        // then, as an app view, to the APP_TRACKER tracker.
        if (activity == null) {
            return;
        }
        Firebase_CurrentScreen(activity, NAME);
        Tracker mTracker;
        mTracker = getTracker(TrackerName.APP_TRACKER, activity);
        mTracker.setScreenName(NAME);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**************************
     * FIRAT BASE CURRENT SCREEN
     *********************************/
    public void Firebase_CurrentScreen(Activity activity, String screen_name) {
        // Does nothing when onCreate could not create the Firebase instance. Any exception from
        // setCurrentScreen is caught and printed.
        try {
            if (mFirebaseAnalytics == null) {
                return;
            }
            mFirebaseAnalytics.setCurrentScreen(activity, screen_name, null /* class override */);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***********************
     * PERMISSION
     ********************************/
    public boolean checkStoragePermission() {
        // Returns true when either the write or the read storage permission has been granted; the
        // two are not required together.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when coarse or fine location has been granted; either one suffices.
     */
    public boolean checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when either calendar read or calendar write has been granted.
     */
    public boolean checkCalendarPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * context must be one that can show a window, such as an Activity; the application context
     * cannot host the dialog. The dialog is not cancelable, so only OK dismisses it.
     */
    public void alertDialog(Context context, String msg) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle("Alert");
        builder1.setCancelable(false);
        builder1.setMessage(msg);
        builder1.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * A null or empty input returns "". Otherwise the output shows the day without a leading zero,
     * a short month name in the default locale, and a four-digit year.
     */
    public String parseDateToddMMyyyy(String time) {
        if (time == null || time.length() <= 0)
            return "";
        String outputPattern = "d MMM yyyy";
        String inputPattern = "yyyy-MM-dd";

        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        Date date = null;
        String str = null;

        try {
            // parse reads from the start of the string and ignores any text after the date.
            // Unparseable input leaves str null, so callers must handle null as well as "".
            date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Any exception from building or showing the dialog, such as one from an activity that is
     * finishing, is caught and printed.
     */
    public void noConnection(Activity activity) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Alert");
            builder.setCancelable(false);
            builder.setMessage("Network connection failesd.\nPlease check internet connectivity.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once for a null activity. Otherwise it shows a dialog that only its Ok button can
     * close.
     */
    public void zipDownloadFailed(Activity activity) {
        if (activity == null)
            return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Alert");
            builder.setCancelable(false);
            builder.setMessage("Download fail. Please try again in a while or connect to wifi for better connection.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
