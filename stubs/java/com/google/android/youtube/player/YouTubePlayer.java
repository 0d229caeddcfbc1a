// Stand-in for the YouTube Android Player API's YouTubePlayer (the YouTube runtime is not available
// on this host): plays nothing, but keeps the id of the video it was asked to load.
package com.google.android.youtube.player;

public class YouTubePlayer {

    public interface Provider {
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    private String loadedVideoId;

    YouTubePlayer() {
    }

    public void loadVideo(String videoId) {
        loadedVideoId = videoId;
    }

    /** Stand-in helper: the video id last given to loadVideo, or null. */
    public String getLoadedVideoId() {
        return loadedVideoId;
    }
}
