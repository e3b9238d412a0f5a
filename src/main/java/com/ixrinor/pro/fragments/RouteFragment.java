/*
 * Map fragment that draws either a video's recorded track with a thumbnail marker at its start, or
 * a single photo location with a rotated thumbnail marker, and fits the camera to what it drew.
 * Callers pass data through drawLines or drawPhotoLocation, which store it in fields, so calls
 * made before the map is ready are replayed by onMapReady. Camera moves wait for the first global
 * layout, because a bounds update needs a laid-out map. Until then the update is kept in
 * currentCameraUpdate and applied from onGlobalLayout. The first camera change jumps, and later
 * ones animate.
 */
package com.ixrinor.pro.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.RouteMapActivity;
import com.ixrinor.pro.data.BaseVideo;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.fragments.asyncloader.VideoThumbnailsLoader;
import com.ixrinor.pro.utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class RouteFragment extends SupportMapFragment implements ViewTreeObserver.OnGlobalLayoutListener, OnMapReadyCallback {

    /**
     * Last computed camera update, kept so onGlobalLayout can apply it once the view has a size.
     */
    private CameraUpdate currentCameraUpdate;
    private GoogleMap gm;
    /**
     * True until the first camera update is applied; after that, updates animate instead of
     * jumping.
     */
    private boolean isFirstTrack = true;
    /**
     * Set by the first global layout; until then updateCamera does nothing.
     */
    private boolean isMapFullyCreated;

    /**
     * Last arguments passed to drawLines, replayed from onMapReady.
     */
    private BaseVideo video;
    private ArrayList<GeoPoint> points = new ArrayList<>();
    private boolean web;
    private VideoThumbnailsLoader mThumbLoader;
    /**
     * Last arguments passed to drawPhotoLocation, replayed from onMapReady.
     */
    private Photo photo;
    private LatLng point;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Placeholder thumbnail with rounded corners, given to the thumbnail loader as its default
        // image.
        Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.img_video_preview_onfail);
        defaultImage = Utils.getCurveImage(defaultImage, 5);
        mThumbLoader = new VideoThumbnailsLoader(defaultImage);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map arrives later in onMapReady, while the layout listener registered next sets
        // isMapFullyCreated; the two can happen in either order.
        getMapAsync(this);

        // The listener is never removed, so every later layout pass applies the stored camera
        // update again.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gm = googleMap;

        // Draws whatever track or photo was set before the map was ready; with no data set, both
        // calls draw nothing.
        drawLines();
        drawPhotoLocation();
    }

    public void clearMap() {
        if (gm != null) {
            // Removes all polylines and markers; drawLines and drawPhotoLocation add to the map
            // without clearing it first.
            gm.clear();
        }
    }

    private void drawLines() {
        drawLines(video, points, web);
    }

    public void drawLines(BaseVideo item, ArrayList<GeoPoint> pointsFinal, boolean webFinal) {
        // The arguments are stored even when the map is not ready, so a later onMapReady draws
        // them; nothing is drawn when the list is null or empty.
        video = item;
        points = pointsFinal;
        web = webFinal;

        if (points != null && !points.isEmpty() && gm != null) {
            final ArrayList<PolylineOptions> polylines = new ArrayList<>();
            PolylineOptions polyline = null;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int size = 0;

            // Invalid points split the route into separate polylines
            for (int i = 0; i < points.size(); i++) {
                GeoPoint current = points.get(i);
                // For example, points A, B, invalid, C give two polylines, [A, B] and [C], with
                // size 3. Leading, trailing or repeated invalid points never produce an empty
                // polyline.
                if (current.isHellGeopoint()) {
					if (polyline != null) {
						polylines.add(polyline);
					}
                    polyline = null;
                } else {
                    if (polyline == null) {
                        polyline = new PolylineOptions();
                    }
                    LatLng latLng = new LatLng(current.getLat(), current.getLng());
                    polyline.add(latLng);
                    // Counts valid points; each valid point also widens the camera bounds.
                    size++;
                    builder.include(latLng);
                }
            }
			// Closes the last segment when the list does not end with an invalid point.
			if (polyline != null) {
				polylines.add(polyline);
			}

            Resources resources = getResources();

            for (PolylineOptions polylineOptions : polylines) {
                // Each segment is a separate polyline, so no line is drawn across a gap.
                gm.addPolyline(polylineOptions).setColor(resources.getColor(R.color.routeMapLine));
            }

            GeoPoint startPoint = null;
            // The marker goes on the first valid point; if every point is invalid, no marker is
            // added and the camera does not move.
            for (GeoPoint point : points) {
                if (!point.isHellGeopoint()) {
                    startPoint = point;
                    break;
                }
            }
            if (startPoint != null) {
                // Web videos fetch the preview from item.getImage() asynchronously, with a new
                // ImageView as the callback's target view. The marker is added only if a bitmap
                // arrives.
                if (webFinal) {
                    final GeoPoint finalStartPoint = startPoint;
                    new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            if (bm != null) {
                                addMarkerWithImage(gm, bm, finalStartPoint);
                            }
                        };
                    }.imageView(new ImageView(getActivity())).url(item.getImage()).async(getActivity());
                } else {
                    if (mThumbLoader != null) {
                        // Local videos get the thumbnail synchronously from the loader; a null
                        // result means no marker.
                        Bitmap bitmap = mThumbLoader.getBitmap(item.getVideo());
                        if (bitmap != null) {
                            addMarkerWithImage(gm, bitmap, startPoint);
                        }
                    }
                }

                // Fallback location so the bounds are never empty
                if (size <= 0) {
                    builder.include(new LatLng(59.93527946, 30.32732964));
                }

                // Fits all valid points, using the dimension resource converted to pixels as
                // padding.
                currentCameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    (int) resources.getDimension(R.dimen.route_map_fragment_padding));
                updateCamera(gm, currentCameraUpdate);
            }
        }
    }

    private void drawPhotoLocation() {
        drawPhotoLocation(photo, point);
    }

    public void drawPhotoLocation(Photo photoFinal, LatLng pointFinal) {
        photo = photoFinal;
        point = pointFinal;

        // When the point is set, photoFinal must be non-null, because its image and orientation
        // are read.
        if (point != null && gm != null) {
            if (mThumbLoader != null) {
                Bitmap bitmap = mThumbLoader.getBitmapForPhoto(photoFinal.getPhoto());
                Matrix matrix = new Matrix();
                // Rotates the thumbnail by the photo's orientation in degrees; 90 turns a 200x100
                // bitmap into 100x200, and filtering smooths the result.
                matrix.postRotate(photoFinal.getOrientation());
                bitmap = bitmap == null ? null
                        : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (bitmap != null) {
                    addMarkerWithImage(gm, bitmap, point);
                }
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // The bounds hold a single point; the padding is applied around it, as it is for a
            // track.
            builder.include(point);

            Resources resources = getResources();
            currentCameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    (int) resources.getDimension(R.dimen.route_map_fragment_padding));
            updateCamera(gm, currentCameraUpdate);
        }
    }

    private void updateCamera(final GoogleMap googleMap, final CameraUpdate cameraUpdate) {
        // Before the first layout this does nothing; the update stays in currentCameraUpdate for
        // onGlobalLayout.
        if (isMapFullyCreated) {
            if (isFirstTrack) {
                // The first update jumps; if the map still rejects the bounds update, it is
                // retried once the map has loaded.
                try {
					googleMap.moveCamera(cameraUpdate);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            googleMap.moveCamera(cameraUpdate);
                        }
                    });
                }
                // Cleared even when the move was deferred, so the next update animates.
                isFirstTrack = false;
            } else {
                googleMap.animateCamera(cameraUpdate);
            }
        }
    }
    
    private void addMarkerWithImage(GoogleMap gm, Bitmap imageToAdd, final GeoPoint from) {
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.ramka_video_map);
        // The decoded frame is copied as a mutable ARGB_8888 bitmap because a Canvas can only draw
        // into a mutable bitmap.
        background = background.copy(Bitmap.Config.ARGB_8888, true);
        // The thumbnail is a square sized from the frame width minus a 4 dp inset on each side. A
        // 100 px frame at density 2 gives an inset of 8 and an 84x84 thumbnail drawn at (8, 8);
        // the frame height is not used.
        int inset = AQUtility.dip2pixel(getActivity(), 4);

        Bitmap videoThumb = Utils.scaleBitmap(imageToAdd, background.getWidth() - inset * 2,
                background.getWidth() - inset * 2);
        videoThumb = Utils.getCurveImage(videoThumb, 5);
        Canvas canvas = new Canvas(background);
        Paint paint = new Paint();
        paint.setTextSize(35);
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(videoThumb, inset, inset, paint);

        gm.addMarker(new MarkerOptions().position(new LatLng(from.getLat(), from.getLng())).icon(
            BitmapDescriptorFactory.fromBitmap(background)));
        // The map holds one marker click listener, so this replaces any earlier one, and the last
        // added marker decides the callback for every marker. Returning false keeps the default
        // click behaviour.
        gm.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                FragmentActivity activity = getActivity();
                if (activity instanceof RouteMapActivity) {
                    ((RouteMapActivity) activity).onCurrentVideoClicked();
                }
                return false;
            }
        });
    }

    /**
     * Photo variant of the method above: the same framed thumbnail, placed at a LatLng, with a
     * click reporting onCurrentPhotoClicked.
     */
    private void addMarkerWithImage(GoogleMap gm, Bitmap imageToAdd, final LatLng from) {
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.ramka_video_map);
        background = background.copy(Bitmap.Config.ARGB_8888, true);
        int inset = AQUtility.dip2pixel(getActivity(), 4);

        Bitmap videoThumb = Utils.scaleBitmap(imageToAdd, background.getWidth() - inset * 2,
                background.getWidth() - inset * 2);
        videoThumb = Utils.getCurveImage(videoThumb, 5);
        Canvas canvas = new Canvas(background);
        Paint paint = new Paint();
        paint.setTextSize(35);
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(videoThumb, inset, inset, paint);

        gm.addMarker(new MarkerOptions().position(from).icon(BitmapDescriptorFactory.fromBitmap(background)));
        gm.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                FragmentActivity activity = getActivity();
                if (activity instanceof RouteMapActivity) {
                    ((RouteMapActivity) activity).onCurrentPhotoClicked();
                }
                return false;
            }
        });
    }

    @Override
    public void onGlobalLayout() {
        // The view now has a size, so a camera update that updateCamera skipped can be applied.
        isMapFullyCreated = true;

        if (currentCameraUpdate != null && gm != null) {
            updateCamera(gm, currentCameraUpdate);
        }
    }
}
