/*
 * Plays one YouTube video whose reference comes from the launching intent's "videolink" extra.
 * init stores it in VIDEO and starts player initialization, and onInitializationSuccess loads it
 * once the player is ready.
 */
package com.galvitia.penangtourism;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;

public class VideoPlayActivity extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {

	private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
	
	/**
	 * Static, so it survives between launches; when the intent has no extras, the previously
	 * stored video is loaded.
	 */
	public static String VIDEO = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_play);
		init();
	}

	private void init() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try {
				VIDEO = bundle.getString("videolink");
			} catch (Exception ex) {
				finish();
				ex.printStackTrace();
			}
		}
		
		YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		// Initialization completes later through this activity's listener callbacks.
		youTubeView.initialize(DEVELOPER_KEY, this);
	}

	@Override
	public void onInitializationSuccess(Provider provider, YouTubePlayer player,
			boolean wasRestored) {
		player.loadVideo(VIDEO);
	}

	@Override
	public void onInitializationFailure(Provider arg0,
			YouTubeInitializationResult arg1) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; false is returned for every key, including back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
}
