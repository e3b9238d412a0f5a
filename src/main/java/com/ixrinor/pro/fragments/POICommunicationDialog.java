/*
 * Shows an action panel for one AR object, a friend or a POI, whose ARDialogProperties travel
 * serialized in the fragment arguments. onCreateView picks which of the like, add-friend,
 * route-to, route-via and share-route buttons stay visible from the object type, the local friend
 * table and whether a route is already calculated. Server actions go through mApi with callbacks
 * that first check the fragment is still attached. For POIs a street name lookup runs through the
 * SpiceManager between onStart and onStop. Routing buttons pass coordinates to the routing state
 * machine, and onRouteUpdated closes the dialog once a route whose id differs from the one cached
 * in onCreate is created.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.data.FriendResponse;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.dialogs.BaseDialogChildFragment;
import com.ixrinor.pro.fragments.dialogs.CORDialogBuilder;
import com.ixrinor.pro.layers.ARDialogProperties;
import com.ixrinor.pro.layers.ARObject;
import com.ixrinor.pro.layers.Badge;
import com.ixrinor.pro.layers.TemplateInfo;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.route.CORRoutingHelper;
import com.ixrinor.pro.route.geocoder.GeocoderFactory;
import com.ixrinor.pro.route.model.Point;
import com.ixrinor.pro.utils.BadgesBitmapPool;
import com.ixrinor.pro.utils.CachingFragment;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class POICommunicationDialog extends BaseDialogChildFragment implements View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the properties and getProperties reads them back.
     */
    private static final String KEY_PROPERTIES = "properties";

    /**
     * Uncached RoboSpice manager; it is started in onStart and asked to stop in onStop, so
     * requests are only executed while the fragment is started.
     */
    private SpiceManager mSpiceManager = new SpiceManager(UncachedSpiceService.class);
    private RouteButton mRouteViaButton;
    private RouteButton mRouteToButton;
    private CommunicationButton mAddFriendButton;
    private CommunicationButton mLikeButton;
    private CommunicationButton mShareRouteButton;
    private TextView mPoiTitleTextView;
    /**
     * Registered on the application event bus only when buildRouteTo finds no location at all; it
     * waits for the first location update.
     */
    private LocationUpdatedEventListener mLocationUpdatedEventListener = new LocationUpdatedEventListener();
    /**
     * Guards against registering the location listener twice and tells onDestroy whether it still
     * has to unregister it; onLocationUpdated clears it after unregistering itself.
     */
    private boolean mLocationListenerRegistered;
    /**
     * The routing button that started the current route request; onRouteUpdated puts it into
     * loading state while the route is CREATING.
     */
    private CommunicationButton mActiveRoutingButton;

    private CORRoutingHelper mRoutingHelper;
    /**
     * Route id seen when the dialog was created; a CREATED event is treated as this dialog's
     * result only when the current id differs from it.
     */
    private long mInitRouteId;


    public static Fragment newInstance(ARObject initObject) {
        return newInstance(initObject.getProperties());
    }

    /**
     * Wraps the properties in a bundle under KEY_PROPERTIES and lets CORDialogBuilder create the
     * dialog for this class with that bundle.
     */
    public static Fragment newInstance(ARDialogProperties properties) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_PROPERTIES, properties);
        return CORDialogBuilder.createCORDialog(POICommunicationDialog.class, bundle);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getActivity().getApplication();
        mRoutingHelper = application.getRoutingHelper();
        // Cached before any button can be pressed, so a route built from this dialog is recognised
        // by its new id, while a CREATED event for the route that already existed does not close
        // it.
        cacheExistingRouteId();
    }

    private void cacheExistingRouteId() {
        mInitRouteId = mRoutingHelper.getRoute().getRouteId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without valid properties the base view is returned and none of the button fields are
        // assigned.
        if (!isParamsValid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        ARObject.Type type = getProperties().getType();
        final String title = getProperties().getTitle();
        View rootView = inflater.inflate(R.layout.poi_communication_dialog_layout, container, false);
        AQuery aQuery = new AQuery(rootView);
        aQuery.id(R.id.button_close).clicked(this);
        mLikeButton = (CommunicationButton) aQuery.id(R.id.view_btn_communication_like).getView();
        mAddFriendButton = (CommunicationButton) aQuery.id(R.id.view_btn_communication_add_friend).getView();
        mRouteToButton = (RouteButton) aQuery.id(R.id.view_btn_communication_route_to).getView();
        mRouteViaButton = (RouteButton) aQuery.id(R.id.view_btn_communication_route_via).getView();
        mShareRouteButton = (CommunicationButton) aQuery.id(R.id.view_btn_communication_share_route).getView();
        TemplateInfo templateInfo = getProperties().getTemplateInfo();
        // The plain title is used when there is no template or when setTemplateInfo reports it
        // could not apply it; the same rule is applied to both routing buttons.
        if (templateInfo == null || !mRouteToButton.setTemplateInfo(templateInfo)) {
            mRouteToButton.setTitle(getProperties().getTitle());
        }
        if (templateInfo == null || !mRouteViaButton.setTemplateInfo(templateInfo)) {
            mRouteViaButton.setTitle(getProperties().getTitle());
        }
        mRouteToButton.setBadge(getActivity(), getProperties().getBadge());
        mRouteViaButton.setBadge(getActivity(), getProperties().getBadge());

        Utils.setClickListener(this, mLikeButton, mRouteViaButton, mRouteToButton, mShareRouteButton, mAddFriendButton);
        mPoiTitleTextView = aQuery.id(R.id.textView_poi_title).getTextView();
        // Order matters: the title is set here, setupButtonsVisibility hides it again for POIs,
        // and a non-null subtitle then replaces whatever is shown. Example: a POI with title "A"
        // and no subtitle ends with the title hidden; with subtitle "B" it shows "B".
        setTitle(type, mPoiTitleTextView, title);
        // Only friends show the message line; every other type has it removed from the layout.
        if (type == ARObject.Type.FRIEND) {
            aQuery.id(R.id.textView_poi_message).visible().text(getProperties().getMessage());
        } else {
            aQuery.id(R.id.textView_poi_message).gone();
        }

        //hide unused fields
        setupButtonsVisibility(type);

        String subtitle = getProperties().getSubtitle();
        if (subtitle != null) {
            setTitle(type, mPoiTitleTextView, subtitle);
        }
        return rootView;
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the view id; each routing or communication button is cast to
        // CommunicationButton so its loading state can be toggled.
        switch (v.getId()){
            case R.id.view_btn_communication_add_friend:
                addFriend((CommunicationButton)v);
                break;
            case R.id.view_btn_communication_like:
                sendLikeToCurrentUser((CommunicationButton)v);
                break;
            case R.id.view_btn_communication_route_to:
                buildRouteTo((CommunicationButton)v);
                break;
            case R.id.view_btn_communication_route_via:
                buildRouteVia((CommunicationButton)v);
                break;
            case R.id.view_btn_communication_share_route:
                shareCurrentRoute((CommunicationButton)v);
                break;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        mSpiceManager.start(getActivity());
        // Runs on every start, so the street name is requested again each time the dialog becomes
        // visible.
        checkAndStartStreetNameLoading();
    }

    private void checkAndStartStreetNameLoading() {
        final ARDialogProperties properties = getProperties();
        // Only POIs get a street name; friends and other types skip the request.
        if(properties.getType() != ARObject.Type.POI){
            return;
        }
        final FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        // The application context is captured so the background request holds no reference to the
        // activity.
        final Context context = activity.getApplicationContext();
        SpiceRequest<String> request = new SpiceRequest<String>(String.class) {
            @Override
            public String loadDataFromNetwork() throws Exception {
                // Reverse geocodes the object's coordinates on RoboSpice's worker thread.
                return GeocoderFactory.createGeocoder(context)
                        .decodeStreetName(properties.getLat(), properties.getLon(), true);
            }
        };
        RequestListener<String> requestListener = new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // A failed lookup is only reported; the buttons keep their title.
                Statistics.trackBug(e);
            }

            @Override
            public void onRequestSuccess(String streetName) {
                // An empty or null street name leaves both routing buttons unchanged.
                if(TextUtils.isEmpty(streetName)){
                    return;
                }
                mRouteToButton.setStreetName(streetName);
                mRouteViaButton.setStreetName(streetName);
            }
        };
        mSpiceManager.execute(request, requestListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        mSpiceManager.shouldStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters only if buildRouteTo registered the listener and no location has arrived
        // since.
        if (mLocationListenerRegistered) {
            MyApplication.unregisterEventBus(mLocationUpdatedEventListener);
            mLocationListenerRegistered = false;
        }
        super.onDestroy();
    }

    @Subscribe
    public void onRouteUpdated(Events.RouteUpdateEvent event) {
        // Example: the dialog opens while route 5 exists; route-to leads to CREATING, which shows
        // loading on the pressed button, then CREATED with route 6, and 6 != 5 closes the dialog.
        if(event.getState() == Events.RouteUpdateEvent.State.CREATED && isCreateRouteIsNew()){
            closeDialog();
            return;
        }
        if(event.getState() == Events.RouteUpdateEvent.State.CREATING && mActiveRoutingButton != null){
            mActiveRoutingButton.setLoadingState(true);
        }
    }

    private boolean isCreateRouteIsNew() {
        return mRoutingHelper.getRoute().getRouteId() != mInitRouteId;
    }


    /**
     * The object id must parse as a long; a non-numeric id is caught below, reported, and ends
     * with the loading state cleared and a failure toast. The callback clears loading before
     * checking attachment, counts only a non-null response without an error as success, and closes
     * the dialog either way.
     */
    private void addFriend(final CommunicationButton button) {
        button.setLoadingState(true);
        long id;
        try {
            id = Long.parseLong(getProperties().getId());
            mApi.sendFriendRequest(id, new AjaxCallback<FriendResponse>() {
                @Override
                public void callback(String url, FriendResponse object, AjaxStatus status) {
                    button.setLoadingState(false);
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    if (object != null && object.getError() == null) {
                        Toast.makeText(activity, R.string.friend_request_succeed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, R.string.friend_request_failed, Toast.LENGTH_SHORT).show();
                    }
                    closeDialog();
                }
            });
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Statistics.trackBug(e);
            button.setLoadingState(false);
            Toast.makeText(getActivity(), R.string.friend_request_failed, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Looks for a start position first in the routing helper's last fixed location, then in the
     * network provider's last known location, copied into a new Location with only latitude and
     * longitude. If neither exists the button shows a positioning message in loading state and the
     * route is built later by LocationUpdatedEventListener.
     */
    private void buildRouteTo(CommunicationButton button) throws SecurityException {
        MyApplication application = (MyApplication) getActivity().getApplication();
        Location loc = application.getRoutingHelper().getLastFixedLocation();
        if (loc == null) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null) {
                Location locTmp = new Location(LocationManager.NETWORK_PROVIDER);
                locTmp.setLatitude(loc.getLatitude());
                locTmp.setLongitude(loc.getLongitude());
                loc = locTmp;
            }
        }

        if (loc == null) {
            button.setLoadingState(true);
            button.setDelayMessage(R.string.positioning);
            if (!mLocationListenerRegistered) {
                MyApplication.registerEventBus(mLocationUpdatedEventListener);
                mLocationListenerRegistered = true;
            }
        } else {
            buildRouteTo(button, loc);
        }
    }

    private void buildRouteTo(CommunicationButton button, Location loc) {
        double lat = getProperties().getLat();
        double lon = getProperties().getLon();
        // A latitude or longitude of exactly zero counts as missing coordinates: nothing is sent
        // and mActiveRoutingButton keeps its previous value.
        if (lat == 0f || lon == 0f) {
            return;
        }
        mActiveRoutingButton = button;
        // Hands the object as the destination to the routing state machine; progress and
        // completion come back through onRouteUpdated.
        mRoutingHelper.getRoutingStateMachine().onDestinationLocationReceived(lat, lon);
    }

    private void buildRouteVia(CommunicationButton button){
        double lat = getProperties().getLat();
        double lon = getProperties().getLon();
        if (lat == 0f || lon == 0f) {
            return;
        }
        mActiveRoutingButton = button;
        // Adds the object as an intermediate point of the current route instead of replacing the
        // destination.
        mRoutingHelper.getRoutingStateMachine().onIntermediateLocationAdded(lat, lon);
    }

    /**
     * Needs a calculated route with a non-null end point; otherwise it returns before the loading
     * state is set. It sends that end point, its name, a destination badge and the user's name to
     * the object's id, and the dialog stays open after the result toast.
     */
    private void shareCurrentRoute(final CommunicationButton button) {
        if (!isParamsValid())
            return;
        MyApplication application = (MyApplication) getActivity().getApplication();
        CORRoutingHelper helper = application.getRoutingHelper();
        if(! helper.isRouteCalculated()){
            return;
        }

        final String id = getProperties().getId();
        String title = helper.getEndLocationsName();
        Point point = helper.getEndLocation();
        Badge badge = Badge.CommonBadgesCreator.createDestinationBadge();
        if(point == null){
            return;
        }
        button.setLoadingState(true);
        mApi.sendFinishPointToUser(id, Prefs.getUserName(getActivity()), point,
                title, badge, new AjaxCallback<JustResponse>() {
                    @Override
                    public void callback(String url, JustResponse object, AjaxStatus status) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // The error message is chosen when a response arrives with its error set;
                        // otherwise "route sent" is shown.
                        int strId = object != null && object.getError() != null ? R.string.error_occured : R.string.route_sent;
                        Toast.makeText(activity, getString(strId), Toast.LENGTH_SHORT).show();
                        button.setLoadingState(false);
                    }
                });
    }


    /**
     * Sends a wink to the object's id under the user's name; the result toast is formatted with
     * the object's title and the dialog then closes.
     */
    private void sendLikeToCurrentUser(final CommunicationButton button) {
        if (!isParamsValid()) {
            return;
        }
        final String id = getProperties().getId();
        final String name = getProperties().getTitle();
        button.setLoadingState(true);
        mApi.sendWinkToUser(id, Prefs.getUserName(getActivity()), new AjaxCallback<JustResponse>() {
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                int strId = object != null && object.getError() != null ? R.string.error_occured : R.string.wink_sent_success;
                Toast.makeText(activity, getString(strId, name), Toast.LENGTH_SHORT).show();
                button.setLoadingState(false);
                closeDialog();
            }
        });
    }


    /**
     * Valid means the arguments hold an ARDialogProperties under KEY_PROPERTIES.
     */
    private boolean isParamsValid() {
        return getProperties() != null ;
    }


    protected ARDialogProperties getProperties() {
        // The instanceof check turns both a missing entry and a value of another type into null.
        if (getArguments().getSerializable(KEY_PROPERTIES) instanceof ARDialogProperties) {
            return (ARDialogProperties) getArguments().getSerializable(KEY_PROPERTIES);
        }
        return null;
    }


    /**
     * Returns the badge pool of the activity's caching fragment when the activity implements
     * ICachingFragmentProvider, otherwise null.
     */
    public BadgesBitmapPool getBadgesBitmapPool() {
        FragmentActivity activity = getActivity();
        if (activity instanceof CachingFragment.ICachingFragmentProvider) {
            return ((CachingFragment.ICachingFragmentProvider) activity)
                    .getCachingFragment().getBadgesBitmapPool(getActivity());
        }
        return null;
    }


    /**
     * A friend already in the local table keeps like and share route; any other friend keeps like
     * and add friend. For both, share route is enabled only while a route is calculated. A POI
     * always loses like, add friend and share and keeps exactly one routing button: route-via when
     * a route is calculated, route-to otherwise.
     */
    private void setupButtonsVisibility(ARObject.Type type) {
        if (type == ARObject.Type.FRIEND) {    //if object is friend
            if (isFriend(getProperties().getId())) {
                Utils.hide(mRouteToButton, mAddFriendButton, mRouteViaButton);
                MyApplication application = (MyApplication) getActivity().getApplication();
                CORRoutingHelper helper = application.getRoutingHelper();
                mShareRouteButton.setEnabled(helper.isRouteCalculated());
            } else {
                Utils.hide(mRouteToButton, mRouteViaButton, mShareRouteButton);
            }
            MyApplication application = (MyApplication) getActivity().getApplication();
            CORRoutingHelper helper = application.getRoutingHelper();
            mShareRouteButton.setEnabled(helper.isRouteCalculated());
        }
        if (type == ARObject.Type.POI) {   //if object is poi
            setTitle(type, mPoiTitleTextView, null);
            MyApplication application = (MyApplication) getActivity().getApplication();
            CORRoutingHelper helper = application.getRoutingHelper();
            if(helper.isRouteCalculated()){
                Utils.hide(mLikeButton, mAddFriendButton, mShareRouteButton, mRouteToButton);
            }else{
                Utils.hide(mLikeButton, mAddFriendButton, mShareRouteButton, mRouteViaButton);
            }
        }
    }


    /**
     * Compares the parsed id with every id in the local friend table; any failure, from the
     * database query or from parsing a non-numeric id, is reported and treated as not a friend.
     */
    private boolean isFriend(String id) {
        try {
            List<Long> list = DBHelperFactory.GetHelper(getActivity()).getFriendDAO().queryForIds();
            long friendId = Long.parseLong(id);
            for (Long friend : list) {
                if (friend.equals(friendId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Statistics.trackBug(e);
            e.printStackTrace();
        }
        return false;
    }


    private void setTitle(@NotNull ARObject.Type type, @NotNull TextView textView, @Nullable String title) {
        // A null title hides the view entirely instead of showing empty text.
        if (title == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(title);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the first location arrives, it builds the route to this object, using the route-to
     * button as the active button, and stops listening.
     */
    class LocationUpdatedEventListener{
        /**
         * Null locations are ignored so the listener keeps waiting; on the first real one it
         * unregisters itself before routing so later updates do not start another route, and it
         * always uses the route-to button as the active one.
         */
        @Subscribe
        public void onLocationUpdated(Events.LocationUpdatedEvent event){
            if(event.getLocation() == null)
                return;
            MyApplication.unregisterEventBus(this);
            mLocationListenerRegistered = false;
            buildRouteTo(mRouteToButton, event.getLocation());
        }
    }
}
