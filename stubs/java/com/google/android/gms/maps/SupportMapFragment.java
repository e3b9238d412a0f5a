// Stand-in for Google Maps' SupportMapFragment on the support-v4 Fragment (the served
// play-services-maps builds on AndroidX). Its view is a plain FrameLayout on which the GoogleMap
// stand-in draws its overlays; getMapAsync hands that map over on the main thread once the view
// exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private final GoogleMap mMap = new GoogleMap();
    private MapSurfaceView mMapView;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapSurfaceView(inflater.getContext());
        mMapView.setMap(mMap);
        if (!mPendingCallbacks.isEmpty()) {
            List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
            mPendingCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                postMapReady(callback);
            }
        }
        return mMapView;
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.setMap(null);
            mMapView = null;
        }
        super.onDestroyView();
    }

    /**
     * The callback gets the map on the main thread: after the view is created when it does not
     * exist yet, else with the next turn of the main looper.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapView == null) {
            mPendingCallbacks.add(callback);
        } else {
            postMapReady(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    /**
     * The view of the map: a plain background with the overlays of the map drawn on it.
     */
    public static class MapSurfaceView extends FrameLayout {

        private GoogleMap mMap;
        private final GestureDetector mGestureDetector;

        public MapSurfaceView(Context context) {
            this(context, null);
        }

        public MapSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setWillNotDraw(false);
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (mMap != null) mMap.onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (mMap != null) mMap.onLongPress(e.getX(), e.getY());
                }
            });
        }

        void setMap(GoogleMap map) {
            if (mMap != null) mMap.detachView(this);
            mMap = map;
            if (map != null) map.attachView(this);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (mMap != null) mMap.onViewSized();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mMap != null) mMap.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mMap != null) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_MOVE && mMap.onDragMove(event.getX(), event.getY())) {
                    return true;
                }
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mMap.onDragEnd()) {
                    return true;
                }
            }
            return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        }
    }
}
