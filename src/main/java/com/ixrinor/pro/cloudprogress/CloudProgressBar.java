/*
 * Shows a cloud icon whose image reflects upload state. Progress values pick one of six fill
 * images in steps of 20, and the other setters pick fixed images from the same static table keyed
 * by integers.
 */
package com.ixrinor.pro.cloudprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixrinor.pro.R;

import java.util.HashMap;

public class CloudProgressBar extends ImageView {
    /**
     * Negative keys are reached only through setOffline and notAvaliable.
     */
    private static final HashMap<Integer, Integer> images = new HashMap<Integer, Integer>();

    static {
        images.put(-2, R.drawable.fg_cloud_disabled);
        images.put(-1, R.drawable.fg_cloud_off);
        images.put(0, R.drawable.fg_cloud);
        images.put(20, R.drawable.fg_cloud_20);
        images.put(40, R.drawable.fg_cloud_40);
        images.put(60, R.drawable.fg_cloud_60);
        images.put(80, R.drawable.fg_cloud_80);
        images.put(100, R.drawable.fg_cloud_100);
    }


    public CloudProgressBar(Context context) {
        super(context);
    }

    public CloudProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        if (progress > 100) progress = 100;
        if (progress < 0) progress = 0;
        // After clamping to 0..100, rounds down to a multiple of 20, so the lookup key always
        // exists: 57 becomes 57 - 17 = 40, 100 stays 100, and -5 becomes 0.
        setImageResource(images.get(progress - progress % 20));
    }

    public void setOffline() {
        setImageResource(images.get(-2));
    }

    public void setWaiting() {
        setImageResource(images.get(0));
    }

    public void notAvaliable() {
        setImageResource(images.get(-1));
    }

    public void noEnoughSpace() {
        setImageResource(images.get(100));
    }
}
