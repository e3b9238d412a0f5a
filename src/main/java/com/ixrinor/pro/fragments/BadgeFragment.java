/*
 * Shows a dialog with a grid of car badge images read from the app's cars asset folder, where the
 * user picks one. Tapping a cell only moves the selection mark inside BadgesAdapter. The select
 * button saves the chosen name to Prefs, posts a NewBage event on the app's event bus, and
 * dismisses the dialog. The adapter starts from the badge stored in Prefs; it keeps names with the
 * .png suffix internally and hands them out without it.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BadgeFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = BadgeFragment.class.getCanonicalName();

	BadgesAdapter mAdapter;

	public static final String CARS_ASSETS_FOLDER = "cars";
	private List<String> mCarBadgesNames;
	/**
	 * Compared with the stored email in initBadges; only a match adds the king badge to the list.
	 */
	private static final String BIG_BOSS_ID = "owner@mail.example";

	public BadgeFragment() {
		// Required empty public constructor
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.badge_select_layout, container, false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		initBadges(getActivity());
		AQuery aq = new AQuery(view);
		GridView gridview = aq.id(R.id.gridViewUserMarker).getGridView();
		mAdapter = new BadgesAdapter(mCarBadgesNames, getActivity());
		gridview.setAdapter(mAdapter);
		gridview.setOnItemClickListener(this);
		// Saving and posting are queued on the view, so dismiss() runs first and the queued work
		// reads the adapter's selection afterwards.
		view.findViewById(R.id.badge_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.post(() -> {
					Prefs.putCurrentBadge(v.getContext(), mAdapter.getCurrentBage());
					MyApplication.postEventBus(new Events.NewBage(mAdapter.getCurrentBage()));
				});
				dismiss();
			}
		});
		return view;
	}

	/**
	 * Lists the asset folder, drops the three special badges and sorts the rest by name. It puts
	 * camonroad first, with king second only for the matching email, and sos never shown. Example:
	 * car_b.png, car_sos.png, car_a.png, car_camonroad.png becomes car_camonroad.png, car_a.png,
	 * car_b.png. If listing fails, the list stays null and getCount reports 0.
	 */
	private void initBadges(Context context) {
		AssetManager assetManager = getResources().getAssets();
		try {
			String[] images = assetManager.list(CARS_ASSETS_FOLDER);
			mCarBadgesNames = new ArrayList<String>(Arrays.asList(images));
			mCarBadgesNames.remove("car_camonroad.png");
			mCarBadgesNames.remove("car_sos.png");
			mCarBadgesNames.remove("car_king.png");
			Collections.sort(mCarBadgesNames);
			mCarBadgesNames.add(0, "car_camonroad.png");
			if (BIG_BOSS_ID.equals(Prefs.getEmail(context))) {
				mCarBadgesNames.add(1, "car_king.png");
			}
		} catch (IOException e) {
			Utils.log(e.getMessage(), this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		FragmentActivity parentActivity = getActivity();
		Object item = parent.getItemAtPosition(position);
		if (!(item instanceof String)) {
			return;
		}
		if (parentActivity != null) {
			mAdapter.setCurrentBage((String) item);
			mAdapter.notifyDataSetChanged();
		}
	}

	public static class BadgesAdapter extends BaseAdapter {

		private final List<String> mImgPaths;
		private final LayoutInflater mInflater;
		private final Context mContext;
		private final AssetManager mContextAssets;
		/**
		 * Holds the full asset file name, with .png, and is compared with item names in getView.
		 * Prefs keep the name without it.
		 */
		private String mCurrentBage;

		BadgesAdapter(List<String> imgPaths, Context context) {
			mImgPaths = imgPaths;
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContextAssets = mContext.getAssets();
			// Prefs hold the bare name, for example car_a, so the suffix is added to match the
			// asset file car_a.png.
			mCurrentBage = Prefs.getCurrentBadge(mContext) + ".png";
		}

		public void setCurrentBage(String bageBage) {
			mCurrentBage = bageBage;
		}

		/**
		 * Strips the suffix for Prefs and the event, turning car_a.png back into car_a.
		 */
		public String getCurrentBage() {
			return mCurrentBage.replace(".png", "");
		}

		@Override
		public int getCount() {
			return mImgPaths != null ? mImgPaths.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return mImgPaths.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {

			ViewHolder holder;
			// Rows are recycled: the holder is built once per inflated view and found again
			// through its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.badge_adapter_item, null);
				holder = new ViewHolder();
				holder.badge = (ImageView) convertView.findViewById(R.id.imageViewBadgeIcon);
				holder.aciveIcon = (ImageView) convertView.findViewById(R.id.imageViewActiveBadge);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String item = (String) getItem(position);
			// Both branches set visibility because a recycled row may still show the mark from an
			// earlier item.
			if (item != null && item.equals(mCurrentBage)) {
				holder.aciveIcon.setVisibility(View.VISIBLE);
			} else {
				holder.aciveIcon.setVisibility(View.GONE);
			}
			// The image is decoded from the asset stream on every bind, and the stream is closed
			// after decoding. If opening fails, the error is printed and the image view keeps what
			// it had.
			InputStream istr = null;
			String fileName = CARS_ASSETS_FOLDER + "/" + item;
			try {
				istr = mContextAssets.open(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (istr != null) {
				Drawable drawable = Drawable.createFromStream(istr, fileName);
				holder.badge.setImageDrawable(drawable);
				try {
					istr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView badge;
			ImageView aciveIcon;
		}
	}

}
