/*
 * Shows the signed-in user's friends and incoming friend requests in a swipeable list, fetched
 * from the server with the local database as a fallback. updateFriendList loads both lists through
 * Api, builds a FriendsAdapter and caches the fetched friends off the main thread; if the request
 * fails, cached friends are shown with no requests. FriendsAdapter flattens requests and friends
 * into ListItem rows with section headers, a toggle row for older requests, and rounded top and
 * bottom backgrounds per section. Toggling, and successful accepts and deletes, edit the shared
 * friends and requests lists and install a new FriendsAdapter built from them instead of updating
 * the current one. mFriendsListView and mApi are set in onCreateView, so updateFriendList and
 * every row handler rely on it having run first.
 */
package com.ixrinor.pro.fragments;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.Friend;
import com.ixrinor.pro.data.FriendResponse;
import com.ixrinor.pro.data.FriendsResponse;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.errors.AuthError;
import com.ixrinor.pro.data.errors.ErrorCode;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.layers.Badge;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.route.CORRoutingHelper;
import com.ixrinor.pro.route.model.Point;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * LoadeableFragment supplies the loading setup (initLoad) and the progress, content and empty
 * states that updateFriendList switches between.
 */
public class FriendListFragment extends LoadeableFragment
{

    private SwipeRefreshLayout mRefreshLayout;

    private SwipeListView mFriendsListView;

    private Api mApi;

    private boolean isRefreshing = false;

    /**
     * Needs the view created in onCreateView; before that, or after the view is destroyed,
     * getView() returns null and this throws.
     */
    public void hide()
    {
        getView().setVisibility(View.GONE);
    }

    /**
     * Set only by updateFriendList; row actions inside FriendsAdapter put new adapters on the list
     * directly, so this field can differ from the adapter the list is showing.
     */
    private FriendsAdapter mAdapter;

    public void show()
    {
        getView().setVisibility(View.VISIBLE);
    }

    /**
     * Retry hook from LoadeableFragment; it reruns the full fetch.
     */
    @Override
    protected void onRetry()
    {
        updateFriendList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.friend_list_fragment, null);

        // Hands the inflated view to LoadeableFragment's loading setup before any of its state
        // switches are used.
        initLoad(view);

        AQuery aq = new AQuery(view);

        mApi = new Api(aq);

        // The layout must give a SwipeListView the id screen_content, since the list is looked up
        // by that id and cast.
        mFriendsListView = (SwipeListView) aq.id(R.id.screen_content).getListView();

        // Scrolling the list closes any row whose back view is swiped open.
        mFriendsListView.setSwipeCloseAllItemsWhenMoveList(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int mScreenWidth = displayMetrics.widthPixels;

        // The left offset tracks the device width; for example, a 1080 px wide screen and a 240 px
        // friend_list_item_back_offset2 give an offset of 1080 - 240 = 840 px.
        mFriendsListView.setOffsetLeft(mScreenWidth -
                getResources().getDimensionPixelSize(R.dimen.friend_list_item_back_offset2));

        // A transparent cache color hint keeps the list from filling a solid color behind rows
        // while scrolling, since each row draws its own background drawable.
        mFriendsListView.setCacheColorHint(0);

        // Dividers are removed because rows draw their own section backgrounds with rounded first
        // and last rows.
        mFriendsListView.setDividerHeight(0);
        mFriendsListView.setDivider(null);

        mFriendsListView.setSwipeListViewListener(new SwipeListViewListener()
        {
            // Swipe-to-dismiss does nothing; rows leave the list only through the trash and accept
            // actions.
            @Override
            public void onDismiss(int[] reverseSortedPositions)
            {
            }

            @Override
            public void onClickFrontView(int position)
            {
                // Other open rows are closed before the tapped one opens, so taps leave at most
                // one back view open.
                mFriendsListView.closeOpenedItems();
                mFriendsListView.openAnimate(position);
            }

            @Override
            public void onClickBackView(int position)
            {
                mFriendsListView.closeAnimate(position);
            }
        });

        return view;

    }

    /**
     * Unauthorized users get no request, and the current loading state is left as it is. Otherwise
     * the progress state is shown and the callback ends in either the content or the empty state.
     */
    public void updateFriendList()
    {

        if (!Prefs.isAuthorized(getActivity()))
        {
            return;
        }

        showProgress();

        mApi.getFriends(new AjaxCallback<FriendsResponse>()
        {
            @Override
            public void callback(String url, final FriendsResponse response, AjaxStatus status)
            {

                // A null response is treated as a failed request: friends cached locally are shown
                // instead, without any request section.
                if (response == null)
                {

                    Utils.log("Friends response is null", this);

                    boolean shown = false;

                    try
                    {
                        // Reads the friends stored by the background write after the last
                        // successful load.
                        List<Friend> friends = DBHelperFactory.GetHelper(getActivity()).getFriendDAO().queryForAll();

                        if (friends != null && !friends.isEmpty())
                        {
                            // An empty requests list makes prepareList skip the request section
                            // entirely.
                            mAdapter = new FriendsAdapter(getActivity(), friends, Collections.<Friend> emptyList(), false);

                            mFriendsListView.setAdapter(mAdapter);

                            showContent();
                            shown = true;
                        }

                    }
                    catch (SQLException e)
                    {
                        Statistics.trackBug(e);
                    }

                    // An empty cache and a database error both end in the empty state.
                    if (!shown)
                    {
                        showEmptyMessage();
                    }

                    // The connection toast appears in every null-response case, including when
                    // cached friends are shown.
                    Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();

                }
                else
                {
                    // When the response reports nothing to show, no adapter is built and whatever
                    // adapter was attached stays behind the empty message.
                    if (response.isEmpty())
                    {

                        showEmptyMessage();

                    }
                    else
                    {
                        // requestsShowed is false, so older requests start collapsed behind the
                        // toggle row.
                        mAdapter = new FriendsAdapter(getActivity(), response.friends, response.requests, false);

                        mFriendsListView.setAdapter(mAdapter);

                        mAdapter.notifyDataSetChanged();

                        showContent();

                        // The database write runs on its own thread, off the UI thread; it stores
                        // response.friends, the same list object the new adapter reads and edits.
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    DBHelperFactory.GetHelper(getActivity()).getFriendDAO().replace(response.friends);
                                }
                                catch (SQLException e)
                                {

                                    // A failed cache write is only tracked; the user sees nothing.
                                    Statistics.trackBug(e);

                                }
                            }
                        }).start();

                    }
                }
            }
        });
    }

    public void refresh()
    {
        updateFriendList();
    }

    /**
     * getView tells recycled rows apart by the class of their tag, so each row kind has its own
     * holder class.
     */
    static class HeaderViewHolder
    {
        TextView header;
    }

    /**
     * In request rows, progress takes the place of action while an accept call is pending.
     */
    static class RequestViewHolder
    {

        ImageView badge;

        View background;
        View backBackground;
        View progress;

        ImageView gender;

        ImageView action;

        ImageView trash;

        TextView name;
        TextView status;
    }

    /**
     * In friend rows, share opens the send-route menu and trash opens the delete confirmation.
     */
    static class FriendViewHolder
    {
        ImageView gender;
        ImageView badge;
        View background;
        View backBackground;
        TextView name;
        TextView status;

        ImageView trash;
        ImageView share;
    }

    /**
     * One row of the flattened list. For friend and request rows, data is the Friend; for header
     * and button rows, it is the title text. background is the front drawable and backBackground the
     * back drawable.
     */
    class ListItem
    {
        /**
         * One of FriendsAdapter's TYPE_ constants; getItemViewType returns it as is.
         */
        int type;

        Object data;

        /**
         * Drawable resource ids, 0 meaning none; setCorrectBackgrounds overwrites them for the
         * first and last row of each section.
         */
        int background;

        int backBackground;

        public ListItem(int type, Object data, int background, int backBackground)
        {
            this.type = type;
            this.data = data;
            this.background = background;
            this.backBackground = backBackground;
        }

        /**
         * Compares data only; type and backgrounds are ignored. data must be non-null, or equals
         * and hashCode throw.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            ListItem entry = (ListItem) o;
            return data.equals(entry.data);

        }

        @Override
        public int hashCode()
        {
            return data.hashCode();
        }
    }

    /**
     * Each instance computes its rows once, in prepareList, at construction. The friends and
     * requests lists are held by reference and handed to replacement adapters, so removals and
     * additions made here carry over.
     */
    class FriendsAdapter extends BaseAdapter
    {
        /**
         * Row kinds stored in ListItem.type; getView switches on them to pick a row builder.
         */
        private final int TYPE_FRIEND = 0;
        private final int TYPE_REUEST = 1;
        private final int TYPE_HEADER = 2;
        private final int TYPE_SHOW_REQUESTS = 3;

        private List<ListItem> data;

        private Api mApi;
        private AQuery mAq;
        private final AssetManager mContextAssets;

        /**
         * Request update time stored in preferences before this adapter was built; requests
         * updated after it count as new and are listed without expanding.
         */
        private long lastShowedTime = 0;

        private FragmentActivity mContext;

        List<Friend> friends;
        List<Friend> requests;

        /**
         * When true, every request is listed, followed by a hide row; when false, only new
         * requests are listed, plus a show row with a count if older ones exist.
         */
        private boolean requestsShowed = false;
        /**
         * Ids of friends whose accept call is pending. The set belongs to this adapter, so any
         * replacement adapter starts with it empty.
         */
        private Set<Long> mActionsInProgress = new HashSet<Long>();

        public FriendsAdapter(FragmentActivity context, List<Friend> friends, List<Friend> requests, boolean requestsShowed)
        {

            // The stored time is read before it is overwritten below. This adapter still compares
            // against the old value, while the next adapter built (by toggle, accept or delete)
            // reads the newest request's time and treats every current request as old.
            lastShowedTime = Prefs.getRequestsLastShowTime(context);

            if (requests != null && !requests.isEmpty())
            {
                // Stores the first request's update time, which is the newest when requests come
                // newest first, as the scan in prepareList expects.
                Prefs.putRequestLastShowTime(context, requests.get(0).getUpdated());
            }

            this.friends = friends;
            this.requests = requests;
            mContextAssets = context.getAssets();
            mContext = context;

            mAq = new AQuery(context);
            mApi = new Api(mAq);

            this.requestsShowed = requestsShowed;

            prepareList();

        }

        /**
         * Rebuilds data as an optional request section (header, request rows, toggle row) and then
         * an optional friends section (header, friend rows). Headers are added outside
         * setCorrectBackgrounds, so only the rows below them get rounded ends.
         */
        public void prepareList()
        {

            data = new ArrayList<ListItem>();

            if (requests != null && !requests.isEmpty())
            {

                // requests available
                data.add(new ListItem(TYPE_HEADER,
                        getString(R.string.friend_requests), R.drawable.transparent, 0));

                if (!requestsShowed)
                {

                    // Starts as the total and ends as the number of old requests shown on the
                    // toggle row.
                    int invCount = requests.size();

                    List<ListItem> items = new ArrayList<ListItem>();

                    boolean olds = false;

                    for (int i = 0; i < requests.size(); i++)
                    {

                        Friend friend = requests.get(i);

                        // The scan stops at the first request not newer than lastShowedTime and
                        // counts it and all after it as old. For example, times 50, 40, 30 with
                        // lastShowedTime 35 add the first two, stop at i = 2, and leave invCount =
                        // 3 - 2 = 1. If the first request is already old, the section holds only
                        // the header and a toggle row with the full count.
                        if (friend.getUpdated() <= lastShowedTime)
                        {
                            // old request, do not add to list
                            invCount -= i;
                            olds = true;
                            break;
                        }
                        else
                        {
                            items.add(new ListItem(TYPE_REUEST, friend,
                                    R.drawable.fg_profile_square,
                                    R.drawable.bg_profile_menu_rectangle));
                        }

                    }

                    // The show row is added only when at least one old request exists; with all
                    // requests new, the section has no toggle row.
                    if (olds)
                    {
                        // add show requests button
                        items.add(new ListItem(TYPE_SHOW_REQUESTS,
                                requestsShowed ? getString(R.string.hide_requests2) :
                                        getString(R.string.show_requests) + " ( " + invCount + " )", 0, 0));
                    }

                    // Each row's background is chosen only after its section is complete, since
                    // which rows are first and last is known only then.
                    data.addAll(setCorrectBackgrounds(items));

                }
                else
                {
                    // add show requests button
                    List<ListItem> items = new ArrayList<ListItem>();

                    // Expanded mode lists every request regardless of its update time.
                    for (Friend friend : requests)
                    {
                        // add all requests
                        items.add(new ListItem(TYPE_REUEST, friend,
                                R.drawable.fg_profile_square,
                                R.drawable.bg_profile_menu_rectangle));
                    }

                    // The hide row always ends the expanded section, so it always takes the bottom
                    // or single-row background.
                    items.add(new ListItem(TYPE_SHOW_REQUESTS,
                            getString(R.string.hide_requests2), 0, 0));

                    data.addAll(setCorrectBackgrounds(items));

                }

            }

            // The friends header is added only when there is at least one friend, so an empty
            // friends list adds no section at all.
            if (friends != null && !friends.isEmpty())
            {

                List<ListItem> items = new ArrayList<ListItem>(friends.size());

                data.add(new ListItem(TYPE_HEADER,
                        getString(R.string.friends2), R.drawable.transparent, 0));

                for (Friend friend : friends)
                {
                    // add all friends
                    items.add(new ListItem(TYPE_FRIEND, friend,
                            R.drawable.fg_profile_square,
                            R.drawable.bg_profile_menu_rectangle));
                }

                data.addAll(setCorrectBackgrounds(items));

            }

        }

        /**
         * Sets a section's rounded ends in place and returns the same list; null or empty input
         * comes back unchanged. A lone row gets the single-section pair. Otherwise the first row
         * gets the top pair and the last the bottom pair, and middle rows keep the square
         * drawables set when they were created. Because a toggle row is always last in its
         * section, its 0 placeholder is replaced here.
         */
        private List<ListItem> setCorrectBackgrounds(List<ListItem> items)
        {

            if (items != null && !items.isEmpty())
            {

                if (items.size() == 1)
                {
                    // set as "one item list" background
                    ListItem item = items.get(0);
                    item.background = R.drawable.bg_settings_section;
                    item.backBackground = R.drawable.bg_profile_menu_right;
                }
                else
                {
                    ListItem first = items.get(0);
                    ListItem last = items.get(items.size() - 1);

                    first.background = R.drawable.fg_profile_square_up;
                    first.backBackground = R.drawable.bg_profile_menu_up;
                    last.background = R.drawable.fg_profile_square_down;
                    last.backBackground = R.drawable.bg_profile_menu_down;

                }
            }

            return items;

        }

        /**
         * getViewTypeCount is not overridden, so a recycled convertView may come from a row of any
         * type; each row builder checks the view before reusing it.
         */
        @Override
        public int getItemViewType(int position)
        {
            return data.get(position).type;
        }

        @Override
        public int getCount()
        {
            // Guards the case where data has not been built yet.
            return data != null ? data.size() : 0;
        }


        @Override
        public ListItem getItem(int i)
        {
            return data.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        /**
         * data is cast to Friend for friend and request rows and to String for header and toggle
         * rows, matching how prepareList builds them. An unknown type returns convertView
         * unchanged, which may be null.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {

            ListItem item = getItem(i);

            switch (getItemViewType(i))
            {
                case TYPE_FRIEND:

                    return getFriendView(view, (Friend) item.data, item.background, item.backBackground, i);

                case TYPE_REUEST:

                    return getRequestView(view, (Friend) item.data, item.background, item.backBackground, i);

                case TYPE_HEADER:

                    return getHeaderView(view, (String) item.data);

                case TYPE_SHOW_REQUESTS:

                    return getShowRequestsView(view, (String) item.data, item.background);

            }

            return view;

        }

        private View getShowRequestsView(View convertView, String title, int background)
        {

            // A recycled view is reused only if it contains the toggle title, since it may have
            // come from a row of another kind.
            if (convertView == null || convertView.findViewById(R.id.show_requests_title) == null)
            {
                convertView = View.inflate(getActivity(), R.layout.friend_list_show_requests, null);
            }

            TextView requestTitle = (TextView) convertView.findViewById(R.id.show_requests_title);

            requestTitle.setText(title);

            // Toggling builds a new adapter over the same lists with requestsShowed flipped. That
            // constructor rereads the stored time, which this adapter's constructor already
            // advanced, so collapsing again after the first toggle shows no request as new.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    FriendsAdapter replacement = new FriendsAdapter(mContext, friends, requests, !requestsShowed);

                    mFriendsListView.setAdapter(replacement);

                    replacement.notifyDataSetInvalidated();

                }
            });

            // background was set by setCorrectBackgrounds, so the toggle row draws as its
            // section's bottom or only row.
            convertView.setBackgroundResource(background);

            return convertView;
        }

        private View getRequestView(View convertView, final Friend friend, final int background, final int backBackground,
                                    final int position)
        {

            final RequestViewHolder holder;

            // Reused only when the tag is a RequestViewHolder; any other recycled view is replaced
            // by a fresh inflate.
            if (convertView == null || !(convertView.getTag() instanceof RequestViewHolder))
            {

                convertView = View.inflate(mContext, R.layout.friend_request_list_item, null);

                holder = new RequestViewHolder();

                holder.badge = (ImageView) convertView.findViewById(R.id.friend_badge);
                holder.gender = (ImageView) convertView.findViewById(R.id.friend_gender);
                holder.name = (TextView) convertView.findViewById(R.id.friend_name);
                holder.status = (TextView) convertView.findViewById(R.id.friend_status);
                holder.action = (ImageView) convertView.findViewById(R.id.friend_action);
                holder.progress = convertView.findViewById(R.id.friend_progress);
                holder.background = convertView.findViewById(R.id.friend_item_front);
                holder.backBackground = convertView.findViewById(R.id.friend_item_back);
                holder.trash = (ImageView) convertView.findViewById(R.id.friend_trash);

                convertView.setTag(holder);

            }
            else
            {
                holder = (RequestViewHolder) convertView.getTag();
            }

            // The in-progress set is keyed by friend id, not by row. A row that is scrolled away
            // and back while its accept is pending still shows the spinner. Only the action and
            // progress visibility depend on that state.
            if (mActionsInProgress.contains(friend.getId()))
            {

                holder.action.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);

            }
            else
            {

                holder.action.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
            }

            // The badge asset is cars/<badge>.png, falling back to car_camonroad when the friend
            // has no badge. On an IOException the trace is printed and no image is set on this
            // binding.
            try
            {

                String friendBadge = friend.getBadge();

                final String file = "cars/" + (TextUtils.isEmpty(friendBadge) ? "car_camonroad" : friendBadge) + ".png";
                InputStream open = mContextAssets.open(file);
                Drawable d = Drawable.createFromStream(open, file);
                open.close();

                mAq.id(holder.badge).image(d);

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Listeners are set again on every binding because recycled views would otherwise keep
            // the friend captured by an earlier binding.
            holder.trash.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onRequestTrashClicked(v, friend, position);
                }
            });

            holder.background.setBackgroundResource(background);
            holder.backBackground.setBackgroundResource(backBackground);

            holder.status.setText(friend.getStatus());
            holder.name.setText(friend.getNickname());

            // A null gender sets no icon on this binding, so the view keeps its previous image; so
            // does any value outside the three cases.
            if (friend.getGender() != null)
            {
                switch (friend.getGender())
                {

                    case MALE:

                        holder.gender.setImageResource(R.drawable.ic_profile_male);
                        break;

                    case FEMALE:

                        holder.gender.setImageResource(R.drawable.ic_profile_female);
                        break;

                    case NOT_SET:

                        holder.gender.setImageResource(R.drawable.ic_profile_defualt);
                        break;

                }
            }

            // The friend is marked busy before the call, so a rebinding during the request keeps
            // showing the spinner.
            holder.action.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    holder.progress.setVisibility(View.VISIBLE);
                    holder.action.setVisibility(View.GONE);

                    mActionsInProgress.add(friend.getId());

                    mApi.acceptFriendship(friend.getFriendshipId(), new AjaxCallback<FriendResponse>()
                    {
                        @Override
                        public void callback(String url, FriendResponse response, AjaxStatus status)
                        {

                            // The id is cleared before the result is checked, so on failure
                            // notifyDataSetChanged rebinds the row with its action button visible
                            // again.
                            mActionsInProgress.remove(friend.getId());

                            // Failure is a null response, an error for which handleErrorWithToast
                            // returns true, or a response without a friend; none of these change
                            // the lists.
                            if (response == null || Api.handleErrorWithToast(mContext, status, response.getError())
                                    || response.getFriend() == null)
                            {
                                notifyDataSetChanged();
                                return;
                            }

                            // On success the local request object moves to the top of friends; the
                            // lists are shared, so the adapter built next shows it there.
                            requests.remove(friend);
                            friends.add(0, friend);

                            replaceAdapter();
                        }
                    });
                }
            });

            return convertView;

        }

        /**
         * Rebuilds rows from the current lists and keeps the expand state; the new adapter rereads
         * the stored request time and starts with no pending accepts.
         */
        private void replaceAdapter()
        {

            FriendsAdapter replacement = new FriendsAdapter(mContext, friends, requests, requestsShowed);

            mFriendsListView.setAdapter(replacement);

        }

        private View getHeaderView(View convertView, String title)
        {

            final HeaderViewHolder holder;

            // Reused only when the tag is a HeaderViewHolder.
            if (convertView == null || !(convertView.getTag() instanceof HeaderViewHolder))
            {

                convertView = View.inflate(getActivity(), R.layout.friend_list_title_item, null);

                holder = new HeaderViewHolder();

                holder.header = (TextView) convertView.findViewById(R.id.friend_list_title);

                convertView.setTag(holder);

            }
            else
            {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            holder.header.setText(title);

            return convertView;
        }

        private View getFriendView(View convertView, final Friend friend, final int background, final int backBackground,
                                   final int position)
        {

            final FriendViewHolder holder;

            // Reused only when the tag is a FriendViewHolder.
            if (convertView == null || !(convertView.getTag() instanceof FriendViewHolder))
            {

                convertView = View.inflate(getActivity(), R.layout.friend_list_item, null);

                holder = new FriendViewHolder();

                holder.badge = (ImageView) convertView.findViewById(R.id.friend_badge);
                holder.gender = (ImageView) convertView.findViewById(R.id.friend_gender);
                holder.name = (TextView) convertView.findViewById(R.id.friend_name);
                holder.status = (TextView) convertView.findViewById(R.id.friend_status);
                holder.background = convertView.findViewById(R.id.friend_item_front);
                holder.backBackground = convertView.findViewById(R.id.friend_item_back);
                holder.trash = (ImageView) convertView.findViewById(R.id.friend_trash);
                holder.share = (ImageView) convertView.findViewById(R.id.friend_share);

                convertView.setTag(holder);

            }
            else
            {
                holder = (FriendViewHolder) convertView.getTag();
            }

            // Set again on each binding so the listener refers to this binding's friend.
            holder.trash.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onFriendTrashClicked(v, friend, position);
                }
            });

            holder.name.setText(friend.getNickname());
            holder.status.setText(friend.getStatus());

            // Opens a one-entry menu for sending the current route's destination to this friend.
            holder.share.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {

                    QuickAction quickAction = new QuickAction(getActivity(), 1);
                    ActionItem item = new ActionItem(0, getString(R.string.send_route), getResources().getDrawable(R.drawable.button_friends_share_way));
                    // The entry's enabled state is fixed when the menu opens, from whether a route
                    // is calculated at that moment.
                    item.setEnabled(((MyApplication) getActivity().getApplication()).getRoutingHelper().isRouteCalculated());
                    quickAction.addActionItem(item);
                    quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
                    {

                        @Override
                        public void onItemClick(QuickAction quickAction, int pos, int actionId)
                        {

                            // 0 is the id of the only entry added, the send-route item.
                            switch (actionId)
                            {

                                case 0:

                                    CORRoutingHelper routingHelper = ((MyApplication) getActivity().getApplication()).getRoutingHelper();

                                    // Checked again because the route can change while the menu is
                                    // open.
                                    if (!routingHelper.isRouteCalculated())
                                    {
                                        return;
                                    }

                                    long userId = friend.getId();
                                    String points = routingHelper.getEndLocationsName();


                                    Point endPoint = routingHelper.getEndLocation();

                                    Badge badge = Badge.CommonBadgesCreator.createDestinationBadge();

                                    // A missing end point ends the action without any message.
                                    if (endPoint == null) return;

                                    // Sends the friend's numeric id as a string, with the current
                                    // user's name, the destination point, its name and a
                                    // destination badge.
                                    mApi.sendFinishPointToUser(String.valueOf(userId), Prefs.getUserName(getActivity()),
                                            endPoint, points, badge, new AjaxCallback<JustResponse>()
                                            {
                                                @Override
                                                public void callback(String url, JustResponse response, AjaxStatus status)
                                                {

                                                    // The reply can arrive after the fragment is
                                                    // detached; getActivity() is then null and the
                                                    // result is dropped.
                                                    FragmentActivity activity = getActivity();

                                                    if (activity == null) return;

                                                    int textRes;
                                                    // Success needs a non-null response with no error; a
                                                    // null response counts as failure.
                                                    if (response != null && response.getError() == null) {
                                                        textRes = R.string.route_sent;
                                                    }
                                                    else {
                                                        textRes = R.string.error_occured;
                                                    }

                                                    Toast.makeText(activity, getString(textRes), Toast.LENGTH_SHORT).show();

                                                }
                                            });

                                    break;
                            }

                        }
                    });

                    quickAction.show(view);

                }
            });

            holder.background.setBackgroundResource(background);
            holder.backBackground.setBackgroundResource(backBackground);


            try
            {
                String friendBadge = friend.getBadge();
                final String file = "cars/" + (TextUtils.isEmpty(friendBadge) ? "car_camonroad" : friendBadge) + ".png";
                InputStream open = mContextAssets.open(file);
                Drawable d = Drawable.createFromStream(open, file);
                open.close();

                mAq.id(holder.badge).image(d);

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (friend.getGender() != null)
            {
                switch (friend.getGender())
                {

                    case MALE:

                        holder.gender.setImageResource(R.drawable.ic_profile_male);
                        break;

                    case FEMALE:

                        holder.gender.setImageResource(R.drawable.ic_profile_female);
                        break;

                    case NOT_SET:

                        holder.gender.setImageResource(R.drawable.ic_profile_defualt);
                        break;

                }
            }

            return convertView;

        }

        /**
         * Request deletion has no confirmation step. The spinner dialog is built non-cancelable,
         * with no dismissal by back press or outside touch, and is handed to removeFriendship with
         * the call.
         */
        private void onRequestTrashClicked(View anchorView, final Friend friend, final int position)
        {

            ProgressDialog progress = new ProgressDialog(getActivity());

            progress.setCancelable(false);
            progress.setInverseBackgroundForced(false);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getString(R.string.deleting));

            mApi.removeFriendship(friend.getFriendshipId(), progress, new AjaxCallback<FriendResponse>()
            {

                @Override
                public void callback(String url, FriendResponse response, AjaxStatus status)
                {

                    // A null response leaves the request in the list and shows nothing.
                    if (response == null)
                    {
                        return;
                    }

                    AuthError error = response.getError();

                    // Parsed as (error is RECORD_NOT_EXISTS) || (handleErrorWithToast returns
                    // false). A request already gone on the server is removed locally without
                    // calling handleErrorWithToast, so without its toast. Any error for which
                    // handleErrorWithToast returns true leaves the lists unchanged.
                    if (error != null && error.getCode().equals(
                            ErrorCode.RECORD_NOT_EXISTS) || !Api.handleErrorWithToast(
                            getActivity(), status, response.getError()))
                    {
                        requests.remove(friend);
                        replaceAdapter();
                    }

                }
            });

        }

        /**
         * Unlike requests, friends are deleted only after the user confirms in a dialog.
         */
        private void onFriendTrashClicked(View anchorView, final Friend friend, final int position)
        {

            final AlertDialog dialog = new AlertDialog();

            dialog.setMessage(getActivity().getString(R.string.delete_friends));

            dialog.setOnOkClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // Built on the OK click so the spinner appears only once the user has
                    // confirmed.
                    ProgressDialog progress = new ProgressDialog(getActivity());

                    progress.setCancelable(false);
                    progress.setInverseBackgroundForced(false);
                    progress.setCanceledOnTouchOutside(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.setMessage(getString(R.string.deleting));

                    mApi.removeFriendship(friend.getFriendshipId(), progress, new AjaxCallback<FriendResponse>()
                    {

                        @Override
                        public void callback(String url, FriendResponse response, AjaxStatus status)
                        {

                            // A null response leaves the friend in the list and shows nothing.
                            if (response == null)
                            {
                                return;
                            }

                            AuthError error = response.getError();

                            // Same rule as for requests: a friendship already missing on the
                            // server is dropped locally, and any error for which
                            // handleErrorWithToast returns true keeps the friend.
                            if (error != null && error.getCode().equals(
                                    ErrorCode.RECORD_NOT_EXISTS) || !Api.handleErrorWithToast(
                                    getActivity(), status, response.getError()))
                            {

                                // Removed from the shared list first so the adapter built next no
                                // longer contains this friend.
                                friends.remove(friend);

                                replaceAdapter();

                            }

                        }
                    });
                }
            });

            // The cancel listener is empty, so cancelling changes neither the lists nor the rows.
            dialog.setOnCancelClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                }
            });

            // Shown through the child fragment manager under the tag delete_friend.
            AlertDialog.showMe(getChildFragmentManager(), dialog, "delete_friend");
        }

        /**
         * Removes only the flattened row: friends and requests keep the entry, so the next
         * prepareList brings it back, and the list is not notified here.
         */
        public void remove(int i)
        {
            data.remove(i);
        }

    }
}
