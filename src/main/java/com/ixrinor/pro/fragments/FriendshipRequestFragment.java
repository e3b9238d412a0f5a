/*
 * Shows an incoming friendship request in a parent dialog and accepts it through the API.
 * onCreateView reads the sender's badge, name and friendship id from the arguments, fills in the
 * message and badge image, then registers this fragment as the accept listener of the parent
 * dialog. When accept is pressed, onAccept shows a blocking spinner and sends the accept call. The
 * callback closes the dialog only if no error was reported.
 */
package com.ixrinor.pro.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.FriendResponse;
import com.ixrinor.pro.fragments.dialogs.BaseDialogChildFragment;
import com.ixrinor.pro.fragments.dialogs.BaseDialogFragment;
import com.ixrinor.pro.layers.Badge;
import com.ixrinor.pro.utils.BadgesBitmapPool;
import com.ixrinor.pro.utils.CORDialogButton;
import com.ixrinor.pro.utils.CachingFragment;

public class FriendshipRequestFragment extends BaseDialogChildFragment implements BaseDialogFragment.IAcceptable {
	/**
	 * Argument keys read in onCreateView: the badge string, the user name and the friendship id.
	 */
	public static final String PARAM_FRIENDSHIP_ID = "friendship_id";
	public static final String PARAM_USER = "user";
	public static final String PARAM_BADGE = "badge";

	/**
	 * Taken from the arguments in onCreateView and used by onAccept; Bundle.getLong yields 0 when
	 * the key is absent.
	 */
	private long mFriendshipId;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final MyApplication app = (MyApplication) getActivity().getApplication();
		app.getDeadEventHandler().removeLastFriendRequest();

		Bundle args = getArguments();
		String userBadge = args.getString(PARAM_BADGE);
		String userName = args.getString(PARAM_USER);
		mFriendshipId = args.getLong(PARAM_FRIENDSHIP_ID);

		View result = inflater.inflate(R.layout.dialog_friendship_request, container, false);

		final AQuery aq = new AQuery(result);

		aq.id(R.id.message).text(getString(R.string.whant__add_you_as_friend, userName));
		Badge badge = new Badge(Badge.BadgeType.LOCAL, userBadge);
		final BadgesBitmapPool badgesBitmapPool = getBadgesBitmapPool();
		// A non-null return is a ready bitmap and is set at once below. The callback sets the
		// image whenever it runs, and a null load falls back to the default badge taken from the
		// pool without a callback.
		Bitmap cachedBitmap = badgesBitmapPool.getBitmap(badge, new BadgesBitmapPool.BitmapLoadCallback() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				if (bitmap == null) {
					bitmap = badgesBitmapPool.getBitmap(Badge.CommonBadgesCreator.createDefaultCORBadge());
				}
				aq.id(R.id.badge).image(bitmap);
			}
		});

		if (cachedBitmap != null) {
			aq.id(R.id.badge).image(cachedBitmap);
		}

		// With no parent dialog, nothing is registered, so onAccept is never reached from here.
		BaseDialogFragment baseDialogFragment = getBaseTargetFragment();
		if (baseDialogFragment != null) {
			baseDialogFragment.updateAcceptButton(CORDialogButton.ButtonState.ACCEPT);
			baseDialogFragment.addAcceptButtonListener(this);
		}

		return result;
	}

	@Override
	public boolean onAccept() {
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setInverseBackgroundForced(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.accepting));
		progressDialog.show();

		Api api = new Api(new AQuery(getActivity()));
		api.acceptFriendship(mFriendshipId, new AjaxCallback<FriendResponse>() {
			@Override
			public void callback(String url, FriendResponse object, AjaxStatus status) {
				// The spinner is dismissed before the outcome is checked, so it closes on success
				// and on error alike. closeDialog runs only when handleErrorWithToast returns
				// false; a true result leaves the request dialog open.
				progressDialog.dismiss();
				if (!Api.handleErrorWithToast(getActivity(), status, object != null ? object.getError() : null)) {
					closeDialog();
				}
			}
		});
		// Returns false on every path; the dialog is closed only from the callback above.
		return false;
	}

	/**
	 * Returns the badge pool of the activity's caching fragment when the activity implements the
	 * provider interface, and null otherwise.
	 */
	public BadgesBitmapPool getBadgesBitmapPool() {
		FragmentActivity activity = getActivity();
		if (activity instanceof CachingFragment.ICachingFragmentProvider) {
			CachingFragment cachingFragment = ((CachingFragment.ICachingFragmentProvider) activity).getCachingFragment();
			return cachingFragment.getBadgesBitmapPool(getActivity());
		}
		return null;
	}
}
