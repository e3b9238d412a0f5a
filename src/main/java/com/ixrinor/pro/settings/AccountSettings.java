/*
 * Builds and drives the account part of a settings screen: it inflates the layout, wires its
 * controls to Prefs, the Api client, the billing and exchange activities and the video upload
 * service, and then shows one of three states: logged out, failed load, or a loaded User. User
 * data is fetched lazily on the first expand of the item or through the retry button, kept in
 * mUser, and every later change made through update, updateToProVersion or updateBalanceFrozen
 * goes back through updateCloudInfo to redraw. Purchase, restore and exchange screens are started
 * through the parent fragment, so setParentFragment must run before those buttons are used.
 * Storage sizes from User are divided by 1024 to get the gigabyte figures shown and used for
 * limits.
 */
package com.ixrinor.pro.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.BillingActivity;
import com.ixrinor.pro.activities.BillingProActivity;
import com.ixrinor.pro.activities.BillingRestoreActivity;
import com.ixrinor.pro.activities.ExchangeCAMActivity;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.Storage;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.fragments.ChangePasswordDialog;
import com.ixrinor.pro.fragments.DeleteAccountDialog;
import com.ixrinor.pro.fragments.InsureSetupFragment;
import com.ixrinor.pro.fragments.LoginDialog;
import com.ixrinor.pro.fragments.dialogs.BaseDialogFragment;
import com.ixrinor.pro.fragments.dialogs.CORDialogBuilder;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;
import com.ixrinor.pro.videouploader.VideoUploadService;

public class AccountSettings extends SettingItemView {

    /**
     * Number of gigabytes preselected when the buy image button opens the billing screen.
     */
    public static final int DEFAULT_BUY_QUANTITY = 1;

    private static final String TAG_LOGOUT_DIALOG = "logout_dialog";
    private final int CLEAR_STORAGE_THREAD_ID = 0;

    private static final String TAG_HINT_BALANCE = "tag_balance";
    private static final String TAG_HINT_CLOUD_SYNC = "tag_cloud_sync";
    private static final String TAG_STREAMING_HINT_AD = "tag_streaming_hint_ad";
    private static final String TAG_INSURANCE = "tag_insurance";

    /**
     * Last user fetched from the server; null until loadUserData succeeds, and set to null again
     * when the logged-out state is rendered.
     */
    private User mUser;
    private Api mApi;

    /**
     * Set after the first successful fetch so later expands of the item do not refetch; the retry
     * button still calls loadUserData directly.
     */
    private boolean cloudDataReceived = false;

    private View accountSection, mLoginContent;
    private View mLoadingSection;
    private View mCloudErrorSection, mCloudInfoSection, mCloudSyncSection;

    private View mBalanceSection;
    private TextView accountTitleSettings, mBalanceTitle;

    private TextView mCloudValue, mBalance;
    private SeekBar mCloudSeekbar;
    private TextView mCloudSeekbarHint;
    private CheckBox mWriteCycleCloud;
    private CheckBox mUseMyVideo;
    private Button mExchangeButton;
    private Button mBuyProVersionButton;
    private CheckBox mCloudEnabledCheckbox;
    private CheckBox mDeleteAfterSync;
    private Button mSyncForce;
    private ImageButton mBuyButton;
    private View mMinValueContainer;

    /**
     * Fragment whose startActivityForResult launches the billing, restore and exchange screens, so
     * their results arrive in that fragment, told apart by request code.
     */
    private Fragment mParentFragment;

    public AccountSettings(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void setParentFragment(Fragment fragment) {
        mParentFragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        // Removes hint and insurance dialogs left from an earlier view, and gives a logout dialog
        // that the fragment manager restored its message and button handlers again, so its OK
        // button still logs out.
        if (getActivity() instanceof FragmentActivity) {
            android.support.v4.app.FragmentActivity mActivity = (android.support.v4.app.FragmentActivity) getActivity();

            AlertDialog.checkExistAndRemove(mActivity, TAG_HINT_CLOUD_SYNC);
            AlertDialog.checkExistAndRemove(mActivity, TAG_STREAMING_HINT_AD);

            BaseDialogFragment.checkExistAndRemove(mActivity, TAG_INSURANCE);

            AlertDialog logoutDialog = (AlertDialog) mActivity.getSupportFragmentManager().findFragmentByTag(TAG_LOGOUT_DIALOG);
            if (logoutDialog != null) {
                initLogoutDialog(logoutDialog);
            }
        }
        View rootView = inflater.inflate(R.layout.settings_account, null);
        final AQuery q = new AQuery(rootView);

        // The Api client gets its own AQuery bound to the context, not to rootView, so its calls
        // are not tied to this inflated view.
        mApi = new Api(new AQuery(getContext()));

        mBalanceSection = q.id(R.id.balance_section).getView();

        mBalanceTitle = q.id(R.id.balance_title).getTextView();
        mBalance = q.id(R.id.balance).getTextView();

        mUseMyVideo = q.id(R.id.use_my_video).getCheckBox();
        setUseMyVideoChengeListener();

        mCloudErrorSection = q.id(R.id.cloud_error_section).getView();
        mCloudInfoSection = q.id(R.id.settings_cloud_info).getView();
        mCloudSyncSection = q.id(R.id.settings_cloud_sync_section).getView();

        mCloudValue = q.id(R.id.settings_cloud_text).getTextView();
        mCloudSeekbar = q.id(R.id.settings_cloud_seekbar).getSeekBar();
        mCloudSeekbarHint = q.id(R.id.seekbar_hint).getTextView();

        mWriteCycleCloud = q.id(R.id.setting_cloud_write_cycle).getCheckBox();
        mCloudEnabledCheckbox = q.id(R.id.setting_cloud_write_enabled).getCheckBox();

        // The cloud checkbox mirrors the stored preference; each toggle writes it back and posts
        // CloudEnabledEvent for other subscribers.
        mCloudEnabledCheckbox.setChecked(Prefs.cloudEnabled(getContext()));
        mCloudEnabledCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mCloudEnabledCheckbox.setChecked(isChecked);
            Prefs.setCloudEnabled(getContext(), isChecked);
            MyApplication.postEventBus(new Events.CloudEnabledEvent());
        });

        // The cycle-recording checkbox is enabled only if cloud was enabled when the view was
        // built.
        mWriteCycleCloud.setEnabled(Prefs.cloudEnabled(getContext()));
        mWriteCycleCloud.setClickable(Prefs.cloudEnabled(getContext()));

        // Seekbar progress is measured in tenths of a gigabyte
        mCloudSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example with storage total 5120: cloudSize is 5; dragging to progress 73 gives
                // progressFractional 7, so the bar keeps 73 and the hint reads "+2GB" from
                // round(7.3 - 5); dragging to 40 gives 4, below 5, so the bar snaps back to 50 and
                // the hint reads "+0GB".
                if (fromUser && mUser != null) {
                    int cloudSize = mUser.getStorageTotal() / 1024;
                    int progressFractional = progress / 10;
                    // Uses float division before rounding, so 7.6 GB over a 5 GB total rounds to 3
                    // extra, while progressFractional uses integer division only to compare whole
                    // gigabytes.
                    int additionalStorage = Math.round(progress / 10f - cloudSize);
                    if (progressFractional >= cloudSize) {
                        seekBar.setProgress((int) progress);
                    } else {
                        seekBar.setProgress((int) (cloudSize * 10));
                        additionalStorage = 0;
                    }
                    mCloudSeekbarHint.setText("+" + additionalStorage + "GB");
                    // Places the hint at the thumb's current bounds and brings it to the front so
                    // it stays above the bar while dragging.
                    int thumbLeft = seekBar.getThumb().getBounds().left;
                    int thumbTop = seekBar.getThumb().getBounds().top;
                    mCloudSeekbarHint.setX(
                            thumbLeft - AQUtility.dip2pixel(getContext(), -11f));
                    mCloudSeekbarHint.setY(thumbTop);
                    mCloudSeekbarHint.bringToFront();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mCloudSeekbarHint.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the purchase size is worked out again from the final progress; with
                // total 5120 and progress 73 this launches the billing screen with 2 requested and
                // 27 as the maximum, and nothing is launched when the amount rounds to zero.
                if (mUser != null) {
                    int cloudSize = mUser.getStorageTotal() / 1024;
                    int additionalStorage = Math.round(seekBar.getProgress() / 10f - cloudSize);
                    if(additionalStorage > 0) {
                        int maxSpace = getAvailableSpaceToBuy(mUser);
                        launchBuyDialog(additionalStorage, maxSpace);
                    }
                }
                mCloudSeekbarHint.setVisibility(View.GONE);
            }
        });

        mBuyProVersionButton = (Button) rootView.findViewById(R.id.buy_pro);
        mBuyProVersionButton.setOnClickListener(view -> launchBuyProDialog());

        mExchangeButton = (Button) rootView.findViewById(R.id.exchange);
        mExchangeButton.setOnClickListener(view -> exchangeDialog());

       q.id(R.id.hint_balance).clicked(view -> {
            if (getActivity() instanceof FragmentActivity) {
                AlertDialog.showHintDialog((FragmentActivity) getActivity(),
                        Html.fromHtml(getActivity().getString(R.string.hint_balance)),
                        TAG_HINT_BALANCE,
                        true);
            }
        });

        mBuyButton = (ImageButton) rootView.findViewById(R.id.imageButton_buy);
        mBuyButton.setOnClickListener(view -> {
            // With no loaded user the maximum is 0, so a tap does nothing.
            int maxSpace = getAvailableSpaceToBuy(mUser);

            if (maxSpace > 0) {
                launchBuyDialog(DEFAULT_BUY_QUANTITY, maxSpace);
            }
        });

        q.id(R.id.settings_restore_purchases).clicked(view -> {
            Intent intent = new Intent(getContext(), BillingRestoreActivity.class);
            // The restore result goes to the parent fragment under request code 20001.
            mParentFragment.startActivityForResult(intent, 20001);
        });

        q.id(R.id.hint_cloud_sync).clicked(view -> {
            if (getActivity() instanceof FragmentActivity){
                AlertDialog.showHintDialog((FragmentActivity) getActivity(),
                        Html.fromHtml(getActivity().getString(R.string.hint_cloud_Sync)),
                        TAG_HINT_CLOUD_SYNC,
                        true);
            }
        });

        q.id(R.id.hint_cloud_stream).clicked(view -> {
            AlertDialog alertDialog = Utils.getCloudSyncErrorDialog(getContext());
            AlertDialog.showMe(getActivity(), alertDialog, TAG_STREAMING_HINT_AD);
        });

        // When the stored video quality is not supported for cloud streaming, the cloud checkbox
        // is locked, though it keeps its stored checked state.
        if (Utils.isResolutionNotSupportedForCloudStreaming(Prefs.getVideoQualityString(getContext())))
            disableCloudSyncCheckbox();

        // Each toggle of delete-after-sync is written straight to Prefs.
        mDeleteAfterSync = q.id(R.id.setting_delete_after_sync).checked(Prefs.isDeleteAfterSync(getContext())).getCheckBox();
        mDeleteAfterSync.setOnCheckedChangeListener((buttonView, isChecked) -> Prefs.setDelAfterSync(getContext(), isChecked));

        mSyncForce = q.id(R.id.settings_sync_force).getButton();
        mSyncForce.setOnClickListener(view -> {
            Intent mIntent = new Intent(getContext(), VideoUploadService.class);
            // Asks the upload service to upload now, using this action string as the command.
            mIntent.setAction("FORCE_APLOAD");
            getContext().startService(mIntent);
        });

        // Loads the spinner choices and works out which one matches the stored sync type, so the
        // spinner opens on the saved value.
        final Prefs.SyncTypeSpinnerElement syncTypes[] = Prefs.getSyncTypeArray(getContext());

        int currentSpinnerItem = 0;
        String systemCurrentSyncType = Prefs.getSyncType(getContext());
        // "sync_no" means syncing is off; force sync is then greyed to half alpha and both it and
        // delete-after-sync are disabled.
        boolean isSyncActive = !systemCurrentSyncType.equals("sync_no");
        mSyncForce.setClickable(isSyncActive);
        mSyncForce.getBackground().setAlpha(isSyncActive ? 255 : 128);
        mSyncForce.setEnabled(isSyncActive);
        mDeleteAfterSync.setEnabled(isSyncActive);
        mDeleteAfterSync.setClickable(isSyncActive);

        // Counts entries until the stored type is found, giving its position in syncTypes.
        for (Prefs.SyncTypeSpinnerElement syncType : syncTypes) {
            if (syncType.getType().equals(systemCurrentSyncType))
                break;
            currentSpinnerItem++;
        }

        ArrayAdapter syncArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, syncTypes);
        syncArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        q.id(R.id.setting_cloud_sync).
                adapter(syncArrayAdapter).
                itemSelected(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing any type other than "sync_no" starts the upload service with
                        // START_UPLOADING, then the same enable rules as at build time are applied
                        // and the choice is saved.
                        String newSyncType = syncTypes[position].getType();
                        if (!newSyncType.equals("sync_no")) {
                            Intent mIntent = new Intent(getContext(), VideoUploadService.class);
                            mIntent.setAction("START_UPLOADING");
                            getContext().startService(mIntent);
                        }
                        boolean isSyncActive = !newSyncType.equals("sync_no");
                        mSyncForce.setClickable(isSyncActive);
                        mSyncForce.getBackground().setAlpha(isSyncActive ? 255 : 128);
                        mSyncForce.setEnabled(isSyncActive);
                        mDeleteAfterSync.setEnabled(isSyncActive);
                        mDeleteAfterSync.setClickable(isSyncActive);
                        Prefs.setSyncType(getContext(), newSyncType);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }).
                getSpinner().
                setSelection(currentSpinnerItem);


        mLoadingSection = q.id(R.id.settings_cloud_data_updating).getView();

        accountTitleSettings = q.id(R.id.title_setting_account).getTextView();
        accountSection = q.id(R.id.settings_acc_content).getView();
        mLoginContent = q.id(R.id.settings_login_content).text(Prefs.getEmail(getContext())).getView();

        setCloudWriteCycleChengeListener();
        setVideoSyncState();

        // User data is loaded only when the item finishes expanding, and only until one fetch has
        // succeeded.
        addExpandListener(new OnExpandListener() {
            @Override
            public void onExpandFinished(SettingItemView itemView) {
                if (!cloudDataReceived)
                    loadUserData();
            }

            @Override
            public void onCollapseFinished(SettingItemView itemView) {
            }

            @Override
            public void onCollapseStarted(SettingItemView itemView) {
            }

            @Override
            public void onExpandStarted(SettingItemView itemView) {
            }
        });

        q.id(R.id.settings_cloud_retry).clicked(view -> loadUserData());

        q.id(R.id.settings_login).clicked(view -> {
            if (getActivity() instanceof FragmentActivity)
                LoginDialog.show((FragmentActivity) getActivity());
        });

        q.id(R.id.settings_logout).clicked(view -> showLogoutDialog());

        q.id(R.id.settings_change_password).clicked(view -> {
            if (getActivity() instanceof FragmentActivity){
                ChangePasswordDialog.show((FragmentActivity) getActivity());
            }
        });

        q.id(R.id.settings_insurance).clicked(view -> {
            if (getActivity() instanceof FragmentActivity) {
                ((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, CORDialogBuilder.createCORDialog(InsureSetupFragment.class, null, true, true), TAG_INSURANCE)
                        .addToBackStack(null).commit();
            }
        });

        q.id(R.id.delete_account).clicked(view -> {
            if (getActivity() instanceof FragmentActivity){
                DeleteAccountDialog.show((FragmentActivity) getActivity());
            }
        });

        // Runs last because it needs the account views found above, and it may expand the item,
        // which can start loadUserData.
        setAccountSection();

        return rootView;
    }

    private void launchBuyProDialog() {
        Intent intent = new Intent(getContext(), BillingProActivity.class);
        mParentFragment.startActivityForResult(intent, 50001);
    }

    private void exchangeDialog() {
        // With no loaded user every value is 0, so the exchange screen only opens for a positive
        // balance and otherwise a toast is shown.
        float balance = mUser != null ? mUser.getBalance() : 0;
        float balanceFrozen = mUser != null ? mUser.getBalanceFrozen() : 0;
        float price = mUser != null ? mUser.getExchangePrice() : 0;

        if (balance > 0) {
            Intent intent = new Intent(getContext(), ExchangeCAMActivity.class);
            intent.putExtra("balance", balance);
            intent.putExtra("balance_frozen", balanceFrozen);
            intent.putExtra("exchange_price", price);
            mParentFragment.startActivityForResult(intent, 22001);
        } else Toast.makeText(getActivity(), "На вашем балансе не достаточно CAM", Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the requested gigabytes and the most that may be bought; the result returns to the
     * parent fragment under request code 10001.
     */
    private void launchBuyDialog(int toBuy, int maxSpace) {
        Intent intent = new Intent(getContext(), BillingActivity.class);
        intent.putExtra("space_request", toBuy);
        intent.putExtra("max_product", maxSpace);
        mParentFragment.startActivityForResult(intent, 10001);
    }

    /**
     * Logged in: shows the account section and puts the email in bold in the title. Logged out:
     * shows the login content with a plain title and expands the item so the login option is
     * visible.
     */
    public void setAccountSection() {
        if (Prefs.isAuthorized(getContext())) {
            accountTitleSettings.setVisibility(View.VISIBLE);
            accountSection.setVisibility(View.VISIBLE);
            mLoginContent.setVisibility(View.GONE);
            setTitle(Html.fromHtml(getActivity().getString(R.string.account) + ": <b>" + Prefs.getEmail(getContext()) + "</b>"));
        } else {
            accountTitleSettings.setVisibility(View.GONE);
            accountSection.setVisibility(View.GONE);
            mLoginContent.setVisibility(View.VISIBLE);
            setTitle(getActivity().getString(R.string.account));
            expand();
        }
    }

    private void setCloudWriteCycleChengeListener() {
        mWriteCycleCloud.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    private void setUseMyVideoChengeListener() {
        mUseMyVideo.setOnCheckedChangeListener(mOnUseMyVideoCheckedChangeListener);
    }

    /**
     * Logged in: fetches the user and renders it, or shows the error section on failure. Logged
     * out: renders the logged-out state with no network call.
     */
    public void loadUserData() {
        if (Prefs.isAuthorized(getActivity())) {
            mApi.getUser(new AjaxCallback<User>() {
                @Override
                public void callback(String url, User user, AjaxStatus status) {
                    // The null check comes first so user.getError is never called on a missing
                    // user; handleErrorWithToast returning true counts as a failure.
                    if ((user == null || Api.handleErrorWithToast(getActivity(), status, user.getError())))
                        errorOnCloudInfo();
                    else {
                        cloudDataReceived = true;
                        updateCloudInfo(user);
                    }

                }
            });
        } else {
            updateCloudInfo(null);
        }
    }


    private void errorOnCloudInfo() {
        mBalanceSection.setVisibility(View.GONE);
        mCloudErrorSection.setVisibility(View.VISIBLE);
        mLoadingSection.setVisibility(View.GONE);
        mCloudInfoSection.setVisibility(View.GONE);
        mCloudSyncSection.setVisibility(View.GONE);
    }

    /**
     * Stores the user, then picks a state: not authorized hides every cloud and balance section
     * and the buy button; a non-null user fills them in; an authorized call with a null user
     * changes no views.
     */
    private void updateCloudInfo(User user) {
        mUser = user;

        if (!Prefs.isAuthorized(getActivity())) {
            mBalanceSection.setVisibility(View.GONE);
            mCloudErrorSection.setVisibility(View.GONE);
            mLoadingSection.setVisibility(View.GONE);
            mLoadingSection.setVisibility(View.GONE);
            mCloudInfoSection.setVisibility(View.GONE);
            mCloudSyncSection.setVisibility(View.GONE);
            mBuyButton.setVisibility(View.GONE);
        } else if (user != null) {
            mBalanceSection.setVisibility(View.VISIBLE);

            mBalanceTitle.setAlpha(user.isUseMyVideo() ? 1f : 0.5f);

            mBalance.setText(String.valueOf(user.getBalance()) + " CAM");
            mBalance.setAlpha(user.isUseMyVideo() ? 1f : 0.5f);

            // The listener is detached while setting the box from server data, so the programmatic
            // change does not send a useMyVideo request back to the server; the same is done for
            // cycle recording below.
            mUseMyVideo.setOnCheckedChangeListener(null);
            mUseMyVideo.setChecked(user.isUseMyVideo());
            setUseMyVideoChengeListener();

            // Buy Pro is offered only to non-Pro users and exchange only to Pro users, and both
            // only when Utils.isCurrentCountryRu holds.
            mBuyProVersionButton.setVisibility(!user.isProVersion() && Utils.isCurrentCountryRu() ? View.VISIBLE : View.GONE);
            mExchangeButton.setVisibility(user.isProVersion() && Utils.isCurrentCountryRu() ? View.VISIBLE : View.GONE);

            // Copies the server's Pro flag into Prefs on every render and posts
            // UpdateProVersionEvent so other screens can refresh.
            if (user.isProVersion()) {
                Prefs.enabledProVersion(getActivity());
            } else {
                Prefs.disabledProVersion(getActivity());
            }

            MyApplication.postEventBus(new Events.UpdateProVersionEvent());

            mCloudErrorSection.setVisibility(View.GONE);
            mLoadingSection.setVisibility(View.GONE);

            mCloudInfoSection.setVisibility(View.VISIBLE);
            mCloudSyncSection.setVisibility(View.VISIBLE);
            mBuyButton.setVisibility(View.VISIBLE);

            mWriteCycleCloud.setOnCheckedChangeListener(null);
            mWriteCycleCloud.setChecked(user.getCycleRecording());
            setCloudWriteCycleChengeListener();

            String ofString = getActivity().getString(R.string.of);
            String gbString = getActivity().getString(R.string.gb);
            // Example: used 2560 and total 5120 print "2.5", then the "of" string, "5.0", then the
            // "gb" string.
            mCloudValue.setText(String.format("%.1f", user.getStorageUsed() / 1024f) + " " + ofString + " " + String.format("%.1f", user.getStorageTotal() / 1024f) + " " + gbString);
            // 320 tenths is the 32 GB ceiling; total 5120 sets progress 50, used 2560 sets
            // secondary progress 25.
            mCloudSeekbar.setMax(320);

            mCloudSeekbar.setProgress((int) (user.getStorageTotal() / 1024f * 10));
            mCloudSeekbar.setSecondaryProgress((int) (user.getStorageUsed() / 1024f * 10));

            // The buy button is usable only while the total is below 32 GB.
            int maxSpace = getAvailableSpaceToBuy(mUser);
            if (maxSpace > 0) {
                mBuyButton.setEnabled(true);
                mBuyButton.setClickable(true);
            } else {
                mBuyButton.setEnabled(false);
                mBuyButton.setClickable(false);
            }

            mBuyButton.setEnabled(maxSpace > 0);
            mBuyButton.setClickable(maxSpace > 0);
        }
    }

    // Cloud storage is capped at 32 GB
    private int getAvailableSpaceToBuy(User user) {
        // Integer division drops fractions: a total of 5632 counts as 5 GB, leaving 27 to buy; a
        // total of 32 GB or more leaves 0 or less, which disables buying.
        return user != null ? 32 - user.getStorageTotal() / 1024 : 0;
    }

    /**
     * Expects user data already loaded, since mUser is used directly; a null storage only triggers
     * a redraw.
     */
    public void update(Storage storage) {
        if (storage != null) {
            mUser.setStorage(storage);
        }

        updateCloudInfo(mUser);
    }

    /**
     * Marks the loaded user as Pro and redraws, which also saves the flag to Prefs and posts the
     * update event.
     */
    public void updateToProVersion() {
        mUser.setProVersion();

        updateCloudInfo(mUser);
    }

    /**
     * Stores the new frozen balance on the loaded user and redraws; exchangeDialog later passes it
     * to the exchange screen.
     */
    public void updateBalanceFrozen(float balanceFrozen) {
        mUser.setBalanceFrozen(balanceFrozen);

        updateCloudInfo(mUser);
    }

    private void showLogoutDialog() {
        AlertDialog alertDialog = new AlertDialog();
        initLogoutDialog(alertDialog);
        AlertDialog.showMe(getActivity(), alertDialog, TAG_LOGOUT_DIALOG);
    }

    /**
     * OK sends a logout request whose result is ignored and clears the local session through
     * Prefs; cancel only closes the dialog.
     */
    private void initLogoutDialog(AlertDialog alertDialog) {
        alertDialog.setMessage(getActivity().getString(R.string.are_you_sure));
        alertDialog.setOnOkClickListener(view -> {
            mApi.logout(new AjaxCallback<JustResponse>());
            Prefs.logout(getActivity());
        });

        alertDialog.setOnCancelClickListener(view -> {
        });
    }

    /**
     * Reads the upload service's static uploading flag, so it shows the state at the moment of the
     * call and must be called again to refresh.
     */
    public void setVideoSyncState() {
        if (VideoUploadService.isUploading) {
            mSyncForce.setText(R.string.syncing);
            mSyncForce.setClickable(false);
        } else {
            mSyncForce.setText(R.string.sync);
            mSyncForce.setClickable(true);
        }
    }

    /**
     * Together with enableCloudSyncCheckbox this locks or unlocks the cloud checkbox without
     * changing whether it is checked.
     */
    public void disableCloudSyncCheckbox() {
        mCloudEnabledCheckbox.setEnabled(false);
        mCloudEnabledCheckbox.setClickable(false);
    }

    public void enableCloudSyncCheckbox() {
        mCloudEnabledCheckbox.setEnabled(true);
        mCloudEnabledCheckbox.setClickable(true);
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Sends the new cycle-recording value to the server; on error the toast from
            // handleErrorWithToast is the only feedback.
            mApi.updateUserInfo(isChecked, null, new AjaxCallback<JustResponse>() {
                @Override
                public void callback(String url, JustResponse r, AjaxStatus status) {
                    if (Api.handleErrorWithToast(getActivity(), status, r == null ? null : r.getError())) {
                        return;
                    }
                    // On success the same listener is detached and attached again, so the checkbox
                    // keeps sending later toggles.
                    mWriteCycleCloud.setOnCheckedChangeListener(null);
                    mWriteCycleCloud.setOnCheckedChangeListener(mOnCheckedChangeListener);
                }
            });
        }
    };

    private CompoundButton.OnCheckedChangeListener mOnUseMyVideoCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The balance dimming is updated at once, before the server replies, matching what
            // updateCloudInfo shows for the same flag.
            mBalance.setAlpha(isChecked ? 1f : 0.5f);
            mBalanceTitle.setAlpha(isChecked ? 1f : 0.5f);

            mApi.useMyVideo(isChecked, null, new AjaxCallback<JustResponse>() {
                @Override
                public void callback(String url, JustResponse r, AjaxStatus status) {
                    if (Api.handleErrorWithToast(getActivity(), status, r == null ? null : r.getError())) {
                        return;
                    }
                    mUseMyVideo.setOnCheckedChangeListener(null);
                    mUseMyVideo.setOnCheckedChangeListener(mOnUseMyVideoCheckedChangeListener);
                }
            });
        }
    };
}
