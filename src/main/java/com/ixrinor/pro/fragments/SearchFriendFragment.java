/*
 * Shows the results of a user search and lets the user act on each result by sending a friend
 * request, accepting one that was received, or removing a friendship. search stores the query,
 * shows progress and asks Api for matches. Its callback picks the empty, error or content state
 * and hands the list to SearchAdapter. refresh and onRetry re-run the stored query, while reset
 * and hide clear it so a later refresh does nothing. The adapter keeps the ids of rows with a
 * request in flight so that recycled rows keep showing a spinner until the answer comes back.
 */
package com.ixrinor.pro.fragments;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.Friend;
import com.ixrinor.pro.data.FriendResponse;
import com.ixrinor.pro.data.UserSearchResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFriendFragment extends LoadeableFragment {
	private Api mApi;
	private ListView mSearchList;
	private TextView mSearchLabel;
	/**
	 * Query that refresh re-sends; null or empty means there is nothing to re-run.
	 */
	private String mLastQuery;
	private SearchAdapter mSearchAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_friend_layout, null);
		initLoad(v);
		AQuery aq = new AQuery(v);
		mApi = new Api(aq);
		mSearchLabel = aq.id(R.id.search_result_label).getTextView();
		mSearchList = aq.id(R.id.search_result).getListView();
		mSearchAdapter = new SearchAdapter(getActivity());
		mSearchList.setAdapter(mSearchAdapter);
		return v;
	}

	@Override
	protected void onRetry() {
		// Goes through refresh, so a retry after reset or hide sends nothing.
		refresh();
	}

	public void reset() {
		mLastQuery = "";
	}

	/**
	 * The query is stored before the request is sent, so refresh repeats it even if this call
	 * fails. Earlier requests are not cancelled, and the answer that arrives last fills the list.
	 */
	public void search(String query) {
		mLastQuery = query;
		showProgress();
		mApi.searchFriends(query,
				new AjaxCallback<UserSearchResponse>() {
					@Override
					public void callback(String url,
							UserSearchResponse response,
							AjaxStatus status) {
						// The answer can arrive after the fragment has left its activity. In that
						// case nothing is shown.
						if (getActivity() == null) return;
						// A null response is treated as a failed connection: the empty state is
						// shown along with a toast.
						if (response == null) {
							showEmptyMessage();
							Toast.makeText(
									getActivity(),
									R.string.connection_error,
									Toast.LENGTH_SHORT)
									.show();
						} else {
							// When handleErrorWithToast returns true the view is left as it is.
							// Only false lets the results be shown.
							if (!Api.handleErrorWithToast(getActivity(),
									status, response.getError())) {
								// Null and empty lists both end here. The adapter is not given the
								// empty list, so it keeps its previous rows.
								if (response.friends == null || response.friends.isEmpty()) {
									showEmptyMessage();
								} else {
									showContent();
									// The label is the found string followed by the count in
									// parentheses, so 3 results give the found text plus "(3)".
									mSearchLabel.setText(getString(
											R.string.found)
											+"(" + response.friends.size() +")");
									// The adapter holds the response's own list, and
									// replaseFriendInfo later writes into that same list.
									mSearchAdapter
											.setData(response.friends);
									mSearchAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				});
	}

	public void hide() {
		// getView() is null before onCreateView and after the view is destroyed, so hide and show
		// need a created view.
		getView().setVisibility(View.GONE);
		// Clears the query so that a later refresh sends nothing.
		reset();
	}

	public void show() {
		getView().setVisibility(View.VISIBLE);
	}

	public void refresh() {
		// TextUtils.isEmpty covers both null and "", so a refresh before any search is a no-op.
		if(!TextUtils.isEmpty(mLastQuery)) {
			search(mLastQuery);
		}
	}

	/**
	 * List adapter for search results that also sends the accept, add and remove requests for each
	 * row and redraws when they finish.
	 */
	static class SearchAdapter extends BaseAdapter {
		private FragmentActivity mContext;
		private List<Friend> data;
		
		private AQuery mAq;
		private Api mApi;
		private final AssetManager mContextAssets;
		/**
		 * Ids of friends with a request in flight. An id is added on click and removed in the
		 * callback whatever the outcome, and getView reads this set to choose between button and
		 * spinner.
		 */
		private Set<Long> mActionsInProgress = new HashSet<Long>();

		public SearchAdapter(FragmentActivity context) {
			mContext = context;
			mAq = new AQuery(mContext);
			mApi = new Api(mAq);
			mContextAssets = mContext.getAssets();
		}

		public void setData(List<Friend> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			// Gives zero rows until setData has been called.
			return data == null? 0 : data.size();
		}

		@Override
		public Friend getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The friend's id also serves as the key into mActionsInProgress.
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ViewHolder viewHolder;
			if(view == null) {
				view = View.inflate(mContext, R.layout.friend_search_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.badge = (ImageView) view.findViewById(R.id.friend_badge);
				viewHolder.gender = (ImageView) view.findViewById(R.id.friend_gender);
				viewHolder.name = (TextView) view.findViewById(R.id.friend_name);
				viewHolder.status = (TextView) view.findViewById(R.id.friend_status);
				viewHolder.action = (ImageView) view.findViewById(R.id.friend_action);
				viewHolder.progress = view.findViewById(R.id.friend_progress);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			final Friend friend = getItem(position);
			// The state is taken from the set rather than from the view, because a recycled view
			// may last have shown a different friend.
			if(mActionsInProgress.contains(friend.getId())) {
				viewHolder.action.setVisibility(View.GONE);
				viewHolder.progress.setVisibility(View.VISIBLE);
			} else {
				viewHolder.action.setVisibility(View.VISIBLE);
				viewHolder.progress.setVisibility(View.GONE);
			}

			try {
				String badge = friend.getBadge();
				// For example, badge "x" gives "cars/x.png", and a null or empty badge gives
				// "cars/car_camonroad.png". If the asset is missing, the IOException is logged and
				// the badge view is left unchanged.
				String fileName = "cars/" + (TextUtils.isEmpty(badge) ? "car_camonroad" : badge)+".png";
				InputStream istr = mContextAssets.open(fileName);
				mAq.id(viewHolder.badge).image(Drawable.createFromStream(istr, fileName));
				istr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			viewHolder.status.setText(friend.getStatus());
			viewHolder.name.setText(friend.getNickname());
			// A null gender sets no image, so the view keeps whatever it showed before.
			if (friend.getGender() != null) {
				switch (friend.getGender()) {
				case MALE:
					viewHolder.gender.setImageResource(R.drawable.ic_profile_male);
					break;
				case FEMALE:
					viewHolder.gender.setImageResource(R.drawable.ic_profile_female);
					break;
				case NOT_SET:
					viewHolder.gender.setImageResource(R.drawable.ic_profile_defualt);
					break;
				}
			}

			// The relation picks the action icon and click handler. A null relation leaves both as
			// they were from the row's earlier use.
			if (friend.getRelation() != null) {
				switch (friend.getRelation()) {
				case RECEIVED:
					viewHolder.action.setImageResource(R.drawable.btn_friends_confirm);
					viewHolder.action.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The spinner is shown at once, and the set entry keeps it visible
							// across recycling until the callback runs.
							viewHolder.progress.setVisibility(View.VISIBLE);
							viewHolder.action.setVisibility(View.GONE);
							mActionsInProgress.add(friend.getId());
							mApi.acceptFriendship(
									friend.getFriendshipId(),
									new AjaxCallback<FriendResponse>() {
										@Override
										public void callback(
												String url,
												FriendResponse response,
												AjaxStatus status) {
											// Removed before the response is checked, so a failure
											// brings the button back on the next redraw.
											mActionsInProgress.remove(friend.getId());
											if (response != null) {
												if (!Api.handleErrorWithToast(
														mContext,
														status,
														response.getError())) {
													if (response.getFriend() != null) {
														// Only the relation is copied from the reply; the
														// row keeps the same Friend object.
														friend.setRelation(response.getFriend().getRelation());
													}
												}
											} 
											// Called on every outcome so the row is redrawn from
											// the set and from the relation.
											notifyDataSetChanged();
										}
									});
						}
					});
					break;
				case REQUESTED:
					viewHolder.action.setImageResource(R.drawable.btn_friends_time);
					viewHolder.action.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// REQUESTED sends no request and only shows a toast.
							Toast.makeText(mContext, mContext.getString(R.string.request_already_sent), Toast.LENGTH_LONG).show();
						}
					});
					break;
				case NONE:
					viewHolder.action.setImageResource(R.drawable.btn_friends_add);
					viewHolder.action.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewHolder.progress.setVisibility(View.VISIBLE);
							viewHolder.action.setVisibility(View.GONE);
							mActionsInProgress.add(friend.getId());
							// A new request is keyed by the user id, while accept and remove use
							// getFriendshipId.
							mApi.sendFriendRequest(
									friend.getId(),
									new AjaxCallback<FriendResponse>() {
										@Override
										public void callback(
												String url,
												FriendResponse response,
												AjaxStatus status) {
											mActionsInProgress.remove(friend.getId());
											if (response != null) {
												if (!Api.handleErrorWithToast(
														mContext,
														status,
														response.getError())) {
													if(response.getFriend() != null) {
														// The server's copy replaces the list entry. Later
														// clicks on this row use the new object, since
														// getView reads the list again.
														replaseFriendInfo(response.getFriend());
													}
												}
											}
											notifyDataSetChanged();
										}
									});
						}
					});
					break;
				case FRIEND:
					viewHolder.action.setImageResource(R.drawable.btn_friends_delete);
					viewHolder.action.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewHolder.progress.setVisibility(View.VISIBLE);
							viewHolder.action.setVisibility(View.GONE);
							mActionsInProgress.add(friend.getId());
							// The middle argument is passed as null.
							mApi.removeFriendship(
									friend.getFriendshipId(),
									null,
									new AjaxCallback<FriendResponse>() {
										@Override
										public void callback(
												String url,
												FriendResponse response,
												AjaxStatus status) {
											mActionsInProgress.remove(friend.getId());
											if (response != null) {
												if (!Api.handleErrorWithToast(
														mContext,
														status,
														response.getError())) {
													// On success the relation is set to NONE locally;
													// the reply's friend is not read.
													friend.setRelation(Friend.Relation.NONE);
												}
											}
											notifyDataSetChanged();
										}
									});
						}
					});
					break;
				}
			}
			return view;
		}
		
		/**
		 * Finds the entry by Friend.equals and swaps in the server copy. If no entry matches, or
		 * there is no data, the list is unchanged.
		 */
		private void replaseFriendInfo(Friend friend) {
			if (data != null) {
				int index = data.indexOf(friend);
				if(index >= 0) {
					data.set(index, friend);
				}
			}
		}
	}

	/**
	 * Child views of one row, cached as the row's tag so that recycling skips findViewById.
	 */
	static class ViewHolder {
		ImageView badge;
		ImageView gender;
		TextView name;
		TextView status;
		ImageView action;
		View progress;
	}
}
