/*
 * Shows a contact screen made of a list of contact entries and a bar of social-media icons, both
 * drawn from JSON arrays cached in shared preferences under the two protocol keys. processData
 * chooses one step per pass: fetch the contact list if its cache is empty, else fetch the social
 * links if that cache is empty, else render both. Each network reply reaches onTaskDone, which
 * stores a changed Data array and calls processData again. After the first full render, a delayed
 * refresh asks for the contact list and then the social links, so cached content appears at once
 * and is replaced if the server sends something different. Swipe-to-refresh re-requests only the
 * contact list.
 */
package com.galvitia.penangtourism;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Globarvar;
import utils.ZRService;

/**
 * Both request methods pass this activity as the ZRService listener, so replies for either
 * protocol arrive in onTaskDone or onError and are told apart only by the protocol string.
 */
public class ContactUsActivity extends Activity implements View.OnClickListener,ZRService.OnTaskDoneListener{
	private ImageView img_back,img_Facebook,img_Twitter,img_Instagram,img_Website;
	private ListView lv_Conatct;
	private RelativeLayout rl_Loading;
	private SwipeRefreshLayout swiperefresh;
	/**
	 * Backing data for ContactAdapter, read live by getCount and getView; null until processData
	 * first parses the cache.
	 */
	private JSONArray jsonArray_Contact=null;
	private Globarvar mainDelegate;
	private ContactAdapter mAdapter =null;
	private LinearLayout ll_BottomContent;
	/**
	 * An empty string means the icon is hidden; processSocialMedia overwrites a value only with a
	 * non-empty one, so a link keeps its earlier value if a later response omits it or sends it
	 * empty.
	 */
	private String strFacebook="",strTwitter="",strInstagram="",strWebsite="";
	/**
	 * bln_First gates the one-time delayed refresh after the first render; bln_CallSocial tells
	 * onTaskDone to chain a social request after the next contact reply.
	 */
	private boolean bln_First=true,bln_CallSocial=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactus);
		init();
	}
	/**
	 * processData runs last because it touches rl_Loading, lv_Conatct and ll_BottomContent, which
	 * must be bound first.
	 */
	private void init() {
		mainDelegate=(Globarvar)getApplication();
		rl_Loading=(RelativeLayout)findViewById(R.id.rl_Loading);
		rl_Loading.setOnClickListener(this);
		img_back=(ImageView)findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		lv_Conatct=(ListView)findViewById(R.id.lv_Conatct);
		ll_BottomContent=(LinearLayout)findViewById(R.id.ll_BottomContent);
	    img_Facebook=(ImageView)findViewById(R.id.img_Facebook);
	    img_Facebook.setOnClickListener(this);
	    img_Twitter=(ImageView)findViewById(R.id.img_Twitter);
	    img_Twitter.setOnClickListener(this);
	    img_Instagram=(ImageView)findViewById(R.id.img_Instagram);
	    img_Instagram.setOnClickListener(this);
	    img_Website=(ImageView)findViewById(R.id.img_Website);
	    img_Website.setOnClickListener(this);
	    swiperefresh=(SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        swiperefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3, R.color.refresh_progress_4, R.color.refresh_progress_5, R.color.refresh_progress_6, R.color.refresh_progress_7);
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {                
           @Override
           public void onRefresh() {
        	 // Offline, no request is made, so the spinner is stopped here; otherwise
        	 // dismissLoading in onTaskDone or onError stops it.
        	 if(Globarvar.isConnect(ContactUsActivity.this)){
                 requestContactUs();
        	 }else{
        		 swiperefresh.setRefreshing(false);
        	 }
           }
        });
	    processData();
	}
	/**
	 * Sends the same device payload as requestContactUs and differs only in the protocol key,
	 * which decides the branch taken in onTaskDone.
	 */
	private void requestSocialMedia() {
		try{
			JSONObject jObject = new JSONObject();
			jObject.put("width" ,mainDelegate.screenWidth);
		    jObject.put("os_version" ,Globarvar.os_version);
		    jObject.put("os_type" ,"AND");
		    jObject.put("settingIndex" ,Globarvar.settingIndex);
		    jObject.put("version" ,Globarvar.version);
		    jObject.put("imei" ,mainDelegate.getIMEI());
		    jObject.put("height" ,mainDelegate.screenHeight);
		    // Start async task
		    new ZRService(Globarvar.Data,mainDelegate.Protocol_Social,jObject,this).execute();
		}catch(Exception e){
		    e.printStackTrace();
		}
	}
	private void processSocialMedia(String strResponse) {
		try{
			JSONArray jsonArray=new JSONArray(strResponse);
			if(jsonArray.length()>0){
				// Only the first element is read; any further elements are ignored.
				JSONObject jsonObject=new JSONObject(jsonArray.get(0).toString());
				if(jsonObject.has("Facebook") && !jsonObject.get("Facebook").toString().equals("")){
					strFacebook=jsonObject.get("Facebook").toString();
				}
				if(jsonObject.has("Twitter") && !jsonObject.get("Twitter").toString().equals("")){
					strTwitter=jsonObject.get("Twitter").toString();
				}
				if(jsonObject.has("Instagram") && !jsonObject.get("Instagram").toString().equals("")){
					strInstagram=jsonObject.get("Instagram").toString();
				}
				if(jsonObject.has("Website") && !jsonObject.get("Website").toString().equals("")){
					strWebsite=jsonObject.get("Website").toString();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// The whole bar is hidden only when all four links are empty; otherwise each icon is shown
		// exactly when its own link is non-empty.
		if(strFacebook.equals("") && strTwitter.equals("") && strInstagram.equals("") && strWebsite.equals("")){
			if(ll_BottomContent.getVisibility()==View.VISIBLE){
				ll_BottomContent.setVisibility(View.GONE);
			}
		}else{
			if(ll_BottomContent.getVisibility()==View.GONE){
				ll_BottomContent.setVisibility(View.VISIBLE);
			}
			if(strFacebook.equals("")){
				if(img_Facebook.getVisibility()==View.VISIBLE){
					img_Facebook.setVisibility(View.GONE);
				}
			}else{
				if(img_Facebook.getVisibility()==View.GONE){
					img_Facebook.setVisibility(View.VISIBLE);
				}
			}
			if(strTwitter.equals("")){
				if(img_Twitter.getVisibility()==View.VISIBLE){
					img_Twitter.setVisibility(View.GONE);
				}
			}else{
				if(img_Twitter.getVisibility()==View.GONE){
					img_Twitter.setVisibility(View.VISIBLE);
				}
			}
			if(strInstagram.equals("")){
				if(img_Instagram.getVisibility()==View.VISIBLE){
					img_Instagram.setVisibility(View.GONE);
				}
			}else{
				if(img_Instagram.getVisibility()==View.GONE){
					img_Instagram.setVisibility(View.VISIBLE);
				}
			}
			if(strWebsite.equals("")){
				if(img_Website.getVisibility()==View.VISIBLE){
					img_Website.setVisibility(View.GONE);
				}
			}else{
				if(img_Website.getVisibility()==View.GONE){
					img_Website.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	private void processData() {
		// An empty string, the default for a missing key, is treated as no cache.
		String strContact=Globarvar.sharedPreferences.getString(mainDelegate.Protocol_ContactUs,"");
		if(strContact.equals("")){
			if(Globarvar.isConnect(this)){
	            showLoading();
		        requestContactUs();
			}else{
				// Offline with nothing cached, nothing is rendered and the user is only told there
				// is no connection.
				mainDelegate.noConnection(this);
			}
		}else{
			String strSocial=Globarvar.sharedPreferences.getString(mainDelegate.Protocol_Social,"");
			if(strSocial.equals("")){
				if(Globarvar.isConnect(this)){
		            showLoading();
			        requestSocialMedia();
				}else{
					mainDelegate.noConnection(this);
				}
			}else{
				try{
					// The contact list and the social links are shown only when both caches are
					// filled. Until then one missing cache is fetched per pass, and onTaskDone
					// calls this method again once either cache is stored.
					jsonArray_Contact=new JSONArray(strContact);
				}catch(Exception e){
					e.printStackTrace();
				}
				// A parse failure leaves the field unchanged, so it is null here only if no
				// earlier pass succeeded; the empty array then yields an empty list.
				if(jsonArray_Contact==null){
					jsonArray_Contact=new JSONArray();
				}
				dismissLoading();
				// The adapter is created once; later passes only notify it, since it reads
				// jsonArray_Contact directly.
				if(mAdapter==null){
					mAdapter=new ContactAdapter();
					lv_Conatct.setAdapter(mAdapter);
				}else{
					mAdapter.notifyDataSetChanged();
				}
				processSocialMedia(strSocial);
				// After the first full render, waits 3000 ms and, if connected, refreshes the
				// contact list and flags a social refresh to follow. If offline at that moment
				// bln_First stays true, so the next render pass schedules another try.
				if(bln_First){
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							if(Globarvar.isConnect(ContactUsActivity.this)){
								bln_First = false;
								bln_CallSocial=true;
				                requestContactUs();
							}            
					    }
					}, 3000);
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_Facebook:
			try{
				Intent facebookInt = new Intent(Intent.ACTION_VIEW);
				facebookInt.setData(Uri.parse(strFacebook));
				startActivity(facebookInt);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case R.id.img_Instagram:
			try{
				Intent instaInt = new Intent(Intent.ACTION_VIEW);
				instaInt.setData(Uri.parse(strInstagram));
				startActivity(instaInt);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case R.id.img_Twitter:
			try{
				Intent twitterInt = new Intent(Intent.ACTION_VIEW);
				twitterInt.setData(Uri.parse(strTwitter));
			    startActivity(twitterInt);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case R.id.img_Website:
			try{
				Intent websiteInt = new Intent(Intent.ACTION_VIEW);
				websiteInt.setData(Uri.parse(strWebsite));
			    startActivity(websiteInt);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case R.id.img_back:
			processBack();
			break;

		}
	}
	@Override
	public void onTaskDone(String protocol, String response) {
		try{
			dismissLoading();
			if(protocol.equals(mainDelegate.Protocol_ContactUs)){
				JSONObject jObject=new JSONObject(response);
				if(jObject.has("AppData") && jObject.has("Data")){
					JSONArray jsonArray=new JSONArray(jObject.get("Data").toString());
					if(jsonArray.length()>0){
						if(!Globarvar.sharedPreferences.getString(mainDelegate.Protocol_ContactUs,"").equals(jsonArray.toString())){
							Globarvar.updateSharedPreferences(mainDelegate.Protocol_ContactUs,jsonArray.toString());
							processData();
						}
					}
				}
				// Runs whether or not the contact data changed, and clears the flag first so the
				// social request follows only once per delayed refresh. If parsing above throws,
				// this step is skipped and the flag stays set until the next contact reply.
				if(Globarvar.isConnect(this) && bln_CallSocial){
					bln_CallSocial=false;
					requestSocialMedia();
				}
			}else if(protocol.equals(mainDelegate.Protocol_Social)){
				JSONObject jObject=new JSONObject(response);
				if(jObject.has("AppData") && jObject.has("Data")){
					JSONArray jsonArray=new JSONArray(jObject.get("Data").toString());
					if(jsonArray.length()>0){
						if(!Globarvar.sharedPreferences.getString(mainDelegate.Protocol_Social,"").equals(jsonArray.toString())){
							Globarvar.updateSharedPreferences(mainDelegate.Protocol_Social,jsonArray.toString());
							processData();
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onError(String protocol, String errorCode) {
		dismissLoading();
		if(errorCode.equals("500")){
			AlertDialog.Builder builder =new AlertDialog.Builder(ContactUsActivity.this);
		    builder.setTitle("Alert");
		    builder.setCancelable(false);
		    builder.setMessage(getString(R.string.CONNECTION_ERROR3));
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		       dialog.dismiss();
		    }
		    }).show();
		}else{
			AlertDialog.Builder builder =new AlertDialog.Builder(ContactUsActivity.this);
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
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			processBack();
			return true;
		}
		return false;
	}
	/**
	 * overridePendingTransition follows finish so the slide animation replaces the default exit
	 * transition.
	 */
	private void processBack() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	private void requestContactUs() {
		try{
			JSONObject jObject = new JSONObject();
			jObject.put("width" ,mainDelegate.screenWidth);
		    jObject.put("os_version" ,Globarvar.os_version);
		    jObject.put("os_type" ,"AND");
		    jObject.put("settingIndex" ,Globarvar.settingIndex);
		    jObject.put("version" ,Globarvar.version);
		    jObject.put("imei" ,mainDelegate.getIMEI());
		    jObject.put("height" ,mainDelegate.screenHeight);
		    // Start async task
		    new ZRService(Globarvar.Data,mainDelegate.Protocol_ContactUs,jObject,this).execute();
		}catch(Exception e){
		    e.printStackTrace();
		}
	}
	private void showLoading(){
		// The null checks let these run even if views were not yet bound.
		if(rl_Loading!=null && rl_Loading.getVisibility() == View.GONE){
			rl_Loading.setVisibility(View.VISIBLE);
		}
	}
	private void dismissLoading(){
		if(rl_Loading!=null && rl_Loading.getVisibility() == View.VISIBLE){
			rl_Loading.setVisibility(View.GONE);
		}
		// Dismissing also stops the swipe spinner, so one call ends whichever indicator a request
		// was started with.
		if(swiperefresh!=null && swiperefresh.isRefreshing()){
			swiperefresh.setRefreshing(false);
		}
	}
	/**
	 * Lists one row per element of jsonArray_Contact; items and ids are just positions.
	 */
	private class ContactAdapter extends BaseAdapter{
		private LayoutInflater vi;

		public ContactAdapter() {
		    vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			if(jsonArray_Contact!=null){
				return jsonArray_Contact.length();
			}else{
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			convertView=vi.inflate(R.layout.item_contactus, null);
			holder=new ViewHolder();
			holder.ll_PhoneNo=(LinearLayout)convertView.findViewById(R.id.ll_PhoneNo);
			holder.ll_Fax=(LinearLayout)convertView.findViewById(R.id.ll_Fax);
			holder.ll_Email=(LinearLayout)convertView.findViewById(R.id.ll_Email);
			holder.ll_Description=(LinearLayout)convertView.findViewById(R.id.ll_Description);
			holder.tv_Title=(TextView)convertView.findViewById(R.id.tv_Title);
			holder.tv_Address=(TextView)convertView.findViewById(R.id.tv_Address);
			holder.tv_PhoneNo=(TextView)convertView.findViewById(R.id.tv_PhoneNo);
			holder.tv_Fax=(TextView)convertView.findViewById(R.id.tv_Fax);
			holder.tv_Email=(TextView)convertView.findViewById(R.id.tv_Email);
			holder.tv_Description=(TextView)convertView.findViewById(R.id.tv_Description);
			JSONObject jsonObject;
			try {
				// If an element fails to parse, the row is returned with whatever was set before
				// the exception.
				jsonObject = new JSONObject(jsonArray_Contact.get(position).toString());
				if(jsonObject.has("Name") && jsonObject.get("Name").toString().length()>0){
					if(holder.tv_Title.getVisibility()==View.GONE){
						holder.tv_Title.setVisibility(View.VISIBLE);
					}
					holder.tv_Title.setText(jsonObject.get("Name").toString());
				}else{
					if(holder.tv_Title.getVisibility()==View.VISIBLE){
						holder.tv_Title.setVisibility(View.GONE);
					}
					holder.tv_Title.setText("");
				}
				if(jsonObject.has("Address") && jsonObject.get("Address").toString().length()>0){
					if(holder.tv_Address.getVisibility()==View.GONE){
						holder.tv_Address.setVisibility(View.VISIBLE);
					}
					holder.tv_Address.setText(jsonObject.get("Address").toString());
				}else{
					if(holder.tv_Address.getVisibility()==View.VISIBLE){
						holder.tv_Address.setVisibility(View.GONE);
					}
					holder.tv_Address.setText("");
				}
				if(jsonObject.has("Phone") && jsonObject.get("Phone").toString().length()>0){
					if(holder.ll_PhoneNo.getVisibility()==View.GONE){
						holder.ll_PhoneNo.setVisibility(View.VISIBLE);
					}
					holder.tv_PhoneNo.setText(jsonObject.get("Phone").toString());
				}else{
					if(holder.ll_PhoneNo.getVisibility()==View.VISIBLE){
						holder.ll_PhoneNo.setVisibility(View.GONE);
					}
					holder.tv_PhoneNo.setText("");
				}
				if(jsonObject.has("Fax") && jsonObject.get("Fax").toString().length()>0){
					if(holder.ll_Fax.getVisibility()==View.GONE){
						holder.ll_Fax.setVisibility(View.VISIBLE);
					}
					holder.tv_Fax.setText(jsonObject.get("Fax").toString());
				}else{
					if(holder.ll_Fax.getVisibility()==View.VISIBLE){
						holder.ll_Fax.setVisibility(View.GONE);
					}
					holder.tv_Fax.setText("");
				}
				if(jsonObject.has("Email") && jsonObject.get("Email").toString().length()>0){
					if(holder.ll_Email.getVisibility()==View.GONE){
						holder.ll_Email.setVisibility(View.VISIBLE);
					}
					holder.tv_Email.setText(jsonObject.get("Email").toString());
				}else{
					if(holder.ll_Email.getVisibility()==View.VISIBLE){
						holder.ll_Email.setVisibility(View.GONE);
					}
					holder.tv_Email.setText("");
				}
				if(jsonObject.has("Additional_Information") && jsonObject.get("Additional_Information").toString().length()>0){
					if(holder.ll_Description.getVisibility()==View.GONE){
						holder.ll_Description.setVisibility(View.VISIBLE);
					}
					holder.tv_Description.setText(jsonObject.get("Additional_Information").toString());
				}else{
					if(holder.ll_Description.getVisibility()==View.VISIBLE){
						holder.ll_Description.setVisibility(View.GONE);
					}
					holder.tv_Description.setText("");
				}
				// Opens the dialer with "tel:" plus the shown text, e.g. "04-123" becomes
				// tel:04-123; ACTION_DIAL fills in the number without placing the call.
				holder.tv_PhoneNo.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View arg0) {
				        try{
				        	String strPhone=holder.tv_PhoneNo.getText().toString();
				        	if(!strPhone.equals("") && strPhone.length()>0){
				                Intent intent = new Intent(Intent.ACTION_DIAL);
				                intent.setData(Uri.parse("tel:"+holder.tv_PhoneNo.getText().toString()));
				                startActivity(intent);
				        	}
				        }catch(Exception e){
				        	e.printStackTrace();
				        }
				    }
				});  
				// Sends the shown address through a chooser limited by the message/rfc822 type,
				// with empty subject and body.
				holder.tv_Email.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View arg0) {
				        try{
				        	String strEmail=holder.tv_Email.getText().toString();
				        	if(!strEmail.equals("") && strEmail.length()>0){
				                Intent intent = new Intent(Intent.ACTION_SEND);
				                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{strEmail});
				                intent.putExtra(Intent.EXTRA_SUBJECT, "");
				                intent.putExtra(Intent.EXTRA_TEXT, "");
				                intent.setType("message/rfc822");
				                startActivity(Intent.createChooser(intent, "Choose an Email client :"));
				        	}
				        }catch(Exception e){
				        	e.printStackTrace();
				        }
				    }
				});
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return convertView;
		}
		/**
		 * Holds the row's views for the click listeners, which read the phone and email text back
		 * from them.
		 */
		private class ViewHolder {
			LinearLayout ll_PhoneNo,ll_Fax,ll_Email,ll_Description;
			TextView tv_Title,tv_Address,tv_PhoneNo,tv_Fax,tv_Email,tv_Description;
		}
	}
}
