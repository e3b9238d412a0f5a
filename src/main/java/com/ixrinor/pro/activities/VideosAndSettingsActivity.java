/*
 * Builds a tabbed screen on a ViewPager whose adapter creates each page's fragment on first
 * request and keeps it in an activity field. onCreate first clears leftover dialogs under this
 * screen's two dialog tags. It then sets up the pro label, the pager and the tab strip, and
 * finally moves to a page chosen by the intent's action extra. Two event-bus listeners are active
 * during different parts of the lifecycle: the pro-label listener between onStart and onStop, and
 * the cloud-space listener between onResume and onPause, so the space dialog is only raised while
 * the activity is in the foreground.
 */
package com.ixrinor.pro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.fragments.CloudVideoListFragment;
import com.ixrinor.pro.fragments.PhotoListFragment;
import com.ixrinor.pro.fragments.ProfileFragment;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.settings.AccountFragment;
import com.ixrinor.pro.settings.SettingsFragment;
import com.ixrinor.pro.utils.Statistics;
import com.squareup.otto.Subscribe;

/**
 * Hosts five tabbed pages in a fixed order: account (0), cloud videos (1), photos (2), settings (3)
 * and profile with friends (4). It opens on page 1 unless the launching intent's action selects
 * another page.
 */
public class VideosAndSettingsActivity extends DirChoosListenerActivity {
    /**
     * Returned by the adapter's getCount and also used as the offscreen page limit, so it must
     * match the number of titles and getItem cases.
     */
    private int countPages = 5;
    /**
     * Starting position (cloud videos), applied before the intent's action extra is checked and
     * possibly overrides it.
     */
    private int currentPage = 1;
    private String[] titles;
    private ViewPager pager;
    private Fragment account;
    private Fragment webVideos;
    private Fragment photo;
    private Fragment settings;
    private Fragment profile;

    /**
     * Intent extra key read in onCreate; its value is compared against the OPEN_SETTINGS_
     * constants below to pick the starting page.
     */
    public static String EXTRA_ACTION = "action";
    public static String OPEN_SETTINGS_ACCOUNT = "settings_account";
    /**
     * Both this value and OPEN_SETTINGS_STORAGE lead to the same settings page, position 3.
     */
    public static String OPEN_SETTINGS_RECORD = "settings_record";
    public static String OPEN_SETTINGS_STORAGE = "settings_storage";
    /**
     * Tag used both to show the cloud-space dialog and to clear it in onCreate.
     */
    private static final String TAG_CLOUD_SPACE = "tag_cloud_space";
    public static final String TAG_NO_SPACE_DIALOG = "not_enough_space_dialog";

    private UpdateProVersionListener mUpdateProVersionListener = new UpdateProVersionListener();
    private NotEnoughSpceWhileUploadListener mCloudListener = new NotEnoughSpceWhileUploadListener();
    private TextView pro;

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so no space dialog is raised for an activity that is
        // leaving the foreground.
        MyApplication.unregisterEventBus(mCloudListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.registerEventBus(mCloudListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Statistics.startActivity(this);
        MyApplication.registerEventBus(mUpdateProVersionListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Statistics.stopActivity(this);
        MyApplication.unregisterEventBus(mUpdateProVersionListener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videos_and_settings_layout);

        // Both tags are passed to the dialog helper before the layout is built.
        AlertDialog.checkExistAndRemove(this, TAG_CLOUD_SPACE);
        AlertDialog.checkExistAndRemove(this, TAG_NO_SPACE_DIALOG);

        pro = (TextView) findViewById(R.id.pro);
        // The pro label is visible only when Prefs reports a pro version; UpdateProVersionListener
        // applies the same rule again whenever the pro status changes.
        pro.setVisibility(Prefs.isProVersion(this)? View.VISIBLE : View.GONE);
        // Title order must match the positions in PageAdapter.getItem, since getPageTitle indexes
        // this array by position.
        titles = new String[]{getString(R.string.account), getString(R.string.cloud_storage2), getString(R.string.photos), getString(R.string.settings), getString(R.string.profile)};
        countPages = 5;
        pager = (ViewPager) findViewById(R.id.pager);
        PagerSlidingTabStrip indicator = (PagerSlidingTabStrip) findViewById(R.id.page_indicator);

        ((ImageButton)findViewById(R.id.btn_back)).setOnClickListener(view -> VideosAndSettingsActivity.this.onBackPressed());



        pager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        // A limit equal to the page count keeps all five fragments alive, so switching tabs never
        // destroys and rebuilds a page.
        pager.setOffscreenPageLimit(countPages);
        // Default page; the intent check below may move the pager elsewhere.
        pager.setCurrentItem(currentPage);

        indicator.setViewPager(pager);

        final Intent intent = getIntent();
        // settings_account selects page 0, settings_record or settings_storage selects page 3; any
        // other action value keeps page 1.
        if (intent != null && intent.hasExtra(EXTRA_ACTION)){
            if (intent.getStringExtra(EXTRA_ACTION).equals(OPEN_SETTINGS_ACCOUNT)){
                pager.setCurrentItem(0);
            } else if (intent.getStringExtra(EXTRA_ACTION).equals(OPEN_SETTINGS_RECORD) || intent.getStringExtra(EXTRA_ACTION).equals(OPEN_SETTINGS_STORAGE)){
                pager.setCurrentItem(3);
            }
        }
    }

    /**
     * Registered from onStart to onStop and refreshes the pro label's visibility when a
     * pro-version event arrives.
     */
    public class UpdateProVersionListener {
        @Subscribe
        public void onEvent(Events.UpdateProVersionEvent event) {
            if (pro != null)
                pro.setVisibility(Prefs.isProVersion(VideosAndSettingsActivity.this)? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows a dialog when the cloud reports too little space. Away from page 0 the dialog also
     * gets a second button that switches the pager to the account page; on page 0 that button is
     * not configured.
     */
    @SuppressWarnings("UnusedDeclaration")
    public class NotEnoughSpceWhileUploadListener {
        @Subscribe
        public void onEvent(final Events.NotEnoughSpaceInCloudEvent event) {
            final AlertDialog dialog = new AlertDialog();
            dialog.setMessage(VideosAndSettingsActivity.this.getString(R.string.not_enough_spacein_cloud));
            dialog.setOnOkClickListener(view -> {});

            if (pager.getCurrentItem() != 0){
                dialog.setCancelButtonText(VideosAndSettingsActivity.this.getString(R.string.to_settings));
                dialog.setOnCancelClickListener(view -> {
                    pager.setCurrentItem(0);
                });
            }



            // The dialog is shown under TAG_CLOUD_SPACE, the tag that onCreate passes to
            // checkExistAndRemove.
            AlertDialog.showMe(VideosAndSettingsActivity.this, dialog, TAG_CLOUD_SPACE);
        }
    }

    /**
     * getItem creates a page's fragment only when its field is still null and returns the stored
     * instance afterwards. For example, calling getItem(2) twice yields the same
     * PhotoListFragment.
     */
    private class PageAdapter extends FragmentPagerAdapter {
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position must lie in 0..4, the length of titles, or the array access throws.
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (account == null) {
                        account = new AccountFragment();
                    }

                    return account;

                case 1:
                    if (webVideos == null) {
                        webVideos = new CloudVideoListFragment();
                    }

                    return webVideos;

                case 2:
                    if (photo == null) {
                        photo = new PhotoListFragment();
                    }

                    return photo;

                case 3:
                    if (settings == null) {
                        settings = new SettingsFragment();
                    }

                    return settings;

                case 4:
                    if (profile == null) {
                        profile = new ProfileFragment();
                    }

                    return profile;

            }

            // Positions outside 0..4 yield null. getCount keeps the pager within that range.
            return null;
        }

        @Override
        public int getCount() {
            return countPages;
        }

    }
}
