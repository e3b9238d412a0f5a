// Stand-in for Google Maps' GoogleMap (play-services-maps is served only for AndroidX). No tiles:
// the map keeps the markers, polylines and circles added to it in lists that can be inspected,
// its camera, padding and listeners, and draws the overlays on a plain background
// in the view of its SupportMapFragment, using the Web Mercator projection. Taps, long presses
// and marker drags on that view reach the listeners.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** Size of the whole world at zoom 0, in dp. */
    private static final float TILE_SIZE_DP = 256f;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_CIRCUMFERENCE_M = 40075016.686;
    private static final int MARKER_SIZE_DP = 24;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final int[] mPadding = new int[4];

    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0, 0);
    private boolean mLoaded;

    private OnMapLoadedCallback mOnMapLoadedCallback;
    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnCameraIdleListener mOnCameraIdleListener;

    private SupportMapFragment.MapSurfaceView mView;
    private Marker mDraggedMarker;

    GoogleMap() {
    }

    // ---------------------------------------------------------------------------------------------
    // Overlays
    // ---------------------------------------------------------------------------------------------

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        onOverlayChanged();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        mPolylines.add(polyline);
        onOverlayChanged();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        mCircles.add(circle);
        onOverlayChanged();
        return circle;
    }

    /**
     * Removes every marker, polyline and circle.
     */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
        mDraggedMarker = null;
        onOverlayChanged();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** The polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /** Called by a marker, polyline or circle when it is removed. */
    public void onOverlayRemoved(Object overlay) {
        mMarkers.remove(overlay);
        mPolylines.remove(overlay);
        mCircles.remove(overlay);
        if (mDraggedMarker == overlay) {
            mDraggedMarker = null;
        }
        onOverlayChanged();
    }

    /** Called by a marker when it shows its info window; only one is shown at a time. */
    public void onInfoWindowShown(Marker shown) {
        for (Marker marker : mMarkers) {
            if (marker != shown && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        }
    }

    /** Called by an overlay when it changes, so the view is drawn again. */
    public void onOverlayChanged() {
        if (mView != null) {
            mView.invalidate();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Camera
    // ---------------------------------------------------------------------------------------------

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * @throws IllegalStateException for a bounds update before the map view has a size
     */
    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition, contentWidth(), contentHeight(), tileSize());
        onOverlayChanged();
        postCameraIdle();
    }

    /**
     * Same as moveCamera: the stand-in does not animate.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
        onOverlayChanged();
    }

    private void postCameraIdle() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraIdleListener != null) {
                    mOnCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Settings and listeners
    // ---------------------------------------------------------------------------------------------

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The stand-in draws no my-location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** The stand-in draws no traffic. */
    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * The callback runs once, after the map view has its size; at once (posted) when it already
     * has.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        if (mLoaded && callback != null) {
            postMapLoaded();
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    private void postMapLoaded() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback callback = mOnMapLoadedCallback;
                mOnMapLoadedCallback = null;
                if (callback != null) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // View (SupportMapFragment.MapSurfaceView)
    // ---------------------------------------------------------------------------------------------

    void attachView(SupportMapFragment.MapSurfaceView view) {
        mView = view;
        mLoaded = false;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            onViewSized();
        }
    }

    void detachView(SupportMapFragment.MapSurfaceView view) {
        if (mView == view) {
            mView = null;
            mLoaded = false;
        }
    }

    void onViewSized() {
        if (!mLoaded && contentWidth() > 0 && contentHeight() > 0) {
            mLoaded = true;
            if (mOnMapLoadedCallback != null) {
                postMapLoaded();
            }
        }
    }

    /** Projects a point to view pixels. */
    public PointF toScreenLocation(LatLng point) {
        float tile = tileSize();
        double world = tile * Math.pow(2, mCameraPosition.zoom);
        double x = centerX() + (worldX(point.longitude) - worldX(mCameraPosition.target.longitude)) * world;
        double y = centerY() + (worldY(point.latitude) - worldY(mCameraPosition.target.latitude)) * world;
        return new PointF((float) x, (float) y);
    }

    /** The point under the view pixel. */
    public LatLng fromScreenLocation(float x, float y) {
        double world = tileSize() * Math.pow(2, mCameraPosition.zoom);
        double wx = worldX(mCameraPosition.target.longitude) + (x - centerX()) / world;
        double wy = worldY(mCameraPosition.target.latitude) + (y - centerY()) / world;
        return fromWorld(wx, wy);
    }

    void onTap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            boolean consumed = mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
            if (!consumed && marker.getTitle() != null) {
                marker.showInfoWindow();
            }
            return;
        }
        for (Marker m : mMarkers) {
            if (m.isInfoWindowShown()) m.hideInfoWindow();
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(fromScreenLocation(x, y));
        }
    }

    void onLongPress(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null && marker.isDraggable()) {
            mDraggedMarker = marker;
            if (mOnMarkerDragListener != null) {
                mOnMarkerDragListener.onMarkerDragStart(marker);
            }
            return;
        }
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(fromScreenLocation(x, y));
        }
    }

    /** @return whether a marker drag is going on */
    boolean onDragMove(float x, float y) {
        if (mDraggedMarker == null) return false;
        mDraggedMarker.setPosition(fromScreenLocation(x, y));
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDrag(mDraggedMarker);
        }
        return true;
    }

    /** @return whether a marker drag ended */
    boolean onDragEnd() {
        Marker marker = mDraggedMarker;
        if (marker == null) return false;
        mDraggedMarker = null;
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDragEnd(marker);
        }
        return true;
    }

    private Marker markerAt(float x, float y) {
        List<Marker> markers = sortedMarkers();
        // topmost first
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.getPosition() == null) continue;
            float[] rect = markerRect(marker);
            if (x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) {
                return marker;
            }
        }
        return null;
    }

    /** left, top, right, bottom of the marker image in view pixels */
    private float[] markerRect(Marker marker) {
        PointF p = toScreenLocation(marker.getPosition());
        Bitmap icon = markerIcon(marker);
        float w = icon != null ? icon.getWidth() : dp(MARKER_SIZE_DP);
        float h = icon != null ? icon.getHeight() : dp(MARKER_SIZE_DP);
        float left = p.x - marker.getAnchorU() * w;
        float top = p.y - marker.getAnchorV() * h;
        return new float[]{left, top, left + w, top + h};
    }

    private Bitmap markerIcon(Marker marker) {
        if (marker.getIcon() == null || mView == null) return null;
        return marker.getIcon().getBitmap(mView.getResources());
    }

    private List<Marker> sortedMarkers() {
        List<Marker> markers = new ArrayList<>(mMarkers);
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return markers;
    }

    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE5, 0xE3, 0xDF));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        for (Circle circle : mCircles) {
            if (circle.getCenter() == null) continue;
            PointF c = toScreenLocation(circle.getCenter());
            float radius = (float) (circle.getRadius() / metersPerPixel(circle.getCenter().latitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(c.x, c.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(c.x, c.y, radius, paint);
        }

        List<Polyline> polylines = new ArrayList<>(mPolylines);
        Collections.sort(polylines, new Comparator<Polyline>() {
            @Override
            public int compare(Polyline a, Polyline b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : polylines) {
            List<LatLng> points = polyline.getPoints();
            if (points.size() < 2) continue;
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF p = toScreenLocation(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            paint.setStrokeWidth(polyline.getWidth());
            paint.setColor(polyline.getColor());
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(14));
        for (Marker marker : sortedMarkers()) {
            if (marker.getPosition() == null) continue;
            float[] rect = markerRect(marker);
            Bitmap icon = markerIcon(marker);
            if (icon != null) {
                canvas.drawBitmap(icon, rect[0], rect[1], paint);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle((rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2, (rect[2] - rect[0]) / 2, paint);
            }
            if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                float textWidth = paint.measureText(marker.getTitle());
                canvas.drawText(marker.getTitle(), (rect[0] + rect[2]) / 2 - textWidth / 2, rect[1] - dp(4), paint);
            }
        }
    }

    private double metersPerPixel(double latitude) {
        double world = tileSize() * Math.pow(2, mCameraPosition.zoom);
        return EARTH_CIRCUMFERENCE_M * Math.cos(Math.toRadians(latitude)) / world;
    }

    private int contentWidth() {
        return mView == null ? 0 : mView.getWidth() - mPadding[0] - mPadding[2];
    }

    private int contentHeight() {
        return mView == null ? 0 : mView.getHeight() - mPadding[1] - mPadding[3];
    }

    private float centerX() {
        return mPadding[0] + contentWidth() / 2f;
    }

    private float centerY() {
        return mPadding[1] + contentHeight() / 2f;
    }

    private float tileSize() {
        return dp(TILE_SIZE_DP);
    }

    private float dp(float value) {
        float density = mView != null ? mView.getResources().getDisplayMetrics().density : 1f;
        return value * density;
    }

    // Web Mercator in world units 0..1

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    static LatLng fromWorld(double x, double y) {
        double longitude = x * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }
}
