package utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * One Picasso instance for the whole app, so its memory cache is shared by every screen.
 */
public class PicassoCache {

    private static Picasso picassoInstance = null;

    public static synchronized Picasso getPicassoInstance(Context context) {
        if (picassoInstance == null) {
            picassoInstance = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picassoInstance;
    }
}
