/*
 * Shows a grid of key/value entries that reach the fragment as SystemInfoEvent objects on the
 * application event bus. onCreateView builds the adapter and a CpuHelper. onStart registers for
 * events and runs the helper's runnable on a cached thread pool. onStop sends MSG_STOP to the
 * helper's handler and unregisters. Each event is stored in an insertion-ordered map, and the
 * adapter reads that map by position.
 */
package com.ixrinor.pro.route;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TwoLineListItem;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.utils.CpuHelper;
import com.squareup.otto.Subscribe;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RouteSystemInfoFragment extends Fragment {

    private InfoAdapter infoAdapter;

    // info entries which will be displayed in the grid
    private LinkedHashMap<String, Object> displayInfoMap = new LinkedHashMap<>();

    // executor which helps us do some work in the background
    private ExecutorService executorService = Executors.newCachedThreadPool();

    // helper class which extracts info about CPU
    private CpuHelper cpuHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_additional_fragment_layout, null);
        AQuery aQuery = new AQuery(view);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            infoAdapter = new InfoAdapter(activity);
            GridView gridView = aQuery.id(R.id.listViewSystemMsgContainer).getGridView();
            gridView.setAdapter(infoAdapter);
            // The grid uses 2 columns in the natural rotation (ROTATION_0) and 3 in any other
            // rotation.
            gridView.setNumColumns(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_0 ? 2 : 3);
            cpuHelper = new CpuHelper(activity);
        }
        return view;
    }

    @Override
    public void onStart() {
        MyApplication.registerEventBus(this);

        // execute cpuHelper only if it is not null
        if (cpuHelper != null) executorService.submit(cpuHelper.getRunnable());

        super.onStart();
    }

    @Override
    public void onStop() {
        cpuHelper.mHandler.sendEmptyMessage(CpuHelper.MSG_STOP);
        MyApplication.unregisterEventBus(this);
        super.onStop();
    }

    @Subscribe
    public void onInfoEvent(SystemInfoEvent event) {
        // A repeated key replaces its value but keeps its original grid position, because
        // re-inserting a key does not change LinkedHashMap order.
        displayInfoMap.put(event.key, event.info);
        infoAdapter.notifyDataSetChanged();
    }

    /**
     * Event that can be fired to display a key/value pair in the info grid
     */
    public static class SystemInfoEvent {
        private final String key;
        private final Object info;

        public SystemInfoEvent(String key, Object info) {
            this.key = key;
            this.info = info;
        }
    }

    class InfoAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;

        public InfoAdapter(Context context) {
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public String[] getItem(int i) {
            // Position i is the i-th key in insertion order; the key set is copied to an array on
            // every call.
            Object key = displayInfoMap.keySet().toArray()[i];
            return new String[]{String.valueOf(key), String.valueOf(displayInfoMap.get(key))};
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getCount() {
            return displayInfoMap != null ? displayInfoMap.size() : 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // A recycled view is reused; simple_list_item_2 is inflated only when none is
                // passed in.
                view = layoutInflater.inflate(android.R.layout.simple_list_item_2, null);
            }
            TwoLineListItem lineListItem = (TwoLineListItem) view;
            lineListItem.getText1().setTextColor(Color.BLACK);
            lineListItem.getText2().setTextColor(Color.BLACK);
            // Semi-transparent white background, alpha 0x99.
            lineListItem.setBackgroundColor(0x99_FF_FF_FF);
            String[] data = getItem(i);
            // The key goes on the second line and the value on the first.
            lineListItem.getText2().setText(data[0]);
            lineListItem.getText1().setText(data[1]);
            return view;
        }

    }
}
