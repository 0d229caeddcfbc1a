/*
 * Shows a fixed start page in a web view with its own back, forward and home buttons, and passes
 * phone, mail and map links to other apps. The WebViewClient shows a loading overlay when a page
 * starts and hides it when the page finishes, fails, or 8 seconds pass, and after each finish
 * checkButton swaps the button images to match the history. onClick sends each clicked view to its
 * action.
 */
package com.galvitia.penangtourism;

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

public class TravelActivity extends Activity implements View.OnClickListener{
    private ImageView img_back, img_GoBack, img_Home, img_Next;
    private RelativeLayout rl_GoBack, rl_Home, rl_Forward, rl_Loading;
    private WebView webView_travel;
    /**
     * The start page: Home reloads it, and checkButton compares the current URL with it to grey
     * out Home.
     */
    private String strWebviewLink="https://offers.example/";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel);
        init();
    }

    private void init(){
        img_back=(ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(this);

        img_GoBack=(ImageView) findViewById(R.id.img_GoBack);
        img_Home=(ImageView) findViewById(R.id.img_Home);
        img_Next=(ImageView) findViewById(R.id.img_Next);

        rl_GoBack=(RelativeLayout) findViewById(R.id.rl_GoBack);
        rl_GoBack.setOnClickListener(this);

        rl_Home=(RelativeLayout) findViewById(R.id.rl_Home);
        rl_Home.setOnClickListener(this);

        rl_Forward=(RelativeLayout) findViewById(R.id.rl_Forward);
        rl_Forward.setOnClickListener(this);

        rl_Loading=(RelativeLayout) findViewById(R.id.rl_Loading);
        // The overlay is given this listener but onClick has no case for it, so taps on it are
        // absorbed and do nothing.
        rl_Loading.setOnClickListener(this);

        webView_travel=(WebView) findViewById(R.id.webView_travel);
        webView_travel.clearView();
        // Script, file and content access are enabled for the remote pages shown here.
        webView_travel.getSettings().setJavaScriptEnabled(true);
        webView_travel.getSettings().setAllowFileAccess(true);
        webView_travel.getSettings().setAllowContentAccess(true);
        webView_travel.loadUrl(strWebviewLink);
        webView_travel.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone, mail and map links go to an app; the web view can't load them.
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:")) {
                    try {
                        // If no app handles the scheme the exception is only logged; either way
                        // true is returned so the web view does not try the link itself.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Every other link loads inside this web view.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();

                // A fallback that hides the overlay 8 seconds after each page start, even if the
                // page never finishes.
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

                // Back and forward history is only settled once a page finishes, so the button
                // images are refreshed here.
                checkButton();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                dismissLoading();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_back:
                finish();
                overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
                break;

            case R.id.rl_GoBack:
                // Does nothing when there is no history, matching the greyed image set by
                // checkButton.
                if (webView_travel != null && webView_travel.canGoBack()) webView_travel.goBack();
                break;

            case R.id.rl_Home:
                // Skips the reload when no URL has loaded yet or the start page is already shown.
                if (webView_travel != null && webView_travel.getUrl() != null && !webView_travel.getUrl().equals(strWebviewLink)){
                    showLoading();
                    webView_travel.loadUrl(strWebviewLink);
                }
                break;

            case R.id.rl_Forward:
                if (webView_travel != null && webView_travel.canGoForward()) webView_travel.goForward();
                break;
        }
    }

    private void showLoading(){
        if(rl_Loading != null){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading(){
        if(rl_Loading != null){
            rl_Loading.setVisibility(View.GONE);
        }
    }

    private void checkButton(){
        if(webView_travel != null){
            if(webView_travel.canGoBack()) {
                // Only the image changes; the button stays clickable and onClick checks the
                // history again.
                img_GoBack.setImageResource(R.drawable.back_black_btn);
            } else {
                img_GoBack.setImageResource(R.drawable.disabled_back_black_btn);
            }

            if(webView_travel.canGoForward()) {
                img_Next.setImageResource(R.drawable.next_black_btn);
            } else {
                img_Next.setImageResource(R.drawable.disabled_next_black_btn);
            }

            // On the start page, Home shows its disabled image, matching the reload check in
            // onClick.
            if(webView_travel.getUrl().equals(strWebviewLink)){
                img_Home.setImageResource(R.drawable.disabled_home_black_btn);
            }else{
                img_Home.setImageResource(R.drawable.home_black_btn);
            }
        }
    }
}
