/*
 * Shows a PDF from the web link passed in the PDF_LINK extra, with DISPLAY_NAME as the title. When
 * the device is online, init shows the loading overlay and starts RetrievePDFStream, which opens
 * the link in the background and hands the stream to the PDFView. When offline, or when no stream
 * comes back, the error text is shown instead. The back image and the Back key both leave with a
 * slide animation.
 */
package com.galvitia.penangtourism;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import utils.Globarvar;

public class PDFActivity extends Activity implements View.OnClickListener{
	private ImageView img_back;
	private RelativeLayout rl_Loading;
	private PDFView PDFViewer;
	private TextView tv_Error;
	private TextView tv_Title;
	private String pdfLinkHere = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf);

		init();
	}

	private void init(){
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);

		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		// Registering a listener makes the overlay clickable, so touches on it do not reach the
		// viewer below; onClick ignores its id.
		rl_Loading.setOnClickListener(this);

		PDFViewer = (PDFView) findViewById(R.id.PDFViewer);
		PDFViewer.setMaxZoom(15.0f);

		tv_Error = (TextView) findViewById(R.id.tv_Error);		
		tv_Title = (TextView) findViewById(R.id.tv_Title);

		try {
			Intent getValueFromOther = getIntent();
			if(getValueFromOther != null && getValueFromOther.getExtras() != null){
				// A missing extra leaves the link empty, which RetrievePDFStream treats as nothing
				// to fetch.
				if(getValueFromOther.hasExtra("PDF_LINK")) {
					pdfLinkHere = getValueFromOther.getExtras().getString("PDF_LINK");
				} else {
					pdfLinkHere = "";
				}
				if(getValueFromOther.hasExtra("DISPLAY_NAME")) {
					tv_Title.setText(getValueFromOther.getExtras().getString("DISPLAY_NAME"));
				} else {
					tv_Title.setText("");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(Globarvar.isConnect(PDFActivity.this)){
			if(rl_Loading.getVisibility() == View.GONE){
				rl_Loading.setVisibility(View.VISIBLE);
			}
			new RetrievePDFStream().execute();
		} else {
			if(tv_Error.getVisibility() == View.GONE) {
				tv_Error.setVisibility(View.VISIBLE);
			}
			tv_Error.setText("Network connection failesd.\nPlease check internet connectivity.");
		}
	}

	public class RetrievePDFStream extends AsyncTask<String, Void, InputStream> {
		HttpURLConnection urlConnection_http = null;
		HttpsURLConnection urlConnection_https = null;
		@Override
		protected InputStream doInBackground(String... params) {
			InputStream inputStream = null;
			if(pdfLinkHere != null && !pdfLinkHere.equals("")) {
				try {
					URL url = new URL(pdfLinkHere); 
					if(pdfLinkHere.contains("http://")) {
						urlConnection_http = (HttpURLConnection) url.openConnection();

						urlConnection_http.connect();

						if(urlConnection_http.getResponseCode() == HttpURLConnection.HTTP_OK) {

							inputStream = new BufferedInputStream(urlConnection_http.getInputStream());    
						}
					} else if(pdfLinkHere.contains("https://")) {
						urlConnection_https = (HttpsURLConnection) url.openConnection() ;

						urlConnection_https.connect();

						if(urlConnection_https.getResponseCode() == HttpURLConnection.HTTP_OK) {

							inputStream = new BufferedInputStream(urlConnection_https.getInputStream());    
						}
					}    		
				} catch (IOException e) { }
			}

			return inputStream;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(final InputStream result) {
			try {
				
				// The stream is left open for PDFView to read. Load errors are only logged, so the
				// viewer is shown even if parsing fails later.
				if(result != null) {
					PDFViewer.fromStream(result).enableAntialiasing(true)
					.onError(new OnErrorListener() {
						@Override
						public void onError(Throwable t) {
							Log.d("PDF_ZR", String.valueOf(t.getMessage()));
						}
					})
					.onPageError(new OnPageErrorListener() {
						@Override
						public void onPageError(int page, Throwable t) {						
							Log.d("PDF_ZR", "onPageError: " + t.getMessage());
						}
					}).load();
					if(PDFViewer.getVisibility() == View.GONE) {
						PDFViewer.setVisibility(View.VISIBLE);
					}
					if(tv_Error.getVisibility() == View.VISIBLE) {
						tv_Error.setVisibility(View.GONE);
					}
					if(rl_Loading.getVisibility() == View.VISIBLE){
						rl_Loading.setVisibility(View.GONE);
					}
				} else {
					if(PDFViewer.getVisibility() == View.VISIBLE) {
						PDFViewer.setVisibility(View.GONE);
					}
					if(rl_Loading.getVisibility() == View.VISIBLE){
						rl_Loading.setVisibility(View.GONE);
					}
					if(tv_Error.getVisibility() == View.GONE) {
						tv_Error.setVisibility(View.VISIBLE);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				if(PDFViewer.getVisibility() == View.VISIBLE) {
					PDFViewer.setVisibility(View.GONE);
				}
				if(rl_Loading.getVisibility() == View.VISIBLE){
					rl_Loading.setVisibility(View.GONE);
				}
				if(tv_Error.getVisibility() == View.GONE) {
					tv_Error.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			processBack();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key goes through processBack so it gets the same slide-out animation as the
		// back image; other keys return false as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			processBack();
			return true;
		}
		return false;
	}

	private void processBack(){
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
}
