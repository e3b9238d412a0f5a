package com.ixrinor.pro.fragments.asyncloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.ixrinor.pro.utils.Utils;

/**
 * Makes and caches thumbnails of local videos and photos. A file that gives no thumbnail shows
 * the fail image.
 */
public class VideoThumbnailsLoader {

    private static final int THUMB_SIZE = 256;

    private final Bitmap mImageOnFail;
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(32);

    public VideoThumbnailsLoader(Bitmap imageOnFail) {
        mImageOnFail = imageOnFail;
    }

    /** the thumbnail of a local video, or null when the file gives none */
    public Bitmap getBitmap(String videoPath) {
        if (videoPath == null) {
            return null;
        }
        Bitmap bitmap = mCache.get(videoPath);
        if (bitmap == null) {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                mCache.put(videoPath, bitmap);
            }
        }
        return bitmap;
    }

    /** a scaled-down copy of a local photo, or the fail image when it can't be read */
    public Bitmap getBitmapForPhoto(String photoPath) {
        if (photoPath == null) {
            return mImageOnFail;
        }
        Bitmap bitmap = mCache.get(photoPath);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(photoPath, options);
            if (bitmap == null) {
                return mImageOnFail;
            }
            mCache.put(photoPath, bitmap);
        }
        return bitmap;
    }

    /** shows the video's thumbnail with rounded corners, made off the UI thread */
    public void displayImage(final String videoPath, final ImageView imageView, final float radius) {
        imageView.setTag(videoPath);
        Bitmap cached = videoPath != null ? mCache.get(videoPath) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(mImageOnFail);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap thumb = getBitmap(videoPath);
                if (thumb != null) {
                    thumb = Utils.getCurveImage(thumb, (int) radius);
                    mCache.put(videoPath, thumb);
                }
                return thumb;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (videoPath != null && videoPath.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap != null ? bitmap : mImageOnFail);
                }
            }
        }.execute();
    }
}
