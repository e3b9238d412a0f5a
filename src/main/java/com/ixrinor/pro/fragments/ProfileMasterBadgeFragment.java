/*
 * Lists the car badge images bundled in the assets folder in a grid for the profile setup master
 * and sends the picked one to the server when the step is applied. The list is sorted by name with
 * one fixed badge first. An extra badge is placed second only for one specific account email. A
 * tap only changes the adapter's highlighted badge. apply() saves that selection and reports
 * success or failure through the base class listener.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProfileMasterBadgeFragment extends ProfileMasterFragment implements AdapterView.OnItemClickListener {

    public static final String CARS_ASSETS_FOLDER = "cars";
    public static final String TAG = ProfileMasterBadgeFragment.class.getCanonicalName();
    private static final String BIG_BOSS_ID = "boss@mail.example";
    private Api mApi;
    /**
     * Asset file names including the ".png" suffix, in the order the grid shows them.
     */
    private List<String> mCarBadgesNames;
    private BadgeFragment.BadgesAdapter mAdapter;
    private boolean agreed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_master_badge, null);
        mApi = new Api(new AQuery(getActivity()));
        initBadges(getActivity());
        GridView gridView = (GridView) view.findViewById(R.id.gridViewUserMarker);
        mAdapter = new BadgeFragment.BadgesAdapter(mCarBadgesNames, getActivity());
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        return view;
    }

    /**
     * Example: assets [car_b.png, car_sos.png, car_a.png, car_camonroad.png] become
     * [car_camonroad.png, car_a.png, car_b.png]. The three special names are removed before
     * sorting so they cannot land in sorted order, and car_sos.png is never added back.
     */
    private void initBadges(Context context) {
        AssetManager am = getResources().getAssets();
        String[] images = null;
        try {
            images = am.list(CARS_ASSETS_FOLDER);
            mCarBadgesNames = new ArrayList<String>(Arrays.asList(images));
            mCarBadgesNames.remove("car_camonroad.png");
            mCarBadgesNames.remove("car_sos.png");
            mCarBadgesNames.remove("car_king.png");
            Collections.sort(mCarBadgesNames);
            mCarBadgesNames.add(0, "car_camonroad.png");
            if(BIG_BOSS_ID.equals(Prefs.getEmail(context))) {
                mCarBadgesNames.add(1, "car_king.png");
            }
        } catch (IOException e) {
            Utils.log(e.getMessage(), this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> n, View view, int position, long id) {
        FragmentActivity act = getActivity();
        Object obj = n.getItemAtPosition(position);
        // A tap only moves the highlight in the adapter. Nothing is saved until apply().
        if(obj instanceof String && act != null) {
            mAdapter.setCurrentBage((String) obj);
            mAdapter.notifyDataSetChanged();
            agreed = false;
            return;
        }
    }

    /**
     * The step counts as agreed when the highlighted badge equals the one already stored in Prefs.
     */
    @Override
    public boolean agreed() {
        return Prefs.getCurrentBadge(getActivity()).equals(mAdapter.getCurrentBage());
    }

    @Override
    public boolean somethingSetted() {
        return true;
    }

    /**
     * Sends the highlighted badge with a blocking progress dialog. The badge is written to Prefs
     * only after a response without error, and the listener is told the outcome.
     */
    @Override
    public void apply() {
        mApi.updateUserBadge(mAdapter.getCurrentBage(), getProgressDialog(), new AjaxCallback<JustResponse>() {
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {
                if (Api.handleErrorWithToast(getActivity(), status, object == null ? null : object.getError())) {
                    agreed(false);
                } else {
                    agreed(true);
                    Prefs.putCurrentBadge(getActivity(), mAdapter.getCurrentBage());
                }
            }
        });
    }
}
