package com.ixrinor.pro.utils;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.ixrinor.pro.layers.ARView;

/**
 * Headless fragment kept across rotations (Main sets retainInstance), holding objects that are
 * costly to rebuild: the AR markers view and the badge bitmaps.
 */
public class CachingFragment extends Fragment {

    private ARView mARView;
    private BadgesBitmapPool mBadgesBitmapPool;

    /**
     * The same view is returned on every call; callers detach it from its old parent before
     * adding it to a new layout.
     */
    public ARView getARView(Context context) {
        if (mARView == null) {
            mARView = new ARView(context.getApplicationContext());
        }
        return mARView;
    }

    public BadgesBitmapPool getBadgesBitmapPool(Context context) {
        if (mBadgesBitmapPool == null) {
            mBadgesBitmapPool = new BadgesBitmapPool(context.getApplicationContext());
        }
        return mBadgesBitmapPool;
    }

    /**
     * Implemented by activities that hold a caching fragment.
     */
    public interface ICachingFragmentProvider {
        CachingFragment getCachingFragment();
    }
}
