/*
 * Lets the user pick a route destination by typing an address with autocomplete suggestions, by
 * voice, or from saved favorites, and hands the chosen coordinates to the application's shared
 * routing state machine. Typed addresses are geocoded through LocationAutocompleteFilterHandler,
 * whose listeners, installed in the constructor, switch the header between the search field and a
 * loading message. Route progress comes back as RouteUpdateEvent on the event bus and moves the
 * main button between search, start and cancel modes. mRouteId, captured in onCreate, tells
 * whether the current route was built after the screen opened; back navigation cancels such a
 * route. The spice manager runs from onStart to onStop, and bus subscriptions are live only
 * between onResume and onPause.
 */
package com.ixrinor.pro.route;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.BackKeyProcessor;
import com.ixrinor.pro.activities.BackKeyProcessorProvider;
import com.ixrinor.pro.activities.ChildFragmentManagerBackProcessorImpl;
import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.data.HistoryPoint;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.FavoriteTargetDAO;
import com.ixrinor.pro.db.HistoryPointsDAO;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.fragments.camera.DialogsFactory;
import com.ixrinor.pro.fragments.dialogs.CORDialogBuilder;
import com.ixrinor.pro.fragments.dialogs.favorites.FavoritesDialog;
import com.ixrinor.pro.fragments.dialogs.favorites.MyTextWatcher;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.route.favorite.tags.RouteCriteriasFactory;
import com.ixrinor.pro.route.favorite.tags.RouteTagCriteria;
import com.ixrinor.pro.route.model.Geometry;
import com.ixrinor.pro.route.model.PlaceInfoResult;
import com.ixrinor.pro.route.model.Point;
import com.ixrinor.pro.route.model.PredictionsResult;
import com.ixrinor.pro.route.model.Result;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Activity with map for route navigation.
 */
public class RouteActivity extends FragmentActivity implements View.OnClickListener, BackKeyProcessorProvider {
    private static final String TAG = RouteActivity.class.getCanonicalName();

    /**
     * Fragment tag of the GPS-enable dialog: onCreate removes any dialog left under this tag, and
     * showNavigationUnavailableDialog shows the new one under it.
     */
    private static final String TAG_GPS_ENABLE_DIALOG = "tag_gps_dialog";

    /**
     * Request value for start voice recognition system.
     */
    private static final int REQUEST_VOICE = 10;

    /**
     * Id of the route the routing helper held when onCreate ran; a different id later means a
     * route was built on this screen, which back navigation cancels and onRouteUpdated uses to
     * pick between cancel and start modes.
     */
    private long mRouteId;
    private View mSearchPlaceView;
    private AQuery aq;
    private ProgressBar mRouteLoadingProgressBar;
    private AutoCompleteTextView mAddressAutocomplete;
    private ImageButton mVoiceSearchButton;
    private TextView mLoadingMessageTextView;
    private View mLoadingMessageLayout;
    /**
     * Coordinates of the last chosen destination; together with mLastFoundAddress it is what the
     * add-to-favorites confirm button saves.
     */
    private LatLng mLastFoundLatLon;
    private String mLastFoundAddress;
    private CORRoutingHelper mRoutingHelper;
    private Button mSearchButton;
    private boolean mIsTextChanged;
    private String mLastSearchedString;
    private RouteMapFragment routeMapFragment;
    private View mAddToFavView;
    private View mFavAddConfirm;
    private View mFavCancelConfirm;
    private EditText mFavTagEditText;
    /**
     * When true, the next CREATED route event finishes the activity instead of updating the
     * header; the favorite paths set it before the route arrives.
     */
    public boolean isCloseActivityAfterRouteCreated;

    private View noInternetView;
    /**
     * True until the address field is clicked for the first time.
     */
    private boolean isFirstAddressClick = true;
    /**
     * Label shown only when Prefs reports the pro version, refreshed on every onStart.
     */
    private TextView pro;

    @Override
    public BackKeyProcessor getBackKeyProcessor() {
        return mBackProcessor;
    }

    @Override
    public void onDetachedFromWindow() {
        Log.i(TAG, "onDetachedFromWindow()");
        super.onDetachedFromWindow();
    }

    private String mLastSelectedPredicitonsMainDescription;

    /**
     * Picks how displayLoadingProgress and hideLoadingProgress react: AUTOCOMPLETE toggles only
     * the small progress bar, while the other two swap the search header for the loading message.
     */
    private enum LoadingType {
        AUTOCOMPLETE, GEO_CODING, ROUTE_COMPUTING
    }

    /**
     * Handles edits of the search address text.
     */
    private TextWatcher mSearchTextWatcher = new MyTextWatcher() {

        // Every edit re-evaluates whether the search button may be enabled and puts the button
        // back into its hidden search mode, so a destination found for older text cannot be
        // started after the text changes.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mIsTextChanged = true;
            updateSearchButtonEnableState();
            if (s == null) return;
            setControlButtonToSearch();
        }

    };

    /**
     * Given the support fragment manager in onStart and released in onStop; onBackPressed lets it
     * consume the back key before any route handling.
     */
    private ChildFragmentManagerBackProcessorImpl mBackProcessor = new ChildFragmentManagerBackProcessorImpl();

    /**
     * Created in a field initializer, so it runs on the thread that builds the activity; geocoding
     * IO failures post message 0 here to refresh the no-internet banner.
     */
    private final Handler mConnectivityHandler = new ConnectivityHandler();

    /**
     * Runs the network requests of the filter handler; it must be started (onStart) before
     * requests are made and is stopped in onStop.
     */
    private final SpiceManager mSpiceManager = new SpiceManager(UncachedSpiceService.class);

    public final LocationAutocompleteFilterHandler mFilterHandler = new LocationAutocompleteFilterHandler(
            mSpiceManager);

    /**
     * Listeners are attached here, before onCreate hands the handler its text view, so every
     * request lifecycle callback maps onto the loading UI: autocomplete only toggles the progress
     * bar, geocoding swaps headers and forwards results or errors, and picking a favorite
     * suggestion routes straight to it and closes.
     */
    public RouteActivity() {
        mFilterHandler.setAutocompleteListener(mFilterHandler.new AutocompleteLoaderListener() {

            @Override
            public void onLoadingStarted() {
                displayLoadingProgress(LoadingType.AUTOCOMPLETE);
            }

            @Override
            public void onLoadingError(Exception e) {
                hideLoadingProgress(LoadingType.AUTOCOMPLETE);
            }

            @Override
            public void onLoadingFinished(PredictionsResult result) {
                hideLoadingProgress(LoadingType.AUTOCOMPLETE);
            }

            @Override
            public List<AutoCompleteItem> getAdditionalAutocompleteItems(PredictionsResult result) {
                // Merges saved favorites whose text matches the typed query into the suggestion
                // list.
                return RouteActivity.this.getAdditionalAtocompleteItems(result);
            }

            @Override
            public void onFavoriteItemSelected(FavoriteTarget target) {
                buildRouteToAndClose(target.getLatitude(), target.getLongitude(), target.getAddress());
            }

        });
        mFilterHandler.setGeocoderListener(mFilterHandler.new GeocoderLoaderListener() {

            @Override
            public void onLoadingStarted() {
                displayLoadingProgress(LoadingType.GEO_CODING);
            }

            @Override
            public void onLoadingError(Exception e) {
                hideLoadingProgress(LoadingType.GEO_CODING);
                onGeocoderLoadingFailed(e);
            }

            @Override
            public void onLoadingFinished(PlaceInfoResult result) {
                hideLoadingProgress(LoadingType.GEO_CODING);
                onGeocoderLoaded(result);
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_activity_layout);

        pro = (TextView) findViewById(R.id.pro);

        // Checks for the Play Store package; when absent, the dialog's OK button finishes the
        // activity, but setup below still runs meanwhile.
        if (!Utils.isAppInstalled(RouteActivity.this, "com.android.vending")) {
            Log.d(TAG, "isGooglePlayInstall: " + false);
            AlertDialog alertDialog = new AlertDialog();
            alertDialog.setMessage(getResources().getString(R.string.no_install_google_play));
            alertDialog.setOnOkClickListener(v -> finish());
            AlertDialog.showMe(getSupportFragmentManager(), alertDialog, "no_install_google_play");
        } else {
            Log.d(TAG, "isGooglePlayInstall: " + true);
        }

        // Drops a GPS dialog that may survive from an earlier instance, so the check at the end of
        // onCreate never stacks a second copy.
        AlertDialog.checkExistAndRemove(this, TAG_GPS_ENABLE_DIALOG);
        routeMapFragment = new RouteMapFragment();
        RouteMapFragment.RouteMapFragmentOptions options = RouteMapFragment.RouteMapFragmentOptions.Builder.build()
                .setZoomToPosition(true);
        routeMapFragment.setFragmentOptions(options);
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutMapContainer, routeMapFragment).commit();

        aq = new AQuery(this);

        mSearchPlaceView = findViewById(R.id.search_place_header);
        mLoadingMessageLayout = findViewById(R.id.loading_place_header);
        mLoadingMessageTextView = (TextView) mLoadingMessageLayout.findViewById(R.id.textViewRouteLoading);

        // Everything below, including the routing helper lookup and mRouteId, is set up only when
        // the layout contains the search header.
        if (mSearchPlaceView == null) {
            return;
        }

        findViewById(R.id.btn_fav).setOnClickListener(v -> showFavoritesDialog());

        findViewById(R.id.imageButtonCancelCalculation)
                .setOnClickListener(v -> mRoutingHelper.getRoutingStateMachine().onCancel());

        mAddToFavView = findViewById(R.id.add_to_fav_header);
        mAddToFavView.setVisibility(View.GONE);
        mFavAddConfirm = findViewById(R.id.btn_add_to_fav);
        mFavCancelConfirm = findViewById(R.id.btn_add_to_fav_cancel);
        mFavTagEditText = (EditText) findViewById(R.id.tag_edit);

        mFavTagEditText.addTextChangedListener(new MyTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The add button stays disabled while the tag is empty, so a favorite is never
                // saved with an empty tag from this panel.
                mFavAddConfirm.setEnabled(!TextUtils.isEmpty(s));
            }
        });

        // Saves a favorite from the last found coordinates and address plus the typed tag; the
        // panel closes only when the insert succeeds, and on SQLException it stays open with the
        // trace printed.
        mFavAddConfirm.setOnClickListener(v -> {
            String tag = mFavTagEditText.getText().toString();
            try {
                FavoriteTargetDAO favoriteTargetDAO = DBHelperFactory.GetHelper(this).getFavoriteTargetDAO();
                favoriteTargetDAO.create(new FavoriteTarget(mLastFoundLatLon, tag, mLastFoundAddress));
                mAddToFavView.setVisibility(View.GONE);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });

        mFavCancelConfirm.setOnClickListener(v -> mAddToFavView.setVisibility(View.GONE));

        mSearchButton = (Button) mSearchPlaceView.findViewById(R.id.imageButtonSearchPlace);

        mAddressAutocomplete = (AutoCompleteTextView) mSearchPlaceView.findViewById(R.id.autoCompleteTextViewAddress);
        mVoiceSearchButton = (ImageButton) mSearchPlaceView.findViewById(R.id.imageButtonVoiceInput);
        mVoiceSearchButton.setOnClickListener(this);
        // The routing helper comes from the application object, so route state and its state
        // machine outlive this activity.
        mRoutingHelper = ((MyApplication) getApplication()).getRoutingHelper();

        mFilterHandler.setAutoCompleteTextView(mAddressAutocomplete);
        mAddressAutocomplete.addTextChangedListener(mSearchTextWatcher);

        // Only the first click selects the whole prefilled address so typing replaces it; later
        // clicks leave the cursor where the user taps.
        mAddressAutocomplete.setOnClickListener(v -> {

            if (isFirstAddressClick) {
                mAddressAutocomplete.selectAll();
                isFirstAddressClick = false;
            }

        });

        aq.id(R.id.btn_back).getImageView().setOnClickListener(this);
        // Search mode keeps the button hidden; it only becomes visible once start or cancel mode
        // is applied.
        setControlButtonToSearch();

        noInternetView = aq.id(R.id.textViewNoInternet).getView();

        mRouteId = mRoutingHelper.getRoute().getRouteId();

        updateSearchButtonEnableState();
        updateAddressTextField();
        updateVoiceButton(Prefs.isLocationRecording(this));

        // Without location recording no route can be made, so the user is offered the GPS dialog
        // straight away.
        if (!Prefs.isLocationRecording(this)) {
            showNavigationUnavailableDialog();
        }
    }

    /**
     * Stores the new GPS state, refreshes every dependent control, cancels any route when GPS goes
     * off and clears the drawn route from the map.
     */
    private void onGpsStateChanged(boolean enabled) throws SecurityException {

        Prefs.setLocationRecord(this, enabled);
        updateSearchButtonEnableState();
        updateAddressTextField();
        updateVoiceButton(enabled);
        cancelCurrentRouteIfNeeded(enabled);
        updateMyPosision();
    }

    private void updateVoiceButton(boolean enabled) {
        mVoiceSearchButton.setEnabled(enabled);
    }

    private void cancelCurrentRouteIfNeeded(boolean enabled) {

        if (!enabled) {
            mRoutingHelper.getRoutingStateMachine().onCancel();
        }
    }

    private void updateAddressTextField() {
        mAddressAutocomplete.setEnabled(Prefs.isLocationRecording(this));
    }

    private void updateSearchButtonEnableState() {
        // Enabled only when recording is on and the field has text; with recording on but an empty
        // field, the button is disabled.
        mSearchButton.setEnabled(Prefs.isLocationRecording(this) && mAddressAutocomplete.getText().length() != 0);
    }

    /**
     * Clears the drawn route only if the map fragment is attached; before it is added the call is
     * skipped.
     */
    private void updateMyPosision() {

        if (routeMapFragment != null) {

            if (routeMapFragment.isAdded()) {
                routeMapFragment.clearRoute();
            }

        }

    }

    /**
     * Shows the route-loading message at once and sets the close flag, so the CREATED event
     * finishes the screen instead of showing start or cancel.
     */
    private void buildRouteToAndClose(double latitude, double longitude, String address) {
        showLoadingCrouton(R.string.route_loading_route_message);
        isCloseActivityAfterRouteCreated = true;
        buildRouteTo(latitude, longitude, address);
    }

    /**
     * Show modal dialog where user can choice selected static favorites target.
     */
    private void showFavoritesDialog() {
        Utils.showCORDialog(CORDialogBuilder.createCORDialog(FavoritesDialog.class, null, true, true),
                getSupportFragmentManager(), R.id.routeActivityRoot);
    }

    /**
     * Start mode: the route already lives in the routing helper, so the button only has to close
     * this screen.
     */
    private void setControlButtonToStart() {
        mSearchButton.setVisibility(View.VISIBLE);
        mSearchButton.setText(getString(R.string.route_start_message));
        mSearchButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_directions, 0, 0, 0);
        mSearchButton.setOnClickListener(v -> finish());
    }

    /**
     * Cancel mode: cancels the route, empties the address without triggering suggestions and
     * returns to search mode.
     */
    private void setControlButtonToCancel() {
        mSearchButton.setVisibility(View.VISIBLE);
        mSearchButton.setText(getString(R.string.route_cancel_message));
        mSearchButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_cancel, 0, 0, 0);
        mSearchButton.setOnClickListener(v -> {
            mRoutingHelper.getRoutingStateMachine().onCancel();
            setAddressTextSilencelly("");
            setControlButtonToSearch();
            mIsTextChanged = true;
        });
    }

    /**
     * Search mode: a click with non-empty text stores the query, starts geocoding and switches to
     * start mode at once, before the geocoder answers.
     */
    private void setControlButtonToSearch() {
        mSearchButton.setVisibility(View.GONE);
        mSearchButton.setText(getString(R.string.search_place_btn));
        mSearchButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_search, 0, 0, 0);
        mSearchButton.setOnClickListener(v -> {
            String address = mAddressAutocomplete.getText().toString();

            if (TextUtils.isEmpty(address)) {
                return;
            }

            mLastSearchedString = address;
            mIsTextChanged = false;

            loadPlaceInfo(mLastSearchedString);
            setControlButtonToStart();
        });
    }

    /**
     * Restores the search header and hides the loading message; used on start and after geocoding
     * or route computing ends.
     */
    private void showSearchCrouton() {
        mLoadingMessageLayout.setVisibility(View.GONE);
        mSearchPlaceView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (pro != null) {
            pro.setVisibility(Prefs.isProVersion(this) ? View.VISIBLE : View.GONE);
        }

        showSearchCrouton();
        checkInternetConnection();
        mSpiceManager.start(this);

        mBackProcessor.registerFragmentManagerForBackKey(getSupportFragmentManager());
    }

    private void checkInternetConnection() {
        boolean isAvaliable = Utils.isNetworkAvailable(this);
        Log.i(TAG, "internet state: " + isAvaliable);
        // The banner is visible exactly when Utils reports no network.
        noInternetView.setVisibility(isAvaliable ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscriber methods below receive bus events only while the activity is resumed.
        MyApplication.registerEventBus(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MyApplication.unregisterEventBus(this);
    }

    @Override
    protected void onStop() {
        try {
            mSpiceManager.cancelAllRequests();
            mSpiceManager.shouldStop();

            mBackProcessor.unregisterFragmentManagerForBackKey(getSupportFragmentManager());
        } catch (Exception e) {
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_back:
                // The top back button first drops a route built on this screen, then follows
                // normal back handling.
                resetNewRoute();
                onBackPressed();
                break;

            case R.id.imageButtonVoiceInput:
                // The current route is cancelled only when the voice recognizer actually started.
                if (Utils.startVoiceInputActivity(REQUEST_VOICE, this)) {
                    mRoutingHelper.getRoutingStateMachine().onCancel();
                }
                break;
        }
    }

    /**
     * Cancels a calculated route whose id differs from the one seen at open; with mRouteId 5, a
     * calculated route 6 is cancelled while route 5 is kept.
     */
    private void resetNewRoute() {
        CORRouteCalculationResult route = mRoutingHelper.getRoute();
        if (route.isCalculated() && route.getRouteId() != mRouteId) {
            mRoutingHelper.getRoutingStateMachine().onCancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_VOICE && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
                String str = thingsYouSaid.get(0);

                try {
                    FavoriteTargetDAO favoriteTargetDAO = DBHelperFactory.GetHelper(this).getFavoriteTargetDAO();
                    FavoriteTarget favoriteTarget = favoriteTargetDAO.queryForTag(str);
                    if (favoriteTarget != null) {
                        buildRouteToAndClose(favoriteTarget.getLatitude(), favoriteTarget.getLongitude(),
                                favoriteTarget.getAddress());
                        return;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                mAddressAutocomplete.setText(str);
                return;
            }

        }

        // Results for request code 11 are broadcast as a VoiceInputEvent when recognition returns
        // a non-null string.
        if (requestCode == 11 && resultCode == RESULT_OK) {

            String commandString = Utils.getVoiceRecognizedString(data);

            if (commandString != null) {
                MyApplication.postEventBus(new Events.VoiceInputEvent(commandString));
            }

        }

    }

    /**
     * Build route to some place.
     * 
     * @param latitude Latitude.
     * @param longitude Longitude.
     * @param addressString Address on the route destination.
     */
    public void buildRouteTo(double latitude, double longitude, String addressString) {
        mLastFoundLatLon = new LatLng(latitude, longitude);

        setAddressTextSilencelly(addressString);
        mRoutingHelper.getRoutingStateMachine().onDestinationLocationReceived(latitude, longitude);
    }

    /**
     * Get information about point by address name.
     * 
     * @param address Address string on location
     */
    private void loadPlaceInfo(String address) {
        // An empty query returns before any progress is shown.
        if ("".equals(address)) return;
        displayLoadingProgress(LoadingType.GEO_CODING);

        mFilterHandler.requestPlaceInfoImmediate(address);
    }

    /**
     * GEO_CODING and ROUTE_COMPUTING differ only in the message shown; AUTOCOMPLETE leaves the
     * header as it is.
     */
    private void displayLoadingProgress(LoadingType type) {

        if (type == LoadingType.GEO_CODING) {
            showLoadingCrouton(R.string.route_searching_place_message);
        } else if (type == LoadingType.ROUTE_COMPUTING) {
            showLoadingCrouton(R.string.route_loading_route_message);
        } else if (type == LoadingType.AUTOCOMPLETE) {
            aq.id(mRouteLoadingProgressBar).visibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the search header with a single message; public so other code can show it.
     */
    public void showLoadingCrouton(int messageResId) {
        mLoadingMessageTextView.setText(messageResId);
        mSearchPlaceView.setVisibility(View.GONE);
        mLoadingMessageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The autocomplete bar becomes INVISIBLE, keeping its space in the layout, while the other
     * types bring back the search header.
     */
    private void hideLoadingProgress(LoadingType type) {

        if (type == LoadingType.AUTOCOMPLETE) {
            aq.id(mRouteLoadingProgressBar).visibility(View.INVISIBLE);
        } else if (type == LoadingType.ROUTE_COMPUTING || type == LoadingType.GEO_CODING) {
            showSearchCrouton();
        }
    }

    /**
     * Walks result, place, geometry and location, returning silently at the first null level; on
     * success it stores the destination, offers the favorite panel if suitable, sends the
     * destination to the state machine and keeps start mode.
     */
    private void showPoint(PlaceInfoResult result) {

        if (result == null || result.getResult() == null) {
            return;
        }

        Result place = result.getResult();
        Geometry geo = place.getGeometry();

        if (geo == null) {
            return;
        }

        Point point = geo.getLocation();

        if (point == null) {
            return;
        }

        mLastFoundLatLon = new LatLng(point.getLat(), point.getLon());
        mLastFoundAddress = place.getFormattedAddress();

        checkPositionAndShowRecommendation(mLastFoundLatLon);

        mRoutingHelper.getRoutingStateMachine().onDestinationLocationReceived(point.getLat(), point.getLon());

        setControlButtonToStart();
    }

    /**
     * With a radius of 0.1F: if no favorite lies near the point but a history point does, the
     * add-to-favorites panel opens with the keyboard and a suggested tag; otherwise the panel
     * hides and the point is added to history. So a place first searched is recorded, and a later
     * search near a recorded point without a nearby favorite offers saving it.
     */
    private void checkPositionAndShowRecommendation(LatLng latLng) {

        try {
            FavoriteTargetDAO favoriteTargetDAO = DBHelperFactory.GetHelper(this).getFavoriteTargetDAO();
            HistoryPointsDAO historyPointsDAO = DBHelperFactory.GetHelper(this).getHistoryPointsDAO();

            FavoriteTarget favoriteTarget = favoriteTargetDAO.getPointInRadius(latLng.latitude, latLng.longitude,
                    0.1F);

            if (favoriteTarget == null
                    && historyPointsDAO.getPointInRadius(latLng.latitude, latLng.longitude, 0.1F) != null) {

                mAddToFavView.setVisibility(View.VISIBLE);
                mFavTagEditText.requestFocus();
                Utils.showKeyboard(mFavTagEditText);

                // The history point is fetched again to test it against the tag criteria.
                HistoryPoint point = historyPointsDAO.getPointInRadius(latLng.latitude, latLng.longitude, 0.1F);
                List<String> tags = favoriteTargetDAO.queryForTags();
                String hintTag = getHintTag(point, tags);
                showAddToFavoritesView(hintTag);
            } else {

                mAddToFavView.setVisibility(View.GONE);

                historyPointsDAO.create(new HistoryPoint(latLng));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Putting the hint into the field also enables the add button through its text watcher.
     */
    private void showAddToFavoritesView(String hintTag) {
        mFavTagEditText.setText(hintTag);
    }

    /**
     * Drops criteria whose tags favorites already use and returns the first remaining criterion
     * that accepts the point, else the default tag; with criteria home and work and a favorite
     * already tagged home, only work is tested.
     */
    private String getHintTag(HistoryPoint historyPoint, List<String> tags) {
        Map<String, RouteTagCriteria> tagMap = RouteCriteriasFactory.getCriterias(this);

        for (String tag : tags) {
            tagMap.remove(tag);
        }

        Collection<RouteTagCriteria> tagCriterias = tagMap.values();

        for (RouteTagCriteria routeTagCriteria : tagCriterias) {
            if (routeTagCriteria.isValid(historyPoint)) return routeTagCriteria.getTag();
        }

        return RouteCriteriasFactory.getDefaultTag(this);
    }

    @Subscribe
    public void onRouteUpdated(Events.RouteUpdateEvent event) {

        if (event.getState() == Events.RouteUpdateEvent.State.CREATED) {
            hideLoadingProgress(LoadingType.ROUTE_COMPUTING);

            if (isCloseActivityAfterRouteCreated) {
                finish();
                return;
            }

            setAddressTextSilencelly(mRoutingHelper.getEndLocationsName());

            if (mRouteId == mRoutingHelper.getRoute().getRouteId()) {
                setControlButtonToCancel();
            } else {
                setControlButtonToStart();
            }

        } else if (event.getState() == Events.RouteUpdateEvent.State.CREATING) {
            displayLoadingProgress(LoadingType.ROUTE_COMPUTING);
        } else if (event.getState() == Events.RouteUpdateEvent.State.CANCELED) {
            hideLoadingProgress(LoadingType.ROUTE_COMPUTING);
            setControlButtonToSearch();
        } else if (event.getState() == Events.RouteUpdateEvent.State.FAILED_TO_CREATE) {
            hideLoadingProgress(LoadingType.ROUTE_COMPUTING);
            setControlButtonToSearch();
        }
    }

    /**
     * Sets new value for address autocompute field and disabled (and enable) autocomplete suggestions before.
     * 
     * @param text
     *            text be setted in address autocomplete field
     */
    private void setAddressTextSilencelly(String text) {
        // The text is set while autocomplete is disabled on the filter handler, then re-enabled.
        mFilterHandler.disableAutocomplete();
        mAddressAutocomplete.setText(text);
        mFilterHandler.enableAutocomplete();
    }

    @Subscribe
    public void onGpsStateChanged(Events.GpsSwitchedEvent event) {
        onGpsStateChanged(event.isEnabled());
    }

    @Subscribe
    public void onItemClicked(FavoritesDialog.FavoriteItemClickedEvent event) {

        if (Prefs.isLocationRecording(this)) {
            mRoutingHelper.getRoutingStateMachine().onDestinationLocationReceived(
                    event.getFavoriteTarget().getLatitude(), event.getFavoriteTarget().getLongitude(),
                    event.getFavoriteTarget().getTag(), Integer.valueOf(event.getFavoriteTarget().getIcon()));
            isCloseActivityAfterRouteCreated = true;
        } else {
            showNavigationUnavailableDialog();
        }
    }

    protected void showNavigationUnavailableDialog() {
        AlertDialog routeDialog = DialogsFactory.createGpsEnableDialog(this);
        AlertDialog.showMe(getSupportFragmentManager(), routeDialog, TAG_GPS_ENABLE_DIALOG);
    }

    @Override
    public void onBackPressed() {

        if (mBackProcessor.onBackPressed()) {
            return;
        }

        if (mRouteId != mRoutingHelper.getRoute().getRouteId()) {
            mRoutingHelper.getRoutingStateMachine().onCancel();
        }

        super.onBackPressed();
    }

    private void onGeocoderLoaded(PlaceInfoResult result) {
        // Hides the keyboard; ZERO_RESULTS only shows a toast and leaves the header in start mode
        // set by the search click.
        Utils.hideKeyboard(mAddressAutocomplete);

        if (result.getStatus() == PlaceInfoResult.Status.ZERO_RESULTS) {
            Toast.makeText(this, getString(R.string.no_places_found), Toast.LENGTH_SHORT).show();
        } else {
            showPoint(result);
        }
    }

    private void onGeocoderLoadingFailed(Exception error) {
        // Cancelled requests are ignored, IO failures only trigger a connectivity recheck and are
        // logged, and any other error is reported through Statistics.
        Throwable cause = error.getCause();
        if (error instanceof RequestCancelledException) {
            return;
        } else if (cause instanceof IOException) {
            mConnectivityHandler.sendEmptyMessage(0);
            Log.e(TAG, "Error connecting to Places API", cause);
        } else {
            Statistics.trackBug(error);
        }
    }

    /**
     * A null result yields an empty list; on SQLException the error is reported and whatever items
     * were already added are returned.
     */
    private List<AutoCompleteItem> getAdditionalAtocompleteItems(PredictionsResult result) {
        List<AutoCompleteItem> items = new ArrayList<AutoCompleteItem>();

        if (result == null) return items;

        try {
            FavoriteTargetDAO favoriteTargetDAO = DBHelperFactory.GetHelper(this).getFavoriteTargetDAO();

            List<FavoriteTarget> favoriteTargets = favoriteTargetDAO.queryLike(result.query);

            for (FavoriteTarget favoriteTarget : favoriteTargets) {
                items.add(new AutoCompleteItem(favoriteTarget));
            }

        } catch (SQLException e) {
            Statistics.trackBug(e);
        }

        return items;
    }

    /**
     * Each handled message rechecks the network, then drops queued message-0 duplicates so a burst
     * of failures leads to one refresh.
     */
    class ConnectivityHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkInternetConnection();

            removeMessages(0);
        }

    }

}
