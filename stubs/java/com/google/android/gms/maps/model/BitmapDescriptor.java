// Stand-in for Google Maps' model.BitmapDescriptor: the image of a marker, either a bitmap or a
// drawable resource that the map stand-in decodes when it draws.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /**
     * The bitmap, decoding the resource on first use; null when it cannot be decoded.
     */
    public Bitmap getBitmap(Resources resources) {
        if (mBitmap == null && mResourceId != 0 && resources != null) {
            mBitmap = BitmapFactory.decodeResource(resources, mResourceId);
        }
        return mBitmap;
    }
}
