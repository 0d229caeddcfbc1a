/*
 * Shows the Penang route map image from cached getting-around data and refreshes that cache from
 * the server. initImage reads the t_gettingaround row and passes the Route_Map link to
 * Globarvar.downloadImage for the zoomable image view, or shows a placeholder when the link is
 * empty. With no cached row it requests the data at once if online and shows a failure toast if
 * not; with a row it schedules one delayed refresh. onTaskDone stores a response whose
 * last_updated_at differs and calls initImage again. bln_Active, true between onResume and onStop,
 * keeps the delayed refresh from running after the screen is left.
 */
package com.galvitia.penangtourism;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import api.TouchImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Globarvar;
import utils.ZRService;

public class RoutemapActivity extends Activity implements ZRService.OnTaskDoneListener{
	private RelativeLayout rl_Loading;
	private boolean bln_Active=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routemap);
		
		init();
		initImage();
		MyActivity.gv.sendAnalyticsTracker(this, "Guide : Getting Around : Route Map");
	}
	
	private void init(){
		rl_Loading=(RelativeLayout)findViewById(R.id.rl_Loading);
		rl_Loading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		ImageView img_back=(ImageView)findViewById(R.id.img_back);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				 overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		ImageView img_home=(ImageView)findViewById(R.id.img_home);
		img_home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyActivity.txt_home.performClick();
				finish();
				 overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
	}
	
	private void initImage(){
		// An empty table leads to the immediate request below; a cached row is shown first and
		// refreshed later.
		Cursor c = MyActivity.dbw.readDB("t_gettingaround");
		if(c.getCount()>0){
			c.moveToFirst();
			try {
				String jsonString=c.getString(c.getColumnIndex("informationJason"));
				Log.v("INFO",""+jsonString);
				JSONObject jsond = new JSONObject(jsonString);
				JSONArray data=jsond.getJSONArray("Data");
				Log.v("INFO",""+"news got ="+data.length());
				
				// Every Data entry targets the same t_imageview, so with several entries the last
				// one decides the picture.
				for (int i=0;i<data.length();i++) {
					JSONObject obj=new JSONObject(data.getString(i));
					String linkImage=obj.get("Route_Map").toString();
					// The view is cast to TouchImageView for the download and to ImageView for the
					// placeholder; an empty link gives the thumsnail drawable.
					if(!linkImage.equals(""))Globarvar.downloadImage(RoutemapActivity.this, linkImage, ((TouchImageView)findViewById(R.id.t_imageview)), false);
					else ((ImageView)findViewById(R.id.t_imageview)).setImageResource(R.drawable.thumsnail);
				}
				((RelativeLayout)findViewById(R.id.rl_progressbar)).setVisibility(View.GONE); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Refresh from the server once, a few seconds after the cached content is shown
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// ROUTEMAPACTIVITY, which is also set before the first request below, keeps
					// this refresh from firing again after onTaskDone calls initImage.
					if(!MyActivity.gv.ROUTEMAPACTIVITY&&bln_Active){
						MyActivity.gv.ROUTEMAPACTIVITY=true;
						if(Globarvar.isConnect(RoutemapActivity.this))requestProtocol_gettingaround();
					}
				}
			}, 3000);
		}else{
			if(Globarvar.isConnect(RoutemapActivity.this)){
				MyActivity.gv.ROUTEMAPACTIVITY=true;
				showLoading();
				requestProtocol_gettingaround();
			}else{
				((RelativeLayout)findViewById(R.id.rl_progressbar)).setVisibility(View.GONE); 
				// Offline with no cache, the spinner is hidden and a toast replaces the request.
				Toast.makeText(RoutemapActivity.this, "Download fail. Please try again in a while or connect to wifi for better connection.", Toast.LENGTH_LONG).show();
			}
		}
		c.close();
	}
	
	private void requestProtocol_gettingaround(){
		try {
			JSONObject jb = new JSONObject();
			jb.put("width", MyActivity.screenWidth);
			jb.put("os_version",Globarvar.os_version);
			jb.put("os_type", "AND");
			jb.put("settingIndex",Globarvar.settingIndex);
			jb.put("version", Globarvar.version);
			jb.put("imei", MyActivity.gv.getIMEI());
			jb.put("height",MyActivity.screenHeight);
			// Unlike the about-Penang request in the religion screen, this one also sends __pull
			// with the two route-map child protocol names joined by a comma.
			jb.put("__pull", Globarvar.Protocol_child_ROUTEPENANGPERAI+","+Globarvar.Protocol_child_ROUTEPENANGISLAND);
			
			new ZRService(Globarvar.Data,Globarvar.Protocol_GETTINGAROUND, jb, this).execute();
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
	public void onTaskDone(String protocolname, String response) {
		// The loading overlay is hidden first, whatever the protocol name.
		dismissLoading();
		try {
			if(protocolname.equals(Globarvar.Protocol_GETTINGAROUND)){
				JSONObject json=new JSONObject(response);
				if(json.has("AppData")){
					String strJson=json.get("AppData").toString();
					JSONObject jbJson=new JSONObject(strJson);
					String last_updated_at=jbJson.get("last_updated_at").toString();
					
					String last_updated_at2="";
					
					Cursor c = MyActivity.dbw.readDB("t_gettingaround");
					if(c.getCount()>0){
						c.moveToFirst();
						last_updated_at2=(c.getString(c.getColumnIndex("last_updated_at")));
						}
					
					 
					 // The row is replaced only when last_updated_at differs from the stored
					 // value, which is the empty string when the table is empty; initImage runs in
					 // either case.
					 if(!last_updated_at.equals(last_updated_at2)){
						 //Insert
						 if (c.getCount() > 0) {
							 MyActivity.dbw.deleteAll("t_gettingaround");
						 }
						 ContentValues values = new ContentValues();
						 values.put("last_updated_at", last_updated_at);
						 values.put("informationJason",response);
						 MyActivity.dbw.insert("t_gettingaround", values);
					 }
					 c.close();
					 initImage();
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onError(String protocolname, String errorCode) {
		dismissLoading();
		// Code 500 shows CONNECTION_ERROR3 and other codes show CONNECTION_ERROR1; both alerts
		// close only through OK.
		if (errorCode.equals("500")) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Alert");
			dialogBuilder.setCancelable(false);
			dialogBuilder.setMessage(getString(R.string.CONNECTION_ERROR3));
			dialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			return;
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Alert");
		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage(getString(R.string.CONNECTION_ERROR1));
		dialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	private void showLoading() {
		if(rl_Loading!=null)if(rl_Loading.getVisibility()==RelativeLayout.GONE)rl_Loading.setVisibility(RelativeLayout.VISIBLE);
	}	
	private void dismissLoading() {
		if(rl_Loading!=null)if(rl_Loading.getVisibility()==RelativeLayout.VISIBLE)rl_Loading.setVisibility(RelativeLayout.GONE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cleared on stop so that the pending refresh in initImage is skipped while the screen is
		// away.
		bln_Active=false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		bln_Active=true;
	}
}
