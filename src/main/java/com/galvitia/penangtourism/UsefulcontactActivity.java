/*
 * Shows a two-level contact directory: a list of categories and, after a tap, the contacts in that
 * category, where tapping a contact offers its phone numbers for dialing. The data is a JSON
 * response cached in the local table t_usefulcontact, which getList parses into category names
 * (vector_tittle) and matching per-category buckets (vector_information) that share indices, then
 * shows as the first list. With a cached row, a server refresh is scheduled three seconds later,
 * skipped when the shared flag MyActivity.gv.USEFULCONTACTACTIVITY is already set; with no cached
 * row, the loading overlay is shown and the request goes out at once. onTaskDone stores a response
 * with a new last_updated_at and calls getList again to rebuild the lists. The two pages are
 * layouts switched by visibility, and back returns from the second page to the first before
 * closing.
 */
package com.galvitia.penangtourism;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Function;
import utils.Globarvar;
import utils.ZRService;

public class UsefulcontactActivity extends Activity implements ZRService.OnTaskDoneListener{
	/**
	 * True between onResume and onStop; the delayed refresh in getList checks it so no request
	 * starts after the screen has stopped.
	 */
	private boolean bln_Active=false;

	private RelativeLayout rl_Loading;
	/**
	 * Category rows for the first list; the adapter holds this same list, so getList clears and
	 * refills it before setting a new adapter.
	 */
	ArrayList<ProductItem> arrayList = new ArrayList<ProductItem>();
	/**
	 * Contacts of the selected category for the second list, emptied whenever the first page is
	 * shown again.
	 */
	ArrayList<ProductItem_2> arrayList2 = new ArrayList<ProductItem_2>();
	/**
	 * One bucket per category, at the same index as its name in vector_tittle; each bucket holds
	 * six-field string vectors.
	 */
	Vector<Vector> vector_information = new Vector<Vector>();
	/**
	 * Distinct category names in the order they first appear in the JSON "Data" array.
	 */
	Vector<String> vector_tittle = new Vector<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usefulcontact);
		// init must run before getList, because getList may call showLoading, which does nothing
		// while rl_Loading is still null.
		init();
		getList();
		
		MyActivity.gv.sendAnalyticsTracker(UsefulcontactActivity.this, "Guide : Contact Info");
	}
	
	private void init(){
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		rl_Loading.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// swallow taps so the content below the loading overlay is not touched
			}
		});
		
		ImageView img_back = (ImageView)findViewById(R.id.img_back);
		img_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
		
		ImageView img_back2 = (ImageView)findViewById(R.id.img_back2);
		img_back2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((RelativeLayout)findViewById(R.id.rl_secondpage)).setVisibility(View.GONE);
				((RelativeLayout)findViewById(R.id.rl_firstpage)).setVisibility(View.VISIBLE);
				arrayList2.clear();
			}
		});
		
		ImageView img_home = (ImageView)findViewById(R.id.img_home);
		img_home.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs whatever click listener the main screen's home control has before this
				// screen closes.
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
		
		ImageView img_home2 = (ImageView)findViewById(R.id.img_home2);
		img_home2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyActivity.txt_home.performClick();
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
		
		ListView listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ListView listview = (ListView)findViewById(R.id.listview);
				// The tapped row's name is matched against vector_tittle to find the bucket at the
				// same index; with titles [Police, Hospital], tapping Hospital reads
				// vector_information.get(1).
				ProductItem productitem = (ProductItem)listview.getAdapter().getItem(arg2);
			
			    	// Cleared first so contacts of an earlier category don't stay in the second
			    	// list.
			    	arrayList2.clear();
					for(int i=0; i<vector_tittle.size(); i++){
						if(vector_tittle.get(i).equals(productitem.titte)){
							for(int j=0; j<vector_information.get(i).size(); j++){
								Log.v("INFO", "vector = "+vector_information.get(i).get(j).toString());
								Vector data = (Vector) vector_information.get(i).get(j);
								// Each bucket entry is a six-field vector (id, name, Phone1, Phone2, Phone3,
								// Category); indices 1 to 4 are name and the three phone numbers.
								arrayList2.add(new ProductItem_2(data.get(1).toString(),data.get(2).toString(),data.get(3).toString(),data.get(4).toString()));
							}
							((TextView)findViewById(R.id.txt_tittle2)).setText(productitem.titte);
							ListView listview_2 = (ListView) findViewById(R.id.listview2);
							ProductListAdapter_2 adapter_2 = new ProductListAdapter_2(UsefulcontactActivity.this, arrayList2);
							// A new adapter over arrayList2 is set on each tap, so the second list
							// shows the freshly filled contacts.
							listview_2.setAdapter(adapter_2);
							
							((RelativeLayout)findViewById(R.id.rl_secondpage)).setVisibility(View.VISIBLE);
							((RelativeLayout)findViewById(R.id.rl_firstpage)).setVisibility(View.GONE);
							
							// Category names are kept distinct by getList, so the first match is
							// the only one.
							break;
						}
					}
			}
		});
		
		final ListView listview2 = (ListView) findViewById(R.id.listview2);
		listview2.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ListView listview = (ListView)findViewById(R.id.listview2);
				final ProductItem_2 productitem = (ProductItem_2)listview.getAdapter().getItem(arg2);
				
				// When all three numbers are empty strings, an alert is shown instead of an empty
				// chooser.
				if(productitem.phone.equals("") && productitem.phone2.equals("") && productitem.phone3.equals("")){
					AlertDialog.Builder dialog = new AlertDialog.Builder(UsefulcontactActivity.this);
					dialog.setTitle("Alert");
					dialog.setMessage("No contact number.");
					dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.create().show();
				}else{
					// Only non-empty numbers are kept, in the order phone, phone2, phone3, so
					// chooser positions match numberArray indices; with phone empty and phone2,
					// phone3 set, item 0 dials phone2.
					final Vector<String> numberArray = new Vector<String>();
					
					if(!productitem.phone.equals("")){
						numberArray.add(productitem.phone);
					}
					
					if(!productitem.phone2.equals("")){
						numberArray.add(productitem.phone2);
					}
					
					if(!productitem.phone3.equals("")){
						numberArray.add(productitem.phone3);
					}
					
					String[] array_item = new String[numberArray.size()];
					
					for(int i=0; i<numberArray.size(); i++){
						array_item[i] = numberArray.get(i);
					}
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(UsefulcontactActivity.this);
					// Not cancelable, so the chooser closes only by picking a number or pressing
					// Cancel.
					dialog.setCancelable(false);
					dialog.setTitle("Call");
					
					dialog.setItems(array_item,new DialogInterface.OnClickListener(){
						
					public void onClick(DialogInterface dialog, int which){
						
						// numberArray holds at most three entries, so which is 0, 1 or 2.
						if(which == 0){
							// The regex strips every character other than digits, '+' and '|', so
							// "+60 4-123" becomes "+604123"; ACTION_DIAL opens the dialer with the
							// number filled in rather than placing the call.
							String url = "tel:" + numberArray.get(0).replaceAll("[^0-9|\\+]", "");
							Intent i = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
							startActivity(i);
						}else if(which == 1){
							String url = "tel:" + numberArray.get(1).replaceAll("[^0-9|\\+]", "");
							Intent i = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
							startActivity(i);
						}else if(which == 2){
							String url = "tel:" + numberArray.get(2).replaceAll("[^0-9|\\+]", "");
							Intent i = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
							startActivity(i);
						}
					    }
					});

				 dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
				});
					AlertDialog alert = dialog.create();
					alert.show();
				}
			}
		});
	}
	
	private void getList() {
		// Only the first row of this table is read; onTaskDone keeps at most one row by deleting
		// before it inserts.
		Cursor cursor = MyActivity.dbw.readDB("t_usefulcontact");
		// Cached data is shown at once and refreshed later; with no cache, the screen waits on the
		// server request.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			try {
				// The column holds the full server response stored by onTaskDone, with the
				// contacts under "Data".
				String jsonAllData = cursor.getString(cursor.getColumnIndex("informationJason"));

				
				Log.v("INFO", jsonAllData + "");
				JSONObject data_object = new JSONObject(jsonAllData);
				JSONArray jsonarray = data_object.getJSONArray("Data");
				Log.v("INFO", "news got =" + jsonarray.length());

				// Clearing all three lets getList run again from onTaskDone without doubling
				// categories or rows.
				vector_tittle.clear();
				vector_information.clear();
				arrayList.clear();

				// First pass collects each category once by linear search, keeping
				// first-appearance order: records in categories A, B, A give [A, B].
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject information_object = new JSONObject(
							jsonarray.getString(i));
					
					String id = information_object.get("id").toString();

					String name = information_object.get("Name").toString();

					String phone1 = information_object.get("Phone1").toString();

					String phone2 = information_object.get("Phone2").toString();
					
					String phone3 = information_object.get("Phone3").toString();				
					
					String category = information_object.get("Category")
							.toString();
					
					boolean blln_category = false;
					if(vector_tittle.size()!=0){
						for(int j=0; j<vector_tittle.size(); j++){
							if(vector_tittle.get(j).equals(category)){
								blln_category = true;
								break;
							}
						}
						
						if(!blln_category){
							vector_tittle.add(category);
						}
					}else{
						vector_tittle.add(category);
					}
				}
				
				// One empty bucket per category, so vector_information.get(j) lines up with
				// vector_tittle.get(j) before any record is placed.
				for(int i=0; i<vector_tittle.size(); i++){
					Vector<String> vector = new Vector<String>();
					vector_information.add(vector);
				}
				

				// Second pass puts each record into the bucket whose index matches its category;
				// the field order id, name, Phone1, Phone2, Phone3, Category is what the category
				// tap handler reads by index.
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject information_object = new JSONObject(
							jsonarray.getString(i));
					String id = information_object.get("id").toString();

					String name = information_object.get("Name").toString();

					String phone1 = information_object.get("Phone1").toString();

					String phone2 = information_object.get("Phone2").toString();
					
					String phone3 = information_object.get("Phone3").toString();				
					
					String category = information_object.get("Category")
							.toString();
					
				    for(int j=0; j<vector_tittle.size(); j++){
				    	if(vector_tittle.get(j).equals(category)){
				    		Vector<String> vector = new Vector<String>();
				    		vector.add(id);
				    		vector.add(name);
				    		vector.add(phone1);
				    		vector.add(phone2);
				    		vector.add(phone3);
				    		vector.add(category);
				    		vector_information.get(j).add(vector);
				    		break;
				    	}
				    }
				}

				for(int i=0; i<vector_tittle.size(); i++){
					// Each category row uses the category name as both its title and its category.
					arrayList.add(new ProductItem(vector_tittle.get(i).toString(), vector_tittle.get(i).toString()));
				}
				ListView listview = (ListView) findViewById(R.id.listview);
				ProductListAdapter adapter = new ProductListAdapter(this, arrayList);
				listview.setAdapter(adapter);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Handler handle = new Handler();
			// Posted to the main thread after 3000 ms; the flag is set before the request, so once
			// it is set later runs skip the refresh, and none starts if the screen has stopped.
			handle.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!MyActivity.gv.USEFULCONTACTACTIVITY && bln_Active) {
						MyActivity.gv.USEFULCONTACTACTIVITY = true;
						if (Globarvar.isConnect(UsefulcontactActivity.this)) {
							requestProtocol_usefulcontact();
						}
					}
				}
			}, 3000);
		} else {
			// With no cache and no connection, no request is made and both lists stay empty.
			if (Globarvar.isConnect(UsefulcontactActivity.this)) {
				MyActivity.gv.USEFULCONTACTACTIVITY = true;
				showLoading();
				requestProtocol_usefulcontact();
			}
		}

		cursor.close();
	
	}
	
	/**
	 * The parameters describe the screen size, OS, app settings and device; this activity is
	 * passed as the listener, so the result arrives in onTaskDone or onError.
	 */
	private void requestProtocol_usefulcontact(){
		try {
			JSONObject param = new JSONObject();
			param.put("width", MyActivity.screenWidth);
			param.put("os_version", Globarvar.os_version);
			param.put("os_type", "AND");
			param.put("settingIndex", Globarvar.settingIndex);
			param.put("version", Globarvar.version);
			param.put("imei", MyActivity.gv.getIMEI());
			param.put("height", MyActivity.screenHeight);

			ZRService zrservice = new ZRService(Globarvar.Data,
					Globarvar.Protocol_USEFULCONTACT, param,
					UsefulcontactActivity.this);
			zrservice.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The second page is open when rl_secondpage is visible; only then does back return to the
	 * first page instead of closing.
	 */
	private void back(){
		if (((RelativeLayout) findViewById(R.id.rl_secondpage))
				.getVisibility() == View.VISIBLE) {
			((RelativeLayout) findViewById(R.id.rl_secondpage))
					.setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.rl_firstpage))
					.setVisibility(View.VISIBLE);
			arrayList2.clear();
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

	@Override
	public void onTaskDone(String cmd, String response) {
		// The overlay is hidden before parsing, so it goes away even if the response is malformed.
		dismissLoading();
		try{
			if(cmd.equals(Globarvar.Protocol_USEFULCONTACT)){
				JSONObject json = new JSONObject(response);
				if(json.has("AppData")){
					String appDataJSON = json.get("AppData").toString();
					JSONObject data_object = new JSONObject(appDataJSON);
					String last_updated_at = data_object.get("last_updated_at").toString();
					// With no cached row, last_updated_at is compared against this empty default.
					String oldDate = "";
					Cursor cursor = MyActivity.dbw.readDB("t_usefulcontact");
					if(cursor.getCount()>0){
						cursor.moveToFirst();
						oldDate = cursor.getString(cursor.getColumnIndex("last_updated_at"));
					}
					
					if(!last_updated_at.equals(oldDate)){
						if(cursor.getCount()>0){
							// Deleting before inserting keeps a single row, which getList reads as
							// the first row.
							MyActivity.dbw.deleteAll("t_usefulcontact");
						}
						ContentValues value = new ContentValues();
						value.put("last_updated_at", last_updated_at);
						// The whole response is stored, not just AppData, because getList reads
						// "Data" from the top level of this text.
						value.put("informationJason", response);
						MyActivity.dbw.insert("t_usefulcontact", value);
					}
					cursor.close();
					// getList runs whether or not the cache changed; the row now exists, so it
					// rebuilds the lists, and its delayed refresh is skipped because the flag was
					// set before the request.
					getList();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onError(String cmd, String error) {
		dismissLoading();
		// Error "500" gets its own message; every other error gets the generic connection message.
		if (error.equals("500")) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(
					UsefulcontactActivity.this);
			dialog.setTitle("Alert");
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.CONNECTION_ERROR3));
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(
					UsefulcontactActivity.this);
			dialog.setTitle("Alert");
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.CONNECTION_ERROR1));
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * The visibility check makes repeated calls harmless; dismissLoading mirrors it.
	 */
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
		bln_Active = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		bln_Active = false;
	}

	private class ProductItem {

		String titte = "";

		String category = "";

		public ProductItem(String titte, String category) {
			this.titte = titte;
			this.category = category;
		}
	}
	
	/**
	 * One contact row; any of the three phone fields may be an empty string, which the chooser
	 * skips.
	 */
	private class ProductItem_2 {

		String titte = "";

		String phone = "";
		String phone2 = "";
		String phone3 = "";

		public ProductItem_2(String titte, String phone, String phone2, String phone3) {
			this.titte = titte;
            this.phone = phone;
            this.phone2 = phone2;
            this.phone3 = phone3;
		}
	}
	
	private class ProductListAdapter extends BaseAdapter {

		private Context mContext;

		private LayoutInflater vi;

		private Bitmap blank;

		private ArrayList<ProductItem> list;

		public ProductListAdapter(Context context, ArrayList<ProductItem> list) {
			this.mContext = context;
			this.list = list;
			blank = BitmapFactory.decodeResource(getResources(),
					R.drawable.thumsnail);
			vi = (LayoutInflater) UsefulcontactActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ProductItem getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0; rows are found by position through getItem.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProductItem item = list.get(position);
			// Even positions use the blue layout and odd positions the white one, giving
			// alternating rows; a fresh view is inflated for every row.
			if (position % 2 == 0) {
				convertView = vi.inflate(R.layout.list_contact_blue, null);
				((TextView) convertView.findViewById(R.id.txt_tittle))
						.setText(item.titte);
			} else {
				convertView = vi.inflate(R.layout.list_contact_white, null);
				((TextView) convertView.findViewById(R.id.txt_tittle))
						.setText(item.titte);
			}
			return convertView;
		}
	}
	
	private class ProductListAdapter_2 extends BaseAdapter {

		private Context mContext;

		private LayoutInflater vi;

		private Bitmap blank;

		private ArrayList<ProductItem_2> list;

		public ProductListAdapter_2(Context context, ArrayList<ProductItem_2> list) {
			this.mContext = context;
			this.list = list;
			blank = BitmapFactory.decodeResource(getResources(),
					R.drawable.thumsnail);
			vi = (LayoutInflater) UsefulcontactActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ProductItem_2 getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProductItem_2 item = list.get(position);
			// Same alternating scheme as the category list, using the non-bold row layouts.
			if (position % 2 == 0) {
				convertView = vi.inflate(R.layout.list_contact_nobold_blue, null);
				((TextView) convertView.findViewById(R.id.txt_tittle))
						.setText(item.titte);
			} else {
				convertView = vi.inflate(R.layout.list_contact_nobold_white, null);
				((TextView) convertView.findViewById(R.id.txt_tittle))
						.setText(item.titte);
			}
			return convertView;
		}
	}

}
