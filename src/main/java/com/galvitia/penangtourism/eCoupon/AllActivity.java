/*
 * Shows a searchable list of e-coupons for the module named by the NAME extra: "All" coupons,
 * coupons of one category label, or the coupons stored under MYCOUPON for "My e-coupons".
 * processData builds the shared static ArrayAll from JSON cached in Globarvar.sharedPreferences.
 * When the category or list cache is empty, processData shows the loading overlay and fetches it
 * through ZRService, and onTaskDone stores each response and calls processData again. Typing in
 * the search box copies matching rows into ArrayAll_Search and binds CouponAdapter to that list,
 * so a row position means an ArrayAll_Search index while text is present and an ArrayAll index
 * otherwise. Tapping a row copies its fields into public static strings before
 * eCouponContentActivity starts. In "My e-coupons" a left swipe offers Redeem, which sends a
 * redeem request and removes the coupon from the stored MYCOUPON array.
 */
package com.galvitia.penangtourism.eCoupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.galvitia.penangtourism.MyActivity;
import com.galvitia.penangtourism.R;
import com.galvitia.penangtourism.eCouponActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Globarvar;
import utils.ZRService;

/**
 * The activity is its own listener for view clicks, list row taps and ZRService results, so
 * onClick, onItemClick, onTaskDone and onError below are all reached through these interfaces.
 */
public class AllActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ZRService.OnTaskDoneListener {

    /**
     * True between onResume and onStop. The delayed runnable that processData posts only starts a
     * background request while this is true, so a screen that has stopped sends nothing.
     */
    private boolean bln_Active = false;
    /**
     * Set by the delayed runnable just before it calls request_Coupon. onTaskDone reads it when
     * the category response arrives and, if it is set, clears it and chains request_listAll, so
     * the background refresh fetches both caches in turn while a normal category fetch does not
     * chain.
     */
    private boolean bln_Continue = false;
    /**
     * Heading shown in tv_All. init derives it from the NAME extra; it stays empty when the intent
     * carries no NAME.
     */
    private String strDisplayTitle = "";

    private ImageView img_back;
    /**
     * Public static, so it holds the home button of the instance that last ran init.
     */
    public static ImageView img_home;
    private EditText et_Search;
    private RelativeLayout rl_Search;
    private TextView tv_All;
    /**
     * A tap on this view runs processData again through onClick.
     */
    public static TextView tv_Click;

    /**
     * One HashMap per coupon row, with String values keyed by the JSON field names. It is static,
     * so it outlives this instance: init creates it only once and a new screen shows the old rows
     * until processData clears and refills the list. Every row built here carries each key that
     * CouponAdapter, processChange and onItemClick read.
     */
    public static ArrayList<HashMap> ArrayAll;
    /**
     * Rows whose title matches the search text. processChange rebuilds it on each text change with
     * new maps, so its positions do not match positions in ArrayAll.
     */
    public static ArrayList<HashMap> ArrayAll_Search;
    private SwipeMenuListView list_All;

    /**
     * Position of the last tapped row. It indexes ArrayAll_Search while search text is present and
     * ArrayAll otherwise; it is -1 until the first tap.
     */
    public static int intINDEX = -1;
    /**
     * The raw NAME extra, which picks the branch processData takes: "All", "My e-coupons", or any
     * other value used as a category label to filter on. Being static, it keeps the previous value
     * when a new intent has no NAME extra.
     */
    public static String strModule = "";

    /**
     * Null until the first bind. Afterwards it wraps whichever list was bound last, and
     * processData only calls notifyDataSetChanged on an existing adapter, so it must wrap ArrayAll
     * for rebuilt rows to appear.
     */
    private CouponAdapter mAdapter;

    /**
     * This and the static strings after it are filled from the tapped row in onItemClick, after
     * all of them are reset to empty, and only then is eCouponContentActivity started.
     */
    public static String strTitle = "";
    public static String strImage = "";
    public static String strParent = "";
    public static String strCouponTitle = "";
    public static String strTime = "";
    public static String strDate = "";
    public static String strDescription = "";
    public static String strTnC = "";
    public static String strDownload = "";
    public static String strPrefix = "";
    public static String strDPromoID = "";
    /**
     * strNumber and strDate below are filled only in the "My e-coupons" module; in other modules
     * they stay empty after a tap.
     */
    public static String strInitial = "";
    public static String strNumber = "";

    /**
     * Full-screen loading overlay, toggled between GONE and VISIBLE by showLoading and
     * dismissLoading.
     */
    private RelativeLayout rl_Loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init only wires the views; the list is first filled by processData in onResume, which
        // the platform calls after onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all);
        init();
        // The same label ALL is sent to the tracker whichever module this screen shows.
        MyActivity.gv.sendAnalyticsTracker(this,"ALL");
    }

    /**
     * Reads the module from the intent, binds the views, wires search and clicks, and adds the
     * Redeem swipe menu only for "My e-coupons". It does not load any data.
     */
    private void init() {
        Intent i = getIntent();
        if (i != null) {
            // With no NAME extra, strModule keeps whatever value an earlier instance left and
            // strDisplayTitle stays empty.
            if (i.hasExtra("NAME")) {
                strModule = i.getStringExtra("NAME");
                // Three names get a display heading of their own. For example NAME "Explore" shows
                // "Nature & Adventure", while strModule stays "Explore", so processData keeps the
                // rows whose category label is "Explore".
                if (strModule.equals("Explore")) {
                    strDisplayTitle = "Nature & Adventure";
                } else if (strModule.equals("Discover")) {
                    strDisplayTitle = "Culture & Heritage";
                } else if (strModule.equals("Indulge")) {
                    strDisplayTitle = "Food & Lifestyle";
                } else {
                    // Any other name, such as "All" or "My e-coupons", is shown as the heading
                    // unchanged.
                    strDisplayTitle = strModule;
                }
            }
        }

        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // Giving the overlay a click listener makes it clickable, so while it is visible it takes
        // taps instead of the list beneath it. onClick has no case for it, so those taps do
        // nothing.
        rl_Loading.setOnClickListener(this);

        img_back = (ImageView) findViewById(R.id.img_back);
        img_home = (ImageView) findViewById(R.id.img_home);

        //Search
        rl_Search = (RelativeLayout) findViewById(R.id.rl_Search);
        et_Search = (EditText) findViewById(R.id.et_Search);
        // Only afterTextChanged does work; the other two callbacks are empty.
        et_Search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text filters the loaded list. Emptying the box hides the keyboard, drops
                // focus, binds the list to ArrayAll again and reloads it through processData.
                if (et_Search.getText().length() > 0) {
                    processChange();
                } else {
                    et_Search.clearFocus();
                    Globarvar.hide_keyboard(AllActivity.this);
                    // A new adapter is needed because mAdapter may still wrap ArrayAll_Search, and
                    // processData would only notify that adapter instead of binding ArrayAll.
                    mAdapter = new CouponAdapter(ArrayAll);
                    list_All.setAdapter(mAdapter);
                    processData();
                }
            }
        });

        //ListView
        list_All = (SwipeMenuListView) findViewById(R.id.list_All);
        // Row taps go to onItemClick, which picks ArrayAll_Search or ArrayAll by whether search
        // text is present.
        list_All.setOnItemClickListener(this);

        //Arraylist
        if (ArrayAll == null) {
            // Created only when null, so rows loaded by an earlier instance stay in these static
            // lists until processData or processChange replaces them.
            ArrayAll = new ArrayList<>();
        }
        if (ArrayAll_Search == null) {
            ArrayAll_Search = new ArrayList<>();
        }

        tv_All = (TextView) findViewById(R.id.tv_All);
        // Shows the mapped heading, not the raw module name.
        tv_All.setText(strDisplayTitle);

        tv_Click = (TextView) findViewById(R.id.tv_Click);

        // A tap on the heading only calls notifyDataSetChanged on the current adapter; it does not
        // reload data.
        tv_All.setOnClickListener(this);
        img_back.setOnClickListener(this);
        img_home.setOnClickListener(this);
        tv_Click.setOnClickListener(this);

        // The swipe menu exists only in the "My e-coupons" module; the other modules get a list
        // with no swipe actions.
        if (strModule.equals("My e-coupons")) {
            // Builds the same single-item menu for every row, so the index passed to the click
            // listener is always 0.
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem redeemItem;
                    redeemItem = new SwipeMenuItem(
                            getApplicationContext());
                    // The Redeem item gets a red background (RGB F4 43 36) and a width of 90 dp.
                    // dp2px turns that into pixels, for example 180 px on a screen with density
                    // 2.0.
                    redeemItem.setBackground(new ColorDrawable(Color.rgb(0xF4, 0x43,
                            0x36)));
                    redeemItem.setWidth(dp2px(90));
                    redeemItem.setTitle("Redeem");
                    redeemItem.setTitleSize(18);
                    redeemItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(redeemItem);
                }
            };

            list_All.setMenuCreator(creator);
            // Rows open their menu only when swiped to the left.
            list_All.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
            list_All.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    // Index 0 is the Redeem item, the only one added by the menu creator.
                    switch (index) {
                        case 0:

                            // With search text present, position indexes ArrayAll_Search, whose
                            // maps are copies, so the same coupon is found in ArrayAll by matching
                            // title, promo_id, prefix, initial and code. The first match wins, and
                            // Index stays -1 when none matches.
                            if (et_Search.getText().toString().length() > 0) {
                                int Index = -1;
                                for (int i = 0; i < ArrayAll.size(); i++) {
                                    if (ArrayAll.get(i).get("couponTitle").toString().equals(ArrayAll_Search.get(position).get("couponTitle")) &&
                                            ArrayAll.get(i).get("promo_id").toString().equals(ArrayAll_Search.get(position).get("promo_id")) &&
                                            ArrayAll.get(i).get("prefix").toString().equals(ArrayAll_Search.get(position).get("prefix")) &&
                                            ArrayAll.get(i).get("initial").toString().equals(ArrayAll_Search.get(position).get("initial")) &&
                                            ArrayAll.get(i).get("code").toString().equals(ArrayAll_Search.get(position).get("code"))) {
                                        Index = i;

                                        break;
                                    }
                                }

                                // The redeem request is built from the tapped search row itself,
                                // not from the matched ArrayAll row.
                                String strPromoID = ArrayAll_Search.get(position).get("promo_id").toString();
                                String strPrefix = ArrayAll_Search.get(position).get("prefix").toString();
                                String strInitial = ArrayAll_Search.get(position).get("initial").toString();
                                String strCode = ArrayAll_Search.get(position).get("code").toString();

                                // The request is sent only when connected, but the local removal
                                // below runs either way.
                                if (Globarvar.isConnect(AllActivity.this)) {
                                    try {
                                        JSONObject obj = new JSONObject();

                                        // The same fixed protocol value goes with every call this
                                        // class makes to the coupon server.
                                        obj.put("protocol", "1458720737");
                                        obj.put("parent_link_id", strPromoID);
                                        obj.put("prefix", strPrefix);
                                        obj.put("initial", strInitial);
                                        obj.put("code", strCode);

                                        // No loading overlay is shown for this call. Its response
                                        // still reaches onTaskDone or onError through this
                                        // activity.
                                        ZRService task = new ZRService(Globarvar.strCoupon + "/", Globarvar.redeem, obj, AllActivity.this);
                                        task.execute();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // MYCOUPON holds a JSON array with one entry per stored coupon.
                                // Removing at the ArrayAll index depends on ArrayAll's order
                                // matching this array, which holds while every stored entry has a
                                // COUPON key, because processData skips entries without one.
                                String strAll = Globarvar.sharedPreferences.getString("MYCOUPON", "").toString();
                                if (strAll.length() > 0) {
                                    try {
                                        JSONArray jsonArray = new JSONArray(strAll);
                                        jsonArray.remove(Index);
                                        // The shortened array is written back first, so the
                                        // processData call below rebuilds ArrayAll without the
                                        // redeemed coupon.
                                        Globarvar.updateSharedPreferences("MYCOUPON", jsonArray.toString());

                                        // Clearing the text fires afterTextChanged, which hides
                                        // the keyboard and binds a new adapter over ArrayAll
                                        // before the list is rebuilt.
                                        et_Search.setText("");
                                        processData();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } else {
                                // Without search text, position indexes ArrayAll directly, so no
                                // lookup by field values is needed.
                                String strPromoID = ArrayAll.get(position).get("promo_id").toString();
                                String strPrefix = ArrayAll.get(position).get("prefix").toString();
                                String strInitial = ArrayAll.get(position).get("initial").toString();
                                String strCode = ArrayAll.get(position).get("code").toString();

                                if (Globarvar.isConnect(AllActivity.this)) {
                                    try {
                                        JSONObject obj = new JSONObject();

                                        obj.put("protocol", "1458720737");
                                        obj.put("parent_link_id", strPromoID);
                                        obj.put("prefix", strPrefix);
                                        obj.put("initial", strInitial);
                                        obj.put("code", strCode);

                                        ZRService task = new ZRService(Globarvar.strCoupon + "/", Globarvar.redeem, obj, AllActivity.this);
                                        task.execute();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                String strAll = Globarvar.sharedPreferences.getString("MYCOUPON", "").toString();
                                if (strAll.length() > 0) {
                                    try {
                                        JSONArray jsonArray = new JSONArray(strAll);
                                        // Here the list position itself is the index into the
                                        // stored array, under the same ordering condition as the
                                        // search case.
                                        jsonArray.remove(position);
                                        Globarvar.updateSharedPreferences("MYCOUPON", jsonArray.toString());

                                        et_Search.setText("");
                                        processData();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                            }
                            break;
                    }
                    // The same value is returned for every menu click, including the Redeem case.
                    return false;
                }
            });
        }
    }

    /**
     * Filters ArrayAll into ArrayAll_Search by a case-insensitive substring match on the coupon
     * title, then binds a new adapter to the result. For example the text "sea" keeps the titles
     * "Seafood Set" and "Overseas Deal". It is only called with non-empty text.
     */
    private void processChange() {
        // Cleared first so results from the previous text do not build up.
        ArrayAll_Search.clear();

        for (int i = 0; i < ArrayAll.size(); i++) {
            // Both sides are lowercased with the default locale. An empty title never matches,
            // because the search text here always has at least one character.
            if (ArrayAll.get(i).get("couponTitle").toString().toLowerCase().contains(et_Search.getText().toString().toLowerCase())) {
                HashMap item = new HashMap();
                // Each key is copied as a String, and an empty value is copied as "". The copied
                // keys cover every key read by CouponAdapter, onItemClick and the Redeem handler;
                // number_of_coupons, remaining and couponImage_thumbnail are left out because none
                // of those read them.
                if (!ArrayAll.get(i).get("couponImage").toString().equals("")) {
                    item.put("couponImage", ArrayAll.get(i).get("couponImage").toString());
                } else {
                    item.put("couponImage", "");
                }
                if (!ArrayAll.get(i).get("ribbonImage").toString().equals("")) {
                    item.put("ribbonImage", ArrayAll.get(i).get("ribbonImage").toString());
                } else {
                    item.put("ribbonImage", "");
                }
                if (!ArrayAll.get(i).get("downloaded").toString().equals("")) {
                    item.put("downloaded", ArrayAll.get(i).get("downloaded").toString());
                } else {
                    item.put("downloaded", "");
                }
                if (!ArrayAll.get(i).get("couponTitle").toString().equals("")) {
                    item.put("couponTitle", ArrayAll.get(i).get("couponTitle").toString());
                } else {
                    item.put("couponTitle", "");
                }
                if (!ArrayAll.get(i).get("couponShortDescription").toString().equals("")) {
                    item.put("couponShortDescription", ArrayAll.get(i).get("couponShortDescription").toString());
                } else {
                    item.put("couponShortDescription", "");
                }
                if (!ArrayAll.get(i).get("couponStart").toString().equals("")) {
                    item.put("couponStart", ArrayAll.get(i).get("couponStart").toString());
                } else {
                    item.put("couponStart", "");
                }
                if (!ArrayAll.get(i).get("couponEnd").toString().equals("")) {
                    item.put("couponEnd", ArrayAll.get(i).get("couponEnd").toString());
                } else {
                    item.put("couponEnd", "");
                }
                if (!ArrayAll.get(i).get("Category").toString().equals("")) {
                    item.put("Category", ArrayAll.get(i).get("Category").toString());
                } else {
                    item.put("Category", "");
                }
                if (!ArrayAll.get(i).get("parent").toString().equals("")) {
                    item.put("parent", ArrayAll.get(i).get("parent").toString());
                } else {
                    item.put("parent", "");
                }
                if (!ArrayAll.get(i).get("couponDescription").toString().equals("")) {
                    item.put("couponDescription", ArrayAll.get(i).get("couponDescription").toString());
                } else {
                    item.put("couponDescription", "");
                }
                if (!ArrayAll.get(i).get("couponTermsConditions").toString().equals("")) {
                    item.put("couponTermsConditions", ArrayAll.get(i).get("couponTermsConditions").toString());
                } else {
                    item.put("couponTermsConditions", "");
                }
                if (!ArrayAll.get(i).get("downloaded").toString().equals("")) {
                    item.put("downloaded", ArrayAll.get(i).get("downloaded").toString());
                } else {
                    item.put("downloaded", "");
                }
                if (!ArrayAll.get(i).get("prefix").toString().equals("")) {
                    item.put("prefix", ArrayAll.get(i).get("prefix").toString());
                } else {
                    item.put("prefix", "");
                }
                if (!ArrayAll.get(i).get("promo_id").toString().equals("")) {
                    item.put("promo_id", ArrayAll.get(i).get("promo_id").toString());
                } else {
                    item.put("promo_id", "");
                }
                if (!ArrayAll.get(i).get("initial").toString().equals("")) {
                    item.put("initial", ArrayAll.get(i).get("initial").toString());
                } else {
                    item.put("initial", "");
                }

                // code, random_code and updated_at exist only on rows built in the "My e-coupons"
                // branch of processData, so they are copied only in that module, where onItemClick
                // and Redeem need them.
                if (strModule.equals("My e-coupons")) {
                    if (!ArrayAll.get(i).get("code").toString().equals("")) {
                        item.put("code", ArrayAll.get(i).get("code").toString());
                    } else {
                        item.put("code", "");
                    }
                    if (!ArrayAll.get(i).get("random_code").toString().equals("")) {
                        item.put("random_code", ArrayAll.get(i).get("random_code").toString());
                    } else {
                        item.put("random_code", "");
                    }
                    if (!ArrayAll.get(i).get("updated_at").toString().equals("")) {
                        item.put("updated_at", ArrayAll.get(i).get("updated_at").toString());
                    } else {
                        item.put("updated_at", "");
                    }
                }

                ArrayAll_Search.add(item);
            }
        }

        // A new adapter is built over ArrayAll_Search and replaces mAdapter, so mAdapter refers to
        // the search list until the search box is emptied.
        mAdapter = new CouponAdapter(ArrayAll_Search);
        list_All.setAdapter(mAdapter);
    }

    /**
     * Asks the CMS endpoint for the coupon category data, sending the device's IMEI, screen width
     * and height, OS version, app version and settingIndex. It does not show the loading overlay
     * itself: processData shows it before calling, while the delayed refresh calls it without the
     * overlay.
     */
    public void request_Coupon() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("imei", MyActivity.gv.getIMEI());
            obj.put("width", MyActivity.gv.screenWidth);
            obj.put("height", MyActivity.gv.screenHeight);
            obj.put("os_version", Globarvar.os_version);
            obj.put("version", Globarvar.version);
            obj.put("settingIndex", Globarvar.settingIndex);

            // onTaskDone handles a tag equal to Globarvar.Coupon_Category, the same value passed
            // here, and stores the response under that preference key.
            ZRService zrs = new ZRService(Globarvar.CMS + "/", Globarvar.Coupon_Category, obj, AllActivity.this);
            zrs.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the coupon server for the full coupon list, sending only the protocol field. onTaskDone
     * stores the answer under Globarvar.listAll, the key processData reads.
     */
    public void request_listAll() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("protocol", "1458720737");

            ZRService zrs = new ZRService(Globarvar.strCoupon + "/", Globarvar.listAll, obj, AllActivity.this);
            zrs.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Rebuilds ArrayAll for the current module from the cached category and list JSON, then binds
     * or refreshes the adapter. With an empty cache it starts one fetch and returns, and the fetch
     * result calls it again. For example, on a first run with both caches empty and a connection:
     * the category is fetched, onTaskDone stores it and calls back here, the list is then fetched,
     * and the third run builds the rows.
     */
    private void processData() {
        // The key matches the request tag in request_Coupon, and onTaskDone writes each category
        // response under it.
        String strCategory = Globarvar.sharedPreferences.getString(Globarvar.Coupon_Category, "").toString();
        if (strCategory.equals("")) {
            // Setting the flag here keeps the delayed refresh from sending its own category
            // request while this fetch is running.
            if (!MyActivity.gv.ALLACTIVITY) {
                MyActivity.gv.ALLACTIVITY = true;
            }

            // When offline the method just returns, and the list keeps whatever rows it held
            // before.
            if (Globarvar.isConnect(AllActivity.this)) {
                showLoading();
                request_Coupon();
            }

            // The early return also skips the delayed refresh at the end, so that refresh is only
            // scheduled once both caches hold data.
            return;
        }
        // The list cache is checked only after the category cache is filled, so the two fetches
        // always happen one after the other.
        String strListAll = Globarvar.sharedPreferences.getString(Globarvar.listAll, "").toString();
        if (strListAll.equals("")) {
            if (!MyActivity.gv.ALLACTIVITY) {
                MyActivity.gv.ALLACTIVITY = true;
            }

            if (Globarvar.isConnect(AllActivity.this)) {
                showLoading();
                request_listAll();
            }

            return;
        }

        if (strModule.equals("All")) {
            // A LINK_ID extra limits the "All" module to coupons whose link_id equals it; without
            // it, every coupon with stock left is listed. With no extras at all, ArrayAll is not
            // rebuilt and only the adapter step below runs.
            Bundle b = getIntent().getExtras();

            if (b != null) {
                if (b.getString("LINK_ID") != null) {
                    // Always true here, since an empty list cache returned earlier.
                    if (strListAll.length() > 0) {
                        try {
                            // Cleared before parsing. If the JSON fails partway, the rows built so
                            // far remain and the exception is printed.
                            ArrayAll.clear();

                            JSONObject obj = new JSONObject(strListAll);
                            // The cached response must be an object whose Data value is an array
                            // of coupon objects.
                            String strData = obj.get("Data").toString();

                            JSONArray ArrayData = new JSONArray(strData);

                            for (int i = 0; i < ArrayData.length(); i++) {
                                String ObjK = ArrayData.getJSONObject(i).toString();
                                JSONObject Obj = new JSONObject(ObjK);
                                // The comparison is an exact string match between the coupon's
                                // link_id and the LINK_ID extra.
                                if(Obj.get("link_id").toString().equals(b.getString("LINK_ID"))){
                                    HashMap item = new HashMap();
                                    // No ribbon unless the category data holds the coupon's category label.
                                    item.put("ribbonImage", "");
                                    // A coupon is listed only if it has a remaining field and that
                                    // field is not "0": remaining "5" is kept, while "0" and a
                                    // missing field are skipped.
                                    if (Obj.has("remaining") && !Obj.get("remaining").toString().equals("0")) {
                                        if (!Obj.has("Category")) {
                                                item.put("Category", "");
                                        } else {
                                            // Category keeps only the first piece that
                                            // Globarvar.Split returns for the ":-:" separator, and
                                            // that piece is also the label searched for in the
                                            // category data.
                                            item.put("Category", Globarvar.Split(Obj.get("Category").toString(), ":-:")[0]);

                                            if (strCategory.length() > 0) {
                                                try {
                                                    // The category JSON is parsed again for each listed
                                                    // coupon, inside the coupon loop.
                                                    String strCategoryData = new JSONObject(strCategory).get("Data").toString();
                                                    JSONArray ArrayCategoryData = new JSONArray(strCategoryData);

                                                    // A linear scan over the category entries; the first
                                                    // entry whose label equals the coupon's category
                                                    // sets the ribbon image, and the loop stops there.
                                                    for (int j = 0; j < ArrayCategoryData.length(); j++) {
                                                        String strCategoryJ = ArrayCategoryData.getJSONObject(j).toString();
                                                        JSONObject objCategoryJ = new JSONObject(strCategoryJ);
                                                        if (objCategoryJ.has("label")) {
                                                            if (objCategoryJ.get("label").toString().equals(Globarvar.Split(Obj.get("Category").toString(), ":-:")[0])) {
                                                                if (objCategoryJ.has("ribbonImage")) {
                                                                    item.put("ribbonImage", objCategoryJ.get("ribbonImage").toString());
                                                                } else {
                                                                    item.put("ribbonImage", "");
                                                                }

                                                                break;
                                                            }
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }

                                        //Image
                                        if (Obj.has("couponImage")) {
                                            item.put("couponImage", Obj.get("couponImage").toString());
                                        } else {
                                            item.put("couponImage", "");
                                        }

                                        //Title
                                        if (Obj.has("couponTitle")) {
                                            item.put("couponTitle", Obj.get("couponTitle").toString());
                                        } else {
                                            item.put("couponTitle", "");
                                        }

                                        //Start
                                        if (!Obj.has("couponStart")) {
                                            item.put("couponStart", "");
                                        } else {
                                            if (Obj.get("couponStart").toString().length() > 0) {
                                                try {
                                                    // Dates arrive as yyyy-MM-dd and are shown as d MMM
                                                    // yyyy, so the day loses its leading zero and the
                                                    // month becomes a short name in the default locale.
                                                    SimpleDateFormat old_format = new SimpleDateFormat("yyyy-MM-dd");
                                                    SimpleDateFormat new_format = new SimpleDateFormat("d MMM yyyy");

                                                    item.put("couponStart", new_format.format(old_format.parse(Obj.get("couponStart").toString())));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            } else {
                                                item.put("couponStart", "");
                                            }
                                        }

                                        //End
                                        if (!Obj.has("couponEnd")) {
                                            item.put("couponEnd", "");
                                        } else {
                                            if (Obj.get("couponEnd").toString().length() > 0) {
                                                try {
                                                    SimpleDateFormat old_format = new SimpleDateFormat("yyyy-MM-dd");
                                                    SimpleDateFormat new_format = new SimpleDateFormat("d MMM yyyy");

                                                    item.put("couponEnd", new_format.format(old_format.parse(Obj.get("couponEnd").toString())));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            } else {
                                                item.put("couponEnd", "");
                                            }
                                        }


                                        //Description
                                        if (Obj.has("couponDescription")) {
                                            item.put("couponDescription", Obj.get("couponDescription").toString());
                                        } else {
                                            item.put("couponDescription", "");
                                        }

                                        //Terms and Conditions
                                        if (Obj.has("couponTermsConditions")) {
                                            item.put("couponTermsConditions", Obj.get("couponTermsConditions").toString());
                                        } else {
                                            item.put("couponTermsConditions", "");
                                        }

                                        //Short Desc
                                        if (Obj.has("couponShortDescription")) {
                                            item.put("couponShortDescription", Obj.get("couponShortDescription").toString());
                                        } else {
                                            item.put("couponShortDescription", "");
                                        }

                                        //Number Of Coupon
                                        if (Obj.has("number_of_coupons")) {
                                            item.put("number_of_coupons", Obj.get("number_of_coupons").toString());
                                        } else {
                                            item.put("number_of_coupons", "");
                                        }

                                        //Remaining
                                        if (Obj.has("remaining")) {
                                            item.put("remaining", Obj.get("remaining").toString());
                                        } else {
                                            item.put("remaining", "");
                                        }

                                        //Parent
                                        if (Obj.has("parent")) {
                                            item.put("parent", Obj.get("parent").toString());
                                        } else {
                                            item.put("parent", "");
                                        }

                                        //Downloaded
                                        if (Obj.has("downloaded")) {
                                            item.put("downloaded", Obj.get("downloaded").toString());
                                        } else {
                                            item.put("downloaded", "");
                                        }

                                        //Thumnail
                                        if (Obj.has("couponImage_thumbnail")) {
                                            item.put("couponImage_thumbnail", Obj.get("couponImage_thumbnail").toString());
                                        } else {
                                            item.put("couponImage_thumbnail", "");
                                        }

                                        //PromoID
                                        if (Obj.has("promo_id")) {
                                            item.put("promo_id", Obj.get("promo_id").toString());
                                        } else {
                                            item.put("promo_id", "");
                                        }

                                        //Prefix
                                        if (Obj.has("prefix")) {
                                            item.put("prefix", Obj.get("prefix").toString());
                                        } else {
                                            item.put("prefix", "");
                                        }

                                        //Initial
                                        if (Obj.has("initial")) {
                                            item.put("initial", Obj.get("initial").toString());
                                        } else {
                                            item.put("initial", "");
                                        }

                                        ArrayAll.add(item);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    if (strListAll.length() > 0) {
                        try {
                            // Same parse as the LINK_ID case, but no coupon is filtered by
                            // link_id.
                            ArrayAll.clear();

                            JSONObject obj = new JSONObject(strListAll);
                            String strData = obj.get("Data").toString();

                            JSONArray ArrayData = new JSONArray(strData);

                            for (int i = 0; i < ArrayData.length(); i++) {
                                String ObjK = ArrayData.getJSONObject(i).toString();
                                JSONObject Obj = new JSONObject(ObjK);

                                HashMap item = new HashMap();
                                // No ribbon unless the category data holds the coupon's category label.
                                item.put("ribbonImage", "");
                                // The same stock rule as the LINK_ID case, written as two nested
                                // checks: remaining must exist and must not be "0".
                                if (Obj.has("remaining")) {
                                    if (!Obj.get("remaining").toString().equals("0")) {
                                        if (!Obj.has("Category")) {
                                            item.put("Category", "");
                                        } else {
                                            item.put("Category", Globarvar.Split(Obj.get("Category").toString(), ":-:")[0]);

                                            if (strCategory.length() > 0) {
                                                try {
                                                    String strCategoryData = new JSONObject(strCategory).get("Data").toString();
                                                    JSONArray ArrayCategoryData = new JSONArray(strCategoryData);

                                                    for (int j = 0; j < ArrayCategoryData.length(); j++) {
                                                        String strCategoryJ = ArrayCategoryData.getJSONObject(j).toString();
                                                        JSONObject objCategoryJ = new JSONObject(strCategoryJ);
                                                        if (objCategoryJ.has("label")) {
                                                            if (objCategoryJ.get("label").toString().equals(Globarvar.Split(Obj.get("Category").toString(), ":-:")[0])) {
                                                                if (objCategoryJ.has("ribbonImage")) {
                                                                    item.put("ribbonImage", objCategoryJ.get("ribbonImage").toString());
                                                                } else {
                                                                    item.put("ribbonImage", "");
                                                                }

                                                                break;
                                                            }
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            } else {
                                                item.put("ribbonImage", "");
                                            }
                                        }

                                        //Image
                                        if (Obj.has("couponImage")) {
                                            item.put("couponImage", Obj.get("couponImage").toString());
                                        } else {
                                            item.put("couponImage", "");
                                        }

                                        //Title
                                        if (Obj.has("couponTitle")) {
                                            item.put("couponTitle", Obj.get("couponTitle").toString());
                                        } else {
                                            item.put("couponTitle", "");
                                        }

                                        //Start
                                        if (!Obj.has("couponStart")) {
                                            item.put("couponStart", "");
                                        } else {
                                            if (Obj.get("couponStart").toString().length() > 0) {
                                                try {
                                                    SimpleDateFormat old_format = new SimpleDateFormat("yyyy-MM-dd");
                                                    SimpleDateFormat new_format = new SimpleDateFormat("d MMM yyyy");

                                                    item.put("couponStart", new_format.format(old_format.parse(Obj.get("couponStart").toString())));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            } else {
                                                item.put("couponStart", "");
                                            }
                                        }

                                        //End
                                        if (!Obj.has("couponEnd")) {
                                            item.put("couponEnd", "");
                                        } else {
                                            if (Obj.get("couponEnd").toString().length() > 0) {
                                                try {
                                                    SimpleDateFormat old_format = new SimpleDateFormat("yyyy-MM-dd");
                                                    SimpleDateFormat new_format = new SimpleDateFormat("d MMM yyyy");

                                                    item.put("couponEnd", new_format.format(old_format.parse(Obj.get("couponEnd").toString())));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            } else {
                                                item.put("couponEnd", "");
                                            }
                                        }


                                        //Description
                                        if (Obj.has("couponDescription")) {
                                            item.put("couponDescription", Obj.get("couponDescription").toString());
                                        } else {
                                            item.put("couponDescription", "");
                                        }

                                        //Terms and Conditions
                                        if (Obj.has("couponTermsConditions")) {
                                            item.put("couponTermsConditions", Obj.get("couponTermsConditions").toString());
                                        } else {
                                            item.put("couponTermsConditions", "");
                                        }

                                        //Short Desc
                                        if (Obj.has("couponShortDescription")) {
                                            item.put("couponShortDescription", Obj.get("couponShortDescription").toString());
                                        } else {
                                            item.put("couponShortDescription", "");
                                        }

                                        //Number Of Coupon
                                        if (Obj.has("number_of_coupons")) {
                                            item.put("number_of_coupons", Obj.get("number_of_coupons").toString());
                                        } else {
                                            item.put("number_of_coupons", "");
                                        }

                                        //Remaining
                                        if (Obj.has("remaining")) {
                                            item.put("remaining", Obj.get("remaining").toString());
                                        } else {
                                            item.put("remaining", "");
                                        }

                                        //Parent
                                        if (Obj.has("parent")) {
                                            item.put("parent", Obj.get("parent").toString());
                                        } else {
                                            item.put("parent", "");
                                        }

                                        //Downloaded
                                        if (Obj.has("downloaded")) {
                                            item.put("downloaded", Obj.get("downloaded").toString());
                                        } else {
                                            item.put("downloaded", "");
                                        }

                                        //Thumnail
                                        if (Obj.has("couponImage_thumbnail")) {
                                            item.put("couponImage_thumbnail", Obj.get("couponImage_thumbnail").toString());
                                        } else {
                                            item.put("couponImage_thumbnail", "");
                                        }

                                        //PromoID
                                        if (Obj.has("promo_id")) {
                                            item.put("promo_id", Obj.get("promo_id").toString());
                                        } else {
                                            item.put("promo_id", "");
                                        }

                                        //Prefix
                                        if (Obj.has("prefix")) {
                                            item.put("prefix", Obj.get("prefix").toString());
                                        } else {
                                            item.put("prefix", "");
                                        }

                                        //Initial
                                        if (Obj.has("initial")) {
                                            item.put("initial", Obj.get("initial").toString());
                                        } else {
                                            item.put("initial", "");
                                        }

                                        ArrayAll.add(item);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // The first build creates the adapter over ArrayAll. Later builds only notify the
            // existing adapter, which draws ArrayAll only if it still wraps ArrayAll.
            if (mAdapter == null) {
                mAdapter = new CouponAdapter(ArrayAll);
                list_All.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }

        } else if (strModule.equals("My e-coupons")) {
            // Each MYCOUPON entry is an object whose COUPON value holds a JSON response with a
            // Data object for one coupon. Unlike the list cache, nothing here depends on the
            // category or stock data.
            String strAll = Globarvar.sharedPreferences.getString("MYCOUPON", "").toString();
            if (strAll.length() > 0) {
                try {
                    ArrayAll.clear();

                    JSONArray jsonArray = new JSONArray(strAll);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = new JSONObject(jsonArray.getJSONObject(i).toString());
                        // Entries without a COUPON key add no row, which is why Redeem's
                        // index-based removal needs every entry to carry one.
                        if (obj.has("COUPON")) {
                            String toParse = obj.get("COUPON").toString();
                            JSONObject jsonObject = new JSONObject(toParse);
                            // Here Data is a single coupon object, not an array as in the list
                            // response.
                            JSONObject parse = new JSONObject(jsonObject.get("Data").toString());

                            HashMap item = new HashMap();
                            // Rows in this module never get a ribbon, so the adapter shows neither
                            // a ribbon nor the downloaded count for them.
                            item.put("ribbonImage", "");

                            //Category
                            if (parse.has("Category")) {
                                // When the coupon has a Category, the row shows the module name
                                // "My e-coupons" as its category rather than the stored value.
                                item.put("Category", strModule);
                            } else {
                                item.put("Category", "");
                            }

                            //Image
                            if (parse.has("couponImage")) {
                                item.put("couponImage", parse.get("couponImage").toString());
                            } else {
                                item.put("couponImage", "");
                            }

                            //Coupon Title
                            if (parse.has("couponTitle")) {
                                item.put("couponTitle", parse.get("couponTitle").toString());
                            } else {
                                item.put("couponTitle", "");
                            }

                            //Coupon Start
                            if (!parse.has("couponStart")) {
                                item.put("couponStart", "");
                            } else {
                                if (parse.get("couponStart").toString().length() > 0) {
                                    try {
                                        SimpleDateFormat old_format = new SimpleDateFormat("yyyy-MM-dd");
                                        SimpleDateFormat new_format = new SimpleDateFormat("d MMM yyyy");

                                        item.put("couponStart", new_format.format(old_format.parse(parse.get("couponStart").toString())));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    item.put("couponStart", "");
                                }
                            }

                            //Coupon End
                            if (!parse.has("couponEnd")) {
                                item.put("couponEnd", "");
                            } else {
                                if (parse.get("couponEnd").toString().length() > 0) {
                                    try {
                                        SimpleDateFormat old_format = new SimpleDateFormat("yyyy-MM-dd");
                                        SimpleDateFormat new_format = new SimpleDateFormat("d MMM yyyy");

                                        item.put("couponEnd", new_format.format(old_format.parse(parse.get("couponEnd").toString())));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    item.put("couponEnd", "");
                                }
                            }


                            //Description
                            if (parse.has("couponDescription")) {
                                item.put("couponDescription", parse.get("couponDescription").toString());
                            } else {
                                item.put("couponDescription", "");
                            }

                            //Terms and Condition
                            if (parse.has("couponTermsConditions")) {
                                item.put("couponTermsConditions", parse.get("couponTermsConditions").toString());
                            } else {
                                item.put("couponTermsConditions", "");
                            }

                            //ShortNote
                            if (parse.has("couponShortDescription")) {
                                item.put("couponShortDescription", parse.get("couponShortDescription").toString());
                            } else {
                                item.put("couponShortDescription", "");
                            }

                            //Numbers_Coupons
                            if (parse.has("number_of_coupons")) {
                                item.put("number_of_coupons", parse.get("number_of_coupons").toString());
                            } else {
                                item.put("number_of_coupons", "");
                            }

                            //Reamining
                            if (parse.has("remaining")) {
                                item.put("remaining", parse.get("remaining").toString());
                            } else {
                                item.put("remaining", "");
                            }

                            //Parent
                            if (parse.has("parent")) {
                                item.put("parent", parse.get("parent").toString());
                            } else {
                                item.put("parent", "");
                            }

                            //Downloaded
                            if (parse.has("downloaded")) {
                                item.put("downloaded", parse.get("downloaded").toString());
                            } else {
                                item.put("downloaded", "");
                            }

                            //Thumnail
                            if (parse.has("couponImage_thumbnail")) {
                                item.put("couponImage_thumbnail", parse.get("couponImage_thumbnail").toString());
                            } else {
                                item.put("couponImage_thumbnail", "");
                            }

                            //PromoID
                            if (parse.has("promo_id")) {
                                item.put("promo_id", parse.get("promo_id").toString());
                            } else {
                                item.put("promo_id", "");
                            }

                            //Prefix
                            if (parse.has("prefix")) {
                                item.put("prefix", parse.get("prefix").toString());
                            } else {
                                item.put("prefix", "");
                            }

                            //Initial
                            if (parse.has("initial")) {
                                item.put("initial", parse.get("initial").toString());
                            } else {
                                item.put("initial", "");
                            }

                            //Updated_At
                            if (!parse.has("updated_at")) {
                                item.put("updated_at", "");
                            } else {
                                if (parse.get("updated_at").toString().length() > 0) {
                                    try {
                                        // DateFormat.parse(String) stops after the date pattern,
                                        // so any text after the date, such as a time of day, is
                                        // ignored.
                                        SimpleDateFormat old_format = new SimpleDateFormat("yyyy-MM-dd");
                                        SimpleDateFormat new_format = new SimpleDateFormat("d MMM yyyy");

                                        item.put("updated_at", new_format.format(old_format.parse(parse.get("updated_at").toString())));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    item.put("updated_at", "");
                                }
                            }

                            //Random Code
                            if (parse.has("random_code")) {
                                item.put("random_code", parse.get("random_code").toString());
                            } else {
                                item.put("random_code", "");
                            }

                            //Code
                            if (parse.has("code")) {
                                item.put("code", parse.get("code").toString());
                            } else {
                                item.put("code", "");
                            }

                            ArrayAll.add(item);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // With nothing stored under MYCOUPON, ArrayAll is left unchanged and no adapter is
                // bound or refreshed here.
                if (mAdapter == null) {
                    mAdapter = new CouponAdapter(ArrayAll);
                    list_All.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // Any other module is a category label. The same list cache is read, and only coupons
            // whose category's first piece equals strModule are kept.
            String strAll = Globarvar.sharedPreferences.getString(Globarvar.listAll, "").toString();
            if (strAll.length() > 0) {
                try {
                    ArrayAll.clear();

                    JSONObject obj = new JSONObject(strAll);
                    String strData = obj.get("Data").toString();

                    JSONArray ArrayData = new JSONArray(strData);

                    for (int i = 0; i < ArrayData.length(); i++) {
                        String ObjK = ArrayData.getJSONObject(i).toString();
                        JSONObject Obj = new JSONObject(ObjK);

                        HashMap item = new HashMap();
                        // No ribbon unless the category data holds the coupon's category label.
                        item.put("ribbonImage", "");
                        if (Obj.has("remaining")) {
                            if (!Obj.get("remaining").toString().equals("0")) {
                                if (Obj.has("Category")) {
                                    // For example a coupon whose category starts with "Explore"
                                    // before the separator is kept when strModule is "Explore" and
                                    // dropped in every other module.
                                    if (strModule.equals(Globarvar.Split(Obj.get("Category").toString(), ":-:")[0])) {
                                        Log.d("COUPON", "Filter : " + Globarvar.Split(Obj.get("Category").toString(), ":-:")[0] + " " + Obj.get("remaining").toString());
                                        item.put("Category", Globarvar.Split(Obj.get("Category").toString(), ":-:")[0]);

                                        // The category cache is read again here under the same key
                                        // as strCategory, which already held it.
                                        String strCategory2 = Globarvar.sharedPreferences.getString(Globarvar.Coupon_Category, "").toString();

                                        Log.d("PGT", ">>>>" + strCategory2);
                                        if (strCategory2.length() > 0) {
                                            try {
                                                String strCategoryData = new JSONObject(strCategory2).get("Data").toString();
                                                JSONArray ArrayCategoryData = new JSONArray(strCategoryData);

                                                for (int j = 0; j < ArrayCategoryData.length(); j++) {
                                                    String strCategoryJ = ArrayCategoryData.getJSONObject(j).toString();
                                                    JSONObject objCategoryJ = new JSONObject(strCategoryJ);
                                                    if (objCategoryJ.has("label")) {
                                                        if (objCategoryJ.get("label").toString().equals(Globarvar.Split(Obj.get("Category").toString(), ":-:")[0])) {
                                                            if (objCategoryJ.has("ribbonImage")) {
                                                                item.put("ribbonImage", objCategoryJ.get("ribbonImage").toString());
                                                            } else {
                                                                item.put("ribbonImage", "");
                                                            }

                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } else {
                                            item.put("ribbonImage", "");
                                        }

                                        //Image
                                        if (Obj.has("couponImage")) {
                                            item.put("couponImage", Obj.get("couponImage").toString());
                                        } else {
                                            item.put("couponImage", "");
                                        }

                                        //Title
                                        if (Obj.has("couponTitle")) {
                                            item.put("couponTitle", Obj.get("couponTitle").toString());
                                        } else {
                                            item.put("couponTitle", "");
                                        }

                                        //Start
                                        if (!Obj.has("couponStart")) {
                                            item.put("couponStart", "");
                                        } else {
                                            if (Obj.get("couponStart").toString().length() > 0) {
                                                try {
                                                    SimpleDateFormat old_format = new SimpleDateFormat("yyyy-MM-dd");
                                                    SimpleDateFormat new_format = new SimpleDateFormat("d MMM yyyy");

                                                    item.put("couponStart", new_format.format(old_format.parse(Obj.get("couponStart").toString())));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            } else {
                                                item.put("couponStart", "");
                                            }
                                        }

                                        //End
                                        if (!Obj.has("couponEnd")) {
                                            item.put("couponEnd", "");
                                        } else {
                                            if (Obj.get("couponEnd").toString().length() > 0) {
                                                try {
                                                    SimpleDateFormat old_format = new SimpleDateFormat("yyyy-MM-dd");
                                                    SimpleDateFormat new_format = new SimpleDateFormat("d MMM yyyy");

                                                    item.put("couponEnd", new_format.format(old_format.parse(Obj.get("couponEnd").toString())));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            } else {
                                                item.put("couponEnd", "");
                                            }
                                        }


                                        //Description
                                        if (Obj.has("couponDescription")) {
                                            item.put("couponDescription", Obj.get("couponDescription").toString());
                                        } else {
                                            item.put("couponDescription", "");
                                        }

                                        //Terms and Conditions
                                        if (Obj.has("couponTermsConditions")) {
                                            item.put("couponTermsConditions", Obj.get("couponTermsConditions").toString());
                                        } else {
                                            item.put("couponTermsConditions", "");
                                        }

                                        //Short Desc
                                        if (Obj.has("couponShortDescription")) {
                                            item.put("couponShortDescription", Obj.get("couponShortDescription").toString());
                                        } else {
                                            item.put("couponShortDescription", "");
                                        }

                                        //Number Of Coupon
                                        if (Obj.has("number_of_coupons")) {
                                            item.put("number_of_coupons", Obj.get("number_of_coupons").toString());
                                        } else {
                                            item.put("number_of_coupons", "");
                                        }

                                        //Remaining
                                        if (Obj.has("remaining")) {
                                            item.put("remaining", Obj.get("remaining").toString());
                                        } else {
                                            item.put("remaining", "");
                                        }

                                        //Parent
                                        if (Obj.has("parent")) {
                                            item.put("parent", Obj.get("parent").toString());
                                        } else {
                                            item.put("parent", "");
                                        }

                                        //Downloaded
                                        if (Obj.has("downloaded")) {
                                            item.put("downloaded", Obj.get("downloaded").toString());
                                        } else {
                                            item.put("downloaded", "");
                                        }

                                        //Thumnail
                                        if (Obj.has("couponImage_thumbnail")) {
                                            item.put("couponImage_thumbnail", Obj.get("couponImage_thumbnail").toString());
                                        } else {
                                            item.put("couponImage_thumbnail", "");
                                        }

                                        //PromoID
                                        if (Obj.has("promo_id")) {
                                            item.put("promo_id", Obj.get("promo_id").toString());
                                        } else {
                                            item.put("promo_id", "");
                                        }

                                        //Prefix
                                        if (Obj.has("prefix")) {
                                            item.put("prefix", Obj.get("prefix").toString());
                                        } else {
                                            item.put("prefix", "");
                                        }

                                        //Initial
                                        if (Obj.has("initial")) {
                                            item.put("initial", Obj.get("initial").toString());
                                        } else {
                                            item.put("initial", "");
                                        }

                                        ArrayAll.add(item);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (mAdapter == null) {
                    mAdapter = new CouponAdapter(ArrayAll);
                    list_All.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        // After 3000 ms on the main thread, a background refresh starts if the
        // MyActivity.gv.ALLACTIVITY flag is still false and the screen is active: the flag is set,
        // bln_Continue is set, and request_Coupon runs. onTaskDone then stores the category,
        // chains request_listAll, and rebuilds the list. A runnable is posted on every call that
        // gets this far, but once one of them sets the flag the others do nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MyActivity.gv.ALLACTIVITY == false) {
                    if (bln_Active) {
                        MyActivity.gv.ALLACTIVITY = true;
                        if (Globarvar.isConnect(AllActivity.this)) {
                            bln_Continue = true;
                            AllActivity.this.request_Coupon();
                            Log.d("DEBUG_ZR", "request Coupon");
                        }
                    }
                }
            }
        }, 3000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is kept in the static intINDEX and used for every lookup below.
        intINDEX = position;
        // The fields of the coupon opened before are dropped first.
        strTitle = strImage = strParent = strCouponTitle = strTime = strDescription = strTnC = strDownload = strPrefix = strDPromoID = strInitial = strNumber = strDate = "";

        if (et_Search.getText().toString().length() > 0) {
            // Each static field is overwritten only when the new value is non-empty. An empty
            // value leaves it empty, so the detail screen keeps its layout text there.
            if (!ArrayAll_Search.get(intINDEX).get("Category").toString().equals("")) {
                strTitle = ArrayAll_Search.get(intINDEX).get("Category").toString();
            }

            if (!ArrayAll_Search.get(intINDEX).get("couponImage").toString().equals("")) {
                strImage = ArrayAll_Search.get(intINDEX).get("couponImage").toString();
            }

            if (!ArrayAll_Search.get(intINDEX).get("parent").toString().equals("")) {
                strParent = ArrayAll_Search.get(intINDEX).get("parent").toString();
            }

            if (!ArrayAll_Search.get(intINDEX).get("couponTitle").toString().equals("")) {
                strCouponTitle = ArrayAll_Search.get(intINDEX).get("couponTitle").toString();
            }

            if (!ArrayAll_Search.get(intINDEX).get("couponStart").toString().equals("") &&
                    !ArrayAll_Search.get(intINDEX).get("couponEnd").toString().equals("")) {
                // Both dates must be present; the result reads "<start> - <end>", using the
                // reformatted dates.
                strTime = ArrayAll_Search.get(intINDEX).get("couponStart").toString() + " - " + ArrayAll_Search.get(intINDEX).get("couponEnd").toString();
            }

            if (!ArrayAll_Search.get(intINDEX).get("couponDescription").toString().equals("")) {
                strDescription = ArrayAll_Search.get(intINDEX).get("couponDescription").toString();
            }

            if (!ArrayAll_Search.get(intINDEX).get("couponTermsConditions").toString().equals("")) {
                strTnC = ArrayAll_Search.get(intINDEX).get("couponTermsConditions").toString();
            }

            if (!ArrayAll_Search.get(intINDEX).get("downloaded").toString().equals("")) {
                strDownload = ArrayAll_Search.get(intINDEX).get("downloaded").toString();
            }

            if (!ArrayAll_Search.get(intINDEX).get("prefix").toString().equals("")) {
                strPrefix = ArrayAll_Search.get(intINDEX).get("prefix").toString();
            }

            if (!ArrayAll_Search.get(intINDEX).get("promo_id").toString().equals("")) {
                strDPromoID = ArrayAll_Search.get(intINDEX).get("promo_id").toString();
            }

            if (!ArrayAll_Search.get(intINDEX).get("initial").toString().equals("")) {
                strInitial = ArrayAll_Search.get(intINDEX).get("initial").toString();
            }

            // The coupon number joins fixed and stored parts with dashes: prefix "A", initial "B",
            // code "12" and random_code "X9" give "M-A-B-12-X9". Unlike the fields above, it is
            // built even when some parts are empty.
            if (strModule.equals("My e-coupons")) {
                strNumber = "M-" +
                        ArrayAll_Search.get(intINDEX).get("prefix").toString() + "-" +
                        ArrayAll_Search.get(intINDEX).get("initial").toString() + "-" +
                        ArrayAll_Search.get(intINDEX).get("code").toString() + "-" +
                        ArrayAll_Search.get(intINDEX).get("random_code").toString();

                strDate = ArrayAll_Search.get(intINDEX).get("updated_at").toString();
            }
        } else {
            // Without search text, the same copying reads ArrayAll at the tapped position.
            if (!ArrayAll.get(intINDEX).get("Category").toString().equals("")) {
                strTitle = ArrayAll.get(intINDEX).get("Category").toString();
            }

            if (!ArrayAll.get(intINDEX).get("couponImage").toString().equals("")) {
                strImage = ArrayAll.get(intINDEX).get("couponImage").toString();
            }

            if (!ArrayAll.get(intINDEX).get("parent").toString().equals("")) {
                strParent = ArrayAll.get(intINDEX).get("parent").toString();
            }

            if (!ArrayAll.get(intINDEX).get("couponTitle").toString().equals("")) {
                strCouponTitle = ArrayAll.get(intINDEX).get("couponTitle").toString();
            }

            if (!ArrayAll.get(intINDEX).get("couponStart").toString().equals("") &&
                    !ArrayAll.get(intINDEX).get("couponEnd").toString().equals("")) {
                strTime = ArrayAll.get(intINDEX).get("couponStart").toString() + " - " + ArrayAll.get(intINDEX).get("couponEnd").toString();
            }

            if (!ArrayAll.get(intINDEX).get("couponDescription").toString().equals("")) {
                strDescription = ArrayAll.get(intINDEX).get("couponDescription").toString();
            }

            if (!ArrayAll.get(intINDEX).get("couponTermsConditions").toString().equals("")) {
                strTnC = ArrayAll.get(intINDEX).get("couponTermsConditions").toString();
            }

            if (!ArrayAll.get(intINDEX).get("downloaded").toString().equals("")) {
                strDownload = ArrayAll.get(intINDEX).get("downloaded").toString();
            }

            if (!ArrayAll.get(intINDEX).get("prefix").toString().equals("")) {
                strPrefix = ArrayAll.get(intINDEX).get("prefix").toString();
            }

            if (!ArrayAll.get(intINDEX).get("promo_id").toString().equals("")) {
                strDPromoID = ArrayAll.get(intINDEX).get("promo_id").toString();
            }

            if (!ArrayAll.get(intINDEX).get("initial").toString().equals("")) {
                strInitial = ArrayAll.get(intINDEX).get("initial").toString();
            }

            if (strModule.equals("My e-coupons")) {
                strNumber = "M-" +
                        ArrayAll.get(intINDEX).get("prefix").toString() + "-" +
                        ArrayAll.get(intINDEX).get("initial").toString() + "-" +
                        ArrayAll.get(intINDEX).get("code").toString() + "-" +
                        ArrayAll.get(intINDEX).get("random_code").toString();

                strDate = ArrayAll.get(intINDEX).get("updated_at").toString();
            }
        }

        // The detail screen slides in from the right; Exit_Activity plays the reverse slide when
        // this screen closes.
        startActivity(new Intent(this, eCouponContentActivity.class));
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

    }

    @Override
    public void onClick(View v) {
        // The loading overlay is also routed here but has no case, so a tap on it does nothing.
        switch (v.getId()) {
            case R.id.img_back:
                Exit_Activity();
                break;
            case R.id.img_home:
                // Home first clicks eCouponActivity's static back button, when that screen is open,
                // and then finishes this screen, so both screens close.
                if (eCouponActivity.img_back != null) eCouponActivity.img_back.performClick();
                Exit_Activity();
                break;
            case R.id.tv_All:
                // Only redraws the current rows; it loads nothing.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.tv_Click:
                // Reruns the whole load, including a fetch when either cache is empty.
                processData();
                break;
        }
    }

    @Override
    protected void onStop() {
        // Clearing the flag keeps a pending delayed refresh from sending requests while the screen
        // is stopped.
        super.onStop();

        bln_Active = false;
    }

    @Override
    protected void onResume() {
        // Every return to this screen rebuilds the list from the caches, so coupons removed or
        // added while away appear here.
        super.onResume();

        // Set before processData so the delayed refresh it schedules is allowed to run.
        bln_Active = true;

        processData();

        // Redraws once more after processData has bound or refreshed the adapter.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            if (et_Search.getText().toString().length() > 0) {
                // Clearing the text fires afterTextChanged, which hides the keyboard and binds a
                // new adapter over ArrayAll before the rebuild.
                et_Search.setText("");
                processData();
            } else {
                Exit_Activity();
            }

            return true;
        }

        // Other keys are reported as not handled; super.onKeyDown is not called.
        return false;
    }

    /**
     * Closes the screen with the slide-right animation, the reverse of the one used when opening
     * the detail screen.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Converts density-independent pixels to pixels for this display and truncates the result; for
     * example 90 dp at density 1.5 gives 135 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Draws each coupon row from the list it was built with. getView reads couponImage,
     * ribbonImage, downloaded, couponTitle, couponShortDescription, couponStart and couponEnd, and
     * calls toString on each, so every row must hold all of these keys.
     */
    private class CouponAdapter extends BaseAdapter {

        private ArrayList<HashMap> items;
        /**
         * The inflater is fetched once when the adapter is created, from this activity's context.
         */
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public CouponAdapter(ArrayList<HashMap> data) {
            // Keeps a reference to the caller's list, not a copy, so clearing and refilling
            // ArrayAll followed by notifyDataSetChanged is enough to show new rows.
            this.items = data;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map; the tap handler reads the lists
            // by position, not through getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so nothing here can tell rows apart by id.
            return 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated only when there is no recycled view to reuse.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.list_coupon, null);

            // A fresh holder is filled on every call and stored as the tag; it is not read back
            // from a recycled view.
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.img_picture = (ImageView) convertView.findViewById(R.id.img_picture);

            viewHolder.rl_Ribbon = (RelativeLayout) convertView.findViewById(R.id.rl_Ribbon);

            viewHolder.tv_Ribbon = (TextView) convertView.findViewById(R.id.tv_Ribbon);
            viewHolder.tv_Title = (TextView) convertView.findViewById(R.id.tv_Title);
            viewHolder.tv_Description = (TextView) convertView.findViewById(R.id.tv_Description);
            viewHolder.tv_Time = (TextView) convertView.findViewById(R.id.tv_Time);

            convertView.setTag(viewHolder);

            if (viewHolder.img_picture != null) {
                // A row with an image URL hands it to Globarvar.downloadImage for this view; a row
                // without one shows the placeholder drawable.
                if (!items.get(position).get("couponImage").toString().equals("")) {
                    Globarvar.downloadImage(AllActivity.this, items.get(position).get("couponImage").toString(), viewHolder.img_picture, true);
                } else {
                    // From Lollipop onward the themed getDrawable overload is used; older versions
                    // use the overload without a theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        viewHolder.img_picture.setImageDrawable(AllActivity.this.getResources().getDrawable(R.drawable.image_placeholder, AllActivity.this.getApplicationContext().getTheme()));
                    }else{
                        viewHolder.img_picture.setImageDrawable(AllActivity.this.getResources().getDrawable(R.drawable.image_placeholder));
                    }
                }
            }

            // The ribbon background is loaded only for rows with a ribbon image. The "Downloaded
            // N" text is written only when a download count is also present. A recycled row first
            // drops the ribbon and text of the coupon it showed before.
            if (viewHolder.rl_Ribbon != null) {
                viewHolder.rl_Ribbon.setBackgroundResource(0);
                if (viewHolder.tv_Ribbon != null) viewHolder.tv_Ribbon.setText("");
                if (!items.get(position).get("ribbonImage").toString().equals("")) {
                    Globarvar.downloadTarget(AllActivity.this, items.get(position).get("ribbonImage").toString(), viewHolder.rl_Ribbon);
                    if (viewHolder.tv_Ribbon != null) {
                        if (!items.get(position).get("downloaded").toString().equals("")) {
                            viewHolder.tv_Ribbon.setText("Downloaded " + items.get(position).get("downloaded").toString());
                        }
                    }
                }
            }

            if (viewHolder.tv_Title != null) {
                // Empty titles and descriptions are set to "" explicitly, so a recycled row never
                // keeps the text of the coupon it showed before.
                if (!items.get(position).get("couponTitle").toString().equals("")) {
                    viewHolder.tv_Title.setText(items.get(position).get("couponTitle").toString());
                } else {
                    viewHolder.tv_Title.setText("");
                }
            }

            if (viewHolder.tv_Description != null) {
                if (!items.get(position).get("couponShortDescription").toString().equals("")) {
                    viewHolder.tv_Description.setText(items.get(position).get("couponShortDescription").toString());
                } else {
                    viewHolder.tv_Description.setText("");
                }
            }

            if (viewHolder.tv_Time != null) {
                // Validity shows only when both dates are present, as a black "Validity : " label
                // followed by "<start> - <end>" in blue (#007EFA). Otherwise the text is cleared.
                if (!items.get(position).get("couponStart").toString().equals("") &&
                        !items.get(position).get("couponEnd").toString().equals("")) {
                    viewHolder.tv_Time.setText(Html.fromHtml("<font color='#000000'>Validity : </font>" +
                            "<font color='#007EFA'>" + items.get(position).get("couponStart").toString() + " - " + items.get(position).get("couponEnd").toString() + "</font>"));
                } else {
                    viewHolder.tv_Time.setText("");
                }
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView img_picture;
            RelativeLayout rl_Ribbon;
            TextView tv_Ribbon;
            TextView tv_Title;
            TextView tv_Description;
            TextView tv_Time;
        }
    }

    @Override
    public void onTaskDone(String tag, String response) {
        // Every response hides the loading overlay first. That includes the redeem call, whose tag
        // matches neither branch below, so its answer is otherwise ignored.
        dismissLoading();
        Log.d("DEBUG_ZR", "onTaskDone " + tag +","+ response);

        // A category response is stored first. It then either chains the list request, when the
        // delayed refresh set bln_Continue and a connection exists, or rebuilds the list from the
        // caches right away.
        if (tag.equals(Globarvar.Coupon_Category)) {
            Globarvar.updateSharedPreferences(Globarvar.Coupon_Category, response);

            if (bln_Continue) {
                bln_Continue = false;
                if (Globarvar.isConnect(AllActivity.this)) {
                    request_listAll();
                } else {
                    processData();
                }
            } else {
                processData();
            }
        } else if (tag.equals(Globarvar.listAll)) {
            // A list response is stored and the list is rebuilt at once, which completes the first
            // load when the category cache already holds data.
            Globarvar.updateSharedPreferences(Globarvar.listAll, response);

            processData();
        }
    }

    @Override
    public void onError(String tag, String errorCode) {

        dismissLoading();

        if (errorCode.equals("500")) {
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
        } else {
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

    /**
     * Only switches from GONE to VISIBLE, so an overlay that is already showing or INVISIBLE is
     * left as it is. The null check covers calls made before init has found the view.
     */
    private void showLoading() {
        if (rl_Loading != null) {
            if (rl_Loading.getVisibility() == View.GONE) {
                rl_Loading.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only switches from VISIBLE to GONE, so calling it when no request showed the overlay has no
     * effect.
     */
    private void dismissLoading() {
        if (rl_Loading != null) {
            if (rl_Loading.getVisibility() == View.VISIBLE) {
                rl_Loading.setVisibility(View.GONE);
            }
        }
    }
}
