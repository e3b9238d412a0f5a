/*
 * Edits one FavoriteTarget through a name field, an address autocomplete field, an icon grid and a
 * map with a single draggable marker. Text watchers, icon clicks, place lookups and
 * reverse-geocoding results all write into mFavoriteTarget, so it always holds the current edit. A
 * place lookup from the Enter key or voice input sets coordinates and redraws the marker; a long
 * press or a marker drag sends a GeocoderRequest through the SpiceManager, and its result fills
 * the address. The target must be set with setFavoriteTarget or restored in onCreate before
 * onCreateView runs. onStart registers the event bus, the accept button and the SpiceManager, and
 * onStop undoes all three; onAccept validates the target and creates or updates its database row.
 */
package com.ixrinor.pro.fragments.dialogs.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.GoogleApi;
import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.FavoriteTargetDAO;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.fragments.dialogs.BaseDialogChildFragment;
import com.ixrinor.pro.fragments.dialogs.BaseDialogFragment;
import com.ixrinor.pro.route.CORRoutingHelper;
import com.ixrinor.pro.route.LocationAutocompleteFilterHandler;
import com.ixrinor.pro.route.PlacesAutoCompleteAdapter;
import com.ixrinor.pro.route.model.GeocoderResults;
import com.ixrinor.pro.route.model.PlaceInfoResult;
import com.ixrinor.pro.route.model.Point;
import com.ixrinor.pro.route.model.Result;
import com.ixrinor.pro.utils.FavoriteIconsHelper;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Receives the parent dialog's accept clicks through IAcceptable and map readiness through
 * OnMapReadyCallback, and both paths work on the same mFavoriteTarget.
 */
public class EditNameFragment extends ResumeNotifierFragment implements BaseDialogFragment.IAcceptable, OnMapReadyCallback {

    /**
     * Tag of the map fragment in the child fragment manager, so onCreateView can find a map
     * fragment that survived recreation instead of adding a second one.
     */
    private static final String TAG_MAP = "map";

    /**
     * Thrown by checkFieldsAreFilled to stop onAccept before the database write. It carries no
     * message because the focus change or toast is shown before the throw.
     */
    class FieldsNotFilledException extends Exception {}

    private static final String TAG = EditNameFragment.class.getCanonicalName();
    /**
     * Bundle key under which the target is saved as a Serializable and read back in onCreate.
     */
    protected static final String KEY_FAVORITE_TARGET = "FAVORITE_TARGET";
    private EditText mNameEditText;
    private AutoCompleteTextView mAddressEditText;
    /**
     * The single model being edited. onCreateView dereferences it without a null check, so it must
     * be non-null by then.
     */
    private FavoriteTarget mFavoriteTarget;
    /**
     * Durations of the enter and exit slides built in onCreateAnimation.
     */
    static final long ENTER_DURATION_MILLIS = 250;
    static final long EXIT_DURATION_MILLIS = 350;
    /**
     * Null until onMapReady runs; every map helper returns early while it is null.
     */
    private GoogleMap map;
    private LocationAutocompleteFilterHandler mAutocompleteFilterHandler;
    /**
     * Started in onStart and stopped in onStop. It runs the reverse-geocoding requests and is also
     * handed to the autocomplete handler.
     */
    private SpiceManager mSpiceManager = new SpiceManager(UncachedSpiceService.class);
    private GoogleApi mGoogleApi = new GoogleApi();
    private IDoneListener mDoneListener;
    private CORRoutingHelper mRoutingHelper;
    private SupportMapFragment mMapFragment;
    /**
     * The one marker on the map. addMarkerOnMap clears the map before adding it, and the geocoder
     * listener reads its position when a result arrives.
     */
    private Marker mMarker;
    /**
     * Created in the field initializer, so it posts to the looper of the thread that builds the
     * fragment; done() relies on it.
     */
    private Handler mHandler = new Handler();

    /**
     * Callback type stored by setDoneListener.
     */
    interface IDoneListener {
        void done();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the support library's child fragment manager via reflection.
        try {
            // A missing field or refused access becomes an unchecked exception, so detach fails
            // loudly instead of quietly leaving the old manager in place.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A saved target replaces any target given earlier through setFavoriteTarget; without
        // saved state that earlier value is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_FAVORITE_TARGET)) {
            mFavoriteTarget = (FavoriteTarget) savedInstanceState.getSerializable(KEY_FAVORITE_TARGET);
        }
        // The routing helper supplies the last fixed location that showCurrentPositionWithMarker
        // uses when a new favorite is being created.
        mRoutingHelper = ((MyApplication)getActivity().getApplication()).getRoutingHelper();
        super.onCreate(savedInstanceState);
    }

    // The edit screen lies in FavoritesDialog, whose BaseDialogFragment owns the accept button.
    private void registerAcceptButtonListener() {
        // The instanceof check turns both registration methods into no-ops when the parent is not
        // a dialog child. onStart registers and onStop unregisters, so onAccept is only reachable
        // while the screen is started.
        if (getParentFragment() instanceof BaseDialogChildFragment) {
            ((BaseDialogChildFragment)getParentFragment()).getBaseTargetFragment().addAcceptButtonListener(this);
        }
    }
    private void unRegisterAcceptButtonListener() {
        if (getParentFragment() instanceof BaseDialogChildFragment) {
            ((BaseDialogChildFragment)getParentFragment()).getBaseTargetFragment().removeAcceptButtonListener(this);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fav_edit_name, container, false );

        // Checks for the Play Store package. When it is missing, the dialog only informs the user
        // and the rest of the view setup still runs.
        boolean isGPInstall = Utils.isAppInstalled(getActivity(), "com.android.vending");
        Log.d(TAG, "isGooglePlayInstall: " + isGPInstall);

        if(!isGPInstall) {
            AlertDialog dialog = new AlertDialog();
            dialog.setMessage(getResources().getString(R.string.no_install_google_play));
            dialog.setOnOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            AlertDialog.showMe(getActivity().getSupportFragmentManager(), dialog, "no_install_google_play");

        }

        mNameEditText = (EditText) view.findViewById(R.id.editText_tagName);
        mAddressEditText = (AutoCompleteTextView) view.findViewById(R.id.editText_address);
        // 0 means no target, and the layout's own title text is then kept.
        int titleResId = getTitleResId();
        if (titleResId != 0) {
            ((TextView)view.findViewById(R.id.textView_title)).setText(titleResId);
        }

        GridView gridView = (GridView) view.findViewById(R.id.horizontalListView);
        // The adapter highlights the cell whose position equals mFavoriteTarget.getIcon(), so the
        // icon index and the grid position are the same number.
        final IconsListAdapter adapter = new IconsListAdapter(inflater.getContext());
        setUpGridViewSelector(gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the clicked position as the icon and redraws every cell, so the highlight
                // moves from the old cell to the new one.
                mFavoriteTarget.setIcon(position);
                adapter.notifyDataSetChanged();
            }
        });
        // Pre-checks the cell of the current icon. Like the watchers below, this needs
        // mFavoriteTarget to be set already.
        gridView.setItemChecked(mFavoriteTarget.getIcon(), true);

        // Each keystroke is copied into the target, so onAccept and onSaveInstanceState see the
        // current text without reading the views.
        mNameEditText.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mFavoriteTarget.setTag(s.toString());
            }
        });

        mAddressEditText.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mFavoriteTarget.setAddress(s.toString());
            }
        });
        mAutocompleteFilterHandler = new LocationAutocompleteFilterHandler(mSpiceManager);
        // Handles the result of a place lookup. Coordinates and formatted address are taken only
        // when the result has a geometry location; any other result is ignored and the marker
        // stays where it is.
        mAutocompleteFilterHandler.setGeocoderListener(Objects.requireNonNull(mAutocompleteFilterHandler).new GeocoderLoaderListener() {
            @Override
            public void onLoadingFinished(PlaceInfoResult result) {
                Result placeResult = result.getResult();
                if (placeResult != null && placeResult.getGeometry() != null && placeResult.getGeometry().getLocation() != null) {
                    Point l = placeResult.getGeometry().getLocation();
                    mFavoriteTarget.updateLatLng(l.getLat(), l.getLon());
                    mFavoriteTarget.setAddress(placeResult.getFormattedAddress());

                    showFavoriteItemOnMap();
                }
            }
        });

        mNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        // Enter with non-empty text starts an immediate place lookup and consumes the key. Empty
        // text or any other key returns false, so the normal key handling goes on.
        mAddressEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                String query = mAddressEditText.getText().toString();
                if (keyCode == KeyEvent.KEYCODE_ENTER && !TextUtils.isEmpty(query)) {
                    mAutocompleteFilterHandler.requestPlaceInfoImmediate(query);
                    result = true;
                }
                return result;
            }
        });
        View forwardButton = view.findViewById(R.id.imageButtonVoiceInput);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.startVoiceInputActivity(11, getActivity());
            }
        });

        // Attached after the watchers are installed. From here on the handler owns the field's
        // suggestions.
        mAutocompleteFilterHandler.setAutoCompleteTextView(mAddressEditText);

        // Filling the fields fires the watchers, which write the same values back into the target.
        // The address goes through updateUIAddress so that no suggestion list pops up for it.
        updateUITitle(mFavoriteTarget.getTag());
        updateUIAddress(mFavoriteTarget.getAddress());

        // Reuses a map fragment that already exists under TAG_MAP, for example after recreation,
        // or creates one. replace then leaves exactly that fragment in the frame, and getMapAsync
        // later calls onMapReady.
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(TAG_MAP) instanceof SupportMapFragment) {
            mMapFragment = (SupportMapFragment) fm.findFragmentByTag(TAG_MAP);
        } else {
            mMapFragment = new SupportMapFragment();
        }
        fm.beginTransaction()
  .replace(R.id.frameLayout_map, mMapFragment, TAG_MAP)
  .commit();
        if (mMapFragment != null) {
            mMapFragment.getMapAsync(this);
        }
        return view;
    }

    @Subscribe
    public void onVoiceInput(Events.VoiceInputEvent e) {
        // setText fires the address watcher, so the target gets the spoken text. The immediate
        // place lookup then sets its coordinates, and suggestions are also requested for the same
        // text.
        mAddressEditText.setText(e.getResult());
        mAutocompleteFilterHandler.requestPlaceInfoImmediate(e.getResult());
        mAutocompleteFilterHandler.requestAutocompleteDelayed(e.getResult(), 0.0, 0.0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets onCreate restore the edit in progress, including the icon and any coordinates
        // already chosen.
        outState.putSerializable(KEY_FAVORITE_TARGET, mFavoriteTarget);
        super.onSaveInstanceState(outState);
    }

    private void setUpGridViewSelector(GridView gridView) {
        // On API 21 and later the default selector is drawn over the cells. Older versions get a
        // transparent selector, which leaves the highlight entirely to the adapter's color filter.
        if (Utils.api21()) {
            gridView.setDrawSelectorOnTop(true);
        } else {
            gridView.setSelector(new ColorDrawable( getResources().getColor(android.R.color.transparent)));
        }
    }

    /**
     * Returns 0 for no target, which onCreateView reads as keeping the layout's title. Otherwise
     * it picks the creating title for a new object and the editing title for an existing one.
     */
    private int getTitleResId() {
        if (mFavoriteTarget == null) {
            return 0;
        }
        return mFavoriteTarget.isNewObject() ? R.string.fav_edit_name_creating_title : R.string.fav_edit_name_title;
    }

    private void updateUIAddress(String address) {
        // Detaching the adapter during setText stops the field from filtering and showing
        // suggestions for text set by code. The cast is needed because setAdapter requires a
        // filterable ListAdapter.
        ListAdapter oldAdapter = mAddressEditText.getAdapter();
        mAddressEditText.setAdapter(null);
        mAddressEditText.setText(address);
        mAddressEditText.setAdapter((PlacesAutoCompleteAdapter) oldAdapter);
    }

    private void updateUITitle(String tag) {
        mNameEditText.setText(tag);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // With a shared interpolator, entering slides in from 1000 px to the right while fading in
        // over 250 ms. Exiting reverses both over 350 ms. transit and nextAnim are ignored.
        AnimationSet animationSet = new AnimationSet(true);
        if (enter) {
            animationSet.setDuration(ENTER_DURATION_MILLIS);
            animationSet.addAnimation(new TranslateAnimation(1000.0f, 0.0f, 0.0f, 0.0f));
            animationSet.addAnimation(new AlphaAnimation(0, 1));
        } else {
            animationSet.setDuration(EXIT_DURATION_MILLIS);
            animationSet.addAnimation(new TranslateAnimation(0.0f, 1000.0f, 0.0f, 0.0f));
            animationSet.addAnimation(new AlphaAnimation(1, 0));
        }
        return animationSet;
    }

    void setFavoriteTarget(FavoriteTarget favoriteTarget) {
        // Null is replaced by a fresh FavoriteTarget, so later code never gets null from this
        // path.
        if (favoriteTarget == null) {
            mFavoriteTarget = new FavoriteTarget();
        } else {
            mFavoriteTarget = favoriteTarget;
        }
    }

    public void setDoneListener(IDoneListener listener) {
        mDoneListener = listener;
    }

    public void done() {
        // Posting the back press makes it run after the current callback, such as the accept-click
        // handling, has returned, not in the middle of it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * One cell per icon index from FavoriteIconsHelper. getItem returns the position itself, which
     * is then used as the icon id.
     */
    class IconsListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        IconsListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return FavoriteIconsHelper.getIconsCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view is reused only when its tag holds a ViewHolder; in every other case
            // a new cell is inflated.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.favorite_edit_icon_layout, parent, false);
                holder.iv = (ImageView) convertView.findViewById(R.id.imageView);
                holder.container = convertView.findViewById(R.id.frameLayoutContainer);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A resource id of 0 leaves the cell's image and colors untouched.
            int resId = FavoriteIconsHelper.getMarkerResId((int) getItem(position));
            if (resId != 0) {
                holder.iv.setImageResource(resId);

                Resources resources = convertView.getContext().getResources();
                // Both branches set the tint and the background, so a recycled cell never keeps an
                // old highlight. The selected icon is tinted with SRC_ATOP, and its container is
                // filled with the same color.
                if (mFavoriteTarget != null && mFavoriteTarget.getIcon() == position) {
                    int color = resources.getColor(R.color.fav_icon_selector);
                    holder.iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    holder.container.setBackgroundColor(color);
                } else {
                    holder.iv.setColorFilter(null);
                    holder.container.setBackgroundColor(resources.getColor(android.R.color.transparent));
                }
            }
            return convertView;
        }

        class ViewHolder {
            View container;
            ImageView iv;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where the map became ready before resume; onMapReady covers the opposite
        // order.
        showOnMap();
    }

    private void showOnMap() {
        // Does nothing until the target, the map fragment and the map all exist.
        if (mFavoriteTarget == null || mMapFragment == null || map == null) {
            return;
        }
        // A new target shows the my-location layer and a marker at the last fix. An existing one
        // gets a marker at its stored coordinates, and the layer is turned off.
        if (mFavoriteTarget.isNewObject()) {
            showCurrentPositionWithMarker();
        } else {
            showFavoriteItemOnMap();
        }
    }

    /**
     * setMyLocationEnabled throws SecurityException without location permission; the layer is then
     * left off and the marker is still added. The marker at the last fix brings the long press
     * and drag that choose the place.
     */
    private void showCurrentPositionWithMarker() throws SecurityException{
        // If the routing helper has no last fix, no marker is added and the camera is left where
        // it is.
        if (mMapFragment != null && map != null) {
            try {
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                Log.w(TAG, "Location permission not granted", e);
            }
            Location last = mRoutingHelper.getLastFixedLocation();
            if (last != null) {
                addMarkerOnMap(map, last.getLatitude(), last.getLongitude(), null);
            }
        }
    }

    /**
     * Uses the stored coordinates, with the stored address as the marker title, and then turns the
     * my-location layer off.
     */
    private void showFavoriteItemOnMap() throws SecurityException{
        if (mMapFragment != null && map != null) {
            double latitude = mFavoriteTarget.getLatitude();
            double longitude = mFavoriteTarget.getLongitude();
            String tag = mFavoriteTarget.getAddress();

            addMarkerOnMap(map, latitude, longitude, tag);

            map.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Keeps the map for the helpers, which all check this field.
        this.map = map;
        // The map mostly gets ready after onResume, which then had none to draw on.
        if (isResumed()) {
            showOnMap();
        }
    }

    private void addMarkerOnMap(GoogleMap map, double latitude, double longitude, String title) {
        if (map != null) {
            // Clearing first keeps a single marker. Setting the listeners again on each call
            // replaces the previous ones rather than adding to them.
            map.clear();
            LatLng latLng = new LatLng(latitude, longitude);
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).draggable(true);
            if (title != null){
                markerOptions.title(title);
            }
            mMarker = map.addMarker(markerOptions);

            // Zoom level 14 centered on the new marker.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));

            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    // A long press moves the existing marker to the pressed point and
                    // reverse-geocodes it, just as ending a drag does.
                    mMarker.setPosition(latLng);
                    requestLocationInfoUpdate(mMarker);
                }
            });
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    requestLocationInfoUpdate(marker);
                }
            });
        }
    }

    private void requestLocationInfoUpdate(Marker marker) {
        // The loading title is shown in the info window while the request is running, and the
        // geocoder listener replaces it.
        marker.setTitle( getString(R.string.loading) );
        requestLocationInfoUpdate(marker.getPosition());
        marker.showInfoWindow();
    }

    private void requestLocationInfoUpdate(LatLng latLng) {
        mSpiceManager.execute(new GeocoderRequest(latLng.latitude, latLng.longitude), new GeocoderResultListener());
    }

    class GeocoderResultListener implements RequestListener<GeocoderResults> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A failure is only reported to Statistics, so the marker keeps its loading title and
            // the target keeps its old coordinates.
            Statistics.trackBug(spiceException);
        }

        @Override
        public void onRequestSuccess(GeocoderResults geocoderResults) {
            // Null or empty results leave the field, the target and the marker unchanged.
            if (geocoderResults == null || geocoderResults.getResults() == null ||
                    geocoderResults.getResults().size() == 0) {
                return;
            }
            // Takes the first result. The target's coordinates are read from the marker when the
            // response arrives, not from the request that was sent.
            com.ixrinor.pro.route.model.Result result =
                    geocoderResults.getResults().get(0);
            updateUIAddress(result.getFormattedAddress());
            mFavoriteTarget.updateLatLng(mMarker.getPosition().latitude, mMarker.getPosition().longitude);
            mMarker.setTitle(result.getFormattedAddress());
            mMarker.showInfoWindow();
        }
    }

    class GeocoderRequest extends SpiceRequest<GeocoderResults> {
        private final double mLatitude;
        private final double mLongitude;

        public GeocoderRequest(double lat, double lon) {
            super(GeocoderResults.class);
            mLatitude = lat;
            mLongitude = lon;
        }


        @Override
        public GeocoderResults loadDataFromNetwork() throws Exception {
            // RoboSpice runs this inside its service, off the main thread, with the coordinates
            // captured when the request was created.
            return mGoogleApi.loadPlaceInfo(mLatitude, mLongitude);
        }
    }


    @Override
    public boolean onAccept() {
        // Returns true on every path. A null target saves nothing, and a failed check or
        // SQLException only gives feedback and skips done().
        FavoriteTarget favoriteTarget = mFavoriteTarget;
        boolean result = true;
        if (favoriteTarget == null) {
            return result;
        }
        try {
            // Validation runs before any database work. On failure control jumps to the empty
            // catch, because the focus change or toast has already been shown.
            checkFieldsAreFilled();
            FavoriteTargetDAO dao = DBHelperFactory.GetHelper(getActivity()).getFavoriteTargetDAO();
            // isNewObject chooses between inserting a new row and updating the existing one.
            if (favoriteTarget.isNewObject()) {
                dao.create(favoriteTarget);
            } else {
                dao.update(favoriteTarget);
            }
            // Reached only after a successful write, so the screen closes only when the favorite
            // is stored.
            done();
        } catch (SQLException e) {
            Statistics.trackBug(e);
            Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
        } catch (FieldsNotFilledException e) {
            // Do nothing.
        }
        return result;
    }

    private void checkFieldsAreFilled() throws FieldsNotFilledException {
        Activity activity = getActivity();
        // Without an activity the checks are skipped.
        if (activity == null) return;
        if (TextUtils.isEmpty(mFavoriteTarget.getTag())) {
            mNameEditText.requestFocus();
            throw new FieldsNotFilledException();
        }
        if (TextUtils.isEmpty(mFavoriteTarget.getAddress())) {
            mAddressEditText.requestFocus();
            throw new FieldsNotFilledException();
        }
        // A coordinate of exactly 0.0 counts as no location. For example, latitude 0.0 with
        // longitude 30.0 is rejected, and the toast asks the user to pick a place on the map.
        if (mFavoriteTarget.getLatitude() == 0.0 || mFavoriteTarget.getLongitude() == 0.0) {
            Toast.makeText(activity,
                    activity.getString(R.string.choose_a_location_on_map),
                    Toast.LENGTH_SHORT)
                    .show();
            throw new FieldsNotFilledException();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApplication.registerEventBus(this);
        registerAcceptButtonListener();
        // Skips the start when the manager is already running, for example after a stop that has
        // not finished yet. It is also skipped while no activity is attached.
        if (mSpiceManager.isStarted()) {
            return;
        }
        if (getActivity() == null) return;
        mSpiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        // Undoes onStart: the spice manager is asked to stop, and the bus and accept-button
        // registrations are removed.
        mSpiceManager.shouldStop();
        MyApplication.unregisterEventBus(this);
        unRegisterAcceptButtonListener();
        super.onStop();
    }
}
