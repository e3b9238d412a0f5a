package com.ixrinor.pro.services;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixrinor.pro.R;

/**
 * Process-wide singleton that hosts a SurfaceView in its own overlay window, outside any activity
 * layout.
 */
public class PhantomSurfaceView {
    private static PhantomSurfaceView instance = new PhantomSurfaceView();
    private ViewGroup mScreenView;
    private WindowManager mWindowManager;

    private SurfaceView mPhantomSurfaceView;

    /**
     * Becomes true as soon as the layout is inflated, whether or not addView succeeds, and stays
     * true until stopPhantomView removes the window.
     */
    public boolean isActive() {
        return mPhantomSurfaceView != null;
    }


    public SurfaceView getSurfceView() {
        return mPhantomSurfaceView;
    }

    public static PhantomSurfaceView getInstance() {
        return instance;
    }

    private void PhantomSurfaceView() {
    }

    public SurfaceView startPhantomSurfaceView(Context c){

        mScreenView = (ViewGroup) View.inflate(c,R.layout.camera_surface_view,null);

        mPhantomSurfaceView = (SurfaceView) mScreenView.findViewById(R.id.camera_empty_view);

        // Wrap-content window that keeps the screen on and neither takes touches nor focus, so
        // input still reaches whatever is underneath.
        final WindowManager.LayoutParams paramsWindow = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);

        // Pins the window to the top-left corner.
        paramsWindow.gravity |= Gravity.TOP | Gravity.LEFT;
        try {

            mWindowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

            mWindowManager.addView(mScreenView, paramsWindow);

        }catch (Exception e){
            e.printStackTrace();
        }

        return mPhantomSurfaceView;
    }

    /**
     * Fields are cleared only after removeView returns; if it throws IllegalArgumentException the
     * exception is ignored and the fields keep their values.
     */
    public void stopPhantomView(){
        try {
            if (mWindowManager != null && mScreenView != null) {
                mWindowManager.removeView(mScreenView);
                mScreenView = null;
                mPhantomSurfaceView = null;
                mWindowManager = null;
            }
        }catch (IllegalArgumentException e){
        }
    }

}
