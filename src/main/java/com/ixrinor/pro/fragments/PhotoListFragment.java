/*
 * Shows locally stored photos in a swipeable list of date headers and photo rows, with
 * pull-to-refresh, sharing, a route map for geotagged photos, and deletion of single photos or a
 * whole date section. Each page is loaded by the adapter's loadData. It starts a support Loader
 * under a fresh id, passing a LoadPhotoRequest the page offset and the timestamp of the last photo
 * received. onLoadFinished hands the result to addDownloadedData, which purges database entries
 * whose files are gone, drops a repeated date header and then appends the rows. The isRefreshing
 * flag, the loader id counter and the list rows survive recreation through the saved-state bundle.
 * An event-bus subscriber, registered for the life of the view, clears and reloads the list when
 * the storage directory changes.
 */
package com.ixrinor.pro.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.RouteMapActivity;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.data.apiresponses.PublicVideoResponse;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.list.EndlessListAdapterAjax;
import com.ixrinor.pro.list.HeaderListItem;
import com.ixrinor.pro.list.ListItem;
import com.ixrinor.pro.list.PhotoListItem;
import com.ixrinor.pro.utils.Utils;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

public class PhotoListFragment extends LoadeableFragment {
    private static final String TAG = PhotoListFragment.class.getCanonicalName();
    private static final String TAG_DELETE_DIALOG = "delete_dialog";
    private static final String DIALOG_DELETE_PHOTO_SEGMENT = "delete_photo_segment";

    /**
     * Bundle keys written in onSaveInstanceState and read back in restoreState and, for the list
     * rows, in onCreateView.
     */
    private static final String SAVE_PHOTO_LIST = "save_photo_list";
    private static final String SAVE_PHOTO_TIMESTAMP = "save_photo_timestamp";
    private static final String SAVE_ASYNC_TASK_ID = "save_async_task_id";
    private static final String SAVE_IS_REFRESHING = "save_refreshing";
    private SwipeListView mList;
    private PhotoAdapter mAdapter;
    private LinearLayout mListHeader;
    private String lastPhotoTimestamp = "0";
    private SwipeRefreshLayout mRefreshLayout;
    private PhotoDirChangedListener mDirChangedListener = new PhotoDirChangedListener();
    /**
     * Loader id counter. loadData uses the current value and then increments it. initLoader hands
     * back an existing loader when its id is already known, so a fresh id makes each request build
     * a new LoadPhotoRequest with its own parameters.
     */
    private int asynTaskId = 0;
    /**
     * Set by a pull-to-refresh and cleared in onLoadFinished. While set, a second refresh and
     * onRetry are ignored, and the next finished load clears the old rows before adding new ones.
     */
    private boolean isRefreshing = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Relies on mAdapter having been created in onCreateView.
        mAdapter.saveInstanceState(SAVE_PHOTO_LIST, outState);
        outState.putString(SAVE_PHOTO_TIMESTAMP, lastPhotoTimestamp);
        outState.putInt(SAVE_ASYNC_TASK_ID, asynTaskId);
        outState.putBoolean(SAVE_IS_REFRESHING, isRefreshing);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is null until the first onCreateView. Redrawing rebinds the visible rows, and
        // getItemView checks again that each photo file still exists.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The segment-delete dialog is tagged DIALOG_DELETE_PHOTO_SEGMENT, and its OK listener
        // holds a row position of the adapter that opened it.
        AlertDialog.checkExistAndRemove(getActivity(), TAG);
        AlertDialog.checkExistAndRemove(getActivity(), DIALOG_DELETE_PHOTO_SEGMENT);
        // Must run before initScreen and the pending-refresh check further down, which both read
        // the restored fields.
        restoreState(savedInstanceState);

        View v = inflater.inflate(R.layout.photo_list, null);
        initLoad(v);

        mRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.progress_1, R.color.progress_2, R.color.progress_3, R.color.progress_4);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores a swipe while an earlier refresh is still loading. onLoadFinished clears
                // the flag.
                if (isRefreshing)
                    return;
                else
                    isRefreshing = true;

                mRefreshLayout.setRefreshing(true);
                mAdapter.loadNewData();
            }
        });

        // The header view is added before setAdapter, the order ListView requires on older
        // platform versions.
        mListHeader = (LinearLayout) inflater.inflate(R.layout.linear_layout, null);
        mList = (SwipeListView) v.findViewById(R.id.screen_content);
        mList.addHeaderView(mListHeader);

        // On a second pass through onCreateView, the adapter kept by this fragment instance is
        // reused with its rows.
        if (mAdapter == null) {
            mAdapter = new PhotoAdapter(getActivity());
        }

        // Puts the saved rows back so that initScreen sees a non-empty adapter and shows them
        // without loading.
        if (savedInstanceState != null) {
            mAdapter.setState(SAVE_PHOTO_LIST, savedInstanceState);
        }

        mList.setCacheColorHint(0);
        mList.setDividerHeight(0);
        mList.setDivider(null);
        mList.setAdapter(mAdapter);
        mList.setSwipeCloseAllItemsWhenMoveList(true);

        DisplayMetrics metrics = new DisplayMetrics();
        //noinspection deprecation
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // The offset is the screen width minus a dimension. For example, a 1080 px screen and a
        // 200 px dimension give 880 px.
        mList.setOffsetLeft(screenWidth - getResources().getDimensionPixelSize(R.dimen.video_list_item_back_offset));

        mList.setSwipeListViewListener(new SwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            // Closes any other open row first, so at most one row shows its back view at a time.
            @Override
            public void onClickFrontView(int position) {
                mList.closeOpenedItems();
                mList.openAnimate(position);
            }

            @Override
            public void onClickBackView(int position) {
                mList.closeAnimate(position);
            }

            // The positions arrive sorted from highest to lowest. Removing the higher ones first
            // keeps the lower indexes pointing at the same rows.
            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    mAdapter.remove(position);
                }

                mAdapter.notifyDataSetChanged();
                if (mAdapter.isEmpty())
                    showEmptyMessage();
            }

            @Override
            public int onChangeSwipeMode(int position) {
                return 0;
            }

            @Override
            public void onChoiceChanged(int position, boolean selected) {
            }

            @Override
            public void onChoiceStarted() {
            }

            @Override
            public void onChoiceEnded() {
            }

            @Override
            public void onFirstListItem() {
            }

            @Override
            public void onLastListItem() {
            }
        });

        // An empty adapter gets a progress view and a delayed first load; otherwise the restored
        // rows are shown at once.
        initScreen();

        // Restarts a refresh that was still pending when state was saved. An empty adapter is
        // skipped because initScreen already starts a load for it. Posting defers the start until
        // after the view is attached, and isAdded skips it if the fragment has been removed by
        // then.
        if (savedInstanceState != null && isRefreshing && !mAdapter.isEmpty()) {
            mRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        mRefreshLayout.setRefreshing(true);
                        mAdapter.loadNewData();
                    }
                }
            });
        }

        // Paired with the unregister in onDestroyView, so each created view holds exactly one
        // subscription.
        MyApplication.registerEventBus(mDirChangedListener);

        return v;
    }

    /**
     * Each field is read only when its key is present; otherwise it keeps its current value, which
     * is the default for a new instance.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_PHOTO_TIMESTAMP)) {
            lastPhotoTimestamp = savedInstanceState.getString(SAVE_PHOTO_TIMESTAMP);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_ASYNC_TASK_ID)) {
            asynTaskId = savedInstanceState.getInt(SAVE_ASYNC_TASK_ID);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_IS_REFRESHING)) {
            isRefreshing = savedInstanceState.getBoolean(SAVE_IS_REFRESHING);
        }
    }

    @Override
    public void onDestroyView() {
        MyApplication.unregisterEventBus(mDirChangedListener);
        super.onDestroyView();
    }

    @Override
    protected void onRetry() {
        // A running pull-to-refresh will repopulate the list, so a retry would only start a
        // second, overlapping load.
        if (isRefreshing) {
            return;
        }

        showProgress();
        mAdapter.loadNewData();
    }

    private void initScreen() {
        // The first load starts 2000 ms after the progress view appears and is skipped if the
        // fragment is no longer added. The local handler holds only this runnable, and the
        // runnable clears that handler after running.
        if (mAdapter.isEmpty()) {
            showProgress();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        mAdapter.loadNewData();
                    }

                    handler.removeCallbacksAndMessages(null);
                }
            }, 2000);
        } else {
            showContent();
        }
    }

    private void sendVideoToBluetooth(String file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        File fileIn = new File(file);
        shareIntent.setType("video/*");
        shareIntent.setPackage("com.android.bluetooth");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.video_from_camonroad));
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileIn));
        startActivity(Intent.createChooser(shareIntent, "Share file"));
    }

    /**
     * Api.publicAccess receives the spinner dialog and returns a public URL for the video. A null
     * response does nothing. If handleErrorWithToast reports an error, the method stops there.
     * Otherwise a mailto: composer opens with the URL as the body.
     */
    private void sendVideoToEmail(String video) {
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setInverseBackgroundForced(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.sending));

        Api api = new Api(new AQuery(getActivity()));
        api.publicAccess(video, progress, new AjaxCallback<PublicVideoResponse>() {
            @Override
            public void callback(String url, PublicVideoResponse object, AjaxStatus status) {
                if (object != null) {
                    if (Api.handleErrorWithToast(getActivity(), status, object.getError())) {
                        return;
                    }
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.video_from_camonroad));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, object.getPublicUrl());
                    getActivity().startActivity(emailIntent);
                }
            }
        });
    }

    /**
     * Stored in the row's tag, so a recycled row reuses its looked-up child views instead of
     * calling findViewById again.
     */
    private static class ViewHolder {
        TextView date;
        ImageView preview;
        ImageButton share;
        ImageButton map;
        TextView time;
        ImageButton trash;
        View container;
    }

    private static class HeaderViewHolder {
        TextView title;
        View trash;
    }

    /**
     * Wraps one ActionItem together with a flag marking it as a sub-action.
     */
    private static class ActionItemContainer {
        private boolean mIsSubAction;
        private final ActionItem mAction;

        private ActionItemContainer(ActionItem action) {
            mAction = action;
        }

        public ActionItem getQa() {
            return mAction;
        }

        public void setSubAction(boolean isSubAction) {
            mIsSubAction = isSubAction;
        }

        public boolean isSubAction() {
            return mIsSubAction;
        }
    }

    /**
     * Holds a single mData list mixing HeaderListItem and PhotoListItem rows, where each header is
     * followed by its photos. Paging is driven by the base class, which calls loadData and
     * receives the results through addDownloadedData.
     */
    class PhotoAdapter extends EndlessListAdapterAjax<ListItem> {
        private static final int TYPE_SECTION_HEADER = 0;
        private static final int TYPE_LIST_ITEM = 1;
        private final float ROUND_RADIUS = 10f;
        private AQuery mAq;
        private Context mContext;
        private Api mApi;
        /**
         * Holds the timestamp of the last photo row received, which is passed to the next loader.
         * loadNewData resets it to Long.MAX_VALUE before a reload.
         */
        private long lastLocalTimestamp = Long.MAX_VALUE;
        private final int imageWidth;
        private Bitmap mPlaceHolder;
        private Bitmap mImageOnFail;

        public PhotoAdapter(Context context) {
            super(context);

            mAq = new AQuery(context);
            mApi = new Api(mAq);
            mContext = context;
            imageWidth = (int) context.getResources().getDimension(R.dimen.video_preview_width);

            mPlaceHolder = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_video_preview_placeholder);
            mImageOnFail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_video_preview_onfail);
        }

        @Override
        public void loadNewData() {
            lastLocalTimestamp = Long.MAX_VALUE;
            super.loadNewData();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the base class's list-item type is split into section header (0) and photo (1);
            // any other type from the base class passes through unchanged.
            int t = super.getItemViewType(position);
            if (t == TYPE_LIST_ITEM) {
                if (getItem(position).isHeader()) {
                    return TYPE_SECTION_HEADER;
                } else {
                    return TYPE_LIST_ITEM;
                }
            } else {
                return t;
            }
        }

        public ArrayList<ListItem> getData() {
            return mData;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType can return: the two types here plus the base
            // class's other type.
            return 3;
        }

        @Override
        protected View getItemView(final int position, View convertView, ViewGroup parent) {
            View v;

            // Header rows are built separately and disabled, so they do not act as clickable list
            // entries.
            if (getItemViewType(position) == TYPE_SECTION_HEADER) {
                v = getHeaderView(position, convertView, parent);
                v.setClickable(false);
                v.setEnabled(false);
                return v;
            }

            ViewHolder viewHolder;
            if (convertView == null) {
                v = mInflater.inflate(R.layout.photo_list_item, null);
                viewHolder = new ViewHolder();

                viewHolder.date = (TextView) v.findViewById(R.id.photo_date);
                viewHolder.map = (ImageButton) v.findViewById(R.id.photo_map);
                viewHolder.share = (ImageButton) v.findViewById(R.id.photo_share);
                viewHolder.preview = (ImageView) v.findViewById(R.id.photo_preview);
                viewHolder.time = (TextView) v.findViewById(R.id.photo_time);
                viewHolder.trash = (ImageButton) v.findViewById(R.id.photo_trash);

                viewHolder.container = v.findViewById(R.id.photo_item_front);

                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (ViewHolder) v.getTag();
            }

            // Re-targets the shared AQuery at this row so that the aq.id lookups below resolve
            // inside it.
            AQuery aq = mAq.recycle(v);

            final PhotoListItem listItem = (PhotoListItem) getItem(position);
            final Photo photo = listItem.getPhoto();

            // A row without a photo is returned as it is, with no data bound.
            if (photo != null) {
                String photoPath = photo.getPhoto();
                // A row whose file no longer exists is not shown. It goes straight to deletePhoto,
                // which removes its record and its row.
                if (Utils.hasFile(photoPath)) {
                    viewHolder.preview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPlayClicked(v, listItem);
                        }
                    });
                    aq.id(viewHolder.time).text(photo.getTime());

                    ImageView iv = aq.id(viewHolder.preview).getImageView();
                    // Loads a preview of width imageWidth, with mPlaceHolder shown meanwhile. The
                    // callback shows mImageOnFail when no bitmap arrived and rotates the view by
                    // the photo's orientation.
                    mApi.image(iv, photo.getPhoto(), true, true, imageWidth,
                            R.drawable.img_video_preview_onfail, mPlaceHolder, 0, new BitmapAjaxCallback() {
                                @Override
                                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                    new AQuery(iv).image(bm == null ? mImageOnFail : bm);
                                    iv.requestFocus();

                                    iv.setRotation(photo.getOrientation());
                                }
                            });

                    aq.id(viewHolder.date).text(photo.getDate());

                    viewHolder.trash.setEnabled(true);
                    viewHolder.trash.setClickable(true);

                    if (photo.hasGeopoints()) {
                        aq.id(viewHolder.map).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, RouteMapActivity.class);
                                // The position was captured when the row was bound, so the row
                                // there is checked again at click time because the list may have
                                // changed since.
                                if (!mData.get(position).isHeader()) {
                                    PhotoListItem listItem = (PhotoListItem) mData.get(position);
                                    if (photo.hasGeopoints()) {
                                        // Content type 1, together with the Photo extra, tells
                                        // RouteMapActivity what to display.
                                        intent.putExtra(RouteMapActivity.PARAM_TYPE_CONTENT, 1);
                                        intent.putExtra(RouteMapActivity.PARAM_PHOTO, listItem.getPhoto());
                                        mContext.startActivity(intent);
                                    }
                                }
                            }
                        }).enabled(true).clickable(true);
                    } else {
                        aq.id(viewHolder.map).enabled(false).clickable(false);
                    }

                    aq.id(viewHolder.trash).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is passed on, so the delete path can act on this row of
                            // the list.
                            onTrashClicked(v, listItem, position);
                        }
                    });

                    final ViewHolder holder = viewHolder;
                    aq.id(viewHolder.share).clicked(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onShareClicked(holder, v, listItem);
                        }
                    });
                } else {
                    // This runs while the row is being bound, so the list changes during drawing.
                    deletePhoto(v, photo, position, listItem);
                }
            }

            return v;
        }

        private void onShareClicked(final ViewHolder holder, View view, PhotoListItem listItem) {
            // Shares the local image file through a chooser titled with the share_local string.
            final File file = new File(listItem.getPhoto().getPhoto());
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(intent, getString(R.string.share_local)));
        }

        private void onTrashClicked(View view, final PhotoListItem listItem, int position) {
            deletePhoto(view, listItem.getPhoto(), position, listItem);
        }

        private void onPlayClicked(View view, PhotoListItem listItem) {
            Utils.openPhoto(listItem.getPhoto().getPhoto(), getActivity());
        }

        /**
         * Header rows show the date title. The trash button asks for confirmation and, on OK,
         * deletes every photo under that header.
         */
        public View getHeaderView(final int position, View convertView, ViewGroup parent) {
            HeaderViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.video_list_header, null);
                viewHolder = new HeaderViewHolder();

                viewHolder.title = (TextView) convertView.findViewById(R.id.video_header);
                viewHolder.trash = convertView.findViewById(R.id.trash);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HeaderViewHolder) convertView.getTag();
            }

            AQuery aq = mAq.recycle(convertView);
            final HeaderListItem item = (HeaderListItem) getItem(position);

            aq.id(viewHolder.title).text(item.getTitle());

            aq.id(viewHolder.trash).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dlg = new AlertDialog();
                    // The message is the confirmation prompt, a space, the header title and a
                    // question mark.
                    String m = getString(R.string.are_you_sure_delete_photo_for_date) + " " + item.getTitle();
                    dlg.setMessage(m + "?");
                    dlg.setOkButtonText(getString(R.string.yes));
                    dlg.setOnOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deletePhotoSegment(position);
                        }
                    });
                    dlg.setOnNoClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    AlertDialog.showMeNotExecute(getActivity().getSupportFragmentManager(), dlg, DIALOG_DELETE_PHOTO_SEGMENT);
                }
            });

            return convertView;
        }

        /**
         * Finds the photo rows belonging to a header by scanning forward from the row after it
         * until the first non-photo row. For example, with a header at 3, photos at 4, 5 and 6 and
         * the next header at 7, the scan stops at 7 and is stepped back to 6, so rows 6, 5 and 4
         * are deleted in that order.
         */
        private void deletePhotoSegment(final int headerPosition) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setInverseBackgroundForced(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.deleting));
            progressDialog.show();

            // File and database deletion run on a worker thread. The list edits,
            // notifyDataSetChanged and dismissing the dialog are posted back to the UI thread, and
            // only if the fragment still has an activity.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new Api(new AQuery(getActivity())).async = false;

                    int headerId = headerPosition;
                    // The count and the rows are read on the worker thread, so the list must not
                    // change until the posted UI work below has run.
                    int count = getCount();
                    int firstTrackItemPositon = headerId + 1;
                    int lastTrackItemPosition = firstTrackItemPositon;
                    while (lastTrackItemPosition < count) {
                        Object item = getItem(lastTrackItemPosition);
                        if (!(item instanceof PhotoListItem))
                            break;

                        lastTrackItemPosition++;
                    }

                    lastTrackItemPosition--;

                    for (int i = lastTrackItemPosition; i >= firstTrackItemPositon; i--) {
                        ListItem item = getItem(i);
                        Utils.deletePhoto(getActivity(), ((PhotoListItem) item).getPhoto());
                    }

                    final int lastPosition = lastTrackItemPosition;
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Removal runs from the highest index down so that lower indexes
                                // stay valid. remove(i, false) defers redrawing to the single
                                // notifyDataSetChanged below, and remove drops the header once its
                                // last photo is gone.
                                for (int i = lastPosition; i >= firstTrackItemPositon; i--) {
                                    ((PhotoListItem) getItem(i)).removePhoto();
                                    remove(i, false);
                                }
                                notifyDataSetChanged();
                                if (mAdapter.isEmpty())
                                    showEmptyMessage();

                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Storage and database deletion run on a background thread. On the calling thread, the
         * row's photo is cleared, the list is redrawn, and the row view and position are handed to
         * Utils.invokeTouchListener on the list.
         */
        private void deletePhoto(View view, final Photo photo, int position, ListItem item) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Utils.deletePhoto(getActivity(), photo);
                }
            }).start();

            if (item instanceof PhotoListItem) {
                PhotoListItem photoItem = (PhotoListItem) item;
                photoItem.removePhoto();
                notifyDataSetChanged();
                Utils.invokeTouchListener(mList, view, position);
            }
        }

        @Override
        protected void loadData(long loadFrom, int offset) {
            // The base class supplies loadFrom, which becomes the loader offset, together with the
            // current lastLocalTimestamp. forceLoad starts loading at once instead of waiting for
            // the loader to start.
            getLoaderManager().initLoader(asynTaskId++, null, new PhotoLoadListener(loadFrom, lastLocalTimestamp)).forceLoad();
        }

        @Override
        protected void addDownloadedData(List<ListItem> data, boolean isAppending) {
            // The empty message is shown only when this batch has no rows and nothing is listed
            // yet.
            if ((data == null || data.size() == 0) && (mData == null || mData.isEmpty())) {
                showEmptyMessage();
            }

            // A photo row whose file is missing has its database record deleted. If any such row
            // is found, the whole batch is dropped and the list is cleared and reloaded, so it is
            // rebuilt from the corrected database.
            boolean isReloadData = false;
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    if (!(data.get(i) instanceof PhotoListItem))
                        continue;

                    if (!Utils.hasFile(((PhotoListItem) data.get(i)).getPhoto().getPhoto())) {
                        Utils.deletePhotoDB(getActivity(), ((PhotoListItem) data.get(i)).getPhoto());
                        isReloadData = true;
                    }
                }
            }

            if (isReloadData) {
                mAdapter.clear();
                mAdapter.loadNewData();
            } else if (data != null) {
                // The dedup applies only when both lists are non-empty and the batch starts with a
                // header.
                if (mData != null && mData.size() != 0 && !data.isEmpty()) {
                    ListItem item = data.get(0);
                    if (item.isHeader()) {
                        // drop the incoming first header if it repeats the last header already in the list
                        for (int i = (mData.size() - 1); i >= 0; i--) {
                            ListItem tmp = mData.get(i);
                            if (tmp.isHeader()) {
                                if (tmp.equals(item)) {
                                    data.remove(0);
                                    break;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }

                // After this loop, lastLocalTimestamp holds the timestamp of the last photo row in
                // the batch, which the next page request uses.
                for (int i = 0; i < data.size(); i++) {
                    ListItem listItem = data.get(i);
                    if (!listItem.isHeader()) {
                        PhotoListItem item = (PhotoListItem) listItem;
                        lastLocalTimestamp = item.getPhoto().getTimestamp();
                    }
                }

                super.addDownloadedData(data, isAppending);
                // Shown only when a batch was accepted. After a reload, showContent comes from the
                // next finished load.
                showContent();
            }
        }

        @Override
        protected long getId(int index) {
            return getItemId(index);
        }

        @Override
        public long getItemId(int position) {
            // A missing row reports -1 as its id.
            if (getItem(position) == null)
                return -1;

            return getItem(position).getId();
        }

        @Override
        protected void cacheData(List<ListItem> data) {
        }

        public void remove(int index) {
            remove(index, true);
        }

        /**
         * Index 0, a header, and index equal to the size are not removed. After a row is removed,
         * the header before it is also removed when the list has one entry, when the removed row
         * was the last one, or when the next row is a header. For example, removing row 1 from
         * [H1, A, H2, B] leaves [H1, H2, B], and H1 is then removed, giving [H2, B].
         */
        public void remove(int index, boolean doNotiffy) {
            try {
                if (index != 0 && index != mData.size()) {
                    mData.remove(index);
                    if (mData.get(index - 1).isHeader()) {
                        if (getCount() == 1 || (mData.get(index - 1).isHeader() && getCount() == index) || mData.get(index).isHeader()) {
                            mData.remove(index - 1);
                        }
                    }
                }
            } catch (Exception e) {

            }

            if (doNotiffy)
                notifyDataSetChanged();
        }

        /**
         * Collects the photos of all non-header rows, in list order.
         */
        public ArrayList<Photo> getPhoto() {
            ArrayList<Photo> res = new ArrayList<Photo>();
            for (ListItem item : mData) {
                if (item.isHeader())
                    continue;

                res.add(((PhotoListItem) item).getPhoto());
            }

            return res;
        }

        /**
         * Empties the rows without redrawing; callers follow with a load or an initScreen.
         */
        public void clear() {
            mData.clear();
        }
    }

    /**
     * Subscribed through the event bus while the view exists. When the storage directory changes,
     * the rows are cleared and initScreen shows progress and loads from scratch.
     */
    final class PhotoDirChangedListener {
        @Subscribe
        public void onEvent(Events.StoreDirectoryChanged event) {
            if (mAdapter != null) {
                mAdapter.clear();
                initScreen();
            }
        }
    }

    /**
     * Carries the offset and timestamp for one load into the LoadPhotoRequest it creates.
     */
    final class PhotoLoadListener implements LoaderManager.LoaderCallbacks<LoadPhotoRequest.PhotoContainer> {
        private long offset;
        private long lastLocalTimestamp;

        PhotoLoadListener(long offset, long timestamp) {
            this.offset = offset;
            lastLocalTimestamp = timestamp;
        }

        @Override
        public Loader<LoadPhotoRequest.PhotoContainer> onCreateLoader(int id, Bundle args) {
            return new LoadPhotoRequest(PhotoListFragment.this.getActivity(), offset, lastLocalTimestamp);
        }

        @Override
        public void onLoadFinished(Loader<LoadPhotoRequest.PhotoContainer> loader, LoadPhotoRequest.PhotoContainer data) {
            // During a refresh, the old rows are cleared only now, so they stay visible until
            // their replacement has arrived.
            if (isRefreshing) {
                isRefreshing = false;
                mAdapter.clear();
            }

            if (data != null) {
                mAdapter.addDownloadedData(data.photo, false);
            }

            // Stops the refresh indicator after every load, whether or not data arrived.
            mRefreshLayout.setRefreshing(false);
            if (mAdapter.isEmpty())
                showEmptyMessage();

            // Each page uses a new loader id, so the finished loader is destroyed rather than kept
            // for reuse.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<LoadPhotoRequest.PhotoContainer> loader) {
        }
    }
}
