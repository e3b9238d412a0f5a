/*
 * Shows a swipeable list of videos grouped under date header rows, where each row can hold a local
 * copy from the SD database, a cloud copy, or both. Pages are fetched through LoaderManager
 * loaders whose results VideoAdapter merges into its rows; pull-to-refresh and event-bus events
 * clear the rows and reload them. Each row has controls to play, share, map, protect and delete
 * its videos. A protection change on a cloud copy goes out as a RoboSpice request and is kept in a
 * pending list that survives state loss and is re-sent in onStart. Upload progress reaches rows
 * through a map of per-row listeners keyed by video GUID, fed by an event-bus subscriber.
 */
package com.ixrinor.pro.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.RouteMapActivity;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.BaseVideo;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.Video;
import com.ixrinor.pro.data.VideoLockState;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.data.apiresponses.PublicVideoResponse;
import com.ixrinor.pro.data.errors.ErrorCode;
import com.ixrinor.pro.data.errors.JustError;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.VideoSDDAO;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.asyncloader.VideoThumbnailsLoader;
import com.ixrinor.pro.list.EndlessListAdapterAjax;
import com.ixrinor.pro.list.HeaderListItem;
import com.ixrinor.pro.list.ListItem;
import com.ixrinor.pro.list.VideoListItem;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.services.CachingSpiceService;
import com.ixrinor.pro.services.VideoResponseHolder;
import com.ixrinor.pro.utils.DirNotCreatedException;
import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.ProgressbarAnimation;
import com.ixrinor.pro.utils.Utils;
import com.ixrinor.pro.videouploader.VideoUploadService;
import com.ixrinor.pro.widget.BannerView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Uses the inherited initLoad, showProgress, showContent and showEmptyMessage calls to switch
 * between the loading, content and empty states, and overrides onRetry to start a fresh load.
 */
public class CloudVideoListFragment extends LoadeableFragment {

    /**
     * Bundle keys: onSaveInstanceState writes the adapter rows, paging timestamp, pending lock
     * changes, loader id counter and refresh flag under them, and restoreState and onCreateView
     * read them back.
     */
    private static final String SAVE_VIDEO_LIST = "save_video_list";
    /**
     * Also used as a dialog tag: onCreateView removes any dialog left under this tag before the
     * view is rebuilt.
     */
    private static final String TAG = CloudVideoListFragment.class.getCanonicalName();
    private static final String TAG_DELETE_DIALOG = "delete_dialog";
    /**
     * Fragment tag of the dialog that confirms deleting a whole date section; onCreateView removes
     * a leftover one before rebuilding.
     */
    private static final String DIALOG_DELETE_VIDEO_SEGMENT = "delete_video_segment";
    private static final String SAVE_VIDEOS_TIMESTAMP = "save_video_timestamp";
    private static final String SAVE_VIDEOS_IDS = "save_video_ids";
    private static final String SAVE_ASYNC_TASK_ID = "save_async_task_id";
    private static final String SAVE_IS_REFRESHING = "save_refreshing";

    private View headerProblemFiles;
    private SwipeRefreshLayout mRefreshLayout;
    private SwipeListView mList;
    private VideoAdapter mAdapter;
    private LinearLayout mListHeader;
    private String lastVideosTimestamp = "0";
    /**
     * The listeners are kept as fields so that the instance unregistered in onDestroyView is the
     * same one registered in onCreateView, which an Otto bus needs in order to unregister it.
     */
    private AccountChangeListener mAccountChangeListener = new AccountChangeListener();
    private VideosChangeListener mVideosChangeListener = new VideosChangeListener();
    private UpdateLocalVideosListener mUpdateLocalVideosListener = new UpdateLocalVideosListener();
    private VideoUploadProgressListener mProgressListener = new VideoUploadProgressListener();
    private OnNewVideoUploadStartedListener mOnNewVideoUploadListener = new OnNewVideoUploadStartedListener();
    private VideoDirChangedListener mDirChangedListener = new VideoDirChangedListener();
    /**
     * Started in onStart and stopped in onStop, so lock-mode requests are executed only while the
     * fragment is started.
     */
    private SpiceManager mSpiceManager = new SpiceManager(CachingSpiceService.class);
    /**
     * Lock changes sent for cloud copies and not yet answered. An entry is added when the protect
     * checkbox is toggled and removed by ItemCloudLockListener on success or failure. The list is
     * parcelled into the saved state so that onStart can re-send each entry after the fragment is
     * recreated.
     */
    private ArrayList<VideoLockState> mLocUpdatingVideosIds = new ArrayList<VideoLockState>();
    /**
     * Loader id counter. Each loadData call uses the current value and then increments it, so the
     * first page uses loader 0, the next loader 1, and so on. It is saved with the instance state
     * so ids keep growing after recreation instead of reusing a live id.
     */
    private int asynTaskId = 0;
    /**
     * True from the start of a pull-to-refresh or refresh event until the first onLoadFinished.
     * That callback then clears the adapter before adding the results, so fresh rows replace the
     * old ones instead of being appended. The flag also blocks a second refresh or retry while one
     * is running.
     */
    private boolean isRefreshing = false;
    /**
     * Maps a local video GUID to the listener of the row view currently showing that video.
     * getItemView replaces entries as views are recycled, and VideoUploadProgressListener looks
     * listeners up by the GUID carried in the event.
     */
    private Map<String, UploadListener> mUploadListeners = new HashMap<String, UploadListener>();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter rows are stored under SAVE_VIDEO_LIST, and setState in onCreateView reads
        // them back from the same key.
        mAdapter.saveInstanceState(SAVE_VIDEO_LIST, outState);
        outState.putString(SAVE_VIDEOS_TIMESTAMP, lastVideosTimestamp);
        outState.putParcelableArrayList(SAVE_VIDEOS_IDS, mLocUpdatingVideosIds);
        outState.putInt(SAVE_ASYNC_TASK_ID, asynTaskId);
        outState.putBoolean(SAVE_IS_REFRESHING, isRefreshing);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        // Each pending lock change is executed again with its video id as the cache key and a
        // cache expiry of 0, and ItemCloudLockListener takes it off the pending list when the
        // request ends.
        super.onStart();
        if (mSpiceManager != null) {
            mSpiceManager.start(getActivity());
            if (mLocUpdatingVideosIds.size() != 0) {
                FragmentActivity activity = getActivity();
                for (VideoLockState mLocUpdatingVideosId : mLocUpdatingVideosIds) {
                    String id = mLocUpdatingVideosId.getId();
                    boolean isLocked = mLocUpdatingVideosId.isLocked();
                    mSpiceManager.execute(new UpdateItemLockModeRequest(activity, id, isLocked), id, 0,
                            new ItemCloudLockListener(id));
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (mSpiceManager != null) {
            // Pairs with the start in onStart, so the manager is only running while the fragment
            // is started.
            mSpiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    protected void onRetry() {
        // Ignored while a refresh is running, so a retry cannot start a second load whose rows
        // would be appended to the refreshed ones.
        if (!isRefreshing) {
            showProgress();
            mAdapter.loadNewData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AlertDialog.checkExistAndRemove(getActivity(), TAG);
        AlertDialog.checkExistAndRemove(getActivity(), DIALOG_DELETE_VIDEO_SEGMENT);
        // Must run before the adapter setup and the isRefreshing check further down, which read
        // the restored fields.
        restoreState(savedInstanceState);

        View root = inflater.inflate(R.layout.cloud_video_list, null);
        initLoad(root);
        initBanner(root);

        mRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.progress_1,
                R.color.progress_2,
                R.color.progress_3,
                R.color.progress_4);

        // isRefreshing is set before loading, so onLoadFinished clears the old rows when the first
        // page arrives; a pull during a running refresh does nothing.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (!isRefreshing) {
                isRefreshing = true;
                mRefreshLayout.setRefreshing(true);
                mAdapter.loadNewData();
            }
        });

        // Rows are added to this list header by addNotificationToList, so they appear above the
        // video rows.
        mListHeader = (LinearLayout) inflater.inflate(R.layout.linear_layout, null);
        mList = (SwipeListView) root.findViewById(R.id.screen_content);
        mList.addHeaderView(mListHeader);

        // The adapter is only created when none exists, so rows held by the fragment are kept when
        // its view is rebuilt.
        if (mAdapter == null) {
            mAdapter = new VideoAdapter(getActivity());
        }
        // Puts back the rows saved under SAVE_VIDEO_LIST, which leaves the adapter non-empty so
        // initScreen shows content instead of loading.
        if (savedInstanceState != null) {
            mAdapter.setState(SAVE_VIDEO_LIST, savedInstanceState);
        }

        mList.setCacheColorHint(0);
        mList.setDividerHeight(0);
        mList.setDivider(null);
        mList.setAdapter(mAdapter);

        mList.setSwipeCloseAllItemsWhenMoveList(true);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // The left offset is the screen width minus the back-offset dimension, for example 1080 −
        // 200 = 880 pixels.
        mList.setOffsetLeft(width - getResources().getDimensionPixelSize(R.dimen.video_list_item_back_offset));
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

            @Override
            public void onClickFrontView(int position) {
                // Closes any open row before opening the tapped one, so at most one row is open at
                // a time.
                CloudVideoListFragment.this.mList.closeOpenedItems();
                CloudVideoListFragment.this.mList.openAnimate(position);
            }

            @Override
            public void onClickBackView(int position) {
                mList.closeAnimate(position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                // The positions arrive reverse-sorted, so removing the highest first keeps every
                // lower index pointing at the same row; each remove also drops a date header left
                // with no videos.
                for (int position : reverseSortedPositions) {
                    mAdapter.remove(position);
                }
                mAdapter.notifyDataSetChanged();
                if (mAdapter.isEmpty()) {
                    showEmptyMessage();
                }
            }

            @Override
            public int onChangeSwipeMode(int position) {
                return 0;
            }

            @Override
            public void onChoiceChanged(int position, boolean selected) {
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

            @Override
            public void onChoiceStarted() {
            }
        });

        // The fragment was recreated in the middle of a refresh while rows were present, so the
        // load is restarted and the interrupted refresh still replaces them. An empty adapter is
        // loaded by initScreen instead.
        if (savedInstanceState != null && isRefreshing && !mAdapter.isEmpty()) {
            mRefreshLayout.setRefreshing(true);
            mAdapter.loadNewData();
        }

        initScreen();
        // Registered here and unregistered in onDestroyView, so handlers that touch mRefreshLayout
        // or mList only run while the view exists.
        MyApplication.registerEventBus(mAccountChangeListener);
        MyApplication.registerEventBus(mVideosChangeListener);
        MyApplication.registerEventBus(mUpdateLocalVideosListener);
        MyApplication.registerEventBus(mProgressListener);
        MyApplication.registerEventBus(mOnNewVideoUploadListener);
        MyApplication.registerEventBus(mDirChangedListener);

        return root;
    }

    private void initBanner(View root) {
        final BannerView banner = (BannerView) root.findViewById(R.id.banner);
        banner.showBanner();
    }

    /**
     * Each field is read only when its key is present, so a first creation keeps the field
     * defaults ("0", an empty list, id 0, not refreshing).
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_VIDEOS_TIMESTAMP)) {
            lastVideosTimestamp = savedInstanceState.getString(SAVE_VIDEOS_TIMESTAMP);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_VIDEOS_IDS)) {
            mLocUpdatingVideosIds = savedInstanceState.getParcelableArrayList(SAVE_VIDEOS_IDS);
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
        MyApplication.unregisterEventBus(mAccountChangeListener);
        MyApplication.unregisterEventBus(mVideosChangeListener);
        MyApplication.unregisterEventBus(mUpdateLocalVideosListener);
        MyApplication.unregisterEventBus(mProgressListener);
        MyApplication.unregisterEventBus(mOnNewVideoUploadListener);
        MyApplication.unregisterEventBus(mDirChangedListener);
        super.onDestroyView();
    }

    private void initScreen() {
        // An empty adapter triggers a first page load behind the progress view, while rows kept
        // from before are shown at once.
        if (mAdapter.isEmpty()) {
            showProgress();
            mAdapter.loadNewData();
            checkVideoFolder();
        } else {
            showContent();
        }
    }

    /**
     * Inflates a notice row with the given text and icon and appends it to the list header; it
     * does nothing before onCreateView has set mList. Each call adds another view, and
     * headerProblemFiles only points to the latest one.
     */
    public void addNotificationToList(int stringResource, int imageRource) {
        if (mList != null) {
            headerProblemFiles = View.inflate(getActivity(), R.layout.notif_folder_problem, null);

            final TextView title = (TextView) headerProblemFiles.findViewById(R.id.title);
            ImageView icon = (ImageView) headerProblemFiles.findViewById(R.id.icon);
            ImageView btnDelete = (ImageView) headerProblemFiles.findViewById(R.id.ivDeleteProblemsFile);
            ProgressBar progressBarRemoveProblemFiles = (ProgressBar) headerProblemFiles.findViewById(R.id.pbRemoveProblemFiles);

            title.setText(stringResource);
            icon.setImageResource(imageRource);

            // Tapping the notice's delete icon deletes every file in the default video storage
            // folder for which existFileInDB returns true, that is every file whose name matches
            // no VideoSD row. A storage folder that cannot be created only logs the exception.
            btnDelete.setOnClickListener(v -> {
                try {
                    File fileStorage = new File(FileUtils.getDefaultStoragePathForVideo(getActivity()));
                    File[] listImages = fileStorage.listFiles();
                    for (int i = 0; i < listImages.length; i++) {
                        File fileInStorage = listImages[i];
                        if (existFileInDB(fileInStorage))
                            fileInStorage.delete();
                    }
                } catch (DirNotCreatedException e) {
                    e.printStackTrace();
                }
                checkVideoFolder();
            });
            mListHeader.addView(headerProblemFiles);
        }
    }

    /**
     * Returns false as soon as the file name of some VideoSD row's video path equals the given
     * name, ignoring case, and returns true otherwise, including when the query throws. For
     * example, a file "a.mp4" with a row path ending in "A.MP4" gives false, so the delete loop
     * keeps that file. All rows are queried again for each file.
     */
    private boolean existFileInDB(File file) {
        try {
            String fileName = file.getName();
            List<VideoSD> videoSDs = DBHelperFactory.GetHelper(getActivity()).getVideoSDDAO().queryForAll();
            for (int i = 0; i < videoSDs.size(); i++) {
                if (new File(videoSDs.get(i).getVideo()).getName().equalsIgnoreCase(fileName))
                    return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Asks VideoUploadService to upload the local video identified by its GUID, using the
     * "SYNC_VIDEO" action and the "VIDEO_UID" extra.
     */
    private void uploadToServer(String videoGuid) {
        Intent intent = new Intent(getActivity(), VideoUploadService.class);
        intent.setAction("SYNC_VIDEO");
        intent.putExtra("VIDEO_UID", videoGuid);
        getActivity().startService(intent);
    }

    /**
     * Shares the local file as a file URI with type video/mp4 through a system chooser.
     */
    private void shareForLocal(String videoFile) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        File file = new File(videoFile);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.video_from_camonroad));
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_local)));
    }

    /**
     * Requests a public link for the cloud video and passes the progress dialog to the Api call. A
     * null response is ignored, and an error that handleErrorWithToast reports (by returning true)
     * stops the share. Otherwise the public URL is shared as plain text through a chooser.
     */
    private void shareForCloud(String videoUrl) {
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setInverseBackgroundForced(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.sending));
        Api mApi = new Api(new AQuery(getActivity()));
        mApi.publicAccess(videoUrl, progress, new AjaxCallback<PublicVideoResponse>() {
            @Override
            public void callback(String url, PublicVideoResponse response, AjaxStatus status) {
                if (response != null) {
                    if (Api.handleErrorWithToast(getActivity(), status, response.getError())) return;
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/*");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.video_from_camonroad));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, response.getPublicUrl());
                    getActivity().startActivity(Intent.createChooser(shareIntent, getString(R.string.share_cloud)));
                }
            }
        });
    }

    /**
     * Pairs a quick-action item with the sub-action flag passed to QuickAction.addActionItem;
     * disableActionItem sets the flag and enableActionItem clears it.
     */
    private static class ActionItemContainer {
        private final ActionItem mQa;
        private boolean mIsSubAction;

        private ActionItemContainer(ActionItem qa) {
            mQa = qa;
        }

        public ActionItem getQa() {
            return mQa;
        }

        public void setSubAction(boolean subAction) {
            mIsSubAction = subAction;
        }

        public boolean isSubAction() {
            return mIsSubAction;
        }
    }

    /**
     * Action ids for the trash and play quick actions; NOTHING marks the disabled "in processing"
     * cloud entry, which no click handler acts on.
     */
    public interface Action {
        int LOCAL = 0;
        int CLOUD = 1;
        int NOTHING = 2;
    }

    /**
     * Action ids for the share quick action; IS_UPLOADING marks the disabled "syncing" item and is
     * not handled in the click switch.
     */
    public interface Share {
        int UPLOAD = 0;
        int FOR_LOCAL = 1;
        int FOR_CLOUD = 2;
        int IS_UPLOADING = 3;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientation values 2 and 1 are Configuration.ORIENTATION_LANDSCAPE and
        // ORIENTATION_PORTRAIT.
        if (newConfig.orientation == 2) {
            checkVideoFolder();
        } else if (newConfig.orientation == 1) {
            checkVideoFolder();
        }
    }

    private void checkVideoFolder() {
    }

    /**
     * Loader callbacks for a single page. They hold the offset and the last local timestamp
     * captured when the page was requested, and hand both to the LoadVideosRequest they create.
     */
    final class VideosLoadListener implements LoaderManager.LoaderCallbacks<LoadVideosRequest.VideosContainer> {

        private long offset;
        private long lastLocalTimestamp;

        VideosLoadListener(long offset, long lastLocalTimestamp) {
            this.offset = offset;
            this.lastLocalTimestamp = lastLocalTimestamp;
        }

        @Override
        public Loader<LoadVideosRequest.VideosContainer> onCreateLoader(int id, Bundle args) {
            return new LoadVideosRequest(getActivity(), offset, lastLocalTimestamp);
        }

        @Override
        public void onLoadFinished(Loader<LoadVideosRequest.VideosContainer> arg0, LoadVideosRequest.VideosContainer data) {
            // Only the first page of a refresh clears the rows; later pages and normal paging
            // append to what is there.
            if (isRefreshing) {
                isRefreshing = false;
                mAdapter.clear();
            }
            // With null data the existing rows stay, but the spinner still stops and an empty list
            // still shows the empty message.
            if (data != null) {
                mAdapter.addDownloadedData(data.videos, false);
            }
            mRefreshLayout.setRefreshing(false);
            if (mAdapter.isEmpty()) {
                showEmptyMessage();
            }

            // Every page uses a new loader id, so each finished loader is destroyed here;
            // otherwise they would pile up in the LoaderManager.
            getLoaderManager().destroyLoader(arg0.getId());
        }

        @Override
        public void onLoaderReset(Loader<LoadVideosRequest.VideosContainer> arg0) {
        }
    }

    /**
     * Rows in mData are either HeaderListItem date headers or VideoListItem videos, each header
     * followed by the videos of its date. loadData and addDownloadedData are the base adapter's
     * hooks for fetching and appending a page.
     */
    class VideoAdapter extends EndlessListAdapterAjax<ListItem> {
        private static final int TYPE_SECTION_HEADER = 0;
        private static final int TYPE_LIST_ITEM = 1;
        /**
         * Corner radius passed to VideoThumbnailsLoader for thumbnails of local copies.
         */
        private final float ROUND_RADIUS = 10f;
        private final int imageWidth;
        private Context mContext;
        private AQuery mAq;
        private Api mApi;
        /**
         * Timestamp of the last local video added so far, passed to the next page's loader along
         * with the offset. loadNewData resets it to Long.MAX_VALUE so a fresh load starts from no
         * local position.
         */
        private long lastLocalTimestamp = Long.MAX_VALUE;
        private VideoThumbnailsLoader mThumbLoader;
        private Bitmap mImageOnFail;
        private Bitmap mPlaceHolder;

        public VideoAdapter(Context context) {
            super(context);
            mAq = new AQuery(context);
            mApi = new Api(mAq);
            mContext = context;
            imageWidth = (int) mContext.getResources().getDimension(
                    R.dimen.video_preview_width);
            mPlaceHolder = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.img_video_preview_placeholder);
            mImageOnFail = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.img_video_preview_onfail);
            mThumbLoader = new VideoThumbnailsLoader(mImageOnFail);
        }

        @Override
        public void loadNewData() {
            lastLocalTimestamp = Long.MAX_VALUE;
            super.loadNewData();
        }


        @Override
        public int getViewTypeCount() {
            // Must cover every type getItemViewType can return: the section header (0), the video
            // row (1), and any other type the base adapter returns, which is passed through
            // unchanged.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);
            if (type == TYPE_LIST_ITEM) {
                // The base adapter reports all data rows as TYPE_LIST_ITEM; this splits out the
                // header rows so they are recycled separately from video rows.
                return getItem(position).isHeader() ? TYPE_SECTION_HEADER : TYPE_LIST_ITEM;
            }
            return type;
        }

        @Override
        protected void loadData(long offset, int limit) {
            // Each page gets a new loader id from asynTaskId, and forceLoad starts the fetch at
            // once; the listener captures the current lastLocalTimestamp for the loader.
            getLoaderManager().initLoader(asynTaskId++, null,
                    new VideosLoadListener(offset, lastLocalTimestamp)).forceLoad();
        }

        @Override
        protected void cacheData(List<ListItem> object) {

        }

        @Override
        protected void addDownloadedData(List<ListItem> results, boolean hasMore) {
            // The empty message is shown only when both the new page and the existing rows are
            // empty, and the method goes on either way.
            if ((results == null || results.size() == 0) && (mData == null || mData.isEmpty())) {
                showEmptyMessage();
            }
            if (results != null) {
                // When a page starts with a header equal to the nearest header already in the
                // list, that header is dropped, so a date spanning two pages shows one header. For
                // example, with rows ending [Today, v1, v2] and a new page [Today, v3], only v3 is
                // appended. This removes the item from the caller's list.
                if (mData != null && mData.size() != 0 && !results.isEmpty()) {
                    ListItem first = results.get(0);
                    if (first.isHeader()) {
                        // Scans backwards to the last header already present and compares only
                        // that one; the loop stops at the first header found, whether or not it
                        // matched.
                        for (int i = mData.size() - 1; i >= 0; i--) {
                            ListItem item = mData.get(i);
                            if (item.isHeader()) {
                                if (item.equals(first)) {
                                    results.remove(0);
                                }
                                break;
                            }
                        }
                    }
                }
                // Leaves lastLocalTimestamp at the timestamp of the last row in this page that has
                // a local copy; a page without local copies keeps the previous value.
                for (ListItem result : results) {
                    if (!result.isHeader()) {
                        VideoListItem item = (VideoListItem) result;
                        if (item.hasLocalCopy()) {
                            lastLocalTimestamp = item.getVideoSD().getTimestamp();
                        }
                    }
                }
                super.addDownloadedData(results, hasMore);
                showContent();
            }
        }

        @Override
        protected long getId(int position) {
            return getItemId(position);
        }

        public ArrayList<ListItem> getData() {
            return mData;
        }

        @Override
        public long getItemId(int position) {
            // Returns -1 for a position that has no item, for example a non-data row of the base
            // adapter.
            if (getItem(position) == null)
                return -1;
            return getItem(position).getId();
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            // Header rows are made non-clickable and disabled, so taps and selection only act on
            // video rows.
            if (getItemViewType(position) == TYPE_SECTION_HEADER) {
                View root = getHeaderView(position, convertView, parent);
                root.setClickable(false);
                root.setEnabled(false);
                return root;
            }

            ViewHolder holder;
            View root;
            // Video row views are inflated once and then reused; their child views are cached in a
            // ViewHolder stored as the view's tag.
            if (convertView == null) {
                root = mInflater.inflate(R.layout.video_list_item_cloud, null);
                holder = new ViewHolder();

                holder.address = (TextView) root.findViewById(R.id.video_address);
                holder.date = (TextView) root.findViewById(R.id.video_date);
                holder.duration = (TextView) root.findViewById(R.id.video_duration);
                holder.map = (ImageButton) root.findViewById(R.id.video_map);
                holder.share = (ImageButton) root.findViewById(R.id.video_share);
                holder.preview = (ImageView) root.findViewById(R.id.video_preview);
                holder.time = (TextView) root.findViewById(R.id.vide_time);
                holder.trash = (ImageButton) root.findViewById(R.id.video_trash);
                holder.play = root.findViewById(R.id.video_play);
                holder.isProtected = (CheckBox) root.findViewById(R.id.checkBox_protect_video);
                holder.isReport = (ImageView) root.findViewById(R.id.image_is_report);
                holder.lockProgressBar = root.findViewById(R.id.progressbar_lock);
                holder.container = root.findViewById(R.id.video_item_front);
                holder.uploadProgress = (ProgressBar) root.findViewById(R.id.upload_progressbar);

                root.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                root = convertView;
            }

            final AQuery aq = mAq.recycle(root);
            VideoListItem item = (VideoListItem) getItem(position);
            // getAnyVideo picks the copy whose fields fill the row; the per-copy checks below
            // still consult getVideoCloud and getVideoSD directly.
            final BaseVideo video = item.getAnyVideo();
            initBackIcon(holder.container, item);
            holder.play.setOnClickListener(v -> onPlayClicked(v, item));
            if (video != null) {
                aq.id(holder.address).text(video.getLocation());
                if (video.isProcessing()) {
                    aq.id(holder.duration).text(Utils.getProcessingTime(mContext));
                } else {
                    aq.id(holder.duration).text(Utils.timeToString(video.getDuration(), mContext));
                }
                aq.id(holder.time).text(video.getTime());

                ImageView thumb = aq.id(holder.preview).getImageView();
                // Local copies get a rounded thumbnail from the video file through
                // VideoThumbnailsLoader. Cloud-only rows fetch the image URL at the preview width
                // with a placeholder, and the callback falls back to the failure bitmap when no
                // bitmap arrives.
                if (item.hasLocalCopy()) {
                    mThumbLoader.displayImage(video.getVideo(), holder.preview, ROUND_RADIUS);
                } else {
                    mApi.image(thumb, video.getImage(), true, true, imageWidth,
                            R.drawable.img_video_preview_onfail, mPlaceHolder, 0,
                            new BitmapAjaxCallback() {
                                @Override
                                protected void callback(String url, ImageView iv, Bitmap bm,
                                                        AjaxStatus status) {
                                    new AQuery(iv).image(bm != null ? bm : mImageOnFail);
                                    iv.requestFocus();
                                }

                            });
                }
                aq.id(holder.date).text(video.getDate());
                final CheckBox isProtected = aq.id(holder.isProtected).getCheckBox();
                final ProgressBar progressBar = aq.id(holder.lockProgressBar).getProgressBar();
                Video cloudCopy = item.getVideoCloud();
                // The lock-in-progress flag lives on the cloud Video object, so a recycled view
                // still shows the spinner instead of the checkbox while that video's request is
                // pending.
                if (cloudCopy != null && cloudCopy.isLockModeChanging()) {
                    progressBar.setVisibility(View.VISIBLE);
                    isProtected.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    isProtected.setVisibility(View.VISIBLE);
                }
                // The old listener is cleared before setChecked, so restoring the checked state of
                // a recycled view does not fire the previous row's listener and send a lock
                // request.
                isProtected.setOnCheckedChangeListener(null);
                boolean isProtectedChecked = false;
                if (item.hasCloudCopy()) {
                    isProtectedChecked = item.getVideoCloud().isProtected();
                }
                // If video from cloud is not protected check from db
                if (!isProtectedChecked) {
                    isProtectedChecked = video.isProtected();
                }

                isProtected.setChecked(isProtectedChecked);
                holder.trash.setEnabled(!isProtectedChecked);
                holder.trash.setClickable(!isProtectedChecked);
                // A toggle on a cloud copy marks it as changing, swaps the checkbox for the
                // spinner, records the change as pending and sends it with the GUID as cache key.
                // A toggle on a local copy updates the flag in memory, writes it to the database
                // on a background thread and makes the trash button follow the new state. A row
                // with both copies takes both paths.
                isProtected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // If item has cloud copy we need to lock it first
                    if (item.hasCloudCopy()) {
                        Video cloudCopy1 = item.getVideoCloud();
                        // set that item is updating
                        cloudCopy1.setLockModeChanging(true);
                        // set that progress is visible
                        progressBar.setVisibility(View.VISIBLE);
                        // and the checkbox is invisible
                        isProtected.setVisibility(View.GONE);
                        // create video entity for request
                        VideoLockState videoEntity = new VideoLockState(cloudCopy1.getGuid(), isChecked);
                        // save that item is updating
                        mLocUpdatingVideosIds.add(videoEntity);
                        // execute lock state request
                        mSpiceManager.execute(new UpdateItemLockModeRequest(getActivity(), videoEntity.getId(), videoEntity.isLocked()), videoEntity.getId(), 0, new ItemCloudLockListener(cloudCopy1.getGuid()));
                    }
                    // If item has local copy save the protection flag and toggle the delete button
                    if (item.hasLocalCopy()) {
                        item.getVideoSD().setIsProtected(isChecked);
                        new Thread(() -> {
                            try {
                                DBHelperFactory.GetHelper(mContext).getVideoSDDAO().update(item.getVideoSD());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }).start();
                        holder.trash.setEnabled(!isChecked);
                        holder.trash.setClickable(!isChecked);
                    }
                });

                // The map button is disabled while the video is processing or when it has no
                // geopoints.
                if (video.isProcessing() || !video.hasGeopoints()) {
                    aq.id(holder.map).enabled(false).clickable(false);
                } else {
                    // Collects every non-header video with geopoints in list order; index counts
                    // those before the tapped one, matched by id. For example, rows A (geo), B (no
                    // geo) and a tapped C (geo) give videos [A, C] and index 1.
                    aq.id(holder.map).clicked(v -> {
                        Intent intent = new Intent(mContext, RouteMapActivity.class);
                        int index = 0;
                        boolean foundVideo = false;
                        ArrayList<BaseVideo> videos = new ArrayList<BaseVideo>();
                        for (ListItem section : mData) {
                            if (!section.isHeader()) {
                                final BaseVideo vi = ((VideoListItem) section)
                                        .getAnyVideo();
                                if (vi.hasGeopoints()) {
                                    if (video.getId() == vi.getId()) {
                                        foundVideo = true;
                                    }
                                    if (!foundVideo) {
                                        index++;
                                    }
                                    videos.add(vi);
                                }
                            }
                        }
                        intent.putExtra(RouteMapActivity.PARAM_VIDEOS, videos);
                        intent.putExtra(RouteMapActivity.PARAM_INDEX, index);
                        mContext.startActivity(intent);
                    }).enabled(true).clickable(true);
                }
                aq.id(holder.trash).clicked(v -> onTrashClicked(v, item, position));
                aq.id(holder.share).clicked(v -> onShareClicked(holder, v, item));

                holder.isReport.setVisibility(View.GONE);
                // The bad-driving badge is hidden first and then shown if either the cloud copy or
                // the displayed video has a report, so a recycled view does not keep a stale
                // badge.
                if (cloudCopy != null && cloudCopy.hasReportBadDriving()) {
                    holder.isReport.setVisibility(View.VISIBLE);
                }
                if (video != null && video.hasReportBadDriving()) {
                    holder.isReport.setVisibility(View.VISIBLE);
                }
                // On recycling, the listener this view had is removed from the map only if the map
                // still points to it, because a newer view may have registered the same GUID and
                // must keep its entry.
                if (holder.uploadListener != null) {
                    if (mUploadListeners.get(holder.uploadListener.getKey()) == holder.uploadListener) {
                        mUploadListeners.remove(holder.uploadListener.getKey());
                    }
                    holder.uploadListener = null;
                }
                // The bar is hidden and any running animation is stopped, so a recycled view
                // starts clean before the upload check below.
                holder.uploadProgress.setVisibility(View.GONE);
                holder.uploadProgress.clearAnimation();
                final VideoSD videoSD = item.getVideoSD();
                if (videoSD != null) {
                    /* here we check if current video is still being uploaded and
                    shows the progress */
                    if (VideoUploadService.checkIfVideoIsUploading(videoSD.getGuid())) {
                        holder.uploadProgress.setVisibility(View.VISIBLE);
                        if (videoSD.getGuid().equals(VideoUploadService.current_uploading_guid)) {
                            int currProgress = VideoUploadService.current_progress;
                            if (currProgress != 100) {
                                holder.uploadProgress.setVisibility(View.VISIBLE);
                                holder.uploadProgress.setProgress(currProgress);
                            }
                        } else {
                            holder.uploadProgress.setProgress(0);
                        }
                    }
                    // Later progress events animate the bar from its current value to the new one
                    // over 300 ms. Registering under the GUID replaces any earlier listener for
                    // that video.
                    holder.uploadListener = new UploadListener() {
                        @Override
                        public String getKey() {
                            return videoSD.getGuid();
                        }

                        @Override
                        public void onUploadProgress(int progress) {
                            holder.uploadProgress.setVisibility(View.VISIBLE);
                            ProgressbarAnimation anim = new ProgressbarAnimation(holder.uploadProgress,
                                    holder.uploadProgress.getProgress(), progress);
                            anim.setDuration(300);
                            holder.uploadProgress.startAnimation(anim);
                        }
                    };
                    mUploadListeners.put(videoSD.getGuid(), holder.uploadListener);
                }
            }
            return root;
        }

        /**
         * Builds the share menu. Local share is enabled only with a local copy, and cloud share
         * only for an authorized user whose row has a cloud copy. Disabled items are greyed and
         * added as sub-actions. For an authorized user with only a local copy, an upload item is
         * placed second, or a disabled "syncing" item while the upload runs. Every click closes
         * the opened rows.
         */
        private void onShareClicked(final ViewHolder vh, View view, final VideoListItem listItem) {
            VideoSD localVideo = listItem.getVideoSD();
            boolean isUploading = localVideo != null && VideoUploadService.checkIfVideoIsUploading(localVideo.getGuid());
            QuickAction qa = new QuickAction(getActivity(), 1);
            ActionItem forLocal = new ActionItem(Share.FOR_LOCAL, getString(R.string.share_local), getResources().getDrawable(R.drawable.ic_share_local));
            ActionItem forCloud = new ActionItem(Share.FOR_CLOUD, getString(R.string.share_cloud), getResources().getDrawable(R.drawable.ic_share_cloud));

            ActionItemContainer forLocalContainer = new ActionItemContainer(forLocal);
            ActionItemContainer forCloudContainer = new ActionItemContainer(forCloud);

            if (Prefs.isAuthorized(getActivity())) {
                if (listItem.hasCloudCopy()) {
                    enableActionItem(forCloudContainer);
                } else {
                    disableActionItem(forCloudContainer);
                }
            } else {
                disableActionItem(forCloudContainer);
            }

            if (listItem.hasLocalCopy()) {
                enableActionItem(forLocalContainer);
            } else {
                disableActionItem(forLocalContainer);
            }

            // A LinkedList so the upload item can be inserted at index 1, between the local and
            // cloud share items.
            List<ActionItemContainer> items = new LinkedList<>(Arrays.asList(forLocalContainer, forCloudContainer));
            if (Prefs.isAuthorized(getActivity())) {
                if (listItem.hasOnlyLocal()) {
                    ActionItem uploadForCloud;
                    if (isUploading) {
                        uploadForCloud = new ActionItem(Share.IS_UPLOADING, getString(R.string.video_is_syncing2),
                                getResources().getDrawable(R.drawable.btn_video_action_save_cloud_pressed));
                        uploadForCloud.setEnabled(false);
                    } else {
                        uploadForCloud = new ActionItem(Share.UPLOAD, getString(R.string.upload_to_cloud), getResources().getDrawable(R.drawable.btn_video_action_save_cloud_normal));
                    }
                    ActionItemContainer savedToCloudContainer = new ActionItemContainer(uploadForCloud);
                    items.add(1, savedToCloudContainer);
                }
            }

            addActionItemToQuickAction(qa, items);

            qa.setOnActionItemClickListener((quickAction, pos, actionId) -> {
                VideoSD video = listItem.getVideoSD();
                switch (actionId) {
                    // UPLOAD and FOR_LOCAL use the local copy's GUID and file path, and FOR_CLOUD
                    // uses the GUID of whichever video getAnyVideo returns.
                    case Share.UPLOAD:
                        uploadToServer(video.getGuid());
                        break;
                    case Share.FOR_LOCAL:
                        shareForLocal(video.getVideo());
                        break;
                    case Share.FOR_CLOUD:
                        BaseVideo video1 = listItem.getAnyVideo();
                        shareForCloud(video1.getGuid());
                        break;
                }
                mList.closeOpenedItems();
            });
            qa.show(view);
        }

        private void addActionItemToQuickAction(QuickAction qa, List<ActionItemContainer> items) {
            for (ActionItemContainer c : items) {
                qa.addActionItem(c.getQa(), c.isSubAction());
            }
        }

        /**
         * Greys each item's icon with a light gray filter, disables it and marks it as a
         * sub-action.
         */
        private void disableActionItem(ActionItemContainer... containers) {
            for (ActionItemContainer c : containers) {
                c.getQa().setEnabled(false);
                c.getQa().getIcon().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
                c.setSubAction(true);
            }
        }

        /**
         * Tints each item's icon with the accent color, enables it and clears the sub-action mark.
         */
        private void enableActionItem(ActionItemContainer... containers) {
            for (ActionItemContainer c : containers) {
                c.getQa().setEnabled(true);
                c.getQa().getIcon().setColorFilter(Color.parseColor("#fffd8d01"), PorterDuff.Mode.SRC_ATOP);
                c.setSubAction(false);
            }
        }

        /**
         * A local-only row is deleted unless it is uploading, which shows a toast instead. A
         * cloud-only row is deleted unless the server is still processing it. A row with both
         * copies opens a menu to pick which copy to delete, with the cloud entry disabled while
         * processing.
         */
        private void onTrashClicked(final View view, final VideoListItem listItem, final int position) {
            final VideoSD localVideo = listItem.getVideoSD();
            final Video cloudVideo = listItem.getVideoCloud();
            boolean isUploading = localVideo != null && VideoUploadService.checkIfVideoIsUploading(localVideo.getGuid());
            if (listItem.hasOnlyLocal()) {
                if (isUploading) {
                    Toast.makeText(getActivity(), R.string.video_is_uploading, Toast.LENGTH_LONG).show();
                } else {
                    deleteVideo(view, localVideo, position, listItem);
                }
            } else if (listItem.hasOnlyCloud()) {
                if (cloudVideo.isProcessing()) {
                    Toast.makeText(getActivity(), R.string.cant_delete_video_in_processing, Toast.LENGTH_LONG).show();
                } else {
                    deleteVideo(view, cloudVideo, position);
                }
            } else {
                QuickAction qa = new QuickAction(getActivity());
                qa.addActionItem(new ActionItem(Action.LOCAL, getString(R.string.local_video), getResources().getDrawable(R.drawable.button_video_action_folder)));
                if (cloudVideo.isProcessing()) {
                    ActionItem cloudItem = new ActionItem(Action.NOTHING, getString(R.string.video_in_processing), getResources().getDrawable(R.drawable.button_video_action_disable_cloud));
                    cloudItem.setEnabled(false);
                    qa.addActionItem(cloudItem);
                } else {
                    qa.addActionItem(new ActionItem(Action.CLOUD, getString(R.string.cloud_video), getResources().getDrawable(R.drawable.button_video_action_cloud)));
                }
                qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                        switch (actionId) {
                            case Action.LOCAL:
                                deleteVideo(view, listItem.getVideoSD(), position, listItem);
                                break;
                            case Action.CLOUD:
                                deleteVideo(view, listItem.getVideoCloud(), position);
                                break;
                        }
                    }
                });
                qa.show(view);
            }
        }

        /**
         * A local-only row plays at once unless it is uploading, in which case a menu offers local
         * playback with the cloud entry disabled. A cloud-only row plays unless it is processing,
         * which shows a toast. A row with both copies opens a menu with local and cloud playback,
         * the cloud entry disabled while processing.
         */
        private void onPlayClicked(final View view, final VideoListItem listItem) {
            VideoSD localVideo = listItem.getVideoSD();
            Video cloudVideo = listItem.getVideoCloud();
            boolean isUploading = localVideo != null && VideoUploadService.checkIfVideoIsUploading(localVideo.getGuid());
            if (listItem.hasOnlyLocal()) {
                if (!isUploading) {
                    openVideo(listItem);
                } else {
                    if (isUploading) { // cloud action disabled while the video is uploading
                        showQuickActionWithDisabledCloud(view, listItem, getString(R.string.video_is_syncing2));
                    } else { // cloud action disabled while the video is processing
                        showQuickActionWithDisabledCloud(view, listItem, getString(R.string.video_in_processing));
                    }
                }
            } else if (listItem.hasOnlyCloud()) {
                if (!cloudVideo.isProcessing()) {
                    openVideo(listItem);
                } else {
                    Toast.makeText(getActivity(), R.string.video_in_processing, Toast.LENGTH_LONG).show();
                }
            } else {
                if (!cloudVideo.isProcessing()) {
                    QuickAction qa = new QuickAction(getActivity(), 1);
                    ActionItem localItem = new ActionItem(Action.LOCAL, getString(R.string.open_local_video), getResources().getDrawable(R.drawable.button_video_action_folder));
                    ActionItem cloudItem = new ActionItem(Action.CLOUD, getString(R.string.open_cloud_video), getResources().getDrawable(R.drawable.button_video_action_cloud));
                    qa.addActionItem(localItem);
                    qa.addActionItem(cloudItem);
                    qa.setOnActionItemClickListener((quickAction, pos, actionId) -> {
                        switch (actionId) {
                            case Action.LOCAL:
                                openVideo(listItem);
                                break;
                            case Action.CLOUD:
                                // The true flag makes openVideo start the player on the cloud copy
                                // instead of the local one.
                                openVideo(listItem, true);
                                break;
                        }
                    });
                    qa.show(view);
                } else {
                    QuickAction qa = new QuickAction(getActivity(), 1);
                    ActionItem localItem = new ActionItem(Action.LOCAL, getString(R.string.open_local_video), getResources().getDrawable(R.drawable.button_video_action_folder));
                    ActionItem cloudItem = new ActionItem(Action.CLOUD, getString(R.string.video_in_processing), getResources().getDrawable(R.drawable.button_video_action_disable_cloud));
                    cloudItem.setEnabled(false);
                    qa.addActionItem(localItem);
                    qa.addActionItem(cloudItem);
                    qa.setOnActionItemClickListener((quickAction, pos, actionId) -> {
                        switch (actionId) {
                            case Action.LOCAL:
                                openVideo(listItem);
                                break;
                        }
                    });
                    qa.show(view);
                }
            }
        }

        /**
         * Shows a two-item menu where only local playback works; the cloud entry carries the given
         * text and is disabled.
         */
        private void showQuickActionWithDisabledCloud(final View view, final VideoListItem listItem, String str) {
            QuickAction qa = new QuickAction(getActivity(), 1);
            ActionItem localItem = new ActionItem(Action.LOCAL, getString(R.string.open_local_video), getResources().getDrawable(R.drawable.button_video_action_folder));
            ActionItem cloudItem = new ActionItem(Action.CLOUD, str, getResources().getDrawable(R.drawable.button_video_action_disable_cloud));
            cloudItem.setEnabled(false);
            qa.addActionItem(localItem);
            qa.addActionItem(cloudItem);
            qa.setOnActionItemClickListener((quickAction, pos, actionId) -> {
                switch (actionId) {
                    case Action.LOCAL:
                        openVideo(listItem);
                        break;
                }
            });
            qa.show(view);
        }

        /**
         * Picks the row background: folder for a local-only video that is not uploading, cloud for
         * a cloud-only video, and the combined background for every other case, including a
         * local-only video being uploaded.
         */
        private void initBackIcon(View container, VideoListItem item) {
            VideoSD videoSD = item.getVideoSD();
            if (item.hasOnlyLocal() && !VideoUploadService.checkIfVideoIsUploading(videoSD.getGuid())) {
                container.setBackgroundResource(R.drawable.bg_video_folder_normal);
            } else if (item.hasOnlyCloud()) {
                container.setBackgroundResource(R.drawable.bg_video_cloud_normal);
            } else {
                container.setBackgroundResource(R.drawable.bg_video_folder_cloud_normal);
            }
        }

        /**
         * Header rows show the date title, and their trash icon opens a confirm dialog whose OK
         * button deletes every video of that section. The position is captured when the header is
         * bound.
         */
        public View getHeaderView(final int position, View convertView, ViewGroup parent) {
            final HeaderViewHolder holder;
            View root;
            if (convertView == null) {
                root = mInflater.inflate(R.layout.video_list_header, null);
                holder = new HeaderViewHolder();
                holder.title = (TextView) root.findViewById(R.id.video_header);
                holder.trash = root.findViewById(R.id.trash);
                root.setTag(holder);
            } else {
                root = convertView;
                holder = (HeaderViewHolder) root.getTag();
            }

            AQuery aq = mAq.recycle(root);
            final HeaderListItem item = (HeaderListItem) getItem(position);
            aq.id(holder.title).text(item.getTitle());
            aq.id(holder.trash).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = new AlertDialog();
                    dialog.setMessage(getString(R.string.are_you_sure_delete_videos_for_date) + " " + item.getTitle() + "?");
                    dialog.setOkButtonText(getString(R.string.yes));
                    dialog.setOnOkClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            deleteVideoSegment(position);
                        }
                    });
                    dialog.setOnNoClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    });
                    AlertDialog.showMeNotExecute(getActivity().getSupportFragmentManager(), dialog, DIALOG_DELETE_VIDEO_SEGMENT);
                }
            });

            return root;
        }

        /**
         * Deletes every unlocked video in the section under the header at the given position, on a
         * background thread with a synchronous Api. A row is removed from the list only when both
         * its copies are gone, so locked rows and rows whose cloud delete failed stay. The
         * progress dialog is dismissed on the UI thread if the activity is still attached.
         */
        private void deleteVideoSegment(final int position) {
            final ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setCancelable(false);
            progress.setInverseBackgroundForced(false);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getString(R.string.deleting));
            progress.show();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Api api = new Api(new AQuery(getActivity()));
                    api.async = false;

                    final List<Integer> removedRows = new ArrayList<Integer>();
                    int writeIndex;
                    // The empty loop body advances to the first row after the section that is not
                    // a video row. For example, with a header at 4, videos at 5 to 7 and a header
                    // at 8, it stops at 8, and the decrement then gives 7.
                    for (writeIndex = position + 1; writeIndex < getCount() && (getItem(writeIndex) instanceof VideoListItem); writeIndex++) ;
                    writeIndex--;
                    // The section is walked from its last row back to the one after the header, so
                    // removedRows is in descending order and removing in that order keeps the
                    // remaining indexes valid.
                    for (int i = writeIndex; i >= position + 1; i--) {
                        VideoListItem item = (VideoListItem) getItem(i);
                        if (!item.isLocked()) {
                            if (item.hasLocalCopy()) {
                                Utils.deleteVideo(getActivity(), item.getVideoSD());
                                item.removeLocalVideo();
                            }
                            if (item.hasCloudCopy()) {
                                // The cloud copy is dropped from the row only when the delete
                                // response carries no error.
                                JustResponse response = api.deleteVideo(item.getVideoCloud().getId(), null, null);
                                if (response.getError() == null) {
                                    item.removeCloudVideo();
                                }
                            }
                            // A row leaves the list only once both its copies are gone. The removal
                            // and the single notify happen on the UI thread afterwards.
                            if (!item.hasCloudCopy() && !item.hasLocalCopy()) {
                                removedRows.add(i);
                            }
                        }
                    }
                    Activity activity = getActivity();
                    if(activity!=null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int row : removedRows) {
                                    // Removes without notifying each time; the single
                                    // notifyDataSetChanged follows once all rows are gone.
                                    remove(row, false);
                                }
                                notifyDataSetChanged();
                                if(mAdapter.isEmpty()){
                                    showEmptyMessage();
                                }
                                progress.dismiss();
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Deletes the cloud copy on the server. A null response is ignored. The row is updated
         * when the error is RECORD_NOT_EXISTS or when handleErrorWithToast reports no error, since
         * && binds tighter than ||. A row with both copies keeps its local copy, which is marked
         * unsynced in the database. Any other row is handed to Utils.invokeTouchListener. The item
         * is looked up by position when the response arrives.
         */
        private void deleteVideo(final View view, Video video, final int position) {
            final ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setCancelable(false);
            progress.setInverseBackgroundForced(false);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getString(R.string.deleting));
            mApi.deleteVideo(video.getId(), progress, new AjaxCallback<JustResponse>() {
                @Override
                public void callback(String url, JustResponse response, AjaxStatus status) {
                    if (response == null) {
                        return;
                    }
                    JustError error = response.getError();
                    if (error != null && error.getCode().equals(ErrorCode.RECORD_NOT_EXISTS)
                            || !Api.handleErrorWithToast(getActivity(), status, response.getError())) {
                        ListItem item = getItem(position);
                        if (item instanceof VideoListItem) {
                            VideoListItem listItem = (VideoListItem) item;
                            if (listItem.hasBothVideos()) {
                                try {
                                    VideoSD existingSD = listItem.getVideoSD();
                                    if (existingSD != null) {
                                        VideoSDDAO videoSDDAO = DBHelperFactory
                                                .GetHelper(getActivity()).getVideoSDDAO();
                                        existingSD.setSynced(false);
                                        videoSDDAO.update(existingSD);
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                listItem.removeCloudVideo();
                                VideoAdapter.this.notifyDataSetChanged();
                                mList.closeOpenedItems();
                            } else {
                                Utils.invokeTouchListener(mList, view, position);
                            }
                        }
                    }
                }
            });
        }

        /**
         * The local file is deleted through Utils on a background thread, and the row is updated
         * at once without waiting for it. A row with both copies just drops its local copy; any
         * other row is handed to Utils.invokeTouchListener.
         */
        private void deleteVideo(final View view, final VideoSD video, final int position, final ListItem item) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Utils.deleteVideo(getActivity(), video);
                }
            }).start();
            if (item instanceof VideoListItem) {
                final VideoListItem videoItem = (VideoListItem) item;
                if (videoItem.hasBothVideos()) {
                    videoItem.removeLocalVideo();
                    notifyDataSetChanged();
                    mList.closeOpenedItems();
                } else {
                    Utils.invokeTouchListener(mList, view, position);
                }
            }
        }

        public void remove(int position) {
            remove(position, true);
        }

        /**
         * Positions 0 and mData.size() are skipped. After a row is removed, the header before it
         * is removed too when it no longer has videos: when the adapter has one item left, when
         * the removed row was the last, or when the next row is also a header. For example,
         * removing 1 from [H1, v, H2, w] leaves [H1, H2, w] and then [H2, w]. Exceptions during
         * removal are swallowed, and the notify still runs.
         */
        public void remove(int position, boolean notify) {
            try {
                if (position != 0 && position != mData.size()) {
                    mData.remove(position);
                    if (mData.get(position - 1).isHeader()) {
                        if (getCount() == 1) {
                            mData.remove(position - 1);
                        } else if (mData.get(position - 1).isHeader() && (getCount() == position || mData.get(position).isHeader())) {
                            mData.remove(position - 1);
                        }
                    }
                }
            } catch (Exception e) {
            }

            if (notify) {
                notifyDataSetChanged();
            }
        }

        private void openVideo(final VideoListItem item) {
            openVideo(item, false);
        }

        /**
         * Hands the player every video row in list order and the index of this item; isCloud
         * selects the cloud copy.
         */
        private void openVideo(final VideoListItem item, boolean isCloud) {
            ArrayList<VideoListItem> items = getAllVideos();
            int index = gerIndexOfVideo(items, item);

            Utils.startVideoPlayerActivity(mContext, items, index, isCloud);
        }

        /**
         * Matches by local file path when both rows have a local copy, otherwise by cloud video
         * path. An exception while comparing one row only skips that row, and 0 is returned when
         * nothing matches. For example, for the third video row matched by path, the result is 2.
         */
        private int gerIndexOfVideo(ArrayList<VideoListItem> items, VideoListItem item) {
            int i = 0;
            for (VideoListItem it : items) {
                try {
                    if (it.hasLocalCopy() && item.hasLocalCopy()) {
                        String path1 = it.getVideoSD().getVideo();
                        String path2 = item.getVideoSD().getVideo();
                        if (path1.equals(path2)) {
                            return i;
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    if (it.hasCloudCopy() && item.hasCloudCopy()) {
                        String path1 = it.getVideoCloud().getVideo();
                        String path2 = item.getVideoCloud().getVideo();
                        if (path1.equals(path2)) {
                            return i;
                        }
                    }
                } catch (Exception e) {
                }
                i++;
            }
            return 0;
        }

        /**
         * Returns the video rows without headers, in list order, so their indexes match what the
         * player and gerIndexOfVideo use.
         */
        public ArrayList<VideoListItem> getAllVideos() {
            ArrayList<VideoListItem> items = new ArrayList<VideoListItem>();
            for (ListItem item : mData) {
                if (!item.isHeader()) {
                    items.add((VideoListItem) item);
                }
            }
            return items;
        }

        /**
         * Empties the rows without calling notifyDataSetChanged.
         */
        public void clear() {
            mData.clear();
        }

        /**
         * Finds the first row with a local copy whose GUID equals the synced video's GUID, marks
         * that copy synced, attaches the cloud video, shows a toast and redraws; rows without a
         * local copy are skipped.
         */
        public void setSynced(Video video) {
            for (ListItem listItem : mData) {
                if (!listItem.isHeader()) {
                    VideoListItem vli = (VideoListItem) listItem;
                    if (vli.hasLocalCopy()) {
                        if (vli.getVideoSD().getGuid().equals(video.getGuid())) {
                            vli.getVideoSD();
                            vli.getVideoSD().setSynced(true);
                            vli.setVideoCloud(video);
                            Toast.makeText(getActivity(), R.string.video_synced,
                                    Toast.LENGTH_SHORT).show();
                            VideoAdapter.this.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }

        }
    }


    /**
     * Caches a video row's child views. uploadListener links the holder to its entry in
     * mUploadListeners so the entry can be removed when the view is recycled.
     */
    static class ViewHolder {
        TextView address;
        TextView duration;
        TextView date;
        TextView time;
        ImageView preview;
        ImageButton map;
        ImageButton share;
        CheckBox isProtected;
        ImageButton trash;
        View play;
        ImageView isReport;
        View lockProgressBar;
        View container;
        ProgressBar uploadProgress;
        UploadListener uploadListener;

        private ViewHolder() {
        }
    }

    private static class HeaderViewHolder {
        TextView title;
        View trash;
    }

    private class OnNewVideoUploadStartedListener {
        @Subscribe
        public void videoUploadStarted(Events.NewVideoUploadStarted event) {
            mAdapter.notifyDataSetChanged();
        }
    }

    class VideoUploadProgressListener {
        @Subscribe
        public void progressChanged(Events.VideoUploadingProgressChanged event) {
            UploadListener listener = mUploadListeners.get(event.videoGuid);
            if (listener != null) {
                listener.onUploadProgress(event.progress);
            }
        }
    }

    private class UpdateLocalVideosListener {
        @Subscribe
        public void update(Events.UpdateLocalVideos event) {
            if (!isRefreshing) {
                isRefreshing = true;
                mRefreshLayout.setRefreshing(true);
                mAdapter.loadNewData();
            }
        }
    }

    private class VideosChangeListener {
        @Subscribe
        public void videosChanged(Events.VideoSynced event) {
            mAdapter.setSynced(event.video);
        }
    }

    private class AccountChangeListener {
        @Subscribe
        public void videosChanged(Events.AccountChangedEvent event) {
            if (mAdapter != null) {
                mAdapter.clear();
            }
            initScreen();
        }
    }

    final class VideoDirChangedListener {
        @Subscribe
        public void onEvent(Events.StoreDirectoryChanged event) {
            if (mAdapter != null) {
                mAdapter.clear();
                initScreen();
            }
        }
    }

    /**
     * Receives the result of one lock-mode request; videoId is used to take the matching entry off
     * the pending list on success or failure.
     */
    final class ItemCloudLockListener
            implements RequestListener<VideoResponseHolder> {

        private final String videoId;

        public ItemCloudLockListener(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void onRequestFailure(SpiceException arg0) {
            removeCurrentVideoFromWaitingList();
        }

        @Override
        public void onRequestSuccess(VideoResponseHolder response) {
            FragmentActivity activity = getActivity();
            JustResponse justResponse = response.getJustResponse();
            ArrayList<ListItem> listItems = mAdapter.getData();
            for (ListItem listItem : listItems) {
                if (!listItem.isHeader()) {
                    VideoListItem videoItem = (VideoListItem) listItem;
                    Video cloudVideo = videoItem.getVideoCloud();
                    if (cloudVideo != null && cloudVideo.getGuid().equals(response.getVideoLockState().getId())) {
                        if (justResponse != null && justResponse.getError() != null) {
                            Toast.makeText(activity, justResponse.getError().getCode().getMessage(activity),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            cloudVideo.setIsProtected(response.getVideoLockState().isLocked());
                            if (videoItem.hasLocalCopy()) {
                                VideoSD localVideo = videoItem.getVideoSD();
                                localVideo.setIsProtected(cloudVideo.isProtected());
                                try {
                                    DBHelperFactory.GetHelper(getActivity())
                                            .getVideoSDDAO().update(localVideo);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        cloudVideo.setLockModeChanging(false);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
            if (mLocUpdatingVideosIds == null) {
                return;
            }
            removeCurrentVideoFromWaitingList();
        }

        /**
         * Removes the first pending entry with this id and also removes the response cached under
         * that id as key.
         */
        private void removeCurrentVideoFromWaitingList() {
            Iterator<VideoLockState> iterator = mLocUpdatingVideosIds.iterator();
            while (iterator.hasNext()) {
                VideoLockState id = iterator.next();
                if (id.getId().equals(videoId)) {
                    if (id.getId().equals(videoId)) {
                        iterator.remove();
                        mSpiceManager.removeDataFromCache(VideoResponseHolder.class, videoId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * getKey returns the local video GUID, which is the key of the listener in mUploadListeners.
     */
    public interface UploadListener {
        String getKey();

        void onUploadProgress(int progress);
    }
}
