// Stand-in for the YouTube Android Player API's YouTubePlayerView (the YouTube runtime is not
// available on this host): an empty FrameLayout whose initialize() hands a YouTubePlayer stand-in to
// the listener's onInitializationSuccess, posted on the main looper as the real view answers later.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private YouTubePlayer player;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final YouTubePlayer newPlayer = new YouTubePlayer();
        player = newPlayer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, newPlayer, false);
            }
        });
    }

    /** Stand-in helper: the player made by the last initialize() call, or null before any. */
    public YouTubePlayer getPlayer() {
        return player;
    }
}
