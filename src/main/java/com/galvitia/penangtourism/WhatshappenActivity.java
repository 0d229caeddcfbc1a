/*
 * Shows events grouped by the month they start in, narrowed by a category picked in a popup or by
 * typed search text, with a detail page that can add the chosen event to the device calendar or
 * open its location in a map app. Category and event data come from single cached JSON rows in the
 * local tables t_eventcategory and t_event. When a table is empty and the device is online, the
 * data is requested from the server, and onTaskDone stores the reply and then rebuilds the screen.
 * The list page and the detail page are two layouts in one screen, switched by visibility. The
 * str_ fields hold the event last opened, for the calendar and direction buttons. The static
 * MyActivity.WhatsHappenTittle holds the current filter label, where "Date" means all categories.
 */
package com.galvitia.penangtourism;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import api.pulltorefresh.PullToRefreshBase;
import api.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import api.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Globarvar;
import utils.ZRService;

/**
 * Receives server replies through onTaskDone and onError; the protocol argument tells a category
 * reply from an event reply.
 */
public class WhatshappenActivity extends Activity implements ZRService.OnTaskDoneListener{

	/**
	 * Rows of the filter popup, rebuilt each time it opens: "Date" first, then every category
	 * label, with at most the entry matching the current filter marked selected.
	 */
	ArrayList<ProductItem> arrayList=new ArrayList<ProductItem>();
	/**
	 * Rows of the main list: month header rows, each followed by its matching event rows. getList
	 * and the search watcher rebuild it, and processData searches it by event id.
	 */
	ArrayList<ProductItem_2> arrayList2=new ArrayList<ProductItem_2>();
	/**
	 * Null until the filter popup first opens; each later open replaces it with a new instance.
	 */
	PopupWindow popupWindow;
	/**
	 * Empty until the category cache has been parsed; the filter popup iterates it.
	 */
	Vector<String> vector_category = new Vector<String>();
	/**
	 * The twelve English month names in calendar order. Created in init, and its order sets the
	 * order of the list sections.
	 */
	Vector<String> vector_header;
	/**
	 * Coordinates of the opened event; while either is empty the direction button only shows a
	 * toast.
	 */
	String str_latidute="";
	String str_longitude="";
	/**
	 * Start and end dates of the opened event in yyyy-MM-dd form, which the calendar button splits
	 * on "-" into year, month and day.
	 */
	String str_startDate="";
	String str_endDate="";
	/**
	 * Title and description of the opened event, copied into the calendar entry.
	 */
	String str_tittle="";
	String str_description="";
	/**
	 * Full-screen loading overlay, shown while waiting for the server and hidden once a list is
	 * built or an error arrives.
	 */
	private RelativeLayout rl_Loading;
	private boolean bln_Active=false;
	/**
	 * True while a pull-to-refresh request is pending, so the event reply rebuilds the list and
	 * ends the refresh indicator instead of going through processData.
	 */
	private boolean bln_Pulldown=false;

	/**
	 * Window features must be requested before setContentView adds content. init must run before
	 * getListCategory, because the list building reads vector_header and the views that init
	 * prepares.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whashappen);
		init();
		getListCategory();
		MyActivity.gv.sendAnalyticsTracker(WhatshappenActivity.this, "Events Menu");
	}


	/**
	 * Wires every click, refresh and text handler, builds the month names and scales the two
	 * action button images to half the screen width.
	 */
	private void init(){
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		// An empty click listener makes the overlay clickable, so taps land on it and not on the
		// views beneath while loading.
		rl_Loading.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

			}});
		vector_header=new Vector<String>();
		vector_header.add("January");
		vector_header.add("February");
		vector_header.add("March");
		vector_header.add("April");
		vector_header.add("May");
		vector_header.add("June");
		vector_header.add("July");
		vector_header.add("August");
		vector_header.add("September");
		vector_header.add("October");
		vector_header.add("November");
		vector_header.add("December");
		((EditText) findViewById(R.id.ed_search)).addTextChangedListener(textWatcher);
		Bitmap b=BitmapFactory.decodeResource(getResources(), R.drawable.addtocalendar_btn);
		// Height that keeps the aspect ratio at half the screen width. For a screen 1080 wide and
		// a 300x100 bitmap: 540*100=54000, *100=5400000, /300=18000, /100=180.
		int val=MyActivity.screenWidth/2*100*b.getHeight()/b.getWidth()/100;
		((ImageView) findViewById(R.id.img_addcalendar)).setImageBitmap(Bitmap.createScaledBitmap(b, MyActivity.screenWidth/2,val, false));
		// At that size already, the scaled bitmap is b itself, which the view now shows and keeps.
		if(b.getWidth()!=MyActivity.screenWidth/2 || b.getHeight()!=val) b.recycle();
		Bitmap c=BitmapFactory.decodeResource(getResources(), R.drawable.getdirections_s_btn);
		val=MyActivity.screenWidth/2*100*c.getHeight()/c.getWidth()/100;
		((ImageView) findViewById(R.id.img_getdirection)).setImageBitmap(Bitmap.createScaledBitmap(c, MyActivity.screenWidth/2,val, false));
		if(c.getWidth()!=MyActivity.screenWidth/2 || c.getHeight()!=val) c.recycle();
		// Asks the runtime to collect the recycled bitmaps.
		System.gc();
		((ImageView) findViewById(R.id.img_back)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				WhatshappenActivity.this.finish();
				// Called right after finish so the closing uses the slide-right animation.
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		((ImageView) findViewById(R.id.img_back2)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((RelativeLayout) findViewById(R.id.rl_firstpage)).setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.rl_secondpage)).setVisibility(View.GONE);
			}
		});
		((ImageView) findViewById(R.id.img_home)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fires the click handler of MyActivity's home view before this screen closes.
				MyActivity.txt_home.performClick();
				WhatshappenActivity.this.finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		((ImageView) findViewById(R.id.img_home2)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyActivity.txt_home.performClick();
				WhatshappenActivity.this.finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		((ImageView) findViewById(R.id.img_grey)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((ImageView) findViewById(R.id.img_grey)).setVisibility(View.GONE);
				// img_grey is the dimming layer shown under the popup, so tapping outside the
				// popup hides both.
				popupWindow.dismiss();
			}
		});
		((ImageView) findViewById(R.id.img_addcalendar)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both calendar permissions are needed. If either is missing, they are requested
				// under code 982 and the tap ends; after granting, the user taps again.
				if ( ActivityCompat.checkSelfPermission(WhatshappenActivity.this,Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
						 || ActivityCompat.checkSelfPermission(WhatshappenActivity.this,Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
					 ActivityCompat.requestPermissions(WhatshappenActivity.this, new String[]{Manifest.permission.WRITE_CALENDAR,Manifest.permission.READ_CALENDAR}, 982);
					return;
				}
				// The parseInt calls need both dates to have numeric year, month and day parts,
				// which holds once an event has been opened.
				String[] arry=MyActivity.function.Split(str_startDate,"-");
				String[] arry1=MyActivity.function.Split(str_endDate,"-");
				insertCalendars(Integer.parseInt(arry[0]), Integer.parseInt(arry[1]), Integer.parseInt(arry[2]),Integer.parseInt(arry1[0]),Integer.parseInt(arry1[1]),Integer.parseInt(arry1[2]),str_tittle,str_description);
			}
		});
		((ImageView) findViewById(R.id.img_getdirection)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An event with no coordinates has no place to show.
				if(str_latidute.equals("")||str_longitude.equals("")){
					Toast.makeText(WhatshappenActivity.this,"No location found!", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					// The geo: URI opens any installed map app at the coordinates. If no app
					// handles it, the fallback opens a store listing for a navigation app instead.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + str_latidute + "," +str_longitude));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
					startActivity(intent);
				}
			}
		});
		((RelativeLayout) findViewById(R.id.rl_filter_btn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second tap on the filter button while the popup shows just closes it.
				if (popupWindow != null){
					if(popupWindow.isShowing()){
						((ImageView) findViewById(R.id.img_grey)).setVisibility(View.GONE);
						popupWindow.dismiss();
						return;
					}
				}
				final LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				final View popupView = layoutInflater.inflate(R.layout.popup_whatshappen, null);
				// The selected flag comes from the visible title, so the current filter gets the
				// check mark; "Date" is always the first row.
				arrayList.clear();
				if(((TextView) findViewById(R.id.txt_tittle)).getText().toString().equals("Date")){
					arrayList.add(new ProductItem("Date", "true"));
				}
				else{
					arrayList.add(new ProductItem("Date", "false"));
				}
				for(int i=0;i<vector_category.size();i++){
					if(vector_category.get(i).equals(((TextView) findViewById(R.id.txt_tittle)).getText().toString())){
						arrayList.add(new ProductItem(vector_category.get(i), "true"));
					}
					else{
						arrayList.add(new ProductItem(vector_category.get(i), "false"));
					}
				}
				final ListView listview=(ListView) popupView.findViewById(R.id.listview_pop);
				listview.setAdapter(new ProductListAdapter(WhatshappenActivity.this, arrayList));
				// A new popup is built on every open, so the list and its handlers always reflect
				// the current categories and filter.
				popupWindow=null;
				popupWindow = new PopupWindow(popupView ,LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
				((TextView) popupView.findViewById(R.id.txt_cancel_pop)).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						((ImageView) findViewById(R.id.img_grey)).setVisibility(View.GONE);
						popupWindow.dismiss();
					}
				});

				((ListView) popupView.findViewById(R.id.listview_pop)).setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// The filter is stored in the static field before the search text is
						// cleared. Clearing it fires the text watcher, which rebuilds the list
						// from that field, so the new filter is already in effect.
						ProductListAdapter adapter=(ProductListAdapter) ((ListView) popupView.findViewById(R.id.listview_pop)).getAdapter();
						ProductItem item= adapter.getItem(position);
						((TextView) findViewById(R.id.txt_tittle)).setText(item.tittle);
						MyActivity.WhatsHappenTittle=item.tittle;
						((EditText) findViewById(R.id.ed_search)).setText("");
						getList(MyActivity.WhatsHappenTittle);
						((ImageView) findViewById(R.id.img_grey)).setVisibility(View.GONE);
						popupWindow.dismiss();
					}
				});
				((ImageView) findViewById(R.id.img_grey)).setVisibility(View.VISIBLE);
				// The popup hangs below the filter icon, shifted 40 px left and 20 px up.
				popupWindow.showAsDropDown((ImageView) findViewById(R.id.img_filter),-40,-20);
			}
		});
		((RelativeLayout) findViewById(R.id.rl_search_btn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((RelativeLayout) findViewById(R.id.rl_search_btn)).setVisibility(View.INVISIBLE);
				Animation aniSlideLeft = AnimationUtils.loadAnimation(WhatshappenActivity.this, R.anim.slide_left_out);
				aniSlideLeft.setDuration(500);
				((RelativeLayout) findViewById(R.id.rl_search_btn)).setAnimation(aniSlideLeft);
				((RelativeLayout) findViewById(R.id.rl_search_btn)).animate();
				aniSlideLeft.start();

				((RelativeLayout) findViewById(R.id.rl_filter_btn)).setVisibility(View.INVISIBLE);
				Animation aniSlideRight = AnimationUtils.loadAnimation(WhatshappenActivity.this, R.anim.slide_right_out);
				aniSlideRight.setDuration(500);
				((RelativeLayout) findViewById(R.id.rl_filter_btn)).setAnimation(aniSlideRight);
				((RelativeLayout) findViewById(R.id.rl_filter_btn)).animate();
				aniSlideRight.start();
				((EditText) findViewById(R.id.ed_search)).requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(((EditText) findViewById(R.id.ed_search)), 0);
			}
		});
		((TextView) findViewById(R.id.txt_cancel)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((RelativeLayout) findViewById(R.id.rl_search_btn)).setVisibility(View.VISIBLE);
				Animation aniSlideLeft = AnimationUtils.loadAnimation(WhatshappenActivity.this, R.anim.slide_right_in);
				aniSlideLeft.setDuration(500);
				((RelativeLayout) findViewById(R.id.rl_search_btn)).setAnimation(aniSlideLeft);
				((RelativeLayout) findViewById(R.id.rl_search_btn)).animate();
				aniSlideLeft.start();

				((RelativeLayout) findViewById(R.id.rl_filter_btn)).setVisibility(View.VISIBLE);
				Animation aniSlideRight = AnimationUtils.loadAnimation(WhatshappenActivity.this, R.anim.slide_left_in);
				aniSlideRight.setDuration(500);
				((RelativeLayout) findViewById(R.id.rl_filter_btn)).setAnimation(aniSlideRight);
				((RelativeLayout) findViewById(R.id.rl_filter_btn)).animate();
				aniSlideRight.start();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ed_search)).getWindowToken(), 0);
				((EditText) findViewById(R.id.ed_search)).setText("");
			}
		});
		((PullToRefreshListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Month header rows open nothing.
				ProductItem_2 item=(ProductItem_2) ((PullToRefreshListView)findViewById(R.id.listview)).getRefreshableView().getAdapter().getItem(position);
				if(item.type.equals("header")){
					return;
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ed_search)).getWindowToken(), 0);
				((ImageView) findViewById(R.id.img_des)).setImageBitmap(null);
				if(!item.imageUrl_des.equals("")){
					Globarvar.downloadImage(WhatshappenActivity.this, item.imageUrl_des, (ImageView) findViewById(R.id.img_des),false);
				}
				else{
					((ImageView) findViewById(R.id.img_des)).setImageResource(R.drawable.thumsnail);
				}
				// Remembers the opened event for the calendar and direction buttons.
				str_tittle=item.tittle;
				str_description=item.description;
				str_latidute=item.latidute;
				str_longitude=item.longitude;
				str_startDate=item.startDate;
				str_endDate=item.endDate;
				MyActivity.gv.sendAnalyticsTracker(WhatshappenActivity.this, "Events Menu : "+item.tittle);
				((TextView) findViewById(R.id.txt_tittle_des)).setText(item.tittle);
				((TextView) findViewById(R.id.txt_validdate)).setText("Valid Period : "+MyActivity.gv.parseDateToddMMyyyy(item.startDate)+" to "+MyActivity.gv.parseDateToddMMyyyy(item.endDate));
				((TextView) findViewById(R.id.txt_descrip)).setText(item.description+"\n\n");
				((RelativeLayout) findViewById(R.id.rl_secondpage)).setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);
				// Run after setText so the web addresses, emails, phone numbers and map addresses
				// in the description become tappable.
				Linkify.addLinks((TextView) findViewById(R.id.txt_descrip), Linkify.ALL);
			}
		});
		((PullToRefreshListView) findViewById(R.id.listview)).setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}
		});
		((PullToRefreshListView) findViewById(R.id.listview)).setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Online, the flag routes the reply in onTaskDone back to the list. Offline, the
				// alert's OK ends the refresh indicator, which would otherwise keep spinning.
				if (MyActivity.gv.checkInternetConnection()) {
					bln_Pulldown = true;
					requestProtocol_event();
				}else{
					AlertDialog.Builder builder=new AlertDialog.Builder(WhatshappenActivity.this);
					builder.setTitle("Alert");
					builder.setCancelable(false);
					builder.setMessage("Unable to connect to server. Please ensure network connection is available and try again later.");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							((PullToRefreshListView) findViewById(R.id.listview)).onRefreshComplete();
						}
					});
					builder.show();
				}
			}
		});
	}

	/**
	 * Rebuilds the list with the current filter, shows that filter as the title, and, if the
	 * intent carries GO_IN, opens the detail page of the event whose id matches. Header rows have
	 * an empty id, so only event rows can match. If nothing matches, the list page stays. Any
	 * exception is only printed.
	 */
	@SuppressWarnings("deprecation")
	private void processData() {
		try {
			getList(MyActivity.WhatsHappenTittle);
			((TextView) findViewById(R.id.txt_tittle)).setText(MyActivity.WhatsHappenTittle);
			Intent intent = getIntent();
			if (intent.hasExtra("GO_IN")) {
				if (arrayList2 != null) {
					if (arrayList2.size() > 0) {
						for (int i = 0; i < arrayList2.size(); i++) {
							if (arrayList2.get(i).id.equals(intent.getStringExtra("GO_IN"))) {
								((ImageView) findViewById(R.id.img_des)).setImageBitmap(null);
								if(!arrayList2.get(i).imageUrl_des.equals("")){
									Globarvar.downloadImage(WhatshappenActivity.this, arrayList2.get(i).imageUrl_des, (ImageView) findViewById(R.id.img_des),false);
								}
								else{
									((ImageView) findViewById(R.id.img_des)).setImageResource(R.drawable.thumsnail);
								}
								str_tittle=arrayList2.get(i).tittle;
								str_description=arrayList2.get(i).description;
								str_latidute=arrayList2.get(i).latidute;
								str_longitude=arrayList2.get(i).longitude;
								str_startDate=arrayList2.get(i).startDate;
								str_endDate=arrayList2.get(i).endDate;
								MyActivity.gv.sendAnalyticsTracker(WhatshappenActivity.this, "Events Menu : "+arrayList2.get(i).tittle);
								((TextView) findViewById(R.id.txt_tittle_des)).setText(arrayList2.get(i).tittle);
								((TextView) findViewById(R.id.txt_validdate)).setText("Valid Period : " + MyActivity.gv.parseDateToddMMyyyy(arrayList2.get(i).startDate) + " to " + MyActivity.gv.parseDateToddMMyyyy(arrayList2.get(i).endDate));
								((TextView) findViewById(R.id.txt_descrip)).setText(arrayList2.get(i).description + "\n\n");
								((RelativeLayout) findViewById(R.id.rl_secondpage)).setVisibility(View.VISIBLE);
								((RelativeLayout) findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);
								Linkify.addLinks((TextView) findViewById(R.id.txt_descrip), Linkify.ALL);
								// Stops at the first event with that id.
								return;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads category labels from the cached row and then builds the list through processData. With
	 * no cached row and a connection, it shows loading and fetches the categories; the reply is
	 * stored in onTaskDone, which calls this method again. With no cached row and no connection,
	 * nothing is loaded.
	 */
	private void getListCategory() {
		String informationJson = "";
		Cursor cursor = MyActivity.dbw.readDB("t_eventcategory");
		if (cursor.getCount() > 0) {
			// The overlay is hidden again by getList once events are shown, or by the event reply
			// when events must be fetched first.
			showLoading();
			cursor.moveToFirst();
			try {
				// A fresh vector replaces the old one, so repeated loads do not duplicate labels.
				vector_category = new Vector<String>();
				// "informationJason" is the column name onTaskDone writes, so the two must match.
				informationJson = cursor.getString(cursor.getColumnIndex("informationJason"));
				JSONObject	jsonObj = new JSONObject(informationJson);
				// The cached value is the whole server reply, and the category entries sit in its
				// top-level "Data" array.
				JSONArray	dataArray =jsonObj.getJSONArray("Data");
				for(int i = 0; i<dataArray.length(); i++){

					JSONObject dataObject = new JSONObject(dataArray.getString(i));
					String label = dataObject.get("label").toString();
					vector_category.add(label);
				}


				processData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			if(Globarvar.isConnect(this)){
				MyActivity.gv.WHATSHAPPENACTIVITY=true;
				showLoading();
				requestProtocol_eventcategory();
			}
		}
		cursor.close();
	}

	/**
	 * Builds arrayList2 from the cached event JSON for category label str, where "Date" lets every
	 * category through. For each month in turn, every event is parsed again and kept if its
	 * category and start month match, so the month order always follows January to December. With
	 * no cached events and a connection, it shows loading and requests them; the reply comes back
	 * through onTaskDone and processData.
	 */
	private void getList(String str) {
		String informationJson = "";
		Cursor cursor = MyActivity.dbw.readDB("t_event");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			try {
				informationJson = cursor.getString(cursor.getColumnIndex("informationJason"));
				JSONObject	jsonObj = new JSONObject(informationJson);
				JSONArray	dataArray =jsonObj.getJSONArray("Data");

				// Cleared here because the same list object is refilled on every rebuild.
				arrayList2.clear();
				// one header per month, followed by the events starting in that month; empty months lose their header
				for(int k = 0; k<vector_header.size(); k++){
					int num=0;
					arrayList2.add(new ProductItem_2(vector_header.get(k).toString(), "", "", "", "", "", "", "", "", "header",""));
					for(int i = 0; i<dataArray.length(); i++){

						String jsonString = dataArray.getString(i);
						JSONObject dataObject = new JSONObject(jsonString);
						String idevent = dataObject.get("id").toString();
						String title = dataObject.get("Title").toString();
						String category = dataObject.get("Category").toString();
						String description = dataObject.get("Descriptions").toString();
						String startDate = dataObject.get("Event_Start_Date").toString();
						String endDate = dataObject.get("Event_End_Date").toString();
						String latitude = dataObject.get("Latitude").toString();
						String longtitude = dataObject.get("Longitude").toString();
						String imagethumsnail_url = dataObject.get("Image__thumbnail").toString();
						String image_url = dataObject.get("Image_resizedImage").toString();
						// The category is compared by the first piece Split returns for the ":-:"
						// separator.
						String value[]=MyActivity.function.Split(category,":-:");
						SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
						// Only the month of the start date decides the section, so events from
						// different years share a section. A start date that does not parse throws
						// ParseException, which skips setAdapter and dismissLoading below.
						Date date=df.parse(startDate);
						// Month names come out in English, and an event is listed only if its name
						// equals one of the English names in vector_header.
						SimpleDateFormat df2=new SimpleDateFormat("MMMM", Locale.ENGLISH);
						String header=""+df2.format(date);
						if(value[0].equals(str) || str.equals("Date")){
							if(header.equals(vector_header.get(k).toString())){
								arrayList2.add(new ProductItem_2(title, category, description, startDate, endDate, latitude, longtitude, imagethumsnail_url, image_url, "item",idevent));
								num++;
							}
						}
					}
					if( num==0){
						// The header for this month is still the last element, since nothing was
						// added after it.
						arrayList2.remove(arrayList2.size()-1);
					}
				}
				((PullToRefreshListView) findViewById(R.id.listview)).setAdapter(new ProductListAdapter_2(WhatshappenActivity.this, arrayList2));
				dismissLoading();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			if(Globarvar.isConnect(this)){
				showLoading();
				requestProtocol_event();
			}
		}
		cursor.close();
	}


	/**
	 * Adds an event to the first calendar the provider returns, spanning the given dates, and then
	 * a pop-up reminder one day before it starts. Months arrive as 1 to 12.
	 */
	private void insertCalendars(int year_start, int month_start, int day_start,int year_end, int month_end, int day_end,String tittle,String description)
	{
		String calendarsUriString="";
		String eventsUriString = "";
		// Build.VERSION.SDK is the API level as a string; from FROYO (level 8) the provider uses
		// the com.android.calendar authority.
		final int version = Integer.parseInt(Build.VERSION.SDK);
		if (version >= Build.VERSION_CODES.FROYO) {
			calendarsUriString = "content://com.android.calendar/calendars";
			eventsUriString = "content://com.android.calendar/events";
		}
		else {
			calendarsUriString = "content://calendar/calendars";
			eventsUriString = "content://calendar/events";
		}

		// Only the _id of the first calendar row is read; with no calendars, calendar_id stays "".
		Cursor managedCursor = getContentResolver().query(Uri.parse(calendarsUriString), null, null, null, null);

		String calendarId= "";
		if (managedCursor.getCount() > 0) {
			managedCursor.moveToFirst();
			calendarId=managedCursor.getString(managedCursor.getColumnIndex("_id"));
		}



		ContentValues values = new ContentValues();
		values.put("title", tittle);
		values.put("description", description);
		values.put("calendar_id", calendarId);

		Calendar beginTime = Calendar.getInstance();
		// Calendar months count from 0, so month 3 becomes 2, which is March. set leaves the time
		// of day at the current clock time, so start and end share that hour and minute.
		beginTime.set(year_start, month_start-1, day_start);
		long startTime=beginTime.getTime().getTime();

		String timezone="";
		// The same Calendar is reused for the end, since the start has already been read into
		// startTime.
		beginTime.set(year_end, month_end-1, day_end);
		long endTime=beginTime.getTime().getTime();
		values.put("dtstart",startTime);
		values.put("dtend",endTime);
		values.put("hasAlarm",0);
		// The event is stored in the device's default time zone ID.
		timezone = TimeZone.getDefault().getID().toString();
		values.put("eventTimezone", timezone);

		Uri eventUri = getContentResolver().insert(Uri.parse(eventsUriString), values);

		// The URI of the inserted row ends with the new event id, which the reminder row refers
		// to.
		String eventID = eventUri.getLastPathSegment();

		long lEventID=Long.parseLong(eventID);

		ContentValues reminderValues = new ContentValues();
		reminderValues.put("event_id", lEventID);
		// 60*24 = 1440 minutes, so the alert fires one day before the start time.
		reminderValues.put("minutes", 60*24);



		reminderValues.put("event_id", lEventID);
		reminderValues.put("method", CalendarContract.Reminders.METHOD_ALERT);
		ContentResolver cr=getContentResolver();
		// Checked again here because the reminder insert needs WRITE_CALENDAR. Without it the
		// method returns after the event row is already added, with no reminder and no toast.
		if ( ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
		Toast.makeText(WhatshappenActivity.this, "The event has been added by Calender!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Sends the device's screen size, OS details, settings index, app version and IMEI with the
	 * event-category protocol. The reply arrives in onTaskDone or onError under
	 * Protocol_EVENTCATEGORY; a failure while building the request is only printed.
	 */
	private void requestProtocol_eventcategory() {
		try {
			JSONObject json=new JSONObject();
			json.put("width",MyActivity.screenWidth);
			json.put("os_version", Globarvar.os_version);
			json.put("os_type","AND");
			json.put("settingIndex", Globarvar.settingIndex);
			json.put("version", Globarvar.version);
			json.put("imei", MyActivity.gv.getIMEI());
			json.put("height", MyActivity.screenHeight);
			ZRService addtask=new ZRService(
					Globarvar.Data, Globarvar.Protocol_EVENTCATEGORY, json,this);
			addtask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same request as requestProtocol_eventcategory, sent under Protocol_EVENT so that onTaskDone
	 * stores it in t_event.
	 */
	private void requestProtocol_event() {
		try {
			JSONObject json=new JSONObject();
			json.put("width",MyActivity.screenWidth);
			json.put("os_version", Globarvar.os_version);
			json.put("os_type","AND");
			json.put("settingIndex", Globarvar.settingIndex);
			json.put("version", Globarvar.version);
			json.put("imei", MyActivity.gv.getIMEI());
			json.put("height", MyActivity.screenHeight);
			ZRService addtask=new ZRService(
					Globarvar.Data, Globarvar.Protocol_EVENT, json,this);
			addtask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back first leaves the detail page, then closes an open filter popup together with its grey
	 * layer, and only then closes the screen.
	 */
	private void back(){
		if(((RelativeLayout) findViewById(R.id.rl_secondpage)).getVisibility()==View.VISIBLE){
			((RelativeLayout) findViewById(R.id.rl_secondpage)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.rl_firstpage)).setVisibility(View.VISIBLE);
		}
		else if(popupWindow!=null){
			if(popupWindow.isShowing()){
				((ImageView) findViewById(R.id.img_grey)).setVisibility(View.GONE);
				popupWindow.dismiss();
			}
			else{
				WhatshappenActivity.this.finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		}
		else{
			WhatshappenActivity.this.finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	public void onTaskDone(String protocol, String result) {
		String str="";
		try {
			if(protocol.equals(Globarvar.Protocol_EVENTCATEGORY)){
				JSONObject jsonObject=new JSONObject(result);
				str=jsonObject.get("AppData").toString();
				jsonObject=new JSONObject(str);
				String last_updated_at=jsonObject.get("last_updated_at").toString();
				Cursor cursor = MyActivity.dbw.readDB("t_eventcategory");
				String last_updated_at2="";
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					last_updated_at2 = cursor.getString(cursor.getColumnIndex("last_updated_at"));
				}
				if(!last_updated_at.equals(last_updated_at2)){
					if (cursor.getCount() > 0){
						MyActivity.dbw.deleteAll("t_eventcategory");
					}
					ContentValues cv2 = new ContentValues();
					cv2.put("last_updated_at", last_updated_at);
					cv2.put("informationJason", result);
					MyActivity.dbw.insert("t_eventcategory", cv2);
				}
				cursor.close();
				// The category row now exists, so this parses it and builds the list. When online,
				// the event data is then fetched so the list can be refreshed.
				getListCategory();
				if(Globarvar.isConnect(this)){
					requestProtocol_event();
				}
			}
			else if(protocol.equals(Globarvar.Protocol_EVENT)){
				// Any event reply ends the loading state, even if parsing it fails below.
				dismissLoading();
				JSONObject jsonObject=new JSONObject(result);
				str=jsonObject.get("AppData").toString();
				jsonObject=new JSONObject(str);
				String last_updated_at=jsonObject.get("last_updated_at").toString();
				Cursor cursor = MyActivity.dbw.readDB("t_event");
				String last_updated_at2="";
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					last_updated_at2 = cursor.getString(cursor.getColumnIndex("last_updated_at"));
				}
				if(!last_updated_at.equals(last_updated_at2)){
					if (cursor.getCount() > 0){
						MyActivity.dbw.deleteAll("t_event");
					}
					ContentValues cv2 = new ContentValues();
					cv2.put("last_updated_at", last_updated_at);
					cv2.put("informationJason", result);
					MyActivity.dbw.insert("t_event", cv2);
				}
				cursor.close();
				// A pull-to-refresh reply redraws the list, resets the title and search box and
				// stops the refresh indicator. Other replies go through processData, which also
				// honours GO_IN.
				if(bln_Pulldown){
					bln_Pulldown=false;
					getList(MyActivity.WhatsHappenTittle);
					((TextView) findViewById(R.id.txt_tittle)).setText(MyActivity.WhatsHappenTittle);
					((PullToRefreshListView)findViewById(R.id.listview)).onRefreshComplete();
					((EditText) findViewById(R.id.ed_search)).setText("");
				}
				else{
					processData();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String protocol, String error) {
		// The error string "500" gets the CONNECTION_ERROR3 message and any other error gets
		// CONNECTION_ERROR1; both dialogs only close themselves.
		dismissLoading();
		if (error.equals("500")) {
			AlertDialog.Builder alright = new AlertDialog.Builder(this);
			alright.setTitle("Alert");
			alright.setCancelable(false);
			alright.setMessage(getString(R.string.CONNECTION_ERROR3));
			alright.setPositiveButton("OK",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
		else {
			AlertDialog.Builder alright = new AlertDialog.Builder(this);
			alright.setTitle("Alert");
			alright.setCancelable(false);
			alright.setMessage(getString(R.string.CONNECTION_ERROR1));
			alright.setPositiveButton("OK",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * Adapter for the filter popup. Each row shows a label and a check mark that is visible only
	 * when the item's selected flag is "true"; recycled row views are reused.
	 */
	private class ProductListAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<ProductItem> list;
		private Bitmap blank;
		private LayoutInflater inflater;

		public ProductListAdapter(Context context, ArrayList<ProductItem> list) {
			this.mContext = context;
			this.list = list;
			this.blank = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher);
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null){
				view = inflater.inflate(R.layout.list_language, null);
			}
			ProductItem item = list.get(position);
			((TextView) view.findViewById(R.id.txt_tittle)).setText(item.tittle);
			if(item.selected.equals("true")){
				((ImageView) view.findViewById(R.id.img_selected)).setVisibility(View.VISIBLE);
			}
			else{
				((ImageView) view.findViewById(R.id.img_selected)).setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * One filter popup row; selected holds the text "true" or "false" and is compared as a string.
	 */
	private class ProductItem {
		String tittle="",selected="true";
		public ProductItem(String tittle,String selected)
		{
			this.tittle=tittle;
			this.selected=selected;
		}
	}

	/**
	 * Rebuilds the main list after every edit of the search box. Empty text falls back to the
	 * plain filtered list. Other text keeps only events whose title, start date or end date
	 * contains it, ignoring case, within the category shown in the title and grouped by month as
	 * in getList.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			Cursor cursor = MyActivity.dbw.readDB("t_event");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String cachedJson=cursor.getString(cursor.getColumnIndex("informationJason"));

				try {
					// Parsing the cached JSON first means bad cache data ends up in the outer
					// catch, which leaves the list unchanged.
					new JSONObject(cachedJson);
					if(s!=null&&s.length()==0){
						getList(MyActivity.WhatsHappenTittle);
						((TextView) findViewById(R.id.txt_tittle)).setText(MyActivity.WhatsHappenTittle);
					}
					else{
						arrayList2.clear();
						if(cursor.getCount() > 0){
							cursor.moveToFirst();
							try{
								String informationJson=cursor.getString(cursor.getColumnIndex("informationJason"));
								Log.v("INFO",""+informationJson);
								JSONObject jsonObj = new JSONObject(informationJson);
								JSONArray dataArray = jsonObj.getJSONArray("Data");
								Log.v("INFO","news got ="+dataArray.length());
								arrayList2.clear();
								for(int k = 0; k<vector_header.size(); k++) {
									int num=0;
									arrayList2.add(new ProductItem_2(vector_header.get(k).toString(), "", "", "", "", "", "","","", "header",""));
									for (int i = 0; i < dataArray.length(); i++) {

										String jsonString = dataArray.getString(i);
										JSONObject dataObject = new JSONObject(jsonString);
										String idevent = dataObject.get("id").toString();
										String title = dataObject.get("Title").toString();
										String category = dataObject.get("Category").toString();
										String description = dataObject.get("Descriptions").toString();
										String startDate = dataObject.get("Event_Start_Date").toString();
										String endDate = dataObject.get("Event_End_Date").toString();
										String latitude = dataObject.get("Latitude").toString();
										String longtitude = dataObject.get("Longitude").toString();
										String imagethumsnail_url = dataObject.get("Image__thumbnail").toString();
										String image_url = dataObject.get("Image_resizedImage").toString();
										String value[]=MyActivity.function.Split(category,":-:");
										SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
										Date date=df.parse(startDate);
										SimpleDateFormat df2=new SimpleDateFormat("MMMM", Locale.ENGLISH);
										String header=""+df2.format(date);
										// Both sides are lowercased, so a query "ma" matches a
										// title containing "Ma". Matching the date strings means a
										// query such as "-03-" finds events that start or end in
										// that month.
										if(title.toLowerCase().contains(((EditText) findViewById(R.id.ed_search)).getText().toString().toLowerCase())
												|| startDate.toLowerCase().contains(((EditText) findViewById(R.id.ed_search)).getText().toString().toLowerCase())
												|| endDate.toLowerCase().contains(((EditText) findViewById(R.id.ed_search)).getText().toString().toLowerCase())){
											// The filter is read from the title view; after a
											// popup choice it holds the same label as
											// MyActivity.WhatsHappenTittle.
											if(value[0].equals(((TextView) findViewById(R.id.txt_tittle)).getText().toString())||((TextView) findViewById(R.id.txt_tittle)).getText().toString().equals("Date")){
												if(header.equals(vector_header.get(k).toString())){
													arrayList2.add(new ProductItem_2(title, category, description, startDate, endDate, latitude, longtitude, imagethumsnail_url, image_url, "item",idevent));
													num++;
												}
											}
										}
									}
									// Same empty-month header removal as in getList.
									if( num==0){
										arrayList2.remove(arrayList2.size()-1);
									}
								}
								((PullToRefreshListView)findViewById(R.id.listview)).setAdapter(new ProductListAdapter_2(WhatshappenActivity.this, arrayList2));

							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
						cursor.close();
					}
				} catch (Exception e) {

				}
			}
			cursor.close();
		}
	};

	/**
	 * Adapter for the main list. It picks the list_header layout for "header" rows and list_event
	 * for event rows, so both row kinds share one list.
	 */
	private class ProductListAdapter_2 extends BaseAdapter {
		private Context mContext;
		private ArrayList<ProductItem_2> list;
		private Bitmap blank;
		private LayoutInflater inflater;

		public ProductListAdapter_2(Context context, ArrayList<ProductItem_2> list) {
			this.mContext = context;
			this.list = list;
			this.blank = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher);
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if(list!= null){
				return list.size();
			}
			else{
				return 0;
			}
		}

		@Override
		public ProductItem_2 getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(convertView == null){
				view = inflater.inflate(R.layout.list_event, null);
			}
			ProductItem_2 item = list.get(position);
			// Header rows show only the month name.
			if(item.type.equals("header")){
				view = inflater.inflate(R.layout.list_header, null);
				((TextView) view.findViewById(R.id.txt_header)).setText(item.tittle);
				return view;
			}
			view = inflater.inflate(R.layout.list_event, null);
			((TextView) view.findViewById(R.id.txt_tittle)).setText(item.tittle);
			((TextView) view.findViewById(R.id.txt_date_from)).setText(MyActivity.gv.parseDateToddMMyyyy(item.startDate));
			((TextView) view.findViewById(R.id.txt_date_to)).setText(MyActivity.gv.parseDateToddMMyyyy(item.endDate));
			// With no image URL the bundled thumbnail is shown; otherwise Globarvar.downloadImage
			// fills the row's image view.
			if(item.imageUrl_des.equals("")){
				Bitmap b=BitmapFactory.decodeResource(getResources(), R.drawable.thumsnail);
				((ImageView) view.findViewById(R.id.img_logo)).setImageBitmap(b);
			}
			else{
				Globarvar.downloadImage(WhatshappenActivity.this, item.imageUrl_des, (ImageView) view.findViewById(R.id.img_logo),false);
			}
			return view;
		}
	}


	/**
	 * One main-list row. Header rows set only tittle (a month name) and type "header"; event rows
	 * carry the fields from the JSON, type "item" and the server id used for GO_IN lookups.
	 */
	private class ProductItem_2 {
		String tittle="",category="",description="",startDate="",endDate="",latidute="",longitude="",imageUrl="",imageUrl_des="",type="",id="";
		public ProductItem_2(String tittle,String category,String description,String startDate,String endDate,String latidute,String longitude,String imageUrl,String imageUrl_des,String type,String id)
		{
			this.tittle=tittle;
			this.category=category;
			this.description=description;
			this.startDate=startDate;
			this.endDate=endDate;
			this.latidute=latidute;
			this.longitude=longitude;
			this.imageUrl=imageUrl;
			this.imageUrl_des=imageUrl_des;
			this.type=type;
			this.id=id;
		}
	}

	/**
	 * Shows the overlay only if it is hidden, so repeated calls have no further effect.
	 */
	private void showLoading(){
		if (rl_Loading != null) {
			if (rl_Loading.getVisibility() == View.GONE) {
				rl_Loading.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Hides the overlay only if it is visible, so it can be called on every path that ends
	 * loading.
	 */
	private void dismissLoading(){
		if (rl_Loading != null) {
			if (rl_Loading.getVisibility() == View.VISIBLE) {
				rl_Loading.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 982 is the code used by the calendar button. Only the first result, WRITE_CALENDAR, is
	 * checked; a denial shows the calendar-permission alert, and a grant needs another tap on the
	 * button.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if(requestCode == 982){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
				MyActivity.gv.alertDialog(WhatshappenActivity.this, MyActivity.gv.CALENDAR_PERMISSION);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bln_Active = true;
	}
	@Override
	protected void onStop() {
		super.onStop();
		bln_Active = false;
	}
}
