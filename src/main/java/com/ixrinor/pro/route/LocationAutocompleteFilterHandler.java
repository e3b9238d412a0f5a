/*
 * Runs place autocomplete and place lookup for an AutoCompleteTextView through a RoboSpice
 * SpiceManager. Typing fires a text watcher, which debounces queries through this Handler's
 * FILTER_PLACE messages. handleMessage then starts an AutocompleteRequest, and its listener fills
 * the PlacesAutoCompleteAdapter and reports to the AutocompleteLoaderListener. Picking a
 * prediction writes its description into the field and starts a PlaceInfoRequest, whose result
 * goes to the GeocoderLoaderListener. setAutoCompleteTextView must be called before
 * enableAutocomplete or disableAutocomplete, since both use the view and watcher it creates, and
 * the lat and lng set by setLocation bias both kinds of request.
 */
package com.ixrinor.pro.route;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.AutoCompleteTextView;

import com.ixrinor.pro.api.GoogleApi;
import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.fragments.dialogs.favorites.MyTextWatcher;
import com.ixrinor.pro.route.model.PlaceInfoResult;
import com.ixrinor.pro.route.model.Prediction;
import com.ixrinor.pro.route.model.PredictionsResult;
import com.ixrinor.pro.utils.Statistics;
import com.fasterxml.jackson.core.JsonParseException;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LocationAutocompleteFilterHandler extends Handler {
    /**
     * Debounce window in milliseconds: a query is sent only after this long with no newer
     * qualifying keystroke.
     */
    private static final int AUTOCOMPLETE_DELAY = 1000;
    /**
     * Queries shorter than this many characters are neither sent nor allowed to replace a pending
     * one.
     */
    private static final int AUTOCOMPLETE_MIN_LENGTH = 4;
    
    private static final GoogleApi GOOGLE_API = new GoogleApi();

    /**
     * Bundle keys for the FILTER_PLACE message, written in getAutocompleteMessage and read back in
     * handleMessage.
     */
    public static final String AUTOCOMPLETE_STRING = "autocompleteString";
    public static final String LOCATION_LAT = "lat";
    public static final String LOCATION_LNG = "lng";

    public static final int FILTER_PLACE = 1;

    /**
     * Bias position. Autocomplete reads it at each keystroke, and PlaceInfoRequest reads it when
     * it runs on the network; both stay 0.0 until setLocation is called.
     */
    private double lat;
    private double lng;

    private AutoCompleteTextView mAutoCompleteTextView;
    private final SpiceManager mSpiceManager;
    /**
     * The latest autocomplete request, kept so handleMessage can cancel it when a newer query
     * starts.
     */
    private SpiceRequest<PredictionsResult> mAutocompleteRequest;
    private MyTextWatcher mAutocompleteWatcher;
    private AutocompleteLoaderListener mAutocompleteListener;
    private GeocoderLoaderListener mGeocoderListener;
    private PlacesAutoCompleteAdapter mAutoCompleteAdapter;
    /**
     * Tracks whether the watcher is attached, so enableAutocomplete never adds it twice.
     */
    private boolean mIsAutocompleteEnabled;

    public LocationAutocompleteFilterHandler(@NotNull SpiceManager spiceManager) {
        mSpiceManager = spiceManager;
    }

    public void setAutocompleteListener(AutocompleteLoaderListener listener) {
        mAutocompleteListener = listener;
    }

    public void setGeocoderListener(GeocoderLoaderListener listener) {
        mGeocoderListener = listener;
    }

    public void setLocation(double lat, double lng){
        this.lat = lat;
        this.lng = lng;
    }
    
    /**
     * Wires a fresh adapter, an item-click handler and a text watcher onto the view, then attaches
     * the watcher. If autocomplete is already enabled, the closing enableAutocomplete call adds
     * nothing.
     */
    public void setAutoCompleteTextView(@NotNull final AutoCompleteTextView autoCompleteTextView) {
        mAutoCompleteTextView = autoCompleteTextView;
        mAutoCompleteAdapter = new PlacesAutoCompleteAdapter(mAutoCompleteTextView.getContext());
        mAutoCompleteTextView.setAdapter(mAutoCompleteAdapter);
        mAutoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            AutoCompleteItem item = (AutoCompleteItem) parent.getAdapter().getItem(position);
            Object itemObject = item.getItem();
            // Items may wrap a Prediction or a FavoriteTarget; a null payload is ignored.
            if (itemObject != null) {
                if (itemObject instanceof Prediction) {
                    String description = ((Prediction) itemObject).getDescription();
                    // While autocomplete is enabled, setText also fires the watcher, so a delayed
                    // autocomplete for the chosen description is queued as well.
                    mAutoCompleteTextView.setText(description);
                    mAutoCompleteTextView.setSelection(description.length());
                    // An empty description skips the lookup, so the geocoder listener gets no
                    // callbacks.
                    if (!"".equals(description)) {
                        requestPlaceInfoImmediate(description);
                    }
                }
                // Favorites are passed on as they are, with no network lookup.
                if (mAutocompleteListener != null && itemObject instanceof FavoriteTarget) {
                    mAutocompleteListener.onFavoriteItemSelected((FavoriteTarget) itemObject);
                }
            }
        });
        mAutocompleteWatcher = new MyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses lat and lng as they are at this keystroke. They are copied into the
                // message, so a later setLocation does not change a query already queued.
                requestAutocompleteDelayed(s.toString(), lat, lng);
            }
        };
        enableAutocomplete();
    }

    /**
     * Skips the debounce and sends the query at once. onLoadingStarted fires before the request is
     * queued, and the result or error comes back through PlaceInfoRequestListener.
     */
    public void requestPlaceInfoImmediate(String query) {
        if (mGeocoderListener != null) {
            mGeocoderListener.onLoadingStarted();
        }
        mSpiceManager.execute(new PlaceInfoRequest(query), new PlaceInfoRequestListener());
    }

    /**
     * Each qualifying call drops any pending FILTER_PLACE message and posts a new one, so only the
     * last text in a burst of typing is sent. For example, typing "Main" then "Main S" less than a
     * second apart sends only "Main S", one second after the second keystroke. A string shorter
     * than four characters returns early and leaves any pending message in place.
     */
    public void requestAutocompleteDelayed(String queryString, double lat, double lng) {
        if (isStringAppropriateForFiltering(queryString)) {
            removeMessages(FILTER_PLACE);
            sendMessageDelayed(getAutocompleteMessage(queryString, lat, lng), AUTOCOMPLETE_DELAY);
        }
    }

    /**
     * Needs setAutoCompleteTextView to have run first; after this, typing queues nothing until
     * enableAutocomplete is called.
     */
    public void disableAutocomplete() {
        mAutoCompleteTextView.removeTextChangedListener(mAutocompleteWatcher);
        mIsAutocompleteEnabled = false;
    }

    public void enableAutocomplete() {
        if (isNotListenerAdded()) {
            mAutoCompleteTextView.addTextChangedListener(mAutocompleteWatcher);
            mIsAutocompleteEnabled = true;
        }
    }

    private boolean isNotListenerAdded() {
        return !mIsAutocompleteEnabled;
    }

    private boolean isStringAppropriateForFiltering(String queryString) {
        return queryString != null && queryString.length() >= AUTOCOMPLETE_MIN_LENGTH;
    }

    private Message getAutocompleteMessage(String query, double lat, double lng) {
        Message message = new Message();
        Bundle messageBundle = new Bundle();
        messageBundle.putString(AUTOCOMPLETE_STRING, query);
        messageBundle.putDouble(LOCATION_LAT, lat);
        messageBundle.putDouble(LOCATION_LNG, lng);
        message.setData(messageBundle);
        message.what = FILTER_PLACE;
        return message;
    }
    
    /**
     * Runs when a debounced query comes due. Only messages that carry a query string start a
     * request; other message codes go to Handler's default handling.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case FILTER_PLACE:
                Bundle data = msg.getData();
                if (data != null && data.containsKey(AUTOCOMPLETE_STRING)) {
                    String autocompleteString = data.getString(AUTOCOMPLETE_STRING);
                    double lat = data.getDouble(LOCATION_LAT);
                    double lng = data.getDouble(LOCATION_LNG);
                    // The listener is told loading started before the request is queued, even if
                    // the request later fails.
                    if (mAutocompleteListener != null) {
                        mAutocompleteListener.onLoadingStarted();
                    }
                    // Cancels the previous request if it is still live, so only the newest query
                    // keeps a running request.
                    if(mAutocompleteRequest!=null){
                        if(!mAutocompleteRequest.isCancelled()){
                            mSpiceManager.cancel(mAutocompleteRequest);
                        }
                    }
                    mAutocompleteRequest = new AutocompleteRequest(autocompleteString, lat, lng);
                    mSpiceManager.execute(mAutocompleteRequest, new AutocompleteRequestListener());
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * This is an inner, non-static class, so each instance needs an enclosing handler. Subclasses
     * can override getAdditionalAutocompleteItems to put items in front of each result list, and
     * onFavoriteItemSelected to receive picked favorites; by default the first adds nothing and
     * the second does nothing.
     */
    public abstract class AutocompleteLoaderListener implements LoaderListener<PredictionsResult> {

        List<AutoCompleteItem> getAdditionalAutocompleteItems(PredictionsResult predictionsResult) {
            return Collections.emptyList();
        }
        
        void onFavoriteItemSelected(FavoriteTarget item) {}
    }

    /**
     * Every callback is an empty default, so subclasses override only the ones they need.
     */
    public class GeocoderLoaderListener implements LoaderListener<PlaceInfoResult> {
        @Override
        public void onLoadingStarted() { }

        @Override
        public void onLoadingFinished(PlaceInfoResult data) { }

        @Override
        public void onLoadingError(Exception e) { }
    }

    final class PlaceInfoRequest extends SpiceRequest<PlaceInfoResult> {

        private final String mQuery;

        PlaceInfoRequest(String query) {
            super(PlaceInfoResult.class);
            this.mQuery = query;
        }

        /**
         * Makes two network calls: an autocomplete for the query, then place details by the
         * reference of the first prediction. A null result, a null list or an empty list gives the
         * not-found result instead of an error.
         */
        @Override
        public PlaceInfoResult loadDataFromNetwork() throws Exception {
            PredictionsResult predictionsResult = GOOGLE_API.loadAutocomplete(mQuery, lat, lng);
            if (predictionsResult != null && predictionsResult.getPredictions() != null && predictionsResult.getPredictions().size() != 0) {
                return GOOGLE_API.loadPlaceInfoByRef(predictionsResult.getPredictions().get(0).getReference());
            } else {
                return PlaceInfoResult.createNotFoundResult();
            }
        }
    }

    final class PlaceInfoRequestListener implements RequestListener<PlaceInfoResult> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Cancelled lookups are dropped silently; other failures are tracked and passed to the
            // geocoder listener.
            if (spiceException instanceof RequestCancelledException) { return; }
            Statistics.trackBug(spiceException);
            if (mGeocoderListener != null) { mGeocoderListener.onLoadingError(spiceException); }
        }

        @Override
        public void onRequestSuccess(PlaceInfoResult placeInfoResult) {
            if (mGeocoderListener != null) { mGeocoderListener.onLoadingFinished(placeInfoResult); }
        }
    }

    class AutocompleteRequest extends SpiceRequest<PredictionsResult> {
        private final String input;
        private final double lat;
        private final double lng;

        AutocompleteRequest(String input, double lat, double lng) {
            super(PredictionsResult.class);
            this.input = input;
            this.lat = lat;
            this.lng = lng;
        }

        /**
         * The input is stored on the result, so whoever receives onLoadingFinished gets the query
         * together with its predictions.
         */
        @Override
        public PredictionsResult loadDataFromNetwork() throws Exception {
            PredictionsResult result = GOOGLE_API.loadAutocomplete(input, lat, lng);
            result.query = input;
            return result;
        }
    }

    class AutocompleteRequestListener implements RequestListener<PredictionsResult> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Only failures caused by a JSON parse error are tracked, but every failure still
            // reaches the autocomplete listener.
            if (spiceException.getCause() instanceof JsonParseException) {
                Statistics.trackBug(spiceException);
            }
            if (mAutocompleteListener != null) {
                mAutocompleteListener.onLoadingError(spiceException);
            }
        }

        @Override
        public void onRequestSuccess(PredictionsResult predictionsResult) {
            // With an adapter set, a null result returns early and the listener gets no
            // onLoadingFinished call; without an adapter, the listener is called even with null.
            if (mAutoCompleteAdapter != null) {
                if (predictionsResult == null) {
                    return;
                }
                // The listener's extra items go in front of the predictions, then the adapter's
                // list is replaced as a whole. For example, two extra items and three predictions
                // give a five-item list with the extras at positions 0 and 1.
                List<AutoCompleteItem> list = AutoCompleteItem.Helper.createFromPredictions(predictionsResult.getPredictions());
                if (mAutocompleteListener != null) {
                    list.addAll(0, mAutocompleteListener.getAdditionalAutocompleteItems(predictionsResult));
                }
                mAutoCompleteAdapter.setResultList(list);
            }
            if (mAutocompleteListener != null) {
                mAutocompleteListener.onLoadingFinished(predictionsResult);
            }
        }
    }

    /**
     * Callback contract shared by both listener kinds: onLoadingStarted before a request, then
     * onLoadingFinished with the result or onLoadingError with the failure.
     */
    public interface LoaderListener<T> {
        void onLoadingStarted();
        void onLoadingFinished(T data);
        void onLoadingError(Exception e);
    }
}
