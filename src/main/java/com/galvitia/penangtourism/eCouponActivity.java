/*
 * Shows the e-coupon categories as a grid of image tiles, with a fixed "My e-coupons" tile first
 * and an "All" button. The data comes from two JSON responses cached in
 * Globarvar.sharedPreferences: the coupon list (listAll) and the category list (Coupon_Category).
 * processData reads the cache and fetches whichever of the two is missing, one at a time.
 * onTaskDone stores each response and calls processData again, until both are cached and the grid
 * can be built. Pull-to-refresh sets bln_Pull, so that a coupon-list response goes on to fetch the
 * categories before the grid is rebuilt. Tapping a tile or the All button opens AllActivity with
 * the chosen name.
 */
package com.galvitia.penangtourism;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.penangtourism.eCoupon.AllActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Globarvar;
import utils.ZRService;

public class eCouponActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ZRService.OnTaskDoneListener {

	private GridView gv_Coupon;
	/**
	 * A static field; onDestroy clears it only while it still points at this screen's view.
	 */
	public static  ImageView img_back;
	private ImageView img_home;
	private ImageView img_All;
	private RelativeLayout rl_Loading;
	/**
	 * Each entry holds the single key "Category": one distinct category name taken from coupons
	 * that still have some left.
	 */
	private ArrayList<HashMap> ArrayAll = null;
	/**
	 * The rows behind the grid; when processData builds it, index 0 is always the default "COUPON"
	 * tile.
	 */
	private ArrayList<HashMap> ArrayCoupon = null;
	private CouponAdapter mAdapter = null;
	private SwipeRefreshLayout swipeView;
	/**
	 * Once it is set by a pull, a listAll response leads on to request_Coupon instead of redrawing
	 * straight away.
	 */
	private boolean bln_Pull = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecoupon);
		init();
		MyActivity.gv.sendAnalyticsTracker(this, "E-COUPON");
	}

	private void init() {
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		// The listener makes the loading overlay clickable, so it takes the taps on the grid
		// beneath; onClick ignores its id.
		rl_Loading.setOnClickListener(this);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_home = (ImageView) findViewById(R.id.img_home);
		img_All = (ImageView) findViewById(R.id.img_All);
		swipeView = (SwipeRefreshLayout) findViewById(R.id.swipeView);

		swipeView.setColorSchemeResources(R.color.refresh_progress_1,
				R.color.refresh_progress_2, R.color.refresh_progress_3,
				R.color.refresh_progress_4, R.color.refresh_progress_5,
				R.color.refresh_progress_6, R.color.refresh_progress_7);
		gv_Coupon = (GridView) findViewById(R.id.gv_Coupon);
		gv_Coupon.setOnItemClickListener(this);
		img_back.setOnClickListener(this);
		img_home.setOnClickListener(this);
		img_All.setOnClickListener(this);

		ArrayAll = new ArrayList<HashMap>();
		ArrayCoupon = new ArrayList<HashMap>();

		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// When offline, a pull sends no request and only stops the spinner.
				if (Globarvar.isConnect(eCouponActivity.this)) {
					bln_Pull = true;
					request_listAll();
				} else {
					swipeView.setRefreshing(false);
				}
			}
		});
		processData();
	}

	/**
	 * The second argument is the same key that onTaskDone compares tags against and that
	 * processData reads from the cache.
	 */
	public void request_listAll() {
		try {
			JSONObject mJsonObject = new JSONObject();
			mJsonObject.put("protocol", "1458720737");
			ZRService webservice = new ZRService(Globarvar.strCoupon + "/",
					Globarvar.listAll, mJsonObject, eCouponActivity.this);
			webservice.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the device, screen and app details with the Coupon_Category key, so the response is
	 * routed and cached under that key.
	 */
	public void request_Coupon() {
		try {
			JSONObject mJsonObject = new JSONObject();
			mJsonObject.put("imei", MyActivity.gv.getIMEI());
			mJsonObject.put("width", MyActivity.gv.screenWidth);
			mJsonObject.put("height", MyActivity.gv.screenHeight);
			mJsonObject.put("os_version", Globarvar.os_version);
			mJsonObject.put("version", Globarvar.version);
			mJsonObject.put("settingIndex", Globarvar.settingIndex);
			ZRService webservice = new ZRService(Globarvar.CMS + "/",
					Globarvar.Coupon_Category, mJsonObject, eCouponActivity.this);
			webservice.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works through the cache in stages. With no coupon list, it fetches the list. With a list but
	 * no categories, it fetches the categories. With both, it builds the grid. If a needed fetch
	 * is skipped while offline, nothing is drawn and the overlay stays hidden.
	 */
	private void processData() {
		String strListAll = Globarvar.sharedPreferences.getString(Globarvar.listAll, "")
				.toString();
		if (strListAll.equals("")) {
			if (Globarvar.isConnect(eCouponActivity.this)) {
				showLoading();
				request_listAll();
			}
		} else {
			String strCategory = Globarvar.sharedPreferences.getString(Globarvar.Coupon_Category,
					"").toString();
			if (strCategory.equals("")) {
				if (Globarvar.isConnect(eCouponActivity.this)) {
					showLoading();
					request_Coupon();
				}
			} else {
				// Stops a pull-to-refresh spinner now that the data for the redraw is at hand.
				if (swipeView != null && swipeView.isRefreshing()) {
					swipeView.setRefreshing(false);
				}
				// The rows are rebuilt from scratch on every pass, so a refresh replaces old tiles
				// instead of adding to them.
				ArrayCoupon = new ArrayList<HashMap>();
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("image", "DEFAULT");
				hm.put("label", "COUPON");
				ArrayCoupon.add(hm);
				if (strListAll != null && strListAll.length() > 0) {
					try {
						ArrayAll = new ArrayList<HashMap>();
						JSONObject jsonobj = new JSONObject(strListAll);
						JSONArray mJsonArray = new JSONArray(jsonobj
								.get("Data").toString());
						// Example: coupons with Category "Food:-:a" (remaining 3), "Food:-:b"
						// (remaining 1) and "Shop:-:c" (remaining "0"). The first piece from
						// Globarvar.Split on ":-:" gives "Food" twice and "Shop" once, so ArrayAll
						// ends as just [Food]. Shop is dropped because none of its coupons remain,
						// and the second Food is dropped as a duplicate.
						for (int i = 0; i < mJsonArray.length(); i++) {
							JSONObject joCoupon = new JSONObject(mJsonArray
									.getJSONObject(i).toString());
							HashMap<String, String> hmCategory = new HashMap<String, String>();
							// The inner scan sets bln_Check to false when this category is already
							// listed; the first coupon skips the scan because there is nothing to
							// compare against.
							if (ArrayAll.size() != 0) {
								boolean bln_Check = true;
								for (int j = 0; j < ArrayAll.size(); j++) {
									if (joCoupon.has("remaining")
											&& !joCoupon.get("remaining")
													.toString().equals("0")) {
										if (joCoupon.has("Category")
												&& ArrayAll
														.get(j)
														.get("Category")
														.toString()
														.equals(Globarvar
																.Split(joCoupon
																		.get("Category")
																		.toString(),
																":-:")[0])) {
											bln_Check = false;
											break;
										}
									}
								}
								if (bln_Check
										&& joCoupon.has("remaining")
										&& !joCoupon.get("remaining")
												.toString().equals("0")) {
									if (joCoupon.has("Category")) {
										hmCategory
												.put("Category",
														Globarvar.Split(joCoupon.get(
																"Category")
																.toString(),
																":-:")[0]);
										ArrayAll.add(hmCategory);
									}
								}
							} else {
								if (joCoupon.has("remaining")
										&& !joCoupon.get("remaining")
												.toString().equals("0")) {
									if (joCoupon.has("Category")) {
										hmCategory
												.put("Category",
														Globarvar.Split(joCoupon.get(
																"Category")
																.toString(),
																":-:")[0]);
										ArrayAll.add(hmCategory);
									}
								}
							}
						}
						// Joins the two lists: each category record whose label matches a name in
						// ArrayAll becomes a tile. Categories with no remaining coupons get no
						// tile, and the order follows the category list, not the coupon list.
						if (strCategory.length() > 0 && ArrayAll.size() > 0) {
							try {
								JSONObject mJsonObject = new JSONObject(
										strCategory);
								JSONArray mJsonArray_ = new JSONArray(
										mJsonObject.get("Data").toString());

								for (int i = 0; i < mJsonArray_.length(); i++) {
									JSONObject joCategory = new JSONObject(
											mJsonArray_.getJSONObject(i)
													.toString());
									HashMap<String, String> hmCategory = new HashMap<String, String>();
									// With ArrayAll [Food], a category labelled "Food" adds one
									// tile, carrying whichever of protocol, label, image and
									// ribbonImage it has; a category labelled "Shop" adds none.
									for (int j = 0; j < ArrayAll.size(); j++) {
										if (joCategory.has("label")
												&& ArrayAll.get(j).get(
														"Category").equals(
														joCategory.get("label")
																.toString())) {
											if (joCategory.has("protocol")) {
												hmCategory
														.put("protocol",
																joCategory
																		.get("protocol")
																		.toString());
											}
											if (joCategory.has("label")) {
												hmCategory
														.put("label",
																joCategory.get(
																		"label")
																		.toString());
											}
											if (joCategory.has("image")) {
												hmCategory
														.put("image",
																joCategory.get(
																		"image")
																		.toString());
											}
											if (joCategory.has("ribbonImage")) {
												hmCategory
														.put("ribbonImage",
																joCategory.get(
																		"ribbonImage")
																		.toString());
											}
											ArrayCoupon.add(hmCategory);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The adapter reads ArrayCoupon directly, so notifyDataSetChanged is enough to
				// show the new rows once the adapter exists.
				if (mAdapter == null) {
					mAdapter = new CouponAdapter();
					gv_Coupon.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row 0 carries the label "COUPON" and opens AllActivity named "My e-coupons"; any other
		// tile passes its own label as the name.
		if (ArrayCoupon.get(position).get("label").toString().equals("COUPON")) {
			Intent intent = new Intent(eCouponActivity.this,
					AllActivity.class);
			intent.putExtra("NAME", "My e-coupons");
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);
		} else {
			Intent intent = new Intent(eCouponActivity.this,
					AllActivity.class);
			intent.putExtra("NAME", ArrayCoupon.get(position).get("label").toString());
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_home:
		// Both buttons fall through to the same exit with the slide-right animation.
		case R.id.img_back:
			Exit_Activity();
			break;
		case R.id.img_All:
			Intent intent = new Intent(eCouponActivity.this,
					AllActivity.class);
			intent.putExtra("NAME", "All");
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves with the same animation as the on-screen back button; every other
		// key returns false.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Exit_Activity();
			return true;
		} else {
			return false;
		}
	}

	private void Exit_Activity() {
		finish();
		overridePendingTransition(R.anim.slide_right_in,
				R.anim.slide_right_out);
	}

	@Override
	protected void onDestroy() {
		// The static back button lets go of this screen once it is gone.
		if (img_back == findViewById(R.id.img_back)) img_back = null;
		super.onDestroy();
	}

	private class CouponAdapter extends BaseAdapter {

		private LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public CouponAdapter() {
		}

		public int getCount() {
			if (ArrayCoupon != null)
				return ArrayCoupon.size();
			else
				return 0;
		}

		/**
		 * Returns the position itself; callers read row data from ArrayCoupon by index instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A recycled view is reused as it is; only a new one is inflated.
			if (convertView == null) {
				v = vi.inflate(R.layout.recycle, null);
			}
			holder = new ViewHolder();

			holder.img_Module = ((ImageView) v.findViewById(R.id.img_Module));
			// The default tile uses a bundled drawable. getDrawable with a theme argument is
			// available only from Lollipop, hence the version check.
			if (ArrayCoupon.get(position).get("image").toString().equals("DEFAULT")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					holder.img_Module.setImageDrawable(getResources()
							.getDrawable(R.drawable.coupon_mycoupons_btn,
									getApplicationContext().getTheme()));
				} else {
					holder.img_Module.setImageDrawable(getResources()
							.getDrawable(R.drawable.coupon_mycoupons_btn));
				}
			} else {
				// Every other tile loads its image from the category's "image" value.
				Globarvar.downloadImage(eCouponActivity.this,
						ArrayCoupon.get(position).get("image").toString(),
						holder.img_Module, true);
			}
			return v;
		}

		private class ViewHolder {
			ImageView img_Module;
		}
	}

	@Override
	public void onTaskDone(String tag, String response) {
		try {
			// Each response is passed to updateSharedPreferences before processData, which reads
			// only Globarvar.sharedPreferences, runs.
			Globarvar.updateSharedPreferences(tag, response);
			// Without a pull, processData takes the next step, which fetches the categories if
			// they are not cached. After a pull, the categories are fetched again even if they are
			// cached, so both lists are fresh before the redraw.
			if (tag.equals(Globarvar.listAll)) {
				if (bln_Pull) {
					request_Coupon();
				} else {
					dismissLoading();
					processData();
				}
			} else if (tag.equals(Globarvar.Coupon_Category)) {
				dismissLoading();
				processData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onError(String tag, String errorCode) {
		// Any failure clears both the overlay and a pull spinner, so the screen is not left
		// looking busy.
		dismissLoading();
		swipeView.setRefreshing(false);
		// The error code "500" shows the CONNECTION_ERROR3 message; every other code shows
		// CONNECTION_ERROR1.
		if (errorCode.equals("500")) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					eCouponActivity.this);
			alertDialog.setTitle("Alert");
			alertDialog.setCancelable(false);
			alertDialog.setMessage(getString(R.string.CONNECTION_ERROR3));
			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					eCouponActivity.this);
			alertDialog.setTitle("Alert");
			alertDialog.setCancelable(false);
			alertDialog.setMessage(getString(R.string.CONNECTION_ERROR1));
			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Method to show loading
	 */
	private void showLoading() {
		// Changes the view only when it is GONE, so repeated calls do nothing.
		if (rl_Loading != null && rl_Loading.getVisibility() == View.GONE) {
			rl_Loading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Method to dismiss loading
	 */
	private void dismissLoading() {
		// Changes the view only when it is VISIBLE; an overlay made INVISIBLE elsewhere is left
		// alone.
		if (rl_Loading != null && rl_Loading.getVisibility() == View.VISIBLE) {
			rl_Loading.setVisibility(View.GONE);
		}
	}

}
