/*
 * Shows one web page inside the app, taking its title and address from the launching Intent's
 * TITLE and LINK extras. The screen has back, forward and home controls and a loading overlay.
 * init first reads the extras into fields, then wires the views and configures the WebView and its
 * client, and last calls setData to load the link. The stored link is then the target of the home
 * button and the reference for the home icon's state. The client keeps http(s) links in the view
 * and hands phone, mail and map links to other apps. It shows the overlay for each page load, and
 * after a page finishes it refreshes the button icons from the view's history.
 */
package com.galvitia.penangtourism;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebviewActivity extends Activity implements View.OnClickListener {

	private RelativeLayout rl_GoBack;
	private RelativeLayout rl_Home;
	private RelativeLayout rl_Forward;
	private RelativeLayout rl_Loading;
	private WebView webView_General;
	private TextView tv_Title;
	private ImageView img_back;
	private ImageView img_GoBack;
	private ImageView img_Home;
	private ImageView img_Next;
	private String strTitle = "";
	private String strWebviewLink = "";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Has to come before setContentView; a window feature cannot be requested once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// Runs before any view work so that setData, at the end of init, sees the extras already
		// copied into the fields.
		getData();
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);

		img_GoBack = (ImageView) findViewById(R.id.img_GoBack);
		img_Home = (ImageView) findViewById(R.id.img_Home);
		img_Next = (ImageView) findViewById(R.id.img_Next);
		tv_Title = (TextView) findViewById(R.id.tv_Title);

		rl_GoBack = (RelativeLayout) findViewById(R.id.rl_GoBack);
		rl_GoBack.setOnClickListener(this);
		rl_Home = (RelativeLayout) findViewById(R.id.rl_Home);
		rl_Home.setOnClickListener(this);
		rl_Forward = (RelativeLayout) findViewById(R.id.rl_Forward);
		rl_Forward.setOnClickListener(this);
		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		// A registered listener makes the overlay clickable, so taps on it stop there and do not
		// reach the page beneath; onClick has no case for it.
		rl_Loading.setOnClickListener(this);

		webView_General = (WebView) findViewById(R.id.webView_General);
		webView_General.clearView();
		webView_General.getSettings().setJavaScriptEnabled(true);
		webView_General.getSettings().setAllowFileAccess(false);
		webView_General.getSettings().setAllowContentAccess(false);

		webView_General.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Phone, mail and map links go to an app; returning false for anything else but
				// http or https lets the WebView carry on with that load itself. Web links are
				// loaded into this same view instead.
				if (!isWebScheme(url)) {
					// A scheme such as "tel:..." opens an ACTION_VIEW activity. If no app handles
					// it, the exception is logged and true is still returned, so the WebView does
					// not try to load it either.
					if (url != null && (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:"))) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						return true;
					}
					return false;
				}
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showLoading();
				// hide the loading overlay even if the page never finishes
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
					}
				}, 8000);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dismissLoading();
				// Called here rather than in onPageStarted, so that canGoBack and canGoForward
				// already include the page that just loaded.
				checkButton();
			}

			@Override
			public void onReceivedError(WebView view,
					WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// Only the overlay is hidden on an error; the button icons keep the state from the
				// last finished page.
				dismissLoading();
			}

		});
		setData();
	}

	/**
	 * An empty or null title keeps whatever title the layout already shows, and an empty or null
	 * link loads nothing and leaves the view blank.
	 */
	private void setData() {
		try {
			if (strTitle != null && !strTitle.equals("")) {
				tv_Title.setText(strTitle);
			}
			if (strWebviewLink != null && !strWebviewLink.equals("")) {
				webView_General.loadUrl(strWebviewLink);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Missing extras leave the "" defaults. getStringExtra returns null for an extra that is not a
	 * String, which is why setData checks for null as well as "".
	 */
	private void getData() {
		try {
			Intent mIntent = getIntent();
			if (mIntent != null && mIntent.getExtras() != null) {
				if (mIntent.hasExtra("TITLE")) {
					strTitle = mIntent.getStringExtra("TITLE");
				}
				if (mIntent.hasExtra("LINK")) {
					strWebviewLink = mIntent.getStringExtra("LINK");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_GoBack:
			if (webView_General != null && webView_General.canGoBack()) {
				webView_General.goBack();
			}
			break;
		case R.id.rl_Forward:
			if (webView_General != null && webView_General.canGoForward()) {
				webView_General.goForward();
			}
			break;
		case R.id.rl_Home:
			// Reloads the start link only when the current URL differs from it, so pressing home
			// on the start page does nothing. The overlay is shown at once instead of waiting for
			// onPageStarted.
			if (webView_General != null && webView_General.getUrl() != null
					&& !webView_General.getUrl().equals(strWebviewLink)) {
				showLoading();
				webView_General.loadUrl(strWebviewLink);
			}
			break;
		case R.id.img_back:
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			break;
		default:
			break;
		}
	}

	private static boolean isWebScheme(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	private void showLoading() {
		if (rl_Loading != null) {
			rl_Loading.setVisibility(View.VISIBLE);
		}
	}

	private void dismissLoading() {
		if (rl_Loading != null) {
			rl_Loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the enabled drawable for each control that would act and the disabled one for each that
	 * would not, matching the guards in onClick.
	 */
	private void checkButton() {
		if (webView_General != null) {
			if (webView_General.canGoBack()) {
				img_GoBack.setImageResource(R.drawable.back_black_btn);
			} else {
				img_GoBack.setImageResource(R.drawable.disabled_back_black_btn);
			}
			if (webView_General.canGoForward()) {
				img_Next.setImageResource(R.drawable.next_black_btn);
			} else {
				img_Next.setImageResource(R.drawable.disabled_next_black_btn);
			}
			// The comparison is exact, so a URL the WebView has rewritten, for example with a
			// trailing slash added, counts as away from home.
			if (webView_General.getUrl().equals(strWebviewLink)) {
				img_Home.setImageResource(R.drawable.disabled_home_black_btn);
			} else {
				img_Home.setImageResource(R.drawable.home_black_btn);
			}
		}
	}

}
