package com.ixrinor.pro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.androidquery.AQuery;
import com.ixrinor.pro.fragments.BadgeFragment;
import com.ixrinor.pro.layers.Badge;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the decoded badge bitmaps: LOCAL badges are the assets cars/&lt;name&gt;.png (the user badges)
 * or the drawables of that name (the app's own markers), URL badges the images AQuery has cached.
 */
public class BadgesBitmapPool {

    public interface BitmapLoadCallback {
        void onImageLoaded(Bitmap bitmap);
    }

    private final Context mContext;
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(64);

    public BadgesBitmapPool(Context context) {
        mContext = context.getApplicationContext();
    }

    /** the badge's bitmap, loaded at once when it is not cached yet; null when there is none */
    public Bitmap getBitmap(Badge badge) {
        if (badge == null || badge.getData() == null) {
            return null;
        }
        Bitmap bitmap = mCache.get(badge.getData());
        if (bitmap == null) {
            bitmap = load(badge);
            if (bitmap != null) {
                mCache.put(badge.getData(), bitmap);
            }
        }
        return bitmap;
    }

    /**
     * The cached bitmap, or null; in that case the badge is loaded off the UI thread and handed to
     * the callback (null when it can't be loaded).
     */
    public Bitmap getBitmap(final Badge badge, final BitmapLoadCallback callback) {
        if (badge == null || badge.getData() == null) {
            return null;
        }
        Bitmap cached = mCache.get(badge.getData());
        if (cached != null) {
            return cached;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return getBitmap(badge);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                callback.onImageLoaded(bitmap);
            }
        }.execute();
        return null;
    }

    private Bitmap load(Badge badge) {
        if (badge.getBadgeType() == Badge.BadgeType.URL) {
            return new AQuery(mContext).getCachedImage(badge.getData());
        }
        InputStream in = null;
        try {
            in = mContext.getAssets().open(BadgeFragment.CARS_ASSETS_FOLDER + "/" + badge.getData() + ".png");
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            int drawable = mContext.getResources().getIdentifier(badge.getData(), "drawable", mContext.getPackageName());
            return drawable != 0 ? BitmapFactory.decodeResource(mContext.getResources(), drawable) : null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
