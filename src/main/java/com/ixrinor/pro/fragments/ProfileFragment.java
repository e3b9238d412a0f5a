/*
 * Runs the profile screen: nickname editing with server suggestions, status text, gender, car
 * badge, friend list and friend search, plus a sign-in prompt. Each edit is first written to Prefs
 * and shown, then sent through Api. A failed save marks the user as needing sync. initScreen picks
 * one of three views (profile content, setup master, not-authorized) from the stored login state
 * and nickname. It fetches the user from the server when profile content is shown. Two event-bus
 * listeners registered in onCreateView and removed in onDestroyView redraw the screen when the
 * account or badge changes.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.AbstractGuy;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.UpdateNickResponse;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.settings.SettingItemView;
import com.ixrinor.pro.widget.CORAutoCompleteTextView;
import com.ixrinor.pro.widget.COREditText;
import com.ixrinor.pro.widget.FriendSearchView;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.InputStream;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ProfileFragment extends LoadeableFragment {

    private Api mApi;
    private View mProfileView;
    private View mEditNicknameButton;
    private View mEditNicknameButtonConfirm;
    private COREditText mStatusEditText;
    private ImageView mGenderImage;
    private CORAutoCompleteTextView mEditNickname;
    private ProgressBar mEditNickProgress;
    private FriendSearchView mSearchFriends;
    private FriendListFragment mFriendListFragment;
    private ImageView mEditNameImage;
    private SearchFriendFragment mSearchFragment;
    private TextView mCancelSearch;
    private ProfileSetupMaster mProfileMaster;
    private View mContent;
    private View mNotAuthedView;
    /**
     * Kept as fields so that onDestroyView can unregister the same instances that onCreateView
     * registered.
     */
    private AccountChangeListener mAccountListener = new AccountChangeListener();
    private BageChangeListener mBageChangeListener = new BageChangeListener();
    /**
     * Set to true while the getUser request from initScreen is in flight, and back to false when a
     * good response has been applied.
     */
    private boolean isRefreshing = false;
    private ImageView mProfileBadgeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewFromXML = inflater.inflate(R.layout.profile_fragment, null);
        initLoad(viewFromXML);
        final AQuery aq = new AQuery(viewFromXML);
        mApi = new Api(aq);
        // The setup master wraps profile_master_view. initScreen always hides it first and starts
        // it only for a logged-in user with no nickname.
        mProfileMaster = new ProfileSetupMaster(aq.id(R.id.profile_master_view).getView(), getActivity(), getFragmentManager());
        // Entering edit mode loads the stored nickname into the field, enables it and swaps the
        // edit button for the confirm button. resetNickSection reverses the button swap.
        mEditNicknameButton = aq.id(R.id.profile_edit_nickname).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditNickname.setEnabled(true);
                mEditNickname.setText(Prefs.getNickname(getActivity()));
                mEditNicknameButtonConfirm.setVisibility(View.VISIBLE);
                mEditNicknameButton.setVisibility(View.GONE);
                mEditNickname.requestFocus();
                mEditNickname.requestIme();
            }
        }).getView();
        mEditNicknameButtonConfirm = aq.id(R.id.profile_edit_nickname_confirm).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateNick(mEditNickname.getText().toString());
            }
        }).getView();
        mEditNickname = (CORAutoCompleteTextView) aq.id(R.id.profile_edit_profile).getView();
        // Finishing input submits the nickname. Losing focus closes the editor without saving,
        // leaving whatever text is in the field.
        mEditNickname.setListener(new CORAutoCompleteTextView.OnInputFinishedListener() {
            @Override
            public void onInputFinished(String value) {
                updateNick(value);
            }

            @Override
            public void onFocusLost() {
                resetNickSection();
            }
        });
        // The dropdown is filled by updateNick when the server answers with suggestions, so
        // tapping one submits that suggestion as a new nickname request.
        mEditNickname.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String selection = (String) parent.getItemAtPosition(position);
                updateNick(selection);
            }
        });
        mEditNickProgress = aq.id(R.id.profile_nickname_progress).getProgressBar();
        mProfileView = aq.id(R.id.profile).getView();
        // Cancel clears the query without submitting it (false) and hides itself. The swap back
        // from search results to the friend list is posted to run after this click handler
        // returns.
        mCancelSearch = aq.id(R.id.friend_search_cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mSearchFriends.setQuery("", false);
                mSearchFriends.clearFocus();
                mCancelSearch.setVisibility(View.GONE);
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        mFriendListFragment.show();
                        mSearchFragment.hide();
                    }
                });

            }
        }).getTextView();
        // Both child fragments come from the inflated layout. Search starts hidden and the friend
        // list is loaded at once.
        mSearchFragment = (SearchFriendFragment) getChildFragmentManager().findFragmentById(R.id.search_fragment);
        mFriendListFragment = (FriendListFragment) getChildFragmentManager().findFragmentById(R.id.friends_fragment);
        mSearchFragment.hide();
        mFriendListFragment.updateFriendList();
        mProfileBadgeView = aq.id(R.id.profile_badge).getImageView();
        aq.id(mProfileBadgeView).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBadgeChooser();
            }
        });
        mStatusEditText = (COREditText) aq.id(R.id.profile_edit_status).getView();
        // Finished status text is saved to Prefs, shown, then sent. Italic marks the idle state
        // and normal marks editing. Gaining focus also closes the nickname editor so only one
        // field is in edit mode at a time.
        mStatusEditText.setListener(new COREditText.OnInputFinishedListener() {
            @Override
            public void onInputFinished(String value) {
                Prefs.setStatus(getActivity(), value);
                initStatus(value);
                updateStatus(value);
            }

            @Override
            public void onFocusLost() {
                mStatusEditText.setTypeface(null, Typeface.ITALIC);
            }

            @Override
            public void onFocusGot() {
                mStatusEditText.setTypeface(null, Typeface.NORMAL);
                mStatusEditText.showIme(true);
                resetNickSection();
            }
        });
        mGenderImage = aq.id(R.id.profile_gender).getImageView();
        mSearchFriends = (FriendSearchView) aq.id(R.id.profile_search_friends).getView();
        mSearchFriends.clearFocus();
        // Submitting a search shows the search fragment in place of the friend list and reveals
        // the cancel button that undoes this.
        mSearchFriends.setListener(new FriendSearchView.OnInputFinishedListener() {
            @Override
            public void onFocused(boolean focued) {

            }

            @Override
            public void onInputFinished(String inputString) {
                mSearchFragment.show();
                mFriendListFragment.hide();
                mSearchFragment.search(inputString);
                mCancelSearch.setVisibility(View.VISIBLE);
            }
        });
        mSearchFriends.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search field collapses the profile header view.
                SettingItemView.collapse(mProfileView);
            }
        });
        aq.id(mGenderImage).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 1 selects the vertical layout of the popup
                final QuickAction quickAction = new QuickAction(getActivity(), 1);

                // Item ids 0, 1 and 2 are what the listener switches on below (not the list
                // position): 0 maps to NOT_SET, 1 to MALE and 2 to FEMALE.
                ActionItem nextItem = new ActionItem(0, getString(R.string.not_selected2),
                        getResources().getDrawable(R.drawable.ic_profile_defualt));
                ActionItem prevItem = new ActionItem(1, getString(R.string.male2),
                        getResources().getDrawable(R.drawable.ic_profile_male));
                ActionItem searchItem = new ActionItem(2, getString(R.string.female2),
                        getResources().getDrawable(R.drawable.ic_profile_female));
                quickAction.addActionItem(nextItem);
                quickAction.addActionItem(prevItem);
                quickAction.addActionItem(searchItem);
                quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos, int actionId) {
                        // Each case does the same three steps: store the choice locally, update
                        // the icon, send it to the server. An id outside 0 to 2 does nothing.
                        switch (actionId) {
                            case 0:
                                Prefs.setGender(getActivity(), AbstractGuy.Gender.NOT_SET);
                                initGender(AbstractGuy.Gender.NOT_SET);
                                updateGender(AbstractGuy.Gender.NOT_SET);
                                break;
                            case 1:
                                Prefs.setGender(getActivity(), AbstractGuy.Gender.MALE);
                                initGender(AbstractGuy.Gender.MALE);
                                updateGender(AbstractGuy.Gender.MALE);
                                break;
                            case 2:
                                Prefs.setGender(getActivity(), AbstractGuy.Gender.FEMALE);
                                initGender(AbstractGuy.Gender.FEMALE);
                                updateGender(AbstractGuy.Gender.FEMALE);
                                break;
                        }
                    }
                });
                quickAction.show(v, QuickAction.ArrowPosition.RIGHT);
            }
        });
        mNotAuthedView = aq.id(R.id.view_not_authorized).getView();
        mContent = aq.id(R.id.screen_content).getView();
        aq.id(R.id.profile_sign_in).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialog.show(getActivity());
            }
        });
        // First draw uses stored values only. The getUser request started in initScreen can
        // overwrite them through updateProfile when it returns.
        initScreen();
        initBadge();
        initGender();
        initStatus();
        Context context = viewFromXML.getContext();
        String nick = Prefs.getNickname(context);
        // An empty stored nickname puts the hint string into the field as real text rather than as
        // a hint.
        mEditNickname.setText(TextUtils.isEmpty(nick)? context.getString(R.string.edit_nickname_hint): nick);
        // Registration is paired with the unregister calls in onDestroyView.
        MyApplication.registerEventBus(mBageChangeListener);
        MyApplication.registerEventBus(mAccountListener);
        return viewFromXML;
    }

    /**
     * Sends with no progress view. handleErrorWithToast returning true means the request failed,
     * the same meaning initScreen uses, and in that case the user is flagged for a later sync.
     */
    private void updateStatus(String value) {
        mApi.updateUserStatus(value, null, new AjaxCallback<JustResponse>() {
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {
                if (Api.handleErrorWithToast(getActivity(), status, (object == null ? null :object.getError())))
                    Prefs.setNeedToSyncUser(getActivity(), true);
            }
        });
    }

    /**
     * Same failure handling as updateStatus: an error shows a toast and flags the user for sync.
     */
    private void updateGender(AbstractGuy.Gender gender) {
        mApi.updateUserGender(gender, null, new AjaxCallback<JustResponse>() {
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {
                if (Api.handleErrorWithToast(getActivity(), status, (object == null ? null :object.getError())))
                    Prefs.setNeedToSyncUser(getActivity(), true);
            }
        });
    }

    /**
     * Called from the badge event listener after the badge has already been drawn. On failure the
     * user is flagged for sync.
     */
    private void updateBadge(String bageId) {
        mApi.updateUserBadge(bageId, null, new AjaxCallback<JustResponse>() {
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {
                if (Api.handleErrorWithToast(getActivity(), status, (object == null ? null :object.getError())))
                    Prefs.setNeedToSyncUser(getActivity(), true);
            }
        });
    }

    /**
     * An unchanged nickname only closes the editor, with no request. Otherwise the request shows
     * mEditNickProgress. If the response carries suggestions, for example a taken name answered
     * with two alternatives, they fill the dropdown and the editor stays open. Picking one of them
     * re-enters this method with that value.
     */
    private void updateNick(final String nick) {
        if (Prefs.getNickname(getActivity()).equals(nick)) {
            resetNickSection();
            return;
        }
        mApi.updateNickname(nick, mEditNickProgress, new AjaxCallback<UpdateNickResponse>() {
            @Override
            public void callback(String url, final UpdateNickResponse object, AjaxStatus status) {
                if (object != null && object.suggestions != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_list_item_1, object.suggestions);
                    mEditNickname.setAdapter(adapter);
                    mEditNickname.showDropDown();
                } else {
                    // A response without an error counts as success: the nickname is stored and
                    // the edit section is closed. A null response shows the request error.
                    if (object == null) {
                        Api.handleErrorWithToast(getActivity(), status, null);
                    } else if (object.getError() == null) {
                        Prefs.setNickname(getActivity(), nick);
                        resetNickSection();
                    }
                    // A nickname-specific error also leaves the editor open. The text stays as
                    // typed and an "incorrect nickname" toast is shown.
                    if(object != null && object.getError() != null && object.getError().getNickname() != null)
                        Toast.makeText(getActivity(), getString(R.string.incorrect_nickname), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initGender() {
        initGender(Prefs.getGender(getActivity()));
    }

    @Override
    protected void onRetry() {

    }

    @Override
    public void onDestroyView() {
        // Unregistering before super keeps the listeners from calling into views that are being
        // torn down.
        MyApplication.unregisterEventBus(mBageChangeListener);
        MyApplication.unregisterEventBus(mAccountListener);
        super.onDestroyView();
    }

    /**
     * Three outcomes. Logged in with a nickname shows content and refreshes from the server.
     * Logged in without a nickname hides both views and starts the setup master. Not logged in
     * shows only the sign-in view.
     */
    private void initScreen() {
        mProfileMaster.hide();
        if (Prefs.isAuthorized(getActivity())) {
            if (!TextUtils.isEmpty(Prefs.getNickname(getActivity()))) {
                mContent.setVisibility(View.VISIBLE);
                mNotAuthedView.setVisibility(View.GONE);
                isRefreshing = true;
                mApi.getUser(new AjaxCallback<User>() {
                    @Override
                    public void callback(String url, User object, AjaxStatus status) {
                        // On error the method returns before clearing isRefreshing. Only a good
                        // response reaches updateProfile.
                        if (Api.handleErrorWithToast(getActivity(), status, (object == null ? null : object.getError()))) {
                            return;
                        } else {
                            updateProfile(object);
                        }
                        isRefreshing = false;
                    }
                });
            } else {
                mContent.setVisibility(View.GONE);
                mNotAuthedView.setVisibility(View.GONE);
                mProfileMaster.start();
            }
        } else {
            mContent.setVisibility(View.GONE);
            mNotAuthedView.setVisibility(View.VISIBLE);
        }
    }

    private void initStatus() {
        initStatus(Prefs.getStatus(getActivity()));
    }

    private void initStatus(String status) {
        mStatusEditText.setText(status);
    }

    /**
     * Maps each of the three gender values to its icon. These are the same drawables the gender
     * popup offers.
     */
    private void initGender(AbstractGuy.Gender gender) {
        switch (gender) {
            case MALE:
                mGenderImage.setImageResource(R.drawable.ic_profile_male);
                break;
            case FEMALE:
                mGenderImage.setImageResource(R.drawable.ic_profile_female);
                break;
            case NOT_SET:
                mGenderImage.setImageResource(R.drawable.ic_profile_defualt);
                break;
        }
    }

    /**
     * Leaves mEditNickname's text unchanged. Callers that need the stored value reload it, as the
     * edit button does.
     */
    private void resetNickSection() {
        mEditNicknameButtonConfirm.setVisibility(View.GONE);
        mEditNicknameButton.setVisibility(View.VISIBLE);
        mEditNickname.setEnabled(false);
        mEditNickname.clearFocus();
    }

    /**
     * Copies every server field into Prefs first, then redraws the views from the User object.
     */
    private void updateProfile(User user) {
        Prefs.setGender(getActivity(), user.getGender());
        Prefs.setNickname(getActivity(), user.getNickname());
        Prefs.setStatus(getActivity(), user.getStatus());
        Prefs.setUserId(getActivity(), user.getId());
        Prefs.putCurrentBadge(getActivity(), user.getBadge());
        Prefs.putInsureContractId(getActivity(), user.getInsuranceContractId());
        Prefs.putInsureContractAlias(getActivity(), user.getInsuranceCompanyAlias());
        Prefs.putInsureContractSurname(getActivity(), user.getInsuranceContractSurname());

        String nick = user.getNickname();
        // The fallback is display-only: a user with id 42 and an empty nickname sees "id42", while
        // Prefs keeps the empty nickname.
        if (TextUtils.isEmpty(nick)) {
            nick = "id" + user.getId();
        }
        mEditNickname.setText(nick);
        mStatusEditText.setText(user.getStatus());
        initGender(user.getGender());
        initBadge(user.getBadge());
        initStatus(user.getStatus());
    }

    /**
     * Builds the asset path from the badge name, so a name "x" is read from "cars/x.png". If the
     * file cannot be opened, the error is printed and the current image stays as it is.
     */
    private void initBadge(String name) {
        String fileName = ProfileMasterBadgeFragment.CARS_ASSETS_FOLDER + "/" + name + ".png";
        AssetManager am = getActivity().getAssets();
        InputStream istr = null;
        try {
            istr = am.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (istr != null) {
            mProfileBadgeView.setImageDrawable(Drawable.createFromStream(istr, fileName));
            try {
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initBadge() {
        initBadge(Prefs.getCurrentBadge(getActivity()));
    }

    /**
     * Removes any badge dialog already shown under the same tag, so repeated taps never stack
     * copies. The transaction is added to the back stack so Back dismisses the full-screen dialog.
     */
    private void switchBadgeChooser() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag(BadgeFragment.TAG);
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        BadgeFragment newFragment = new BadgeFragment();
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        newFragment.show(transaction, BadgeFragment.TAG);
    }

    /**
     * On an account change the whole screen is redrawn from Prefs and the friend list is reloaded.
     * initScreen also starts a fresh server fetch when the user is logged in with a nickname.
     */
    private class AccountChangeListener {
        @Subscribe
        public void accountChanged(Events.AccountChangedEvent event) {
            initScreen();
            initBadge();
            initGender();
            initStatus();
            mFriendListFragment.updateFriendList();
        }
    }

    /**
     * Draws the chosen badge at once and then saves it to the server.
     */
    private class BageChangeListener {
        @Subscribe
        public void newBageEvent(Events.NewBage bage) {
            initBadge(bage.bage);
            updateBadge(bage.bage);
        }
    }
}
