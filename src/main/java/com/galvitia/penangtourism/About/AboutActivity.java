/*
 * Shows one guide module's entries, taken from a cached server reply, and refreshes that cache
 * from the server. onCreate reads the module from the intent, sets up the buttons and list clicks
 * in init, and calls getList. getList parses the t_aboutus row and keeps only the Data entries
 * whose Module matches. With no cached row, it requests the content at once behind a loading
 * overlay; otherwise it schedules a request for 3 s later. onTaskDone replaces the row when
 * last_updated_at has changed and calls getList again. MyActivity.gv.ABOUTACTIVITY is set before
 * each request, and the delayed refresh is skipped while it is set.
 */
package com.galvitia.penangtourism.About;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvitia.penangtourism.MyActivity;
import com.galvitia.penangtourism.R;
import com.galvitia.penangtourism.VideoPlayActivity;
import com.galvitia.penangtourism.WebviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import utils.Globarvar;
import utils.ZRService;

/**
 * One about module (extra MODULE, e.g. Before_You_Go): the entries of the about-modules content
 * whose Module matches, cached in t_aboutus. An entry with a Link opens WebviewActivity, one with
 * a Video opens VideoPlayActivity.
 */
public class AboutActivity extends Activity implements ZRService.OnTaskDoneListener {

	/**
	 * Matched against each entry's Module field; underscores become spaces for the title and the
	 * analytics name.
	 */
	private String module = "";
	/**
	 * Kept in the same order as the adapter's rows, so list position i is entries.get(i); the item
	 * click depends on this.
	 */
	private ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
	/**
	 * True between onResume and onStop; the delayed refresh runs only while the screen is active.
	 */
	private boolean bln_Active = false;
	private RelativeLayout rl_Loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		if (getIntent().getStringExtra("MODULE") != null) {
			module = getIntent().getStringExtra("MODULE");
		}
		init();
		getList();
		MyActivity.gv.sendAnalyticsTracker(this, "Guide : " + module.replace("_", " "));
	}

	private void init() {
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		// Consume clicks so the views behind the loading overlay are not touched
		rl_Loading.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		((TextView) findViewById(R.id.txt_tittle)).setText(module.replace("_", " "));
		((ImageView) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((ImageView) findViewById(R.id.img_home)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyActivity.txt_home.performClick();
				onBackPressed();
			}
		});
		((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject entry = entries.get(position);
				Intent intent = null;
				// Link takes precedence when an entry has both Link and Video; an entry with
				// neither does nothing when clicked.
				if (!entry.optString("Link").equals("")) {
					intent = new Intent(AboutActivity.this, WebviewActivity.class);
					intent.putExtra("TITLE", entry.optString("Title"));
					intent.putExtra("LINK", entry.optString("Link"));
				} else if (!entry.optString("Video").equals("")) {
					intent = new Intent(AboutActivity.this, VideoPlayActivity.class);
					intent.putExtra("videolink", entry.optString("Video"));
				}
				if (intent != null) {
					startActivity(intent);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			}
		});
	}

	/**
	 * Lists the cached entries of this module. With a cached row, the content is asked again once
	 * per run 3 s later; with none, it is asked now.
	 */
	private void getList() {
		Cursor cursor = MyActivity.dbw.readDB("t_aboutus");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			entries.clear();
			ArrayList<String> rows = new ArrayList<String>();
			try {
				// The row holds the whole reply. If parsing fails, rows keeps the entries read
				// before the error, and the refresh is still scheduled.
				JSONArray data = new JSONObject(cursor.getString(cursor.getColumnIndex("informationJason"))).getJSONArray("Data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject entry = data.getJSONObject(i);
					if (entry.optString("Module").equals(module)) {
						entries.add(entry);
						rows.add(entry.optString("Title") + "\n" + entry.optString("Description"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			((ListView) findViewById(R.id.listview)).setAdapter(
					new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
			// Runs after 3 s only if the flag is still unset and the screen is still active. The
			// flag is set before the connectivity check, so this refresh is used up even when the
			// device is offline.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!MyActivity.gv.ABOUTACTIVITY && bln_Active) {
						MyActivity.gv.ABOUTACTIVITY = true;
						if (Globarvar.isConnect(AboutActivity.this)) {
							requestProtocol_aboutModules();
						}
					}
				}
			}, 3000);
		} else if (Globarvar.isConnect(this)) {
			// The overlay covers the screen until onTaskDone or onError hides it. Offline, nothing
			// is requested and the list gets no adapter.
			MyActivity.gv.ABOUTACTIVITY = true;
			rl_Loading.setVisibility(View.VISIBLE);
			requestProtocol_aboutModules();
		}
		cursor.close();
	}

	private void requestProtocol_aboutModules() {
		try {
			JSONObject json = new JSONObject();
			json.put("width", MyActivity.screenWidth);
			json.put("os_version", Globarvar.os_version);
			json.put("os_type", "AND");
			json.put("settingIndex", Globarvar.settingIndex);
			json.put("version", Globarvar.version);
			json.put("imei", MyActivity.gv.getIMEI());
			json.put("height", MyActivity.screenHeight);
			new ZRService(Globarvar.Data, Globarvar.Protocol_ABOUTPENANG2, json, this).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTaskDone(String protocol, String result) {
		// Hidden first, so every outcome removes the overlay, including a reply that fails to
		// parse.
		rl_Loading.setVisibility(View.GONE);
		try {
			JSONObject json = new JSONObject(result);
			if (protocol.equals(Globarvar.Protocol_ABOUTPENANG2) && json.has("AppData")) {
				// Compared as a string with the cached value; any difference, or an empty table,
				// replaces the row.
				String last_updated_at = json.getJSONObject("AppData").get("last_updated_at").toString();
				Cursor cursor = MyActivity.dbw.readDB("t_aboutus");
				String last_updated_at_db = "";
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					last_updated_at_db = cursor.getString(cursor.getColumnIndex("last_updated_at"));
				}
				if (!last_updated_at.equals(last_updated_at_db)) {
					if (cursor.getCount() > 0) {
						// Only one row is kept: the old one is deleted before the new reply is
						// inserted.
						MyActivity.dbw.deleteAll("t_aboutus");
					}
					ContentValues values = new ContentValues();
					values.put("last_updated_at", last_updated_at);
					values.put("informationJason", result);
					MyActivity.dbw.insert("t_aboutus", values);
				}
				cursor.close();
				// getList reads the table again and redraws the list. The delay it schedules finds
				// the flag set, so it makes no further request.
				getList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String protocol, String error) {
		rl_Loading.setVisibility(View.GONE);
		// Status "500" gets its own message; any other code, including "0" for no answer, gets the
		// general connection message.
		new AlertDialog.Builder(this)
				.setTitle("Alert")
				.setCancelable(false)
				.setMessage(getString(error.equals("500") ? R.string.CONNECTION_ERROR3 : R.string.CONNECTION_ERROR1))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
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
