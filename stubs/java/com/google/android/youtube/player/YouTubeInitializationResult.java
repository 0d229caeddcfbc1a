// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the YouTube runtime is
// not available on this host): the failure reason type; the stand-in player never fails, so it has
// no values.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
