// Stand-in for the exoplayerhelper library's ExoPlayerHelper (not served by any registry). The
// player is a device, so this one decodes nothing: it keeps the playlist, the window index, the
// position (advancing with the clock while playing, up to the duration of a local file when it
// can be read), the play/pause state, and sends the ExoPlayerListener callbacks on the main
// thread: created, loading done, playing, paused, ended, released, resume data.
package net.alexandroid.utils.exoplayerhelper;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.io.File;

public class ExoPlayerHelper {

    /** Duration of a window that could not be read. */
    public static final long TIME_UNSET = -1;

    private final Context mContext;
    private final SimpleExoPlayerView mPlayerView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String[] mVideoUrls = new String[0];
    private ExoPlayerListener mListener;
    private boolean mIsAutoPlayOn;
    private boolean mIsRepeatModeOn;
    private boolean mIsMuted;
    private boolean mIsMuteBtnVisible;
    private boolean mIsLiveStreamSupportEnabled;
    private boolean mIsUiControllersVisible = true;
    private int mProgressBarColor;

    private boolean mIsCreated;
    private boolean mIsPlaying;
    private boolean mResumeWhenCreated;
    private int mWindowIndex;
    private long mPosition;
    private long mPlayStartedAt;
    private long[] mDurations = new long[0];

    private final Runnable mWindowEndRunnable = new Runnable() {
        @Override
        public void run() {
            onWindowEnded();
        }
    };

    private ExoPlayerHelper(Context context, SimpleExoPlayerView playerView) {
        mContext = context;
        mPlayerView = playerView;
    }

    // ---------------------------------------------------------------------------------------------
    // Player
    // ---------------------------------------------------------------------------------------------

    private void createPlayer(boolean isToPrepare) {
        mIsCreated = true;
        mDurations = new long[mVideoUrls.length];
        for (int i = 0; i < mVideoUrls.length; i++) {
            mDurations[i] = readDuration(mVideoUrls[i]);
        }
        if (mPlayerView != null) {
            mPlayerView.setUseController(mIsUiControllersVisible);
        }
        if (mListener != null) {
            mListener.createExoPlayerCalled(isToPrepare);
        }
        if (isToPrepare) {
            prepare();
        }
    }

    private void prepare() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsCreated || mListener == null) return;
                String url = currentUrl();
                if (url != null && !isRemote(url) && !new File(url).exists()) {
                    mListener.onPlayerError("Source error: " + url);
                    return;
                }
                long duration = currentDuration();
                mListener.onLoadingStatusChanged(false, duration == TIME_UNSET ? 0 : duration, 100);
            }
        });
        if (mIsAutoPlayOn || mResumeWhenCreated) {
            playerPlay();
        }
        mResumeWhenCreated = false;
    }

    private static boolean isRemote(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Duration in ms of a local file; TIME_UNSET for streams and unreadable files.
     */
    private static long readDuration(String url) {
        if (url == null || isRemote(url)) return TIME_UNSET;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? TIME_UNSET : Long.parseLong(value);
        } catch (RuntimeException e) {
            return TIME_UNSET;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private String currentUrl() {
        return mWindowIndex < mVideoUrls.length ? mVideoUrls[mWindowIndex] : null;
    }

    private long currentDuration() {
        return mWindowIndex < mDurations.length ? mDurations[mWindowIndex] : TIME_UNSET;
    }

    private void scheduleWindowEnd() {
        mHandler.removeCallbacks(mWindowEndRunnable);
        long duration = currentDuration();
        if (mIsPlaying && duration != TIME_UNSET) {
            mHandler.postDelayed(mWindowEndRunnable, Math.max(0, duration - getCurrentPosition()));
        }
    }

    private void onWindowEnded() {
        if (!mIsPlaying) return;
        if (mWindowIndex < mVideoUrls.length - 1) {
            seekTo(mWindowIndex + 1, 0);
        } else if (mIsRepeatModeOn) {
            seekTo(0, 0);
        } else {
            mPosition = currentDuration();
            mIsPlaying = false;
            if (mListener != null) {
                mListener.onPlayerStateEnded(mWindowIndex);
            }
        }
    }

    public void seekTo(int windowIndex, long positionMs) {
        if (windowIndex >= 0 && windowIndex < mVideoUrls.length) {
            mWindowIndex = windowIndex;
        }
        long duration = currentDuration();
        mPosition = Math.max(0, duration == TIME_UNSET ? positionMs : Math.min(positionMs, duration));
        mPlayStartedAt = SystemClock.elapsedRealtime();
        scheduleWindowEnd();
    }

    public int getCurrentWindowIndex() {
        return mWindowIndex;
    }

    public long getCurrentPosition() {
        if (!mIsPlaying) return mPosition;
        long position = mPosition + SystemClock.elapsedRealtime() - mPlayStartedAt;
        long duration = currentDuration();
        return duration == TIME_UNSET ? position : Math.min(position, duration);
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public void playerPlay() {
        if (!mIsCreated) return;
        if (!mIsPlaying) {
            mPlayStartedAt = SystemClock.elapsedRealtime();
            mIsPlaying = true;
        }
        scheduleWindowEnd();
        if (mListener != null) {
            mListener.onPlayerPlaying(mWindowIndex);
        }
    }

    public void playerPause() {
        if (!mIsCreated) return;
        if (mIsPlaying) {
            mPosition = getCurrentPosition();
            mIsPlaying = false;
        }
        mHandler.removeCallbacks(mWindowEndRunnable);
        if (mListener != null) {
            mListener.onPlayerPaused(mWindowIndex);
        }
    }

    /**
     * Stops the player. Window, position and the play state are kept, so onActivityStart or
     * onActivityResume can create it again where it was.
     */
    public void releasePlayer() {
        if (!mIsCreated) return;
        mResumeWhenCreated = mIsPlaying;
        mPosition = getCurrentPosition();
        mIsPlaying = false;
        mIsCreated = false;
        mHandler.removeCallbacks(mWindowEndRunnable);
        if (mListener != null) {
            mListener.releaseExoPlayerCalled();
        }
    }

    private void recreatePlayer() {
        if (mIsCreated || mVideoUrls.length == 0) return;
        boolean resume = mResumeWhenCreated;
        if (mListener != null) {
            mListener.onVideoResumeDataLoaded(mWindowIndex, mPosition, resume);
        }
        createPlayer(true);
    }

    // ---------------------------------------------------------------------------------------------
    // Activity lifecycle
    // ---------------------------------------------------------------------------------------------

    public void onActivityStart() {
        recreatePlayer();
    }

    public void onActivityResume() {
        recreatePlayer();
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
        releasePlayer();
    }

    public void onActivityDestroy() {
        releasePlayer();
        mHandler.removeCallbacksAndMessages(null);
    }

    // ---------------------------------------------------------------------------------------------
    // Builder
    // ---------------------------------------------------------------------------------------------

    public static class Builder {

        private final ExoPlayerHelper mHelper;

        public Builder(Context context, SimpleExoPlayerView playerView) {
            mHelper = new ExoPlayerHelper(context, playerView);
        }

        public Builder setVideoUrls(String... urls) {
            mHelper.mVideoUrls = urls;
            return this;
        }

        public Builder setExoPlayerEventsListener(ExoPlayerListener listener) {
            mHelper.mListener = listener;
            return this;
        }

        public Builder setAutoPlayOn(boolean isAutoPlayOn) {
            mHelper.mIsAutoPlayOn = isAutoPlayOn;
            return this;
        }

        public Builder setRepeatModeOn(boolean isRepeatModeOn) {
            mHelper.mIsRepeatModeOn = isRepeatModeOn;
            return this;
        }

        public Builder setUiControllersVisibility(boolean visible) {
            mHelper.mIsUiControllersVisible = visible;
            return this;
        }

        public Builder addMuteButton(boolean isMuteBtnVisible, boolean isMuted) {
            mHelper.mIsMuteBtnVisible = isMuteBtnVisible;
            mHelper.mIsMuted = isMuted;
            return this;
        }

        public Builder enableLiveStreamSupport() {
            mHelper.mIsLiveStreamSupportEnabled = true;
            return this;
        }

        public Builder addProgressBarWithColor(int color) {
            mHelper.mProgressBarColor = color;
            return this;
        }

        /**
         * Creates the player and prepares the first url: createExoPlayerCalled at once, then the
         * loading status (or onPlayerError for a local file that does not exist) on the main
         * thread. It starts playing at once only with auto play on.
         */
        public ExoPlayerHelper createAndPrepare() {
            mHelper.createPlayer(true);
            return mHelper;
        }
    }
}
