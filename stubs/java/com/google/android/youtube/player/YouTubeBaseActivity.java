// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (the YouTube runtime is not
// available on this host): a plain Activity base class for screens that hold a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
