/*
 * Shows points of interest from a cached "POI" JSON response in two ways: as red, blue and green
 * map markers within a chosen radius of the device, and as a category grid that leads to lists and
 * a shared detail page. getAllList sorts the cache into 23 subcategory buckets of "^^^"-joined
 * strings for the grid and lists. getMapMarker, started on a background thread by processMap,
 * rebuilds per-category vectors and posts marker creation to the UI thread. The cache is refreshed
 * by requestProtocol_poi, and onTaskDone stores the reply under "POI" and reruns both builders. A
 * location fix from getGps_current, reached through onMapReady or checkGPS, sets the centre that
 * checkDistance measures from, and no markers are placed while that centre is 0,0. Screens are
 * RelativeLayouts switched between visible and gone. Fields such as str_latidute, currentposition
 * and map_clickModule carry the chosen place from a list row or marker to the detail page's
 * buttons.
 */
package com.galvitia.penangtourism;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import api.GPSTracker;

import com.galvitia.penangtourism.eCoupon.AllActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Globarvar;
import utils.ZRService;

/**
 * Serves as the click listener for the radius panel, direction, coupon and settings views, as the
 * map-ready callback for the fragment found in init, and as the listener that receives ZRService
 * results in onTaskDone and onError.
 */
public class WhatsnearbyActivity extends FragmentActivity implements View.OnClickListener,OnMapReadyCallback,ZRService.OnTaskDoneListener{
	private FusedLocationProviderClient fusedLocationClient;
	private SupportMapFragment fragment;
	/**
	 * Rows of the list page. getList_v2 clears and refills this list for each chosen subcategory,
	 * and the adapter holds this same list, so the list reflects whatever the last getList_v2 call
	 * loaded.
	 */
	ArrayList<ProductItem> arrayList = new ArrayList<ProductItem>();
	private ImageView img_directions,img_Settings;
	private RelativeLayout rl_Loading;
	private Button btn_eCoupon,btn_Direction;
	private LinearLayout ll_5,ll_10,ll_15,ll_withCoupon;
	private RelativeLayout rl_Radius;
	private RadioButton rb_5,rb_10,rb_15;
	private TextView tv_bot_explore,tv_bot_discover,tv_bot_indulge,tv_bot_discover_list,tv_bot_indulge_list,tv_bot_explore_list,tv_5,tv_10,tv_15;
	private TextView tv_CurrentRadius;

	ProgressDialog dialog;
	LocationManager locationManager;

	/**
	 * Main-category names that getAllList compares against element 0 of each record's split
	 * Category. A record whose category differs in case or spelling lands in no bucket and never
	 * appears in the lists.
	 */
	private String str_discover = "Discover", str_indulge = "Indulge",
			str_explore = "Explore";
	boolean run = false;
	private int fileSize = 0;
	private int maxSize = 0;
	private String module = "";
	private String bottom = "";
	/**
	 * Whether each category's markers are shown. The bottom map tabs flip these flags, and
	 * getMapMarker reapplies them after every rebuild, so a category hidden by the user stays
	 * hidden when the radius changes.
	 */
	boolean isDiscover = true;
	boolean isIndulge = true;
	boolean isExplore = true;

	/**
	 * Centre for the radius filter, set only by getGps_current. Both values stay 0 until a fix
	 * arrives, and checkDistance treats 0,0 as no fix, so no place markers are added before then.
	 */
	private double cur_latidute = 0;
	private double cur_longtidute = 0;

	private WebView webView;

	/**
	 * Details of the place now on the detail page, copied there by the list path and the marker
	 * path. The direction dialog and the email, call and website taps read these strings rather
	 * than the text views.
	 */
	String str_latidute = "";
	String str_longitude = "";
	String str_email = "";
	String str_website = "";
	String str_contact = "";
	String str_ecoupon_id = "";

	/**
	 * Category of the last tapped marker, "Discover", "Indulge" or "Explore". Together with
	 * currentposition it selects the vector entry that the popup tap shows on the detail page.
	 */
	String map_clickModule = "";

	/**
	 * Index into vector_discover, vector_indulge or vector_explore, parsed from the tapped
	 * marker's title; for example "Explore:3" gives 3.
	 */
	int currentposition = 0;

	/**
	 * Markers actually placed on the map for each category, used only to show or hide them. They
	 * hold only places inside the radius, so their indices do not line up with the record vectors
	 * below.
	 */
	Vector<Marker> marker_discover = new Vector<Marker>();
	Vector<Marker> marker_indulge = new Vector<Marker>();
	Vector<Marker> marker_explore = new Vector<Marker>();

	/**
	 * Per-category records built by getMapMarker, each an inner Vector with the 17 fixed indices
	 * listed there. They are replaced whole on the UI thread at each rebuild and are read by the
	 * marker click handlers and the popup tap.
	 */
	Vector<Vector> vector_discover = new Vector<Vector>();
	Vector<Vector> vector_indulge = new Vector<Vector>();
	Vector<Vector> vector_explore = new Vector<Vector>();

	/**
	 * 23 buckets, one per subcategory button, filled by getAllList. A bucket's index equals the
	 * first argument that the grid's click handlers pass to getList_v2.
	 */
	Vector<Vector> vector_allInformation;
	/**
	 * True while the detail page was opened from a map marker, so img_back4 and back() return to
	 * the map instead of the list. Both clear it when they make that return.
	 */
	boolean isFirstMapPage = false;

	/**
	 * Static, so it is shared by every instance of this activity, and onMapReady overwrites it.
	 * getGps_current and onTaskDone check it for null before use.
	 */
	public static GoogleMap map = null;

	Timer timer = new Timer();
	private int POSITION = -1;

	/**
	 * Radius in metres passed to checkDistance: 5000, 10000 or 15000, matching a stored
	 * CURRENT_RADIUS of 5KM, 10KM or 15KM. The field default of 5000 stays when the stored value
	 * is none of these.
	 */
	private int METER = 5000;

	/**
	 * Provider states last read by checkGPS. A flag keeps its previous value if its provider check
	 * throws.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;

	/**
	 * True only when the activity is started with module "whatsNearby". checkGPS does nothing
	 * while it is false, so the guide entry never prompts for location or asks for a fix there.
	 */
	boolean bln_FirstPage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whatsnearby);
		// init runs first because getAllList may call showLoading, which needs rl_Loading from
		// init. getAllList creates the buckets that the grid handlers set up in init read, and it
		// runs before any tap can arrive.
		init();

		getAllList();

		MyActivity.gv.sendAnalyticsTracker(this, "Nearby");
	}

	@Override
	public void onClick(View v) {
		// Shared handler for the views whose listener is set to this activity in init; each case
		// is keyed by view id.
		switch (v.getId()) {

			case R.id.btn_Direction:
				// Routes to the img_directions case so both buttons show the same navigation
				// dialog. performClick runs the listener even while setCouponButtons has hidden
				// img_directions.
				img_directions.performClick();
				break;

			// str_ecoupon_id is the id of the place on the detail page, set by setCouponButtons.
			// This button is visible only when that id matched a coupon.
			case R.id.btn_eCoupon:

				// The listAll entry is read from shared preferences. An empty value skips the
				// search, and the tap then does nothing.
				if(!Globarvar.sharedPreferences.getString(Globarvar.listAll, "").toString().equals(""))
				{
					String response = Globarvar.sharedPreferences.getString(Globarvar.listAll, "").toString();
					try
					{
						JSONObject all = new JSONObject(response);
						JSONArray array = new JSONArray(all.get("Data").toString());
						// The first entry whose non-empty link_id equals str_ecoupon_id opens
						// AllActivity with that id as LINK_ID, and break stops the scan so only
						// one screen opens. Entries without a link_id, or with an empty one, are
						// skipped, so an empty str_ecoupon_id never matches.
						for(int i = 0 ; i < array.length() ; i++)
						{
							JSONObject json = new JSONObject(array.getJSONObject(i).toString());
							if(json.has("link_id") && json.get("link_id").toString().length() > 0)
							{
								if(json.get("link_id").toString().equals(str_ecoupon_id))
								{
									Log.d("PGT", json.get("link_id").toString());
									Intent intent = new Intent(this, AllActivity.class);
									intent.putExtra("NAME", "All");
									Bundle bundle = new Bundle();
									bundle.putString("LINK_ID", json.get("link_id").toString());
									intent.putExtras(bundle);
						        	startActivity(intent);
									break;
								}
							}
						}
					}
					catch(Exception e)
					{
						// A cache that fails to parse, for example one without Data, is logged,
						// and the tap leaves the screen unchanged.
						e.printStackTrace();
					}
				}

				break;

			case R.id.img_Settings:

				// Opens the radius panel only when it is hidden; it is hidden again through the
				// rl_Radius case or a radius choice. The radios mirror the stored value: "10KM"
				// checks rb_10 and bolds tv_10. Any other stored value leaves the radios and text
				// as they were.
				if(rl_Radius.getVisibility() == View.GONE)
				{
					rl_Radius.setVisibility(View.VISIBLE);

					String current_radius = Globarvar.sharedPreferences.getString("CURRENT_RADIUS", "");

					tv_CurrentRadius.setText("Current Radius : "+current_radius);

					if(current_radius.equals("5KM"))
					{
						rb_5.setChecked(true);
						rb_10.setChecked(false);
						rb_15.setChecked(false);

						tv_5.setTypeface(null,Typeface.BOLD);
						tv_10.setTypeface(null,Typeface.NORMAL);
						tv_15.setTypeface(null,Typeface.NORMAL);

					}
					else if(current_radius.equals("10KM"))
					{
						rb_5.setChecked(false);
						rb_10.setChecked(true);
						rb_15.setChecked(false);

						tv_5.setTypeface(null,Typeface.NORMAL);
						tv_10.setTypeface(null,Typeface.BOLD);
						tv_15.setTypeface(null,Typeface.NORMAL);
					}
					else if(current_radius.equals("15KM"))
					{
						rb_5.setChecked(false);
						rb_10.setChecked(false);
						rb_15.setChecked(true);

						tv_5.setTypeface(null,Typeface.NORMAL);
						tv_10.setTypeface(null,Typeface.NORMAL);
						tv_15.setTypeface(null,Typeface.BOLD);
					}
				}

				break;

			case R.id.img_directions:

				// Builds a two-item chooser whose adapter order fixes the which values in the
				// handler below: 0 for the Google Maps entry and 1 for Waze.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Navigation");

				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
						this, android.R.layout.select_dialog_item);
				arrayAdapter.add("Google Map");

				arrayAdapter.add("Waze");

				builder.setNegativeButton("cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				builder.setAdapter(arrayAdapter,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {

									case 0:

										try {

											// With str_latidute "5.41" and str_longitude "100.33",
											// the URI is google.navigation:q=5.41,100.33. If no
											// installed app handles it, startActivity throws
											// ActivityNotFoundException and the Play Store page
											// for Google Maps opens instead.
											String url = "google.navigation:q=" + str_latidute + ","
													+ str_longitude;

											Uri uri = Uri.parse(url);
											Intent intent = new Intent(
													Intent.ACTION_VIEW, uri);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										} catch (ActivityNotFoundException ex) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id=com.google.android.apps.maps"));
											startActivity(intent);
										}

										break;

									case 1:

										try {
											String url = "waze://?ll=" + str_latidute
													+ "," + str_longitude
													+ "&navigate=yes";
											Intent intent = new Intent(
													Intent.ACTION_VIEW, Uri.parse(url));
											startActivity(intent);
										} catch (ActivityNotFoundException ex) {
											// If Waze is not installed, open it in
											// Google Play:
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id=com.waze"));
											startActivity(intent);
										}

										break;

								}

							}
						});
				builder.show();

				break;

			case R.id.ll_5:

				// Each radius option saves its label, updates the radios and bold text, closes the
				// panel, sets METER and reruns processMap, so the markers are rebuilt with the new
				// cutoff. Picking 5KM keeps places strictly under 5000 m from the fix.
				Globarvar.updateSharedPreferences("CURRENT_RADIUS", "5KM");

				rb_5.setChecked(true);
				rb_10.setChecked(false);
				rb_15.setChecked(false);

				tv_5.setTypeface(null,Typeface.BOLD);
				tv_10.setTypeface(null,Typeface.NORMAL);
				tv_15.setTypeface(null,Typeface.NORMAL);

				rl_Radius.setVisibility(View.GONE);

				METER = 5000;

				processMap();

				break;

			// Same steps as the 5KM case, with a cutoff of 10000 m.
			case R.id.ll_10:

				Globarvar.updateSharedPreferences("CURRENT_RADIUS", "10KM");

				rb_5.setChecked(false);
				rb_10.setChecked(true);
				rb_15.setChecked(false);

				tv_5.setTypeface(null,Typeface.NORMAL);
				tv_10.setTypeface(null,Typeface.BOLD);
				tv_15.setTypeface(null,Typeface.NORMAL);

				rl_Radius.setVisibility(View.GONE);

				METER = 10000;

				processMap();

				break;

			// Same steps again, with a cutoff of 15000 m, the widest choice offered.
			case R.id.ll_15:

				Globarvar.updateSharedPreferences("CURRENT_RADIUS", "15KM");

				rb_5.setChecked(false);
				rb_10.setChecked(false);
				rb_15.setChecked(true);

				tv_5.setTypeface(null,Typeface.NORMAL);
				tv_10.setTypeface(null,Typeface.NORMAL);
				tv_15.setTypeface(null,Typeface.BOLD);

				rl_Radius.setVisibility(View.GONE);

				METER = 15000;

				processMap();

				break;

			case R.id.rl_Radius:
				// A tap on the panel's own area closes it. Taps on ll_5, ll_10 and ll_15 inside it
				// reach their own cases instead.
				if (rl_Radius.getVisibility() == View.VISIBLE) {
					rl_Radius.setVisibility(View.GONE);
				}
				break;

			default:
				break;
		}
	}

	private void checkGPS()
	{
		// Runs from onResume and from the provider-change receiver, and acts only on the map
		// entry.
		if(bln_FirstPage == true)
		{
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			try {
				gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// With both providers off, a non-cancelable dialog offers the location settings
			// screen. Coming back from settings resumes the activity, and onResume calls this
			// method again.
			if (!gps_enabled && !network_enabled) {
				// notify user

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage("To continue please turn on your location.");
				dialog.setCancelable(false);
				dialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								paramDialogInterface.dismiss();
								Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(myIntent);
							}
						});
				dialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								paramDialogInterface.dismiss();
							}
						});
				dialog.show();
			}
			else
			{
				// A fix is attempted only when both providers are on, after a 3000 ms delay. With
				// just one provider on, nothing happens here until a later provider change calls
				// this method again.
				if(gps_enabled && network_enabled)
				{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if(WhatsnearbyActivity.this != null)
							{
								getGps_current();
							}
						}

					}, 3000);
				}
			}
		}
	}


	/**
	 * Finds the views, sets the radius from preferences, starts loading the map and wires every
	 * click handler. The handlers read fields filled later, such as the buckets and the str_*
	 * values, so each acts on whatever data is present when it is tapped.
	 */
	private void init() {

		// The scaled button images are set before any of these views is shown.
		initPicture();

		rl_Loading = (RelativeLayout)findViewById(R.id.rl_Loading);
		rl_Loading.setOnClickListener(this);

		String current_radius = Globarvar.sharedPreferences.getString("CURRENT_RADIUS", "");

		// An empty CURRENT_RADIUS is treated as a first run and saved as 5KM, so the Settings
		// panel has a value to show and a radio to check.
		if(current_radius.equals(""))
		{
			Globarvar.updateSharedPreferences("CURRENT_RADIUS", "5KM");

			current_radius = "5KM";
		}

		// An unrecognised stored value leaves METER at its field default of 5000.
		if(current_radius.equals("5KM"))
		{
			METER = 5000;
		}
		else if(current_radius.equals("10KM"))
		{
			METER = 10000;
		}
		else if(current_radius.equals("15KM"))
		{
			METER = 15000;
		}

		// getMapAsync later calls onMapReady on this activity. If the layout has no such fragment,
		// onMapReady never runs and map keeps its previous value.
		SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		if (fragment != null) {
			fragment.getMapAsync(this);
		}

		webView = (WebView) findViewById(R.id.webview);

		tv_CurrentRadius = (TextView)findViewById(R.id.tv_CurrentRadius);

		tv_5 = (TextView)findViewById(R.id.tv_5);
		tv_10 = (TextView)findViewById(R.id.tv_10);
		tv_15 = (TextView)findViewById(R.id.tv_15);

		tv_bot_explore = (TextView) findViewById(R.id.tv_bot_explore);
		tv_bot_discover = (TextView) findViewById(R.id.tv_bot_discover);
		tv_bot_indulge = (TextView) findViewById(R.id.tv_bot_indulge);

		tv_bot_explore_list = (TextView) findViewById(R.id.tv_bot_explore_list);
		tv_bot_discover_list = (TextView) findViewById(R.id.tv_bot_discover_list);
		tv_bot_indulge_list = (TextView) findViewById(R.id.tv_bot_indulge_list);

		// module picks the starting page and bottom picks the starting tab of the category grid.
		// With no extras, the layout's default visibility is kept and bln_FirstPage stays false.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			module = extras.getString("module");
			bottom = extras.getString("bottom");

			// "whatsNearby" opens on the map and enables the location checks in checkGPS; "guide"
			// opens on the category grid and disables them.
			if (module.equals("whatsNearby")) {

				((RelativeLayout) findViewById(R.id.rl_firstpage))
						.setVisibility(View.VISIBLE);

				if(bln_FirstPage == false)
				{
					bln_FirstPage = true;
				}

			} else if (module.equals("guide")) {
				((RelativeLayout) findViewById(R.id.rl_firstpage))
						.setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.rl_secondpage))
						.setVisibility(View.VISIBLE);
				if(bln_FirstPage == true)
				{
					bln_FirstPage = false;
				}
			}

			// Each value applies the same three changes as the matching list tab: highlight,
			// visible scroll view and title. For example, "indulge" shows sv_indulge titled "Food
			// & Lifestyle".
			if (bottom.equals("discover")) {
				select_Bottom2("DISCOVER");
				((ScrollView) findViewById(R.id.sv_discover))
						.setVisibility(View.VISIBLE);
				((ScrollView) findViewById(R.id.sv_indulge))
						.setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.sv_explore))
						.setVisibility(View.GONE);

				((TextView) findViewById(R.id.text_tittle2)).setText("Culture & Heritage");

			} else if (bottom.equals("indulge")) {
				select_Bottom2("INDULGE");
				((ScrollView) findViewById(R.id.sv_discover))
						.setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.sv_indulge))
						.setVisibility(View.VISIBLE);
				((ScrollView) findViewById(R.id.sv_explore))
						.setVisibility(View.GONE);

				((TextView) findViewById(R.id.text_tittle2)).setText("Food & Lifestyle");

			} else if (bottom.equals("explore")) {
				select_Bottom2("EXPLORE");
				((ScrollView) findViewById(R.id.sv_discover))
						.setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.sv_indulge))
						.setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.sv_explore))
						.setVisibility(View.VISIBLE);

				((TextView) findViewById(R.id.text_tittle2)).setText("Nature & Adventure");

			}
		}

		Linkify.addLinks((TextView) findViewById(R.id.txt_website),
				Linkify.WEB_URLS);

		Linkify.addLinks((TextView) findViewById(R.id.txt_contact),
				Linkify.PHONE_NUMBERS);

		Linkify.addLinks((TextView) findViewById(R.id.txt_email),
				Linkify.EMAIL_ADDRESSES);

		rl_Radius = (RelativeLayout)findViewById(R.id.rl_Radius);

		ll_withCoupon = (LinearLayout)findViewById(R.id.ll_withCoupon);
		ll_5 = (LinearLayout)findViewById(R.id.ll_5);
		ll_10 = (LinearLayout)findViewById(R.id.ll_10);
		ll_15 = (LinearLayout)findViewById(R.id.ll_15);

		rb_5 = (RadioButton)findViewById(R.id.rb_5);
		rb_5.setActivated(false);
		rb_10 = (RadioButton)findViewById(R.id.rb_10);
		rb_10.setActivated(false);
		rb_15 = (RadioButton)findViewById(R.id.rb_15);
		rb_15.setActivated(false);

		img_directions = (ImageView)findViewById(R.id.img_directions);
		img_Settings = (ImageView)findViewById(R.id.img_Settings);

		btn_eCoupon = (Button)findViewById(R.id.btn_eCoupon);
		btn_Direction = (Button)findViewById(R.id.btn_Direction);

		// These views route to onClick above, which tells them apart by view id.
		ll_5.setOnClickListener(this);
		ll_10.setOnClickListener(this);
		ll_15.setOnClickListener(this);

		rl_Radius.setOnClickListener(this);
		img_directions.setOnClickListener(this);
		img_Settings.setOnClickListener(this);

		btn_eCoupon.setOnClickListener(this);
		btn_Direction.setOnClickListener(this);

		((ImageView) findViewById(R.id.image_right)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((RelativeLayout) findViewById(R.id.rl_tutorial)).setVisibility(View.GONE);
				MyActivity.gv.savetutorial("yes");
			}
		});


		((ImageView) findViewById(R.id.img_info)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		((RelativeLayout) findViewById(R.id.rl_tutorial)).setOnClickListener(new View.OnClickListener() {

			// The empty handler makes the overlay clickable, so taps on it are consumed instead of
			// reaching the views underneath.
			@Override
			public void onClick(View v) {

			}
		});

		((ImageView) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves the activity with the slide-right transition. overridePendingTransition
				// has to follow finish directly to apply to this exit.
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		});

		((ImageView) findViewById(R.id.img_back2))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.anim.slide_right_in,
								R.anim.slide_right_out);
					}
				});

		((ImageView) findViewById(R.id.img_back3))
				.setOnClickListener(new View.OnClickListener() {

					// Goes from the list page back to the category grid.
					@Override
					public void onClick(View v) {
						((RelativeLayout) findViewById(R.id.rl_thirdpage))
								.setVisibility(View.GONE);
						((RelativeLayout) findViewById(R.id.rl_secondpage))
								.setVisibility(View.VISIBLE);
					}
				});

		((ImageView) findViewById(R.id.img_back4))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The detail page returns to the page it was opened from: the map when the
						// marker path set isFirstMapPage, otherwise the list.
						if (isFirstMapPage) {
							((RelativeLayout) findViewById(R.id.rl_firstpage))
									.setVisibility(View.VISIBLE);
							((RelativeLayout) findViewById(R.id.rl_fourpage))
									.setVisibility(View.GONE);
							isFirstMapPage = false;
						} else {
							((RelativeLayout) findViewById(R.id.rl_thirdpage))
									.setVisibility(View.VISIBLE);
							((RelativeLayout) findViewById(R.id.rl_fourpage))
									.setVisibility(View.GONE);
						}

					}
				});

		((ImageView) findViewById(R.id.img_home3))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Runs the click handler of MyActivity's static txt_home view before this
						// screen closes.
						MyActivity.txt_home.performClick();
						finish();
						overridePendingTransition(R.anim.slide_right_in,
								R.anim.slide_right_out);
					}
				});

		((ImageView) findViewById(R.id.img_home4))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MyActivity.txt_home.performClick();
						finish();
						overridePendingTransition(R.anim.slide_right_in,
								R.anim.slide_right_out);
					}
				});

		((ImageView) findViewById(R.id.img_grey))
				.setOnClickListener(new View.OnClickListener() {

					// Dismisses the marker popup. The marker click handlers show rl_nextpage,
					// img_close and img_grey together, so all three are hidden together here.
					@Override
					public void onClick(View v) {
						((RelativeLayout) findViewById(R.id.rl_nextpage))
								.setVisibility(View.GONE);
						((ImageView) findViewById(R.id.img_close))
								.setVisibility(View.GONE);
						((ImageView) findViewById(R.id.img_grey))
								.setVisibility(View.GONE);
					}
				});

		((ImageView) findViewById(R.id.img_close))
				.setOnClickListener(new View.OnClickListener() {

					// Same dismissal as the img_grey tap.
					@Override
					public void onClick(View v) {
						((RelativeLayout) findViewById(R.id.rl_nextpage))
								.setVisibility(View.GONE);
						((ImageView) findViewById(R.id.img_close))
								.setVisibility(View.GONE);
						((ImageView) findViewById(R.id.img_grey))
								.setVisibility(View.GONE);
					}
				});

		((RelativeLayout) findViewById(R.id.rl_nextpage))
				.setOnClickListener(new View.OnClickListener() {

					// Tapping the popup opens the detail page for the marker chosen by
					// map_clickModule and currentposition. Fields are blanked first, so a value
					// from a previous place never remains when the new place lacks it.
					@Override
					public void onClick(View v) {

						// =========== CLEAR PROJECT INFORMATION ============

						((TextView) findViewById(R.id.txt_descrip)).setText("");
						((TextView) findViewById(R.id.txt_price)).setText("");
						((TextView) findViewById(R.id.txt_operating)).setText("");
						((TextView) findViewById(R.id.txt_address)).setText("");
						((TextView) findViewById(R.id.txt_contact)).setText("");
						((TextView) findViewById(R.id.txt_email)).setText("");
						((TextView) findViewById(R.id.txt_website)).setText("");
						((ImageView) findViewById(R.id.img_des)).setImageBitmap(null);

						// =========== GET DATA FROM MARKER ============

						if (map_clickModule.equals("Discover")) {

							// Index 15 supplies the detail image and index 0 the title. Each
							// optional row below is shown only when its value is non-empty; for
							// example, an empty Price at index 8 hides rl_price entirely.
							if (!vector_discover.get(currentposition).get(15).toString().equals("")) {
								Globarvar.downloadImage(WhatsnearbyActivity.this, vector_discover.get(currentposition).get(15).toString(),((ImageView) findViewById(R.id.img_des)),false);
							}

							((TextView) findViewById(R.id.txt_tittle_des)).setText(vector_discover.get(currentposition).get(0).toString());

							if (!vector_discover.get(currentposition).get(3).toString().equals("")) {
								((TextView) findViewById(R.id.txt_descrip)).setText(vector_discover.get(currentposition).get(3).toString());
								((TextView) findViewById(R.id.txt_descrip)).setVisibility(View.VISIBLE);
							} else {
								((TextView) findViewById(R.id.txt_descrip)).setVisibility(View.GONE);
							}

							if (!vector_discover.get(currentposition).get(8).toString().equals("")) {
								((TextView) findViewById(R.id.txt_price)).setText(vector_discover.get(currentposition).get(8).toString());
								((RelativeLayout) findViewById(R.id.rl_price)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_price)).setVisibility(View.GONE);
							}

							if (!vector_discover.get(currentposition).get(5).toString().equals("")) {
								((TextView) findViewById(R.id.txt_operating)).setText(vector_discover.get(currentposition).get(5).toString());
								((RelativeLayout) findViewById(R.id.rl_operating)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_operating)).setVisibility(View.GONE);
							}

							if (!vector_discover.get(currentposition).get(6).toString().equals("")) {
								((TextView) findViewById(R.id.txt_address)).setText(vector_discover.get(currentposition).get(6).toString());
								((RelativeLayout) findViewById(R.id.rl_address)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_address)).setVisibility(View.GONE);
							}

							if (!vector_discover.get(currentposition).get(7).toString().equals("")) {
								((TextView) findViewById(R.id.txt_contact)).setText(vector_discover.get(currentposition).get(7).toString());
								((RelativeLayout) findViewById(R.id.rl_contact)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_contact)).setVisibility(View.GONE);
							}

							if (!vector_discover.get(currentposition).get(10).toString().equals("")) {
								((TextView) findViewById(R.id.txt_email)).setText(vector_discover.get(currentposition).get(10).toString());
								((RelativeLayout) findViewById(R.id.rl_email)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_email)).setVisibility(View.GONE);
							}

							if (!vector_discover.get(currentposition).get(11).toString().equals("")) {
								((TextView) findViewById(R.id.txt_website)).setText(vector_discover.get(currentposition).get(11).toString());
								((RelativeLayout) findViewById(R.id.rl_website)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_website)).setVisibility(View.GONE);
							}

							// Indices 12 and 13 become the navigation target, and indices 7, 10
							// and 11 the call, email and website targets. Index 16 is the id that
							// setCouponButtons matches against the coupon link_id values.
							str_latidute = vector_discover.get(currentposition).get(12).toString();
							str_longitude = vector_discover.get(currentposition).get(13).toString();
							str_email = vector_discover.get(currentposition).get(10).toString();
							str_website = vector_discover.get(currentposition).get(11).toString();
							str_contact = vector_discover.get(currentposition).get(7).toString();
							Log.d("DEBUG_ZR", str_contact);
							setCouponButtons(vector_discover.get(currentposition).get(16).toString());

							// Records that the detail page came from a marker, so img_back4 and
							// back() return to the map.
							isFirstMapPage = true;

							((TextView) findViewById(R.id.text_tittle4)).setText(vector_discover.get(currentposition).get(2).toString());

							MyActivity.gv.sendAnalyticsTracker(WhatsnearbyActivity.this, "Nearby : " + vector_discover.get(currentposition).get(0).toString());

							((RelativeLayout) findViewById(R.id.rl_fourpage)).setVisibility(View.VISIBLE);
							((RelativeLayout) findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);

						} else if (map_clickModule.equals("Indulge")) {

							// Same field mapping as the Discover branch, read from vector_indulge
							// at currentposition.
							if (!vector_indulge.get(currentposition).get(15).toString().equals("")) {
								Globarvar.downloadImage(WhatsnearbyActivity.this, vector_indulge.get(currentposition).get(15).toString(), ((ImageView) findViewById(R.id.img_des)), false);
							}

							((TextView) findViewById(R.id.txt_tittle_des)).setText(vector_indulge.get(currentposition).get(0).toString());

							if (!vector_indulge.get(currentposition).get(3).toString().equals("")) {
								((TextView) findViewById(R.id.txt_descrip)).setText(vector_indulge.get(currentposition).get(3).toString());
								((TextView) findViewById(R.id.txt_descrip)).setVisibility(View.VISIBLE);
							} else {
								((TextView) findViewById(R.id.txt_descrip)).setVisibility(View.GONE);
							}

							if (!vector_indulge.get(currentposition).get(8).toString().equals("")) {
								((TextView) findViewById(R.id.txt_price)).setText(vector_indulge.get(currentposition).get(8).toString());
								((RelativeLayout) findViewById(R.id.rl_price)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_price)).setVisibility(View.GONE);
							}

							if (!vector_indulge.get(currentposition).get(5).toString().equals("")) {
								((TextView) findViewById(R.id.txt_operating)).setText(vector_indulge.get(currentposition).get(5).toString());
								((RelativeLayout) findViewById(R.id.rl_operating)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_operating)).setVisibility(View.GONE);
							}

							if (!vector_indulge.get(currentposition).get(6).toString().equals("")) {
								((TextView) findViewById(R.id.txt_address)).setText(vector_indulge.get(currentposition).get(6).toString());
								((RelativeLayout) findViewById(R.id.rl_address)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_address)).setVisibility(View.GONE);
							}

							if (!vector_indulge.get(currentposition).get(7).toString().equals("")) {
								((TextView) findViewById(R.id.txt_contact)).setText(vector_indulge.get(currentposition).get(7).toString());
								((RelativeLayout) findViewById(R.id.rl_contact)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_contact)).setVisibility(View.GONE);
							}

							if (!vector_indulge.get(currentposition).get(10).toString().equals("")) {
								((TextView) findViewById(R.id.txt_email)).setText(vector_indulge.get(currentposition).get(10).toString());
								((RelativeLayout) findViewById(R.id.rl_email)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_email)).setVisibility(View.GONE);
							}

							if (!vector_indulge.get(currentposition).get(11).toString().equals("")) {
								((TextView) findViewById(R.id.txt_website)).setText(vector_indulge.get(currentposition).get(11).toString());
								((RelativeLayout) findViewById(R.id.rl_website)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_website)).setVisibility(View.GONE);
							}

							str_latidute = vector_indulge.get(currentposition).get(12).toString();
							str_longitude = vector_indulge.get(currentposition).get(13).toString();
							str_email = vector_indulge.get(currentposition).get(10).toString();
							str_website = vector_indulge.get(currentposition).get(11).toString();
							str_contact = vector_indulge.get(currentposition).get(7).toString();
							Log.d("DEBUG_ZR", str_contact);
							setCouponButtons(vector_indulge.get(currentposition).get(16).toString());

							isFirstMapPage = true;

							((TextView) findViewById(R.id.text_tittle4)).setText(vector_indulge.get(currentposition).get(2).toString());

							MyActivity.gv.sendAnalyticsTracker(WhatsnearbyActivity.this, "Nearby : " + vector_indulge.get(currentposition).get(0).toString());

							((RelativeLayout) findViewById(R.id.rl_fourpage)).setVisibility(View.VISIBLE);
							((RelativeLayout) findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);

						} else if (map_clickModule.equals("Explore")) {

							// Same field mapping again, read from vector_explore at
							// currentposition.
							if (!vector_explore.get(currentposition).get(15).toString().equals("")) {
								Globarvar.downloadImage(WhatsnearbyActivity.this, vector_explore.get(currentposition).get(15).toString(), ((ImageView) findViewById(R.id.img_des)), false);
							}

							((TextView) findViewById(R.id.txt_tittle_des)).setText(vector_explore.get(currentposition).get(0).toString());

							if (!vector_explore.get(currentposition).get(3).toString().equals("")) {
								((TextView) findViewById(R.id.txt_descrip)).setText(vector_explore.get(currentposition).get(3).toString());
								((TextView) findViewById(R.id.txt_descrip)).setVisibility(View.VISIBLE);
							} else {
								((TextView) findViewById(R.id.txt_descrip)).setVisibility(View.GONE);
							}

							if (!vector_explore.get(currentposition).get(8).toString().equals("")) {
								((TextView) findViewById(R.id.txt_price)).setText(vector_explore.get(currentposition).get(8).toString());
								((RelativeLayout) findViewById(R.id.rl_price)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_price)).setVisibility(View.GONE);
							}

							if (!vector_explore.get(currentposition).get(5).toString().equals("")) {
								((TextView) findViewById(R.id.txt_operating)).setText(vector_explore.get(currentposition).get(5).toString());
								((RelativeLayout) findViewById(R.id.rl_operating)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_operating)).setVisibility(View.GONE);
							}

							if (!vector_explore.get(currentposition).get(6).toString().equals("")) {
								((TextView) findViewById(R.id.txt_address)).setText(vector_explore.get(currentposition).get(6).toString());
								((RelativeLayout) findViewById(R.id.rl_address)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_address)).setVisibility(View.GONE);
							}

							if (!vector_explore.get(currentposition).get(7).toString().equals("")) {
								((TextView) findViewById(R.id.txt_contact)).setText(vector_explore.get(currentposition).get(7).toString());
								((RelativeLayout) findViewById(R.id.rl_contact)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_contact)).setVisibility(View.GONE);
							}

							if (!vector_explore.get(currentposition).get(10).toString().equals("")) {
								((TextView) findViewById(R.id.txt_email)).setText(vector_explore.get(currentposition).get(10).toString());
								((RelativeLayout) findViewById(R.id.rl_email)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_email)).setVisibility(View.GONE);
							}

							if (!vector_explore.get(currentposition).get(11).toString().equals("")) {
								((TextView) findViewById(R.id.txt_website)).setText(vector_explore.get(currentposition).get(11).toString());
								((RelativeLayout) findViewById(R.id.rl_website)).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout) findViewById(R.id.rl_website)).setVisibility(View.GONE);
							}

							str_latidute = vector_explore.get(currentposition).get(12).toString();
							str_longitude = vector_explore.get(currentposition).get(13).toString();
							str_email = vector_explore.get(currentposition).get(10).toString();
							str_website = vector_explore.get(currentposition).get(11).toString();
							str_contact = vector_explore.get(currentposition).get(7).toString();
							Log.d("DEBUG_ZR", str_contact);
							setCouponButtons(vector_explore.get(currentposition).get(16).toString());

							isFirstMapPage = true;

							((TextView) findViewById(R.id.text_tittle4)).setText(vector_explore.get(currentposition).get(2).toString());

							MyActivity.gv.sendAnalyticsTracker(WhatsnearbyActivity.this, "Nearby : " + vector_explore.get(currentposition).get(0).toString());

							((RelativeLayout) findViewById(R.id.rl_fourpage)).setVisibility(View.VISIBLE);
							((RelativeLayout) findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);
						}
					}
				});

		((TextView) findViewById(R.id.txt_email))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// Builds a mailto URI from str_email and lets the user pick the mail app
						// through the chooser.
						Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", str_email, null));
						intent.putExtra(Intent.EXTRA_TEXT, "");
						startActivity(Intent.createChooser(intent, "Send email..."));
					}
				});

		((TextView) findViewById(R.id.txt_contact))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						try {

							// Commas are checked before newlines. "04-111, 04-222" gives a
							// two-item dialog, and a value containing both separators is split on
							// commas only. A value with neither is dialled directly.
							if (str_contact.contains(",")) {
								String[] numbers = str_contact.split(",");
								// A final copy, so the anonymous listener can pick the tapped
								// entry by which.
								final String[] array_number = new String[numbers.length];

								for (int i = 0; i < numbers.length; i++) {
									array_number[i] = numbers[i];
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(
										WhatsnearbyActivity.this);
								// Only Cancel or a tapped number closes the dialog.
								builder.setCancelable(false);
								builder.setTitle("Call");
								builder.setItems(numbers,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog, int which) {
												dialog.dismiss();
												Intent intent;
												try {
													// The regex keeps digits, '+' and '|', so " 04-222"
													// becomes "04222", and any leading space left by the
													// split is dropped. ACTION_DIAL only opens the
													// dialer with the number filled in; no call is
													// placed without the user.
													intent = new Intent(
															Intent.ACTION_DIAL,
															Uri.parse("tel:"
																	+ array_number[which].replaceAll("[^0-9|\\+]",
																									 "")));
													WhatsnearbyActivity.this.startActivity(intent);
												} catch (Exception e) {
													e.printStackTrace();
												}

											}
										});
								builder.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										});
								android.app.AlertDialog alertDialog = builder.create();
								alertDialog.show();
							} else if (str_contact.contains("\n")) {

								// Same dialog as the comma case, with the numbers split on line
								// breaks.
								String[] numbers = str_contact.split("\n");
								final String[] array_number = new String[numbers.length];

								for (int i = 0; i < numbers.length; i++) {
									array_number[i] = numbers[i];
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(
										WhatsnearbyActivity.this);
								builder.setCancelable(false);
								builder.setTitle("Call");
								builder.setItems(numbers,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog, int which) {
												dialog.dismiss();
												Intent intent;
												try {
													intent = new Intent(
															Intent.ACTION_DIAL,
															Uri.parse("tel:"
																	+ array_number[which].replaceAll("[^0-9|\\+]",
																									 "")));
													WhatsnearbyActivity.this.startActivity(intent);
												} catch (Exception e) {
													e.printStackTrace();
												}

											}
										});
								builder.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										});
								android.app.AlertDialog alertDialog = builder.create();
								alertDialog.show();
							} else {
								// A single number is cleaned the same way; for example "+60 4-123
								// 4567" opens the dialer with +6041234567.
								Intent intent = new Intent(
										Intent.ACTION_DIAL,
										Uri.parse("tel:"
												+ str_contact
												.replaceAll("[^0-9|\\+]", "")));
								startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		((TextView) findViewById(R.id.txt_website))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						String path = str_website;

						if(path.indexOf("http://") > -1 || path.indexOf("https://") > -1) {
						}
						else {
							path = "http://"+str_website;
						}

						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(path));
						startActivity(i);
					}
				});

		((ImageView) findViewById(R.id.img_list))
				.setOnClickListener(new View.OnClickListener() {

					// Switches from the map page to the category grid.
					@Override
					public void onClick(View v) {

						((RelativeLayout) findViewById(R.id.rl_firstpage))
								.setVisibility(View.GONE);
						((RelativeLayout) findViewById(R.id.rl_secondpage))
								.setVisibility(View.VISIBLE);
					}
				});

		((ImageView) findViewById(R.id.img_locator))
				.setOnClickListener(new View.OnClickListener() {

					// Switches from the category grid back to the map page.
					@Override
					public void onClick(View v) {

						((RelativeLayout) findViewById(R.id.rl_firstpage))
								.setVisibility(View.VISIBLE);
						((RelativeLayout) findViewById(R.id.rl_secondpage))
								.setVisibility(View.GONE);
					}
				});

		tv_bot_discover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the flag and the marker visibility together, then recolours the
				// tab from the new flag. The first tap on a shown category hides its markers and
				// turns the label black and normal. The Indulge and Explore tabs below follow the
				// same steps.
				if (isDiscover) {
					showHideDiscover(false);
					isDiscover = false;
				} else {
					showHideDiscover(true);
					isDiscover = true;
				}
				select_Bottom("DISCOVER");
			}
		});

		tv_bot_indulge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isIndulge) {
					showHideIndulge(false);
					isIndulge = false;
				} else {
					showHideIndulge(true);
					isIndulge = true;
				}
				select_Bottom("INDULGE");
			}
		});

		tv_bot_explore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExplore) {
					showHideExplore(false);
					isExplore = false;
				} else {
					showHideExplore(true);
					isExplore = true;
				}
				select_Bottom("EXPLORE");
			}
		});

		tv_bot_discover_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The list tabs are exclusive: the chosen tab is highlighted, its scroll view
				// shown, the other two hidden, and the matching title set.
				select_Bottom2("DISCOVER");

				((ScrollView) findViewById(R.id.sv_indulge)).setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.sv_explore)).setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.sv_discover)).setVisibility(View.VISIBLE);

				((TextView) findViewById(R.id.text_tittle2)).setText("Culture & Heritage");
			}
		});

		tv_bot_indulge_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				select_Bottom2("INDULGE");

				((ScrollView) findViewById(R.id.sv_discover))
						.setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.sv_explore))
						.setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.sv_indulge))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.text_tittle2)).setText("Food & Lifestyle");

			}
		});

		tv_bot_explore_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				select_Bottom2("EXPLORE");

				((ScrollView) findViewById(R.id.sv_discover))
						.setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.sv_indulge))
						.setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.sv_explore))
						.setVisibility(View.VISIBLE);

				((TextView) findViewById(R.id.text_tittle2)).setText("Nature & Adventure");
			}

		});
		// =================== DISCOVER ===============================
		((ImageView) findViewById(R.id.img_bicycle)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The first argument is the bucket index in vector_allInformation that getAllList
				// fills for this subcategory. The second becomes the title on both the list and
				// the detail page.
				getList_v2(0, "Bicycle Rentals");
			}
		});

		((ImageView) findViewById(R.id.img_class)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(1, "Classes");
			}
		});
		((ImageView) findViewById(R.id.img_heritage)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(2, "Heritage");
			}
		});
		((ImageView) findViewById(R.id.img_makinggeorgetown)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// This title string equals the subcategory that getAllList compares when filling
				// bucket 3, so the list title and the bucket test agree.
				getList_v2(3, "Marking George Town");
			}
		});
		((ImageView) findViewById(R.id.img_museum)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(4, "Museum & Art Galleries");
			}
		});
		((ImageView) findViewById(R.id.img_placeofworship)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(5, "Places of Worship");
			}
		});
		((ImageView) findViewById(R.id.img_streetart)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(6, "Street Art");
			}
		});
		((ImageView) findViewById(R.id.img_tours_discover)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(7, "Tours");
			}
		});
		// ==================== INDULGE =============================
		((ImageView) findViewById(R.id.img_afterdark)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Indulge buckets run from 8 to 15.
				getList_v2(8, "After Dark");
			}
		});
		((ImageView) findViewById(R.id.img_bakeries)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(9, "Bakeries");
			}
		});
		((ImageView) findViewById(R.id.img_cruises)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(10, "Cruises");
			}
		});
		((ImageView) findViewById(R.id.img_entertainment)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(11, "Entertainment");
			}
		});
		((ImageView) findViewById(R.id.img_foodbeverage)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(12, "Food & Beverage");
			}
		});
		((ImageView) findViewById(R.id.img_shopping)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(13, "Shopping");
			}
		});
		((ImageView) findViewById(R.id.img_spas)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(14, "Spas & Massages");
			}
		});
		((ImageView) findViewById(R.id.img_tours_indulge)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(15, "Tours");
			}
		});
		// ====================== EXPLORE ===========================
		((ImageView) findViewById(R.id.img_balikpulao)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Explore buckets run from 16 to 22. The three Tours buttons use separate buckets
				// 7, 15 and 22, because getAllList matches the main category as well as the
				// subcategory.
				getList_v2(16, "Balik Pulau");
			}
		});
		((ImageView) findViewById(R.id.img_beaches)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(17, "Beaches");
			}
		});
		((ImageView) findViewById(R.id.img_nature)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(18, "Nature & Adventure");
			}
		});
		((ImageView) findViewById(R.id.img_publicparks)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getList_v2(19, "Public Parks & Gardens");
			}
		});
		((ImageView) findViewById(R.id.img_sport)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(20, "Sports & Recreation");
			}
		});
		((ImageView) findViewById(R.id.img_themedpark)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(21, "Themed Parks & Gardens");
			}
		});
		((ImageView) findViewById(R.id.img_tours_explore)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getList_v2(22, "Tours");
			}
		});

		((ListView) findViewById(R.id.listview))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
											int position, long id) {

						// The adapter holds arrayList, so position indexes the rows built by the
						// last getList_v2 call.
						ProductItem item = (ProductItem) ((ListView) findViewById(R.id.listview)).getAdapter().getItem(position);

						POSITION = position;

						// ===============checking coupon code===============

						setCouponButtons(item.ecoupon_id);

						// =========== CLEAR PROJECT INFORMATION ============

						((TextView) findViewById(R.id.txt_descrip)).setText("");
						((TextView) findViewById(R.id.txt_price)).setText("");
						((TextView) findViewById(R.id.txt_operating)).setText("");
						((TextView) findViewById(R.id.txt_address)).setText("");
						((TextView) findViewById(R.id.txt_contact)).setText("");
						((TextView) findViewById(R.id.txt_email)).setText("");
						((TextView) findViewById(R.id.txt_website)).setText("");
						((ImageView) findViewById(R.id.img_des)).setImageBitmap(null);

						// imageDesUrl holds field 13, the resized image, while the row thumbnail
						// uses field 14.
						if (!item.imageDesUrl.equals("")) {
							Globarvar.downloadImage(WhatsnearbyActivity.this, item.imageDesUrl,((ImageView) findViewById(R.id.img_des)),false);
						}

						((TextView) findViewById(R.id.txt_tittle_des)).setText(item.titte);

						if (!item.description.equals("")) {
							((TextView) findViewById(R.id.txt_descrip)).setText(item.description);
							((TextView) findViewById(R.id.txt_descrip)).setVisibility(View.VISIBLE);
						} else {
							((TextView) findViewById(R.id.txt_descrip)).setVisibility(View.GONE);
						}

						if (!item.price.equals("")) {
							((TextView) findViewById(R.id.txt_price)).setText(item.price);
							((RelativeLayout) findViewById(R.id.rl_price)).setVisibility(View.VISIBLE);
						} else {
							((RelativeLayout) findViewById(R.id.rl_price)).setVisibility(View.GONE);
						}

						if (!item.operating.equals("")) {
							((TextView) findViewById(R.id.txt_operating)).setText(item.operating);
							((RelativeLayout) findViewById(R.id.rl_operating)).setVisibility(View.VISIBLE);
						} else {
							((RelativeLayout) findViewById(R.id.rl_operating)).setVisibility(View.GONE);
						}

						if (!item.address.equals("")) {
							((TextView) findViewById(R.id.txt_address)).setText(item.address);
							((RelativeLayout) findViewById(R.id.rl_address)).setVisibility(View.VISIBLE);
						} else {
							((RelativeLayout) findViewById(R.id.rl_address)).setVisibility(View.GONE);
						}

						if (!item.contact.equals("")) {
							((TextView) findViewById(R.id.txt_contact)).setText(item.contact);
							((RelativeLayout) findViewById(R.id.rl_contact)).setVisibility(View.VISIBLE);
						} else {
							((RelativeLayout) findViewById(R.id.rl_contact)).setVisibility(View.GONE);
						}

						if (!item.email.equals("")) {
							((TextView) findViewById(R.id.txt_email)).setText(item.email);
							((RelativeLayout) findViewById(R.id.rl_email)).setVisibility(View.VISIBLE);
						} else {
							((RelativeLayout) findViewById(R.id.rl_email)).setVisibility(View.GONE);
						}

						if (!item.website.equals("")) {
							((TextView) findViewById(R.id.txt_website)).setText(item.website);
							((RelativeLayout) findViewById(R.id.rl_website)).setVisibility(View.VISIBLE);
						} else {
							((RelativeLayout) findViewById(R.id.rl_website)).setVisibility(View.GONE);
						}

						// Copied for the direction dialog and the email, call and website taps.
						// isFirstMapPage is not set on this path, so going back returns to the
						// list.
						str_latidute = item.latidute;
						str_longitude = item.longitude;
						str_email = item.email;
						str_website = item.website;
						str_contact = item.contact;
						Log.d("DEBUG_ZR", str_contact);

						MyActivity.gv.sendAnalyticsTracker(WhatsnearbyActivity.this, "Nearby : " + item.titte);

						((RelativeLayout) findViewById(R.id.rl_fourpage)).setVisibility(View.VISIBLE);
						((RelativeLayout) findViewById(R.id.rl_thirdpage)).setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Keeps the place's id for the coupon button and sets the detail page's buttons for it. Both
	 * detail paths, a list row and a map marker, call it.
	 */
	private void setCouponButtons(String ecoupon_id)
	{
		// Stored before the search so the eCoupon button can repeat the lookup with the same id.
		str_ecoupon_id = ecoupon_id;

		boolean bln_coupon = false;
		if(!Globarvar.sharedPreferences.getString(Globarvar.listAll, "").toString().equals(""))
		{
			String response = Globarvar.sharedPreferences.getString(Globarvar.listAll, "").toString();
			try
			{
				JSONObject all = new JSONObject(response);
				JSONArray array = new JSONArray(all.get("Data").toString());
				for(int i = 0 ; i < array.length() ; i++)
				{
					JSONObject json = new JSONObject(array.getJSONObject(i).toString());
					// Entries with an empty link_id are skipped, so an empty ecoupon_id never
					// counts as a match.
					if(json.has("link_id") && json.get("link_id").toString().length() > 0)
					{
						if(json.get("link_id").toString().equals(ecoupon_id))
						{
							bln_coupon = true;
							break;
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		// With a match, ll_withCoupon replaces the plain img_directions; otherwise img_directions
		// is shown and ll_withCoupon hidden. A cache that fails to parse counts as no match.
		if(bln_coupon == true)
		{
			img_directions.setVisibility(View.GONE);
			ll_withCoupon.setVisibility(View.VISIBLE);
		}
		else
		{
			ll_withCoupon.setVisibility(View.GONE);
			img_directions.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Parses on a new thread so the UI thread is not blocked. Each call starts its own thread, and
	 * each run ends by posting its marker set to the UI thread.
	 */
	private void processMap()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				getMapMarker();
			}

		}).start();
	}

	/**
	 * Each button bitmap is scaled to the full screen width with its aspect ratio kept. The height
	 * is computed in int as screenWidth*100*height/width, then divided by 100f and truncated. For
	 * a 1080 px screen and a 1000x333 source this gives 35964, then 359.64, then 359 px. The int
	 * product stays in range while screenWidth*100*height is below 2^31, which on a 1440 px screen
	 * holds for sources up to about 14,900 px tall.
	 */
	private void initPicture() {

		// =============== SCREEN SIZE ================

		Bitmap bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.discover_bicyclerentals_btn);
		int one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap_one,MyActivity.screenWidth, one_height, false);
		((ImageView) findViewById(R.id.img_bicycle)).setImageBitmap(bitmapResize);
		// The decoded source is released once its scaled copy has been placed in the view. At
		// full screen width already, the source itself is the copy and stays.
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.discover_classes_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one,MyActivity.screenWidth, one_height, false);
		((ImageView) findViewById(R.id.img_class)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.discover_heritage_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_heritage)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.discover_makinggeorgetown_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one,MyActivity.screenWidth, one_height, false);
		((ImageView) findViewById(R.id.img_makinggeorgetown)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.discover_museum_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one,MyActivity.screenWidth, one_height, false);
		((ImageView) findViewById(R.id.img_museum)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.discover_placesofworship_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one,	MyActivity.screenWidth, one_height, false);
		((ImageView) findViewById(R.id.img_placeofworship)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.discover_streetart_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one,MyActivity.screenWidth, one_height, false);
		((ImageView) findViewById(R.id.img_streetart)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.discover_tours_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one,MyActivity.screenWidth, one_height, false);
		((ImageView) findViewById(R.id.img_tours_discover)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.indulge_afterdark_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one,MyActivity.screenWidth, one_height, false);
		((ImageView) findViewById(R.id.img_afterdark)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.indulge_bakeries_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_bakeries)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.indulge_cruise_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_cruises)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.indulge_entertainment_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_entertainment)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.indulge_foodbeverage_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,false);
		((ImageView) findViewById(R.id.img_foodbeverage)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.indulge_shopping_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_shopping)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),R.drawable.indulge_spasmassages_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_spas)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),
				R.drawable.indulge_tours_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one
				.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_tours_indulge)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),
				R.drawable.explore_balikpulau_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one
				.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_balikpulao)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),
				R.drawable.explore_beaches_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one
				.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_beaches)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),
				R.drawable.explore_natureadventure_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one
				.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_nature)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),
				R.drawable.explore_publicparks_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one
				.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_publicparks)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),
				R.drawable.explore_sports_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one
				.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_sport)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),
				R.drawable.explore_themedparks_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one
				.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_themedpark)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		bitmap_one = BitmapFactory.decodeResource(getResources(),
				R.drawable.explore_tours_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one
				.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_tours_explore)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();

		// The directions image gets the same full-width scaling. setCouponButtons later switches
		// it between visible and gone.
		bitmap_one = BitmapFactory.decodeResource(getResources(),
				R.drawable.getdirections_btn);
		one_height = (int) (MyActivity.screenWidth * 100 * bitmap_one.getHeight() / bitmap_one
				.getWidth() / 100f);
		bitmapResize = Bitmap.createScaledBitmap(bitmap_one, MyActivity.screenWidth, one_height,
				false);
		((ImageView) findViewById(R.id.img_directions)).setImageBitmap(bitmapResize);
		if (bitmapResize != bitmap_one) bitmap_one.recycle();
	}

	/**
	 * Sorts the cached POI records into the 23 buckets. It then either schedules a background
	 * refresh or, when there is no cache, requests the data at once behind the loading overlay.
	 */
	private void getAllList() {
		// A fresh set of empty buckets on each call, so a rerun from onTaskDone replaces the
		// earlier lists instead of appending to them.
		vector_allInformation = new Vector<>();
		for (int i = 0; i < 23; i++) {
			Vector<String> vt = new Vector<String>();
			vector_allInformation.add(vt);
		}

		String response = Globarvar.sharedPreferences.getString("POI", "");
		if (!response.equals("")) {
			try {
				JSONArray array = new JSONObject(response).getJSONArray("Data");
				for (int i = 0; i < array.length(); i++) {
					// Every record must carry all the keys read below. json.get throws on a
					// missing key, and that exception ends the loop through the catch, leaving the
					// later records unsorted.
					JSONObject json = new JSONObject(array.getString(i));
					String Name = json.get("Name").toString();
					String Category = json.get("Category").toString();
					String Subcategory = json.get("Subcategory").toString();
					String Description = json.get("Description").toString();
					String Keyword = json.get("Keyword").toString();
					String Operating_Time = json.get("Operating_Time").toString();
					String Address = json.get("Address").toString();
					String Contact_Number = json.get("Contact_Number").toString();
					String Price = json.get("Price").toString();
					String Information = json.get("Information").toString();
					String Email = json.get("Email").toString();
					String Website = json.get("Website").toString();
					String Latitude = json.get("Latitude").toString();
					String Longitude = json.get("Longitude").toString();
					String Image_ResizeImage = json.get("Image_resizedImage").toString();
					String Image_Thumbnail = json.get("Image__thumbnail").toString();

					// Only element 0 of each Split result is compared, so any further pieces of
					// Category or Subcategory do not affect which bucket a record goes to.
					String main_category[] = MyActivity.function.Split(Category,":-:");
					String sub_category[] = MyActivity.function.Split(Subcategory,":-:");

					// Each match stores one string of 16 fields joined by "^^^": 0 Name, 1
					// Subcategory as stored, 2 Description, 3 Keyword, 4 Operating_Time, 5
					// Address, 6 Contact_Number, 7 Price, 8 Information, 9 Email, 10 Website, 11
					// Latitude, 12 Longitude, 13 resized image, 14 thumbnail, 15 id or empty.
					// getList_v2 splits the string back by these positions. A record that matches
					// no pair is dropped.
					if (str_discover.equals(main_category[0]) && "Bicycle Rentals".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(0).add(sub);
					} else if (str_discover.equals(main_category[0]) && "Classes".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(1).add(sub);
					} else if (str_discover.equals(main_category[0]) && "Heritage".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(2).add(sub);
					} else if (str_discover.equals(main_category[0]) && "Marking George Town".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(3).add(sub);
					} else if (str_discover.equals(main_category[0])&& "Museum & Art Galleries".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(4).add(sub);
					} else if (str_discover.equals(main_category[0]) && "Places of Worship".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(5).add(sub);
					} else if (str_discover.equals(main_category[0]) && "Street Art".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(6).add(sub);
					} else if (str_discover.equals(main_category[0]) && "Tours".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(7).add(sub);
					} else if (str_indulge.equals(main_category[0]) && "After Dark".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(8).add(sub);
						
					} else if (str_indulge.equals(main_category[0]) && "Bakeries".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(9).add(sub);
						
					} else if (str_indulge.equals(main_category[0]) && "Cruises".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(10).add(sub);
						
					} else if (str_indulge.equals(main_category[0]) && "Entertainment".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(11).add(sub);
						
					} else if (str_indulge.equals(main_category[0]) && "Food & Beverage".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(12).add(sub);
						
					} else if (str_indulge.equals(main_category[0]) && "Shopping".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(13).add(sub);
						
					} else if (str_indulge.equals(main_category[0]) && "Spas & Massages".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(14).add(sub);
						
					} else if (str_indulge.equals(main_category[0]) && "Tours".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(15).add(sub);
						
					} else if (str_explore.equals(main_category[0]) && "Balik Pulau".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(16).add(sub);
						
					} else if (str_explore.equals(main_category[0]) && "Beaches".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(17).add(sub);
						
					} else if (str_explore.equals(main_category[0]) && "Nature & Adventure".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(18).add(sub);
						
					} else if (str_explore.equals(main_category[0]) && "Public Parks & Gardens".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(19).add(sub);
						
					} else if (str_explore.equals(main_category[0]) && "Sports & Recreation".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(20).add(sub);
						
					} else if (str_explore.equals(main_category[0]) && "Themed Parks & Gardens".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(21).add(sub);
						
					} else if (str_explore.equals(main_category[0]) && "Tours".equals(sub_category[0])) {
						String sub = Name + "^^^" + Subcategory + "^^^" + Description+ "^^^" + Keyword + "^^^" + Operating_Time+ "^^^" + Address + "^^^" + Contact_Number+ "^^^" + Price + "^^^" + Information+ "^^^" + Email + "^^^" + Website+ "^^^" + Latitude + "^^^" + Longitude+ "^^^" + Image_ResizeImage + "^^^" + Image_Thumbnail+ "^^^" + (json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						vector_allInformation.get(22).add(sub);
						
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// With a cache present, the cached data is shown at once and a refresh is tried after
			// 3000 ms. The WHATSNEARBYACTIVITY flag lets the refresh run only while it is false,
			// and this code sets it to true, so the rerun of getAllList from onTaskDone does not
			// request again. bln_Active skips the refresh if the activity was stopped during the
			// delay.
			Handler handler = new Handler();
			handler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					if(MyActivity.gv.WHATSNEARBYACTIVITY == false)
					{
						if(bln_Active == true)
						{
							MyActivity.gv.WHATSNEARBYACTIVITY = true;
							if(Globarvar.isConnect(WhatsnearbyActivity.this))
							{
								requestProtocol_poi();
							}
						}
					}
				}

			}, 3000 );
		}
		else
		{
			// With no cache, the request is sent only when connected, and the overlay then stays
			// up until onTaskDone or onError hides it. Offline, both the lists and the map stay
			// empty.
			if(Globarvar.isConnect(WhatsnearbyActivity.this))
			{
				MyActivity.gv.WHATSNEARBYACTIVITY = true;
				showLoading();
				requestProtocol_poi();
			}
		}
	}

	/**
	 * Builds the POI request body with the device id, screen size, OS and app versions, and
	 * setting index. The result comes back through onTaskDone or onError with tag Protocol_POI.
	 */
	private void requestProtocol_poi()
	{
		try
		{
			// A JSONException from put is logged and no request is sent, so neither callback
			// follows.
			JSONObject json = new JSONObject();
	 		json.put("imei", MyActivity.gv.getIMEI());
	 		json.put("width", MyActivity.screenWidth);
	 		json.put("height", MyActivity.screenHeight);
	 		json.put("os_version", Globarvar.os_version);
	 		json.put("version", Globarvar.version);
	 		json.put("settingIndex", Globarvar.settingIndex);
	 		json.put("__pull", "1458720737");
	 		new ZRService(Globarvar.Data, Globarvar.Protocol_POI, json, this).execute();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds arrayList from one bucket and shows the list page. Fields are passed by position: 0
	 * to 12 map straight to title through longitude, 14 becomes imageUrl for the row, 13 becomes
	 * imageDesUrl for the detail page, and 15 the coupon id. An empty bucket gives an empty list,
	 * but the page still opens.
	 */
	private void getList_v2(int position, String sub_category) {
		arrayList.clear();
		for (int i = 0; i < vector_allInformation.get(position).size(); i++) {
			String info = vector_allInformation.get(position).get(i).toString();
			String str_fields[] = MyActivity.function.Split(info, "^^^");
			ProductItem item = new ProductItem(str_fields[0], str_fields[1],
					str_fields[2], str_fields[3], str_fields[4], str_fields[5],
					str_fields[6], str_fields[7], str_fields[8], str_fields[9],
					str_fields[10], str_fields[11], str_fields[12],str_fields[14],str_fields[13],str_fields[15]);
			arrayList.add(item);
		}

		ListView listview = (ListView) findViewById(R.id.listview);
		// A new adapter on each call; the list's item click handler reads items back through it.
		listview.setAdapter(new ProductListAdapter(arrayList));

		((RelativeLayout) findViewById(R.id.rl_secondpage))
				.setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.rl_thirdpage))
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.text_tittle3)).setText(sub_category);
		((TextView) findViewById(R.id.text_tittle4)).setText(sub_category);
	}

	/**
	 * Runs on a background thread started by processMap. It builds three new category vectors
	 * from the cached "POI" response and then posts them, with all map and view changes, to the
	 * UI thread.
	 * Points are filtered by METER around the current location.
	 */
	public void getMapMarker() {

		// With no cached response the method returns without doing anything, and the map is not
		// cleared.
		String content = Globarvar.sharedPreferences.getString("POI", "");
		if (!content.equals("")) {

			Log.d("DEBUG_ZR", "getMapMarker POI");

			try {
				
				// Posted first, so the old markers are removed before the runnable posted later
				// adds the new ones; the UI thread runs the two in the order they were posted.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(map != null)
						{
							map.clear();
						}
					}
					
				});

				// New vectors are filled here and put in place on the UI thread, so the UI never
				// reads half-filled ones. Until then marker clicks keep indexing the previous data.
				final Vector<Vector> discover = new Vector<Vector>();
				final Vector<Vector> indulge = new Vector<Vector>();
				final Vector<Vector> explore = new Vector<Vector>();

				// The marker lists are replaced here on the background thread and filled only
				// inside the UI runnable below, so until that runs the tab toggles act on empty
				// lists.
				marker_discover = new Vector<Marker>();
				marker_indulge = new Vector<Marker>();
				marker_explore = new Vector<Marker>();

				JSONObject jsonObject = new JSONObject(content);

				// A cache without Data, or with an empty array, leaves the map cleared and without
				// markers.
				if (!jsonObject.has("Data"))
					return;

				JSONArray data = jsonObject.getJSONArray("Data");
				if (data == null || data.length() <= 0) {
					return;
				}
				for (int k = 0; k < data.length(); k++) {
					// A missing key throws here, and the outer catch then skips the UI runnable,
					// so no markers at all are added for this pass.
					JSONObject json = new JSONObject(data.getString(k));

					String Name = json.get("Name").toString();
					String Category = json.get("Category").toString();
					String Subcategory = json.get("Subcategory").toString();
					String Description = json.get("Description").toString();
					String Keyword = json.get("Keyword").toString();
					String Operating_Time = json.get("Operating_Time").toString();
					String Address = json.get("Address").toString();
					String Contact_Number = json.get("Contact_Number").toString();
					String Price = json.get("Price").toString();
					String Information = json.get("Information").toString();
					String Email = json.get("Email").toString();
					String Website = json.get("Website").toString();
					String Latitude = json.get("Latitude").toString();
					String Longitude = json.get("Longitude").toString();
					String Image_ResizeImage = json.get("Image_resizedImage").toString();
					String Image_Thumbnail = json.get("Image__thumbnail").toString();

					String main_category[] = MyActivity.function.Split(Category,":-:");
					String sub_category[] = MyActivity.function.Split(Subcategory,":-:");

					// Each vector holds 17 values by index: 0 Name, 1 main category, 2 sub
					// category, 3 Description, 4 Keyword, 5 Operating_Time, 6 Address, 7
					// Contact_Number, 8 Price, 9 Information, 10 Email, 11 Website, 12 Latitude,
					// 13 Longitude, 14 resized image, 15 thumbnail, 16 id. The detail panel and the
					// marker code read these fixed indices.
					if (main_category[0].equals("Discover")) {
						Vector<String> vt = new Vector<String>();
						vt.add(Name);
						vt.add(main_category[0]);
						vt.add(sub_category[0]);
						vt.add(Description);
						vt.add(Keyword);
						vt.add(Operating_Time);
						vt.add(Address);
						vt.add(Contact_Number);
						vt.add(Price);
						vt.add(Information);
						vt.add(Email);
						vt.add(Website);
						vt.add(Latitude);
						vt.add(Longitude);
						vt.add(Image_ResizeImage);
						vt.add(Image_Thumbnail);
						// An absent or empty id becomes "", which setCouponButtons never matches
						// to a coupon.
						vt.add(json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						discover.add(vt);

					} else if (main_category[0].equals("Indulge")) {
						Vector<String> vt = new Vector<String>();
						vt.add(Name);
						vt.add(main_category[0]);
						vt.add(sub_category[0]);
						vt.add(Description);
						vt.add(Keyword);
						vt.add(Operating_Time);
						vt.add(Address);
						vt.add(Contact_Number);
						vt.add(Price);
						vt.add(Information);
						vt.add(Email);
						vt.add(Website);
						vt.add(Latitude);
						vt.add(Longitude);
						vt.add(Image_ResizeImage);
						vt.add(Image_Thumbnail);
						vt.add(json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						indulge.add(vt);

					} else if (main_category[0].equals("Explore")) {
						Vector<String> vt = new Vector<String>();
						vt.add(Name);
						vt.add(main_category[0]);
						vt.add(sub_category[0]);
						vt.add(Description);
						vt.add(Keyword);
						vt.add(Operating_Time);
						vt.add(Address);
						vt.add(Contact_Number);
						vt.add(Price);
						vt.add(Information);
						vt.add(Email);
						vt.add(Website);
						vt.add(Latitude);
						vt.add(Longitude);
						vt.add(Image_ResizeImage);
						vt.add(Image_Thumbnail);
						vt.add(json.has("id") && json.get("id").toString().length() > 0?json.get("id").toString():"");
						explore.add(vt);

					}
				}

				// All map calls happen inside this runnable on the UI thread, where the maps
				// library requires them.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						vector_discover = discover;
						vector_indulge = indulge;
						vector_explore = explore;

						if (vector_discover != null && vector_discover.size() > 0) {
							for (int j = 0; j < vector_discover.size(); j++) {

								// A record whose coordinates fail isNumeric gets no marker, and
								// one METER metres or more from the fix is skipped. The title
								// "Discover:j" stores index j into vector_discover, which the
								// click handler parses back. Skipped records keep their indices,
								// so marker titles can jump, for example from "Discover:2" to
								// "Discover:5".
								if(Globarvar.isNumeric(vector_discover.get(j).get(12).toString()) && Globarvar.isNumeric(vector_discover.get(j).get(13).toString()))
								{
									double latitude = Double.valueOf(vector_discover.get(j).get(12).toString());
									double longitude = Double.valueOf(vector_discover.get(j).get(13).toString());

									boolean bln = checkDistance(METER, cur_latidute, cur_longtidute, latitude, longitude);
									if(bln == true)
									{
										Marker marker_one = map.addMarker(new MarkerOptions().position(new LatLng(latitude,longitude)).title("Discover:" + j).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)));
										marker_discover.add(marker_one);
									}

									// Installed once for each record with numeric coordinates,
									// each call replacing the previous listener. All three loops
									// install the same body, so whichever was set last handles
									// taps for every category.
									map.setOnMarkerClickListener(new OnMarkerClickListener()
									{
										@Override
										public boolean onMarkerClick(Marker marker)
										{
											if (!marker.getTitle().equals("Current Location"))
											{
												// A title "Indulge:4" splits into "Indulge" and "4",
												// so currentposition becomes 4 and map_clickModule
												// "Indulge". Markers titled "Current Location" are
												// left alone.
												String str_titleParts[] = MyActivity.function.Split(marker.getTitle(), ":");
												int position = Integer.parseInt(str_titleParts[1]);
												marker.hideInfoWindow();

												currentposition = position;

												// The popup shows the name at index 0 and the main
												// category at index 1 of the chosen record.
												if (str_titleParts[0].equals("Discover"))
												{
													map_clickModule = "Discover";

													((ImageView) findViewById(R.id.img_grey)).setVisibility(View.VISIBLE);
													((ImageView) findViewById(R.id.img_close)).setVisibility(View.VISIBLE);
													((RelativeLayout) findViewById(R.id.rl_nextpage)).setVisibility(View.VISIBLE);

													((TextView) findViewById(R.id.txt_status)).setText(vector_discover.get(position).get(0).toString());
													((TextView) findViewById(R.id.txt_status_projectname)).setText(vector_discover.get(position).get(1).toString());

												} else if (str_titleParts[0].equals("Indulge")) {

													map_clickModule = "Indulge";

													((ImageView) findViewById(R.id.img_grey)).setVisibility(View.VISIBLE);
													((ImageView) findViewById(R.id.img_close)).setVisibility(View.VISIBLE);
													((RelativeLayout) findViewById(R.id.rl_nextpage)).setVisibility(View.VISIBLE);

													((TextView) findViewById(R.id.txt_status)).setText(vector_indulge.get(position).get(0).toString());
													((TextView) findViewById(R.id.txt_status_projectname)).setText(vector_indulge.get(position).get(1).toString());

												} else if (str_titleParts[0].equals("Explore")) {

													map_clickModule = "Explore";

													((ImageView) findViewById(R.id.img_grey)).setVisibility(View.VISIBLE);
													((ImageView) findViewById(R.id.img_close)).setVisibility(View.VISIBLE);
													((RelativeLayout) findViewById(R.id.rl_nextpage)).setVisibility(View.VISIBLE);

													((TextView) findViewById(R.id.txt_status)).setText(vector_explore.get(position).get(0).toString());
													((TextView) findViewById(R.id.txt_status_projectname)).setText(vector_explore.get(position).get(1).toString());
												}
											}
											// Returning true tells the map the tap was handled, so
											// the default camera move and info window are skipped;
											// the popup views take their place.
											return true;
										}
									});
								}
							}
						}

						if (vector_indulge != null && vector_indulge.size() > 0) {
							for (int j = 0; j < vector_indulge.size(); j++) {

								// Each Indulge record has its own try, so an exception in one
								// record skips only that record's marker and listener.
								try
								{
									if(Globarvar.isNumeric(vector_indulge.get(j).get(12).toString()) && Globarvar.isNumeric(vector_indulge.get(j).get(13).toString()))
									{
											double latitude = Double.valueOf(vector_indulge.get(j).get(12).toString());
											double longitude = Double.valueOf(vector_indulge.get(j).get(13).toString());

											boolean bln = checkDistance(METER, cur_latidute, cur_longtidute, latitude, longitude);
											if(bln == true)
											{
												// Blue pins with the title "Indulge:j" mark Indulge
												// places.
												Marker marker_one = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Indulge:" + j).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue)));
												marker_indulge.add(marker_one);
											}

											map.setOnMarkerClickListener(new OnMarkerClickListener()
											{
												@Override
												public boolean onMarkerClick(Marker marker)
												{
													if (!marker.getTitle().equals("Current Location"))
													{
														String str_titleParts[] = MyActivity.function.Split(marker.getTitle(), ":");
														int position = Integer.parseInt(str_titleParts[1]);
														marker.hideInfoWindow();

														currentposition = position;

														if (str_titleParts[0].equals("Discover"))
														{
															map_clickModule = "Discover";

															((ImageView) findViewById(R.id.img_grey)).setVisibility(View.VISIBLE);
															((ImageView) findViewById(R.id.img_close)).setVisibility(View.VISIBLE);
															((RelativeLayout) findViewById(R.id.rl_nextpage)).setVisibility(View.VISIBLE);

															((TextView) findViewById(R.id.txt_status)).setText(vector_discover.get(position).get(0).toString());
															((TextView) findViewById(R.id.txt_status_projectname)).setText(vector_discover.get(position).get(1).toString());

														} else if (str_titleParts[0].equals("Indulge")) {

															map_clickModule = "Indulge";

															((ImageView) findViewById(R.id.img_grey)).setVisibility(View.VISIBLE);
															((ImageView) findViewById(R.id.img_close)).setVisibility(View.VISIBLE);
															((RelativeLayout) findViewById(R.id.rl_nextpage)).setVisibility(View.VISIBLE);

															((TextView) findViewById(R.id.txt_status)).setText(vector_indulge.get(position).get(0).toString());
															((TextView) findViewById(R.id.txt_status_projectname)).setText(vector_indulge.get(position).get(1).toString());

														} else if (str_titleParts[0].equals("Explore")) {

															map_clickModule = "Explore";

															((ImageView) findViewById(R.id.img_grey)).setVisibility(View.VISIBLE);
															((ImageView) findViewById(R.id.img_close)).setVisibility(View.VISIBLE);
															((RelativeLayout) findViewById(R.id.rl_nextpage)).setVisibility(View.VISIBLE);

															((TextView) findViewById(R.id.txt_status)).setText(vector_explore.get(position).get(0).toString());
															((TextView) findViewById(R.id.txt_status_projectname)).setText(vector_explore.get(position).get(1).toString());
														}
													}
													return true;
												}
											});

									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}

							}
						}

						if (vector_explore != null && vector_explore.size() > 0) {
							for (int j = 0; j < vector_explore.size(); j++) {

								try
								{
										if(Globarvar.isNumeric(vector_explore.get(j).get(12).toString()) && Globarvar.isNumeric(vector_explore.get(j).get(13).toString()))
										{
												double latitude = Double.valueOf(vector_explore.get(j).get(12).toString());
												double longitude = Double.valueOf(vector_explore.get(j).get(13).toString());

												boolean bln = checkDistance(METER, cur_latidute, cur_longtidute,latitude, longitude);
												if(bln == true)
												{
													// Green pins with the title "Explore:j" mark Explore
													// places, each record again guarded by its own try.
													Marker marker_one = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Explore:" + j).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green)));
													marker_explore.add(marker_one);
												}

												map.setOnMarkerClickListener(new OnMarkerClickListener()
												{
													@Override
													public boolean onMarkerClick(Marker marker)
													{
														if (!marker.getTitle().equals("Current Location"))
														{
															String str_titleParts[] = MyActivity.function.Split(marker.getTitle(), ":");
															int position = Integer.parseInt(str_titleParts[1]);
															marker.hideInfoWindow();

															currentposition = position;

															if (str_titleParts[0].equals("Discover"))
															{
																map_clickModule = "Discover";

																((ImageView) findViewById(R.id.img_grey)).setVisibility(View.VISIBLE);
																((ImageView) findViewById(R.id.img_close)).setVisibility(View.VISIBLE);
																((RelativeLayout) findViewById(R.id.rl_nextpage)).setVisibility(View.VISIBLE);

																((TextView) findViewById(R.id.txt_status)).setText(vector_discover.get(position).get(0).toString());
																((TextView) findViewById(R.id.txt_status_projectname)).setText(vector_discover.get(position).get(1).toString());

															} else if (str_titleParts[0].equals("Indulge")) {

																map_clickModule = "Indulge";

																((ImageView) findViewById(R.id.img_grey)).setVisibility(View.VISIBLE);
																((ImageView) findViewById(R.id.img_close)).setVisibility(View.VISIBLE);
																((RelativeLayout) findViewById(R.id.rl_nextpage)).setVisibility(View.VISIBLE);

																((TextView) findViewById(R.id.txt_status)).setText(vector_indulge.get(position).get(0).toString());
																((TextView) findViewById(R.id.txt_status_projectname)).setText(vector_indulge.get(position).get(1).toString());

															} else if (str_titleParts[0].equals("Explore")) {

																map_clickModule = "Explore";

																((ImageView) findViewById(R.id.img_grey)).setVisibility(View.VISIBLE);
																((ImageView) findViewById(R.id.img_close)).setVisibility(View.VISIBLE);
																((RelativeLayout) findViewById(R.id.rl_nextpage)).setVisibility(View.VISIBLE);

																((TextView) findViewById(R.id.txt_status)).setText(vector_explore.get(position).get(0).toString());
																((TextView) findViewById(R.id.txt_status_projectname)).setText(vector_explore.get(position).get(1).toString());

															}
														}
														return true;
													}
												});
										}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}

							}
						}

						// New markers are created visible, so the tab flags are reapplied here to
						// keep a hidden category hidden after a rebuild.
						if (isExplore) {
							showHideExplore(true);
						} else {
							showHideExplore(false);
						}

						if (isIndulge) {
							showHideIndulge(true);
						} else {
							showHideIndulge(false);
						}

						if (isDiscover) {
							showHideDiscover(true);
						} else {
							showHideDiscover(false);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Sets visibility on the markers already placed. Places outside the radius are not in the
	 * list, so they stay absent whatever the flag. Called from the tab handler and at the end of
	 * each rebuild.
	 */
	private void showHideDiscover(boolean b) {

		Log.v("ID", "discvoer vector = " + marker_discover.size());
		Log.v("ID", "indulge vector = " + marker_indulge.size());
		Log.v("ID", "explore vector = " + marker_explore.size());

		if (b) {
			for (int i = 0; i < marker_discover.size(); i++) {
				marker_discover.get(i).setVisible(true);
			}
		} else {
			for (int i = 0; i < marker_discover.size(); i++) {
				marker_discover.get(i).setVisible(false);
			}
		}
	}

	/**
	 * Same show-or-hide step for the Indulge markers.
	 */
	private void showHideIndulge(boolean b) {

		if (b) {
			for (int i = 0; i < marker_indulge.size(); i++) {
				marker_indulge.get(i).setVisible(true);
			}
		} else {
			for (int i = 0; i < marker_indulge.size(); i++) {
				marker_indulge.get(i).setVisible(false);
			}
		}
	}

	/**
	 * Same show-or-hide step for the Explore markers.
	 */
	private void showHideExplore(boolean b) {

		if (b) {
			for (int i = 0; i < marker_explore.size(); i++) {
				marker_explore.get(i).setVisible(true);
			}
		} else {
			for (int i = 0; i < marker_explore.size(); i++) {
				marker_explore.get(i).setVisible(false);
			}
		}
	}
	
	private GPSTracker gpsTracker;

	/**
	 * Centres the camera on the device and rebuilds the markers around it. The method returns
	 * early before the map is ready, or when neither fine nor coarse location permission is
	 * granted; it does not ask for the permissions itself.
	 */
	@SuppressLint("MissingPermission")
	private void getGps_current() {
		if(map == null)
		{
			return;
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		gpsTracker = new GPSTracker(this);
		if(gpsTracker != null && gpsTracker.canGetLocation())
		{
			gpsTracker.updateGPSCoordinates();
			cur_latidute = gpsTracker.getLatitude();
			cur_longtidute = gpsTracker.getLongitude();
			// A coordinate of exactly 0 counts as no fix, so neither the camera nor the markers
			// change.
			if(cur_latidute != 0 && cur_longtidute != 0)
			{
				map.setMyLocationEnabled(true);
				// Jumps to zoom 15 at once and then animates to zoom 15 over 2000 ms. processMap
				// then rebuilds the markers around the new centre.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cur_latidute, cur_longtidute), 15));
				map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
				processMap();
			}
		}
	}

	/**
	 * One list row built by getList_v2 from a bucket string. All fields are strings, empty by
	 * default, and the coordinates stay as text because they are only copied into navigation URIs.
	 */
	private class ProductItem {

		String titte = "";
		String subcategory = "";
		String description = "";
		String imageUrl = "";
		String imageDesUrl = "";
		String keword = "";
		String operating = "";
		String address = "";
		String contact = "";
		String price = "";
		String information = "";
		String email = "";
		String website = "";
		String latidute = "";
		String longitude = "";
		String ecoupon_id = "";

		/**
		 * The parameter order differs from the field order: imageUrl and imageDesUrl come after
		 * longitude, so callers pass the thumbnail and then the resized image in those two slots.
		 */
		public ProductItem(String title, String subcategory,
						   String description, String keword, String operating,
						   String address, String contact, String price,
						   String information, String email, String website,
						   String latidute, String longitude, String imageUrl,
						   String imageDesUrl, String ecoupon_id) {

			this.titte = title;
			this.subcategory = subcategory;
			this.description = description;
			this.imageUrl = imageUrl;
			this.imageDesUrl = imageDesUrl;
			this.keword = keword;
			this.operating = operating;
			this.address = address;
			this.contact = contact;
			this.price = price;
			this.information = information;
			this.email = email;
			this.website = website;
			this.latidute = latidute;
			this.longitude = longitude;
			this.ecoupon_id = ecoupon_id;
		}

	}

	/**
	 * Shows one title and image per item. getView inflates a new row on every call without reusing
	 * convertView. getItemId returns 0 for every row, so the click handling works from the
	 * position instead.
	 */
	private class ProductListAdapter extends BaseAdapter {

		private ArrayList<ProductItem> list;
		private LayoutInflater inflater;

		public ProductListAdapter(ArrayList<ProductItem> list) {
			this.list = list;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			View view = inflater.inflate(R.layout.list_top5, null);
			ProductItem item = list.get(position);
			((TextView) view.findViewById(R.id.txt_tittle)).setText(item.titte);

			// An empty thumbnail URL shows the bundled placeholder; any other URL is passed to
			// downloadImage with the row's image view.
			if (item.imageUrl.equals("")) {
				((ImageView) view.findViewById(R.id.img_logo)).setImageResource(R.drawable.thumsnail);
			} else {
				Globarvar.downloadImage(WhatsnearbyActivity.this, item.imageUrl,((ImageView) view.findViewById(R.id.img_logo)),false);
			}

			return view;
		}

	}

	/**
	 * Any completed request hides the loading overlay. Only the POI tag stores the new response
	 * under "POI", which getAllList and getMapMarker read, and then rebuilds the category buckets
	 * and, once the map has a location fix, the markers.
	 */
	public void onTaskDone(String tag, String response) {

		try
		{
			// Hidden first, so the overlay goes away even if the steps below throw.
			dismissLoading();
			if(tag.equals(Globarvar.Protocol_POI))
			{
				// The stored response is what getAllList and getMapMarker parse; if it lacks Data,
				// both leave their views empty.
				Globarvar.updateSharedPreferences("POI", response);

				getAllList();
				// Markers are redrawn only once a fix exists, because checkDistance rejects every
				// place while the centre is 0,0. Without a fix, getGps_current rebuilds them
				// later.
				if(map != null && cur_latidute != 0 && cur_longtidute != 0)
				{
					processMap();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Any failure hides the overlay and shows a non-cancelable alert: code "500" gets
	 * CONNECTION_ERROR3 and every other code gets CONNECTION_ERROR1. The cached data already shown
	 * stays in place.
	 */
	@Override
	public void onError(String tag, String errorCode) {
		dismissLoading();

		if(errorCode.equals("500"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Alert");
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.CONNECTION_ERROR3));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}

			}).show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Alert");
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.CONNECTION_ERROR1));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}

			}).show();
		}

	}

	/**
	 * Steps back one page by checking, in order, the detail page, the list page and the tutorial;
	 * the first one visible decides. When none is visible, the activity closes with the slide
	 * transition, so back from the map or the category grid leaves the screen. Detail opened from
	 * a marker goes back to the map, and detail opened from the list goes back to the list.
	 */
	private void back() {
		if (((RelativeLayout) findViewById(R.id.rl_fourpage)).getVisibility() == View.VISIBLE) {
			if (isFirstMapPage) {
				((RelativeLayout) findViewById(R.id.rl_fourpage))
						.setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.rl_thirdpage))
						.setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.rl_secondpage))
						.setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.rl_firstpage))
						.setVisibility(View.VISIBLE);
				isFirstMapPage = false;
			} else {
				((RelativeLayout) findViewById(R.id.rl_fourpage))
						.setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.rl_thirdpage))
						.setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.rl_secondpage))
						.setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.rl_firstpage))
						.setVisibility(View.GONE);
			}
		} else if (((RelativeLayout) findViewById(R.id.rl_thirdpage))
				.getVisibility() == View.VISIBLE) {
			((RelativeLayout) findViewById(R.id.rl_fourpage))
					.setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.rl_thirdpage))
					.setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.rl_secondpage))
					.setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.rl_firstpage))
					.setVisibility(View.GONE);
		} else if (((RelativeLayout) findViewById(R.id.rl_tutorial))
				.getVisibility() == View.VISIBLE) {
			((RelativeLayout) findViewById(R.id.rl_tutorial))
					.setVisibility(View.GONE);
			MyActivity.gv.savetutorial("yes");
		} else {
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Recolours one map tab from its flag, read after the toggle: a shown category gets its colour
	 * and bold, a hidden one black and normal. An unknown or empty name changes nothing.
	 */
	private void select_Bottom(String str) {

		if (str != null && str.length() > 0) {

			if (str.equals("EXPLORE")) {

				if (isExplore) {
					tv_bot_explore.setTextColor(Color.parseColor("#7EAE38"));
					tv_bot_explore.setTypeface(null, Typeface.BOLD);
				} else {
					tv_bot_explore.setTextColor(Color.parseColor("#000000"));
					tv_bot_explore.setTypeface(null, Typeface.NORMAL);
				}
			} else if (str.equals("DISCOVER")) {
				if (isDiscover) {
					tv_bot_discover.setTextColor(Color.parseColor("#AC022F"));
					tv_bot_discover.setTypeface(null, Typeface.BOLD);
				} else {
					tv_bot_discover.setTextColor(Color.parseColor("#000000"));
					tv_bot_discover.setTypeface(null, Typeface.NORMAL);
				}

			} else if (str.equals("INDULGE")) {

				if (isIndulge) {
					tv_bot_indulge.setTextColor(Color.parseColor("#9A59B5"));
					tv_bot_indulge.setTypeface(null, Typeface.BOLD);
				} else {
					tv_bot_indulge.setTextColor(Color.parseColor("#000000"));
					tv_bot_indulge.setTypeface(null, Typeface.NORMAL);
				}
			}
		}
	}

	/**
	 * Highlights exactly one list tab and resets the other two, using the same colours as the map
	 * tabs.
	 */
	private void select_Bottom2(String str) {

		if (str != null && str.length() > 0) {

			if (str.equals("EXPLORE")) {

				tv_bot_explore_list.setTextColor(Color.parseColor("#7EAE38"));
				tv_bot_explore_list.setTypeface(null, Typeface.BOLD);

				tv_bot_discover_list.setTextColor(Color.parseColor("#000000"));
				tv_bot_discover_list.setTypeface(null, Typeface.NORMAL);
				tv_bot_indulge_list.setTextColor(Color.parseColor("#000000"));
				tv_bot_indulge_list.setTypeface(null, Typeface.NORMAL);

			} else if (str.equals("DISCOVER")) {

				tv_bot_explore_list.setTextColor(Color.parseColor("#000000"));
				tv_bot_explore_list.setTypeface(null, Typeface.NORMAL);

				tv_bot_discover_list.setTextColor(Color.parseColor("#AC022F"));
				tv_bot_discover_list.setTypeface(null, Typeface.BOLD);
				tv_bot_indulge_list.setTextColor(Color.parseColor("#000000"));
				tv_bot_indulge_list.setTypeface(null, Typeface.NORMAL);

			} else if (str.equals("INDULGE")) {

				tv_bot_explore_list.setTextColor(Color.parseColor("#000000"));
				tv_bot_explore_list.setTypeface(null, Typeface.NORMAL);
				tv_bot_discover_list.setTextColor(Color.parseColor("#000000"));
				tv_bot_discover_list.setTypeface(null, Typeface.NORMAL);

				tv_bot_indulge_list.setTextColor(Color.parseColor("#9A59B5"));
				tv_bot_indulge_list.setTypeface(null, Typeface.BOLD);

			}
		}
	}

	/**
	 * Returns true only for a place strictly closer than distance metres. A centre of 0,0 counts
	 * as no fix and always returns false. distanceBetween writes the metres into f[0]; with
	 * distance 5000, a place 4999.5 m away passes and one exactly 5000 m away does not.
	 */
	private boolean checkDistance(int distance, double lat1, double long1, double lat2, double long2) {

		if(lat1 == 0 && long1 == 0)
		{
			return false;
		}

		boolean bln = false;

		try
		{
			float f[] = new float[1];
			Location.distanceBetween(lat1, long1, lat2, long2, f);
			if(f.length > 0)
			{
				if(f[0] < distance)
				{
					bln = true;
				}
				else
				{
					bln = false;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception leaves bln false, so that place gets no marker.
			e.printStackTrace();
		}

		return bln;
	}

	/**
	 * bln_Active is set before checkGPS runs. The receiver registered below reruns checkGPS
	 * whenever location providers change while the activity is in the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		bln_Active = true;

		checkGPS();

		// Registered here and unregistered in onPause, so each registration has exactly one
		// matching removal; unregisterReceiver throws for a receiver that is not registered.
		registerReceiver(mGpsSwitchStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		unregisterReceiver(mGpsSwitchStateReceiver);
	}

	/**
	 * The action test uses String.matches, a regex match, against the same action that onResume's
	 * filter registers.
	 */
	private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().matches("android.location.PROVIDERS_CHANGED"))
			{
				checkGPS();
			}
		}

	};

	/**
	 * Both overlay helpers check for null and for the current visibility, so a repeated call, or a
	 * call before init has found the view, has no effect.
	 */
	private void showLoading()
	{
		if(rl_Loading != null)
		{
			if(rl_Loading.getVisibility() == View.GONE)
			{
				rl_Loading.setVisibility(View.VISIBLE);
			}
		}
	}

	private void dismissLoading()
	{
		if(rl_Loading != null)
		{
			if(rl_Loading.getVisibility() == View.VISIBLE)
			{
				rl_Loading.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True between onResume and onStop; the delayed refresh in getAllList runs only while it is
	 * true.
	 */
	private boolean bln_Active = false;

	/**
	 * Cleared on stop rather than on pause, so a refresh can still start while the screen is only
	 * partly covered.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		bln_Active = false;
	}

	/**
	 * Stores the map in the static field and then tries for a fix. If no fix is possible now,
	 * checkGPS's delayed call tries again on the map entry.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;

		getGps_current();
	}
}
