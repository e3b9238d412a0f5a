/*
 * Shows the saved favorite targets from the DAO in a list and handles taps on them. A tap on a row
 * posts a FavoriteItemClickedEvent on the application event bus. A long press on a row, or a tap
 * on a row's settings icon, opens a popup menu whose delete item removes the target and rebuilds
 * the list. The parent dialog sets mEditOpened before it swaps in the edit screen, and that flag
 * makes onCreateAnimation slide and fade the list sideways; otherwise a MockAnimation is used.
 */
package com.ixrinor.pro.fragments.dialogs.favorites;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.FavoriteTargetDAO;
import com.ixrinor.pro.utils.FavoriteIconsHelper;
import com.ixrinor.pro.utils.MockAnimation;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FavTargetsFragment extends ResumeNotifierFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        View.OnClickListener {

    private ListView mList;
    private FavoriteTargetDAO mFavoriteTargetDAO;
    private WeakReference<ITargetChangeListener> mTargetListenerReference;
    boolean mEditOpened;
    /**
     * Slide distance in pixels for the edit-screen animations. It starts at 1000 and onCreateView
     * replaces it with the real screen height.
     */
    private float displayOut = 1000;

    static final long ENTER_DURATION_MILLIS = 250;
    static final long EXIT_DURATION_MILLIS = 350;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        displayOut = Utils.getRealScreenSize(getActivity()).getHeight();
        View view = inflater.inflate(R.layout.fav_list_layout, container, false);
        mList = (ListView) view.findViewById(R.id.fav_list);
        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);
        // If the DAO lookup fails, the bug is tracked and mFavoriteTargetDAO stays null, so
        // updateFavList and deleteTarget do nothing and the list stays empty.
        try {
            mFavoriteTargetDAO = DBHelperFactory.GetHelper(getActivity()).getFavoriteTargetDAO();
        } catch (SQLException e) {
            Statistics.trackBug(e);
        }
        updateFavList();
        View add = view.findViewById(R.id.button_add_new_fav);
        add.setOnClickListener(this);
        // The button is hidden, and its clicks go to onClick, which returns at once because the
        // button has no FavoriteTarget tag.
        add.setVisibility(View.GONE);
        return view;
    }

    public void updateFavList() {
        if (mFavoriteTargetDAO != null) {
            // Each call builds a new adapter from a fresh query instead of changing the old one,
            // so calling it after a delete shows the current rows.
            FavAdapter adapter = new FavAdapter(getActivity(), mFavoriteTargetDAO.getAllFavoriteTargets());
            mList.setAdapter(adapter);
        }
    }

    public void setTargetListener(ITargetChangeListener listener) {
        // Held weakly so this fragment does not keep the listener alive. FavoritesDialog passes
        // null in onStop, after which get() returns null.
        mTargetListenerReference = new WeakReference<>(listener);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // slide horizontally with a fade while switching to or from the edit screen
        if (mEditOpened) {
            // The flag is cleared only on enter, so it lasts through the list's exit when the edit
            // screen replaces it and resets when the list comes back. For example, after
            // onTargetSelected the list slides out to the left over 350 ms, then slides back in
            // over 250 ms on back.
            if (enter)
                mEditOpened = false;
            AnimationSet set = new AnimationSet(true);
            if (enter) {
                // With a screen height of 1920 px, the list moves from x = -1920 to 0 while fading
                // in.
                set.addAnimation(new TranslateAnimation(-displayOut, 0, 0, 0));
                set.addAnimation(new AlphaAnimation(0, 1));
                set.setDuration(ENTER_DURATION_MILLIS);
            } else {
                set.addAnimation(new TranslateAnimation(0, -displayOut, 0, 0));
                set.addAnimation(new AlphaAnimation(1, 0));
                set.setDuration(EXIT_DURATION_MILLIS);
            }
            return set;
        }
        return MockAnimation.getMockAnimation(enter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FavoriteTarget favoriteTarget = (FavoriteTarget) parent.getItemAtPosition(position);
        // Without a routing helper the event is dropped and only a bug report is sent.
        if (((MyApplication) getActivity().getApplication()).getRoutingHelper() == null) {
            Statistics.trackBug(new IllegalStateException("RoutingHelper hasn't been initialized yet"));
            return;
        }
        MyApplication.postEventBus(new FavoritesDialog.FavoriteItemClickedEvent(favoriteTarget));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(R.menu.navigation_favorite_item);
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The item is read again when the menu item is clicked, using the position
                // captured at the long press. If that position does not hold a FavoriteTarget, the
                // click is left unconsumed.
                Object itemAtPosition = mList.getItemAtPosition(position);
                if (!(itemAtPosition instanceof FavoriteTarget))
                    return false;
                final FavoriteTarget target;
                target = (FavoriteTarget) itemAtPosition;
                if (item.getItemId() == R.id.navigation_favorite_menu_delete) {
                    deleteTarget(target);
                }
                // Any other menu item is consumed without doing anything.
                return true;
            }
        });
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    private void deleteTarget(@NotNull FavoriteTarget target) {
        if (mFavoriteTargetDAO != null) {
            try {
                mFavoriteTargetDAO.delete(target);
                updateFavList();
            } catch (SQLException e) {
                Statistics.trackBug(e);
            }
        }
    }

    private void editTarget(@Nullable FavoriteTarget target) {
        mEditOpened = true;
        if (mTargetListenerReference != null && mTargetListenerReference.get() != null)
            mTargetListenerReference.get().onTargetSelected(target);
    }

    @Override
    public void onClick(View v) {
        final FavoriteTarget favoriteTarget;
        if (!(v.getTag() instanceof FavoriteTarget))
            return;
        // The tag is set on the settings icon by FavAdapter.getView.
        favoriteTarget = (FavoriteTarget) v.getTag();
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(R.menu.navigation_favorite_item);
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.navigation_favorite_menu_delete) {
                    deleteTarget(favoriteTarget);
                }
                return true;
            }
        });
    }

    class FavAdapter extends ArrayAdapter<FavoriteTarget> {

        public FavAdapter(Context context, List<FavoriteTarget> targets) {
            super(context, R.layout.fav_list_item, targets);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Rows are recycled, so a convertView is reused instead of inflated again.
            if (convertView == null) {
                v = LayoutInflater.from((parent).getContext()).inflate(R.layout.fav_list_item, parent, false);
            } else {
                v = convertView;
            }
            FavoriteTarget favTarget = getItem(position);

            ((TextView) v.findViewById(R.id.fav_tag)).setText(favTarget.getTag());
            ((TextView) v.findViewById(R.id.fav_address)).setText("(" + favTarget.getAddress() + ")");
            ((ImageView) v.findViewById(R.id.imageViewIcon)).setImageResource(FavoriteIconsHelper.getMarkerResId(favTarget.getIcon()));

            View menu = v.findViewById(R.id.imageViewSettings);
            // The listener and tag must be set again on every bind, because a recycled row still
            // holds the previous row's target, and onClick reads this tag.
            menu.setOnClickListener(FavTargetsFragment.this);
            menu.setTag(favTarget);
            return v;
        }
    }

    /**
     * Implemented by FavoritesDialog, which opens the edit screen for the given target.
     */
    interface ITargetChangeListener {
        void onTargetSelected(FavoriteTarget target);
    }

}
