/*
 * Shows a list of brochure documents cached in shared preferences as a JSON array, with a toggle
 * between all entries and English-only entries. processData reads the cache, builds
 * jsonArray_Document, and installs a new DocumentAdapter over it. On first load, or when the cache
 * is empty, it sends requestBrochure through ZRService. onTaskDone stores a changed Data array and
 * reruns processData, and pull-to-refresh also calls requestBrochure. Tapping a row that has a
 * PDF_Url opens PDFActivity with its name and link.
 */
package com.galvitia.penangtourism;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Globarvar;
import utils.PicassoCache;
import utils.ZRService;

public class DownloadActivity extends Activity implements View.OnClickListener, ZRService.OnTaskDoneListener,
		AdapterView.OnItemClickListener {

	private DocumentAdapter mAdapter;
	private ListView lv_Document;
	private RelativeLayout rl_All, rl_English, rl_Loading;
	private ImageView img_back;
	private SwipeRefreshLayout swiperefresh;

	/**
	 * Rows currently shown, read by position in both DocumentAdapter and onItemClick, so it is
	 * always replaced together with a new adapter.
	 */
	private JSONArray jsonArray_Document = null;
	/**
	 * Either "ALL" or "ENGLISH"; it starts as "ENGLISH", so the first list shown is filtered.
	 */
	private String strCurrent = "ENGLISH";
	private Globarvar mainDelegate;
	/**
	 * Limits the automatic refresh to one request when cached data exists. It is cleared only when
	 * that request is actually sent, so a later processData call retries if the device was
	 * offline.
	 */
	private boolean bln_First = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		init();
	}

	private void init() {
		mainDelegate = (Globarvar) getApplication();
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		rl_Loading.setOnClickListener(this);
		rl_All = (RelativeLayout) findViewById(R.id.rl_All);
		rl_All.setOnClickListener(this);
		rl_English = (RelativeLayout) findViewById(R.id.rl_English);
		rl_English.setOnClickListener(this);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		lv_Document = (ListView) findViewById(R.id.lv_Document);
		lv_Document.setOnItemClickListener(this);
		swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		swiperefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
				R.color.refresh_progress_3, R.color.refresh_progress_4, R.color.refresh_progress_5,
				R.color.refresh_progress_6, R.color.refresh_progress_7);

		swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// When offline, the spinner is stopped here because no onTaskDone or onError will
				// arrive to dismiss it.
				if (Globarvar.isConnect(DownloadActivity.this)) {
					requestBrochure();
				} else {
					swiperefresh.setRefreshing(false);
				}
			}
		});

		processData();
	}

	private void processData() {
		// An empty default means nothing has been cached yet, which takes the blocking-load branch
		// below.
		String strBrochure = Globarvar.sharedPreferences.getString(mainDelegate.Protocol_Brochure, "");
		if (strBrochure != null && !strBrochure.equals("")) {
			try {
				if (strCurrent.equals("ALL")) {
					jsonArray_Document = new JSONArray(strBrochure);
					mAdapter = new DocumentAdapter();
					lv_Document.setAdapter(mAdapter);
				} else {
					// The English filter keeps only objects whose Language value is exactly
					// "English". For example, of three entries with Language English, Malay and
					// none, only the first is kept.
					jsonArray_Document = new JSONArray();
					JSONArray objArr = new JSONArray(strBrochure);
					if (objArr.length() > 0) {
						for (int i = 0; i < objArr.length(); i++) {
							JSONObject jobj = new JSONObject(objArr.get(i).toString());
							if (jobj.has("Language")
									&& jobj.get("Language").toString().equals("English")) {
								jsonArray_Document.put(jobj);
							}
						}
					}
					mAdapter = new DocumentAdapter();
					lv_Document.setAdapter(mAdapter);
				}

				// With cached rows already shown, the refresh runs without the loading overlay, so
				// the list stays usable while it loads.
				if (bln_First) {
					if (Globarvar.isConnect(DownloadActivity.this)) {
						bln_First = false;
						requestBrochure();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// With no cache, the overlay stays up until onTaskDone or onError dismisses it.
			if (Globarvar.isConnect(DownloadActivity.this)) {
				showLoading();
				requestBrochure();
			} else
				mainDelegate.noConnection(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			processBack();
			break;
		case R.id.rl_All:
			// Tapping the tab that is already active does nothing, so the list is not rebuilt.
			if (!strCurrent.equals("ALL")) {
				rl_All.setBackgroundResource(R.drawable.left_click);
				rl_English.setBackgroundResource(R.drawable.left_default);
				strCurrent = "ALL";
				processData();
			}
			break;
		case R.id.rl_English:
			if (!strCurrent.equals("ENGLISH")) {
				rl_English.setBackgroundResource(R.drawable.left_click);
				rl_All.setBackgroundResource(R.drawable.left_default);
				strCurrent = "ENGLISH";
				processData();
			}
			break;
		}
	}

	@Override
	public void onTaskDone(String Protocol, String Result) {
		try {
			// The overlay and spinner are cleared first, so they go away even if the response
			// fails to parse below.
			dismissLoading();
			if (Protocol.equals(mainDelegate.Protocol_Brochure)) {
				JSONObject jsonObject = new JSONObject(Result);
				if (jsonObject.has("AppData") && jsonObject.has("Data")) {
					JSONArray jsonArray = new JSONArray(jsonObject.get("Data").toString());
					// A reply is used only when it has AppData and a non-empty Data array. It is
					// written and rendered only when its string differs from the cache. If the
					// cache was empty, bln_First is still true, so processData sends one more
					// request, and that identical reply then stops at this comparison.
					if (jsonArray.length() > 0) {
						if (!Globarvar.sharedPreferences.getString(mainDelegate.Protocol_Brochure, "").equals(jsonArray.toString())) {
							Globarvar.updateSharedPreferences(mainDelegate.Protocol_Brochure, jsonArray.toString());
							processData();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String Protocol, String Error) {
		dismissLoading();
		// An error value of "500" shows CONNECTION_ERROR3, and any other value shows
		// CONNECTION_ERROR1. Both dialogs can be closed only with OK.
		if (Error.equals("500")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Alert");
			alert.setCancelable(false);
			alert.setMessage(getString(R.string.CONNECTION_ERROR3));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Alert");
			alert.setCancelable(false);
			alert.setMessage(getString(R.string.CONNECTION_ERROR1));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed on ACTION_DOWN so that processBack plays the slide-out
		// animation instead of the default transition.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			processBack();
			return true;
		}
		return false;
	}

	private void processBack() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * The visibility checks make repeated show or dismiss calls harmless.
	 */
	private void showLoading() {
		if (rl_Loading != null && rl_Loading.getVisibility() == View.GONE)
			rl_Loading.setVisibility(View.VISIBLE);
	}

	private void dismissLoading() {
		if (rl_Loading != null && rl_Loading.getVisibility() == View.VISIBLE)
			rl_Loading.setVisibility(View.GONE);
		if (swiperefresh != null && swiperefresh.isRefreshing()) {
			swiperefresh.setRefreshing(false);
		}
	}

	/**
	 * Reads jsonArray_Document from the activity directly, so the count is 0 while it is null.
	 */
	private class DocumentAdapter extends BaseAdapter {
		private LayoutInflater vi;

		public DocumentAdapter() {
			vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (jsonArray_Document != null)
				return jsonArray_Document.length();

			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the JSON row; onItemClick looks the row up in
			// jsonArray_Document itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each ViewHolder
			// is used only for this one binding.
			convertView = vi.inflate(R.layout.item_document, null);
			ViewHolder mHolder = new ViewHolder();
			mHolder.ll_Content = (LinearLayout) convertView.findViewById(R.id.ll_Content);
			mHolder.img_Icon = (ImageView) convertView.findViewById(R.id.img_Icon);
			mHolder.tv_Name = (TextView) convertView.findViewById(R.id.tv_Name);
			try {
				JSONObject obj = new JSONObject(jsonArray_Document.get(position).toString());
				// A non-empty Image URL is loaded through the shared Picasso instance, with the
				// PDF icon as placeholder and error image. Otherwise the icon is set directly so
				// the row still shows something.
				if (obj.has("Image") && obj.get("Image").toString().length() > 0) {
					PicassoCache.getPicassoInstance(DownloadActivity.this).load(obj.get("Image").toString())
							.placeholder(R.drawable.pdf_black_icon).error(R.drawable.pdf_black_icon)
							.into(mHolder.img_Icon);
				} else {
					mHolder.img_Icon.setImageDrawable(
							ContextCompat.getDrawable(DownloadActivity.this, R.drawable.pdf_black_icon));
				}
				if (obj.has("Display_Name") && obj.get("Display_Name").toString().length() > 0) {
					mHolder.tv_Name.setText(obj.get("Display_Name").toString());
				} else {
					// Set explicitly so a row without a Display_Name shows empty text.
					mHolder.tv_Name.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		private class ViewHolder {
			LinearLayout ll_Content;
			ImageView img_Icon;
			TextView tv_Name;
		}
	}

	/**
	 * Sends device details with os_type fixed to "AND" to Globarvar.Data under Protocol_Brochure.
	 * ZRService reports back to this activity's onTaskDone or onError.
	 */
	private void requestBrochure() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("width", mainDelegate.screenWidth);
			jsonObject.put("os_version", Globarvar.os_version);
			jsonObject.put("os_type", "AND");
			jsonObject.put("settingIndex", Globarvar.settingIndex);
			jsonObject.put("version", Globarvar.version);
			jsonObject.put("imei", mainDelegate.getIMEI());
			jsonObject.put("height", mainDelegate.screenHeight);
			ZRService mService = new ZRService(Globarvar.Data, mainDelegate.Protocol_Brochure, jsonObject,
					DownloadActivity.this);
			mService.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			JSONObject obj = new JSONObject(jsonArray_Document.get(position).toString());
			// Rows without a non-empty PDF_Url ignore taps. A missing Display_Name is passed on as
			// an empty string.
			if (obj.has("PDF_Url") && obj.get("PDF_Url").toString().length() > 0) {
				String strName = "";
				if (obj.has("Display_Name") && obj.get("Display_Name").toString().length() > 0) {
					strName = obj.get("Display_Name").toString();
				}
				Intent intent = new Intent(DownloadActivity.this, PDFActivity.class);
				intent.putExtra("DISPLAY_NAME", strName);
				intent.putExtra("PDF_LINK", obj.get("PDF_Url").toString());
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
