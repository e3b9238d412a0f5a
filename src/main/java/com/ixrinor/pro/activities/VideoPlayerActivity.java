/*
 * Plays a list of recorded videos full screen, one at a time, using either a cloud copy or a local
 * copy of each item, with playback driven by ExoPlayerHelper. onCreate reads the list, the start
 * index and the cloud-priority flag from saved state or the intent, and builds a matching URL
 * list. It then wires the header, footer, seek bar and the next, previous and play buttons, and
 * starts a Handler loop that runs every 500 ms. Each tick updates the seek bar and the clock, and
 * fades the controls out once the hideOntime deadline has passed. For local videos it parses a
 * recording start time and loads timestamped geopoints through RoboSpice, so a seek position can
 * be shown as a wall-clock time and a speed. The controls come back when the screen is touched or
 * the system bars reappear.
 */
package com.ixrinor.pro.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.ixrinor.pro.R;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.Video;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.list.VideoListItem;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.alexandroid.utils.exoplayerhelper.ExoPlayerHelper;
import net.alexandroid.utils.exoplayerhelper.ExoPlayerListener;

/**
 * Player events arrive through the ExoPlayerListener methods below; only onLoadingStatusChanged
 * and onPlayerStateEnded act on them, and the others do nothing beyond returning false where a
 * result is required.
 */
public class VideoPlayerActivity extends FragmentActivity implements ExoPlayerListener {

    public static final String TAG = "VideoPlayerActivity";

    /**
     * The keys are prefixed with the class name. PARAM_VIDEOS must hold a Serializable ArrayList
     * of VideoListItem, PARAM_INDEX_TO_START an int index into it, and PRIORITY_CLOUD a boolean.
     */
    public static final String PARAM_VIDEOS = VideoPlayerActivity.class.getName() + ".videos";
    public static final String PARAM_INDEX_TO_START = VideoPlayerActivity.class.getName() + ".index";
    private static final String SAVE_POSITION = VideoPlayerActivity.class.getName() + ".position";
    public static final String PRIORITY_CLOUD = VideoPlayerActivity.class.getName() + ".prioritycloud";

    private static final String IS_PLAYING = VideoPlayerActivity.class.getName() + ".isplaying";
    private static final String IS_CLICK_PAUSE = VideoPlayerActivity.class.getName() + ".isclickpause";

    /**
     * videos and videosUrl are both read with mCurrentVideoIndex. videosUrl holds the URL chosen
     * for each item, filled once in onCreate.
     */
    private ArrayList<VideoListItem> videos = new ArrayList<>();
    private ArrayList<String> videosUrl = new ArrayList<>();
    private int mCurrentVideoIndex;
    private ImageButton btnPlay;
    private View prev, next;
    private SeekBar mPlayerSeek;
    private SimpleExoPlayerView mPlayerView;
    private RelativeLayout mHeader;
    private ViewGroup mFooter;
    private View mIndicators;
    private ImageView mCloudIndicator;
    private TextView mTitle, mSpeed, mError, mTime;
    private View mReplayBtn;
    private Handler mUpdateHandler;
    private VideoListItem mCurrentVideo;

    /**
     * Geopoints of the current local video, keyed by timestamp and set asynchronously by
     * GeoPointRequestListener. When this is null or empty, the speed readout shows a dash.
     */
    private TreeMap<Long, GeoPoint> mCurentGeopoints;
    /**
     * Recording start of the current local video, parsed in play(). Playback offsets are added to
     * it for the clock and for the geopoint lookup.
     */
    private Date mVideoStartTime;

    /**
     * Last known playback position, refreshed on every tick and kept across recreation; initPlayer
     * seeks to it.
     */
    private long savePosition;
    private ExoPlayerHelper mPlayerHelper;

    /**
     * hideOntime is an absolute System.currentTimeMillis deadline for fading out the controls.
     * TIME_NEVER (Long.MAX_VALUE) switches the auto-hide off, because no clock reading reaches it.
     */
    private final long TIME_NEVER = Long.MAX_VALUE;
    private long hideOntime = TIME_NEVER;
    /**
     * Delay in milliseconds between the last interaction or resume and the automatic fade-out.
     */
    private int TIME_DELAY = 3000;
    private boolean isCloudPriority = false;
    private boolean isPlaying = false;
    /**
     * Set only when the user pauses with btnPlay. It stops onCreate from resuming playback on its
     * own after recreation.
     */
    private boolean isClickPause = false;
    /**
     * Drives the alpha of the header, footer and seek bar; its end listener hides the indicators
     * and the system bars.
     */
    private ValueAnimator fader;

    /**
     * Started in onStart and stopped in onStop; it runs LoadSpeedRequest.
     */
    private SpiceManager spiceManager = new SpiceManager(UncachedSpiceService.class);
    /**
     * Guards the indicator animations so that each one runs only when the indicators actually
     * change position.
     */
    private boolean indicatorsOut = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate needs to rebuild the same video at the same position, with the
        // same play or pause intent.
        outState.putInt(PARAM_INDEX_TO_START, mCurrentVideoIndex);
        outState.putSerializable(PARAM_VIDEOS, videos);
        outState.putLong(SAVE_POSITION, savePosition);
        outState.putBoolean(PRIORITY_CLOUD, isCloudPriority);

        outState.putBoolean(IS_PLAYING, isPlaying);
        outState.putBoolean(IS_CLICK_PAUSE, isClickPause);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        spiceManager.start(this);
        // mPlayerHelper already exists here, because onCreate always calls initPlayer.
        mPlayerHelper.onActivityStart();

        Statistics.startActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayerHelper.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing through pausePlaying before the helper pauses keeps isPlaying and the button
        // icon in line with the stopped player.
        if (isPlaying) pausePlaying();
        mPlayerHelper.onActivityPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        spiceManager.shouldStop();
        mPlayerHelper.onActivityStop();

        Statistics.stopActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending tick, so the self-rescheduling update loop stops before the player is
        // released.
        mUpdateHandler.removeCallbacksAndMessages(null);

        mPlayerHelper.onActivityDestroy();

        super.onDestroy();
    }

    @SuppressLint({"ResourceType", "HandlerLeak"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, as the window feature cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        registerScreenListener();

        setContentView(R.layout.video_player);

        // The translucent bars let the layout extend under the status and navigation bars. That is
        // why the header gets a status-bar top margin and the footer gets extra height below.
        if (Utils.api19()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        showSystemUI();
        final Intent intent = getIntent();

        // Saved state takes precedence over the intent. If neither holds PARAM_VIDEOS, videos
        // stays empty and the index stays 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(PARAM_VIDEOS)) {
                videos = (ArrayList<VideoListItem>) savedInstanceState.getSerializable(PARAM_VIDEOS);
                mCurrentVideoIndex = savedInstanceState.getInt(PARAM_INDEX_TO_START);
                savePosition = savedInstanceState.getLong(SAVE_POSITION);
                isCloudPriority = savedInstanceState.getBoolean(PRIORITY_CLOUD, false);

                isPlaying = savedInstanceState.getBoolean(IS_PLAYING);
                isClickPause = savedInstanceState.getBoolean(IS_CLICK_PAUSE);
            }
        } else if (intent != null && intent.hasExtra(PARAM_VIDEOS)) {
            videos = (ArrayList<VideoListItem>) intent.getSerializableExtra(PARAM_VIDEOS);
            isCloudPriority = intent.getBooleanExtra(PRIORITY_CLOUD, false);
            mCurrentVideoIndex = intent.getIntExtra(PARAM_INDEX_TO_START, 0);
        }

        final AQuery aQuery = new AQuery(this);

        mIndicators = aQuery.id(R.id.player_indicators).getView();
        mPlayerView = (SimpleExoPlayerView) aQuery.id(R.id.player_view).getView();
        mTitle = aQuery.id(R.id.player_title).getTextView();
        mCloudIndicator = aQuery.id(R.id.cloudIndicator).getImageView();
        mHeader = (RelativeLayout) aQuery.id(R.id.player_header).getView();
        RelativeLayout.LayoutParams lpheader = (RelativeLayout.LayoutParams) mHeader.getLayoutParams();
        // Pushes the header below the status bar that the translucent flag lets content overlap.
        lpheader.setMargins(0, Utils.getStatusBarHeight(getApplicationContext()), 0, 0);
        mHeader.setLayoutParams(lpheader);
        mFooter = (ViewGroup) aQuery.id(R.id.player_footer).getView();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams lpfooter = (RelativeLayout.LayoutParams) mFooter.getLayoutParams();
            if (Utils.hasSoftwareNavBar(this)) {
                // In portrait with a software navigation bar, the footer becomes 59 dp plus the
                // bar height, so the controls sit above the bar.
                lpfooter.height = Utils.dpToPx(59, this) + Utils.getNavigationBarHeight(this);
            }
        }
        mTime = aQuery.id(R.id.camera_time).getTextView();
        mSpeed = aQuery.id(R.id.speed_value).getTextView();
        mTime.setVisibility(View.GONE);
        mSpeed.setVisibility(View.GONE);
        mError = aQuery.id(R.id.player_error).getTextView();
        // The replay button, shown by onPlayerStateEnded, restarts from the beginning through
        // resumePlaying.
        aQuery.id(R.id.btn_player_replay).clicked((View v) -> {
            resumePlaying();
            isClickPause = false;
        });
        mReplayBtn = aQuery.id(R.id.btn_player_replay).getView();
        mReplayBtn.setVisibility(View.GONE);

        // With cloud priority the cloud copy wins and the local copy is the fallback; without it
        // the order is reversed. An item with neither copy adds no URL.
        videosUrl.clear();
        for (VideoListItem item : videos) {
            if (isCloudPriority) {
                if (item.hasCloudCopy()) {
                    videosUrl.add(item.getVideoCloud().getVideo());
                } else if (item.hasLocalCopy()) {
                    videosUrl.add(item.getVideoSD().getVideo());
                }
            } else {
                if (item.hasLocalCopy()) {
                    videosUrl.add(item.getVideoSD().getVideo());
                } else if (item.hasCloudCopy()) {
                    videosUrl.add(item.getVideoCloud().getVideo());
                }
            }
        }

        // A new Activity instance starts with no helper, so this runs on every onCreate. It must
        // stay after the title, speed, time and cloud views are bound, because initPlayer writes
        // to them.
        if (mPlayerHelper == null) {
            initPlayer();
        }

        mPlayerSeek = aQuery.id(R.id.mediacontroller_progress).getSeekBar();
        mPlayerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The speed label is refreshed on every progress change, including the
                // programmatic ones made by updateSeekProgress.
                if (mCurentGeopoints == null || mCurentGeopoints.isEmpty()) {
                    mSpeed.setText("-" + (Prefs.getSpeedMetricsKMH(getApplicationContext()) ? getString(R.string.km_in_h) : getString(R.string.ml_in_h)));
                } else {
                    long pos = 0;
                    // The progress is turned into an absolute time: start + duration * progress *
                    // 10. For example, with a duration of 60 and progress 50, 30000 is added to
                    // the start time. Without a start time, pos stays 0.
                    if (mVideoStartTime != null) {
                        if (isCloudVideo(mCurrentVideoIndex, videosUrl.get(mCurrentVideoIndex))) {
                            pos = mVideoStartTime.getTime() + (getCurrentVideo().getVideoCloud().getDuration() * progress * 10);
                        } else {
                            pos = mVideoStartTime.getTime() + (getCurrentVideo().getVideoSD().getDuration() * progress * 10);
                        }
                    }
                    // Takes the latest geopoint at or before pos. When pos falls before the first
                    // point there is no entry, and "..." is shown.
                    Map.Entry<Long, GeoPoint> entry = mCurentGeopoints.floorEntry(pos);
                    if (entry == null) {
                        mSpeed.setText("...");
                    } else if (entry.getValue().isHellGeopoint()) {
                        mSpeed.setText("-" + (Prefs.getSpeedMetricsKMH(getApplicationContext()) ? getString(R.string.km_in_h) : getString(R.string.ml_in_h)));
                    } else {
                        // The stored speed is multiplied by 3.6 and truncated, then divided by 1.6
                        // for miles. For example, 10 becomes 36 km/h, or 36 / 1.6 = 22.5, shown as
                        // 22 mph.
                        double speed = (int) (3.6 * entry.getValue().getSpeed());
                        if (!Prefs.getSpeedMetricsKMH(getApplicationContext())) { // mph
                            speed /= 1.6;
                        }
                        mSpeed.setText(((int) speed) + " " + (Prefs.getSpeedMetricsKMH(getApplicationContext()) ? getString(R.string.km_in_h) : getString(R.string.ml_in_h)));
                    }
                }

                // Only user drags seek the player; the setProgress calls from the tick arrive with
                // fromUser false.
                if (fromUser) {
                    // A drag pushes a pending fade-out back, but does not start one when auto-hide
                    // is off, for example while paused.
                    if (hideOntime < TIME_NEVER) {
                        hideOntime = System.currentTimeMillis() + TIME_DELAY;
                    }
                    if (isCloudVideo(mCurrentVideoIndex, videosUrl.get(mCurrentVideoIndex))) {
                        // This is the inverse of updateSeekProgress: progress * duration * 10
                        // gives the player position.
                        mPlayerHelper.seekTo(mPlayerHelper.getCurrentWindowIndex(), progress * getCurrentVideo().getVideoCloud().getDuration() * 10);
                    } else {
                        mPlayerHelper.seekTo(mPlayerHelper.getCurrentWindowIndex(), progress * getCurrentVideo().getVideoSD().getDuration() * 10);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The thumb is visible only while the user is dragging; onStopTrackingTouch makes
                // it transparent again.
                seekBar.setThumb(getResources().getDrawable(R.drawable.thumb_seekbar_storage));
                seekBar.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
            }
        });

        next = aQuery.id(R.id.btn_next).getView();
        prev = aQuery.id(R.id.btn_prev).getView();

        next.setOnClickListener((View v) -> {
            // At the last index the index stays the same, so the current video is rebuilt and
            // restarted from 0.
            if (mCurrentVideoIndex != videos.size() - 1) {
                mCurrentVideoIndex++;
            }
            updateNextPrevButtons();
            play();
            // initPlayer seeks to savePosition, which still holds the old video's position. The
            // explicit seek to 0 overrides it, and clearing isPlaying lets resumePlaying actually
            // start the new player.
            initPlayer();
            isPlaying = false;
            mPlayerHelper.seekTo(mPlayerHelper.getCurrentWindowIndex(), 0);
            resumePlaying();
        });

        // Mirrors the next handler: at index 0 the first video is restarted.
        prev.setOnClickListener((View v) -> {
            if (mCurrentVideoIndex != 0) {
                mCurrentVideoIndex--;
            }
            updateNextPrevButtons();
            play();
            initPlayer();
            isPlaying = false;
            mPlayerHelper.seekTo(mPlayerHelper.getCurrentWindowIndex(), 0);
            resumePlaying();
        });

        updateNextPrevButtons();

        btnPlay = (ImageButton) aQuery.id(R.id.btn_play).getImageView();
        // isClickPause records whether the last toggle was a user pause; onCreate checks it.
        btnPlay.setOnClickListener((View v) -> {
            if (isPlaying) {
                pausePlaying();
                isClickPause = true;
            } else {
                resumePlaying();
                isClickPause = false;
            }
        });

        aQuery.id(R.id.btn_back).clicked((View v) -> onBackPressed());

        // Here play() runs after initPlayer has already requested the geopoints. Its clearing of
        // mCurentGeopoints therefore comes before the request's result, which the listener stores
        // later.
        play();

        // Each message reschedules the next one 500 ms later, giving a steady tick until onDestroy
        // removes it.
        mUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Once the deadline passes, the fade-out is started and the deadline is reset,
                    // so the fade starts only once.
                    if (System.currentTimeMillis() >= hideOntime) {
                        VideoPlayerActivity.this.hideControls();
                        hideOntime = TIME_NEVER;
                    }

                    // Update failures are reported to Statistics. Failures from hideControls are
                    // swallowed by the outer catch. Neither kind of failure skips the reschedule
                    // below.
                    try {
                        updateSeekProgress();
                        updateTime();
                    } catch (Exception e) {
                        Statistics.trackBug("Player", "UpdateSeekbar", e);
                    }
                } catch (Exception e) {
                }
                mUpdateHandler.sendEmptyMessageDelayed(0, 500);
            }
        };

        // The fade_in animator supplies Float values that are applied as alpha to all three
        // control areas.
        fader = (ValueAnimator) AnimatorInflater.loadAnimator(getApplicationContext(), R.anim.fade_in);
        fader.addUpdateListener((ValueAnimator animation) -> {
            mHeader.setAlpha((Float) animation.getAnimatedValue());
            mFooter.setAlpha((Float) animation.getAnimatedValue());
            mPlayerSeek.setAlpha((Float) animation.getAnimatedValue());
        });
        fader.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only after the fade completes are the indicators slid out and the system bars
                // hidden; touching the screen reverses this through movIndicatorsIn.
                hideOntime = TIME_NEVER;
                moveIndicatorsOut();
                hideSystemUI();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Starts the tick loop; without this first message the handler would never run.
        mUpdateHandler.sendEmptyMessageDelayed(0, 500);

        // Playback starts on creation unless the user had paused before the Activity was
        // recreated.
        if (!isClickPause) {
            resumePlaying();
        }
    }

    private void initPlayer() {

        // The previous player is released first, so switching videos never leaves two players
        // alive.
        if (mPlayerHelper != null) mPlayerHelper.releasePlayer();

        // Builds a single-URL player with its own UI controllers hidden and autoplay off, so
        // playback starts only through resumePlaying.
        mPlayerHelper = new ExoPlayerHelper.Builder(this, mPlayerView)
                .addMuteButton(false, false)
                .setUiControllersVisibility(false)
                .setRepeatModeOn(false)
                .setAutoPlayOn(false)
                .setVideoUrls(videosUrl.get(mCurrentVideoIndex))
                .setExoPlayerEventsListener(this)
                .enableLiveStreamSupport()
                .addProgressBarWithColor(getResources().getColor(R.color.white))
                .createAndPrepare();

        // Restores the saved position after recreation. Callers that switch videos seek to 0
        // afterwards.
        mPlayerHelper.seekTo(mPlayerHelper.getCurrentWindowIndex(), savePosition);

        // Cloud videos have no geopoints, so the speed and clock are hidden and the cloud icon is
        // shown.
        if (isCloudVideo(mCurrentVideoIndex, videosUrl.get(mCurrentVideoIndex))) {
            final Video video = getCurrentVideo().getVideoCloud();
            mTitle.setText(Utils.shortcutPathTail(video.getPublicUrl(), 18));
            mSpeed.setVisibility(View.GONE);
            mTime.setVisibility(View.GONE);
            mCloudIndicator.setVisibility(View.VISIBLE);
        } else {
            final VideoSD video = getCurrentVideo().getVideoSD();
            // When subtitles are enabled, no geopoints are loaded and the speed and clock stay
            // hidden.
            if (!video.isSubtitlesEnabled()) { // no geopoints when subtitles are enabled
                loadGeopoints(video);
            }
            mTitle.setText(Utils.shortcutPathTail(video.getVideo(), 18));
            if (video.isSubtitlesEnabled()) {
                mSpeed.setVisibility(View.GONE);
                mTime.setVisibility(View.GONE);
            } else {
                mSpeed.setVisibility(View.VISIBLE);
                mTime.setVisibility(View.VISIBLE);
            }
            mCloudIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A visible replay button means playback has ended, so the position is rewound to 0 before
     * playing again.
     */
    protected void resumePlaying() {
        if (!isPlaying) {
            if (mReplayBtn.getVisibility() == View.VISIBLE) {
                mReplayBtn.setVisibility(View.GONE);
                mPlayerHelper.seekTo(mPlayerHelper.getCurrentWindowIndex(), 0);
            }
            mPlayerHelper.playerPlay();
            // Each resume schedules the controls to fade after TIME_DELAY.
            hideOntime = System.currentTimeMillis() + TIME_DELAY;
            isPlaying = true;
            btnPlay.setImageResource(R.drawable.btn_video_player_pause);
        }
    }

    /**
     * Pausing switches the auto-hide off, so the controls stay visible while paused.
     */
    protected void pausePlaying() {
        if (isPlaying) {
            mPlayerHelper.playerPause();
            hideOntime = TIME_NEVER;
            isPlaying = false;
            btnPlay.setImageResource(R.drawable.btn_video_player_play);
        }
    }

    private void updateNextPrevButtons() {
        // With zero or one video, both buttons are disabled; otherwise each end disables only the
        // button that would move past it.
        if (videos == null || videos.isEmpty() || videos.size() == 1) {
            prev.setEnabled(false);
            next.setEnabled(false);
        } else {
            prev.setEnabled(mCurrentVideoIndex != 0);
            next.setEnabled(mCurrentVideoIndex != videos.size() - 1);
        }
    }

    private void moveIndicatorsOut() {
        if (!indicatorsOut) {
            indicatorsOut = true;
            // Slides the indicators 60 dp down over 300 ms.
            ObjectAnimator.ofFloat(mIndicators, "translationY", 0, AQUtility.dip2pixel(getApplicationContext(), 60)).setDuration(300).start();
        }
    }

    private void movIndicatorsIn() {
        if (indicatorsOut) {
            indicatorsOut = false;
            // Slides the indicators back up over 100 ms. When the slide ends, the system UI is
            // restored, the alpha is reset and a new fade is scheduled 3000 ms out.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mIndicators, "translationY", AQUtility.dip2pixel(getApplicationContext(), 60), 0);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showSystemUI();
                    showControls();
                    hideOntime = System.currentTimeMillis() + 3000L;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.setDuration(100).start();
        }
    }

    private void registerScreenListener() {
        // When the fullscreen flag is cleared, for example because the system bars were revealed,
        // the controls are brought back and a new fade is scheduled.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener((int visibility) -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                movIndicatorsIn();
                hideOntime = System.currentTimeMillis() + TIME_DELAY;
            }
        });
    }

    /**
     * Starts only the fade; the indicator and system-bar changes follow in the fader's end
     * listener.
     */
    private void hideControls() {
        fader.start();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showControls() {
        // Undoes the fader's partial alpha immediately, without animating.
        mHeader.setAlpha(1);
        mFooter.setAlpha(1);
        mPlayerSeek.setAlpha(1);
    }

    private void updateSeekProgress() {
        if (isPlaying) {
            if (isCloudVideo(mCurrentVideoIndex, videosUrl.get(mCurrentVideoIndex))) {
                // Position / duration / 10 gives progress. For example, a position of 30000 with a
                // duration of 60 gives 50. The position is saved on every tick, even while paused.
                mPlayerSeek.setProgress((int) (((float) mPlayerHelper.getCurrentPosition() / getCurrentVideo().getVideoCloud().getDuration() / 10f)));
            } else {
                mPlayerSeek.setProgress((int) (((float) mPlayerHelper.getCurrentPosition() / getCurrentVideo().getVideoSD().getDuration() / 10f)));
            }
        }
        savePosition = mPlayerHelper.getCurrentPosition();
    }

    private void updateTime() {
        if (mVideoStartTime != null) {
            Date date = new Date();
            // The clock shows the parsed start time plus the playback position. For example, a
            // position of 90000 ms adds 1 minute 30 seconds.
            date.setTime(mVideoStartTime.getTime() + mPlayerHelper.getCurrentPosition());
            String time = new SimpleDateFormat("HH:mm:ss  dd-MM-yyyy", Locale.US).format(date);
            mTime.setText(time);
        }
    }

    private VideoListItem getCurrentVideo() {
        // Also refreshes mCurrentVideo as a side effect.
        mCurrentVideo = videos.get(mCurrentVideoIndex);
        return mCurrentVideo;
    }

    private boolean isCloudVideo(int index, String fileToVerify) {
        // The decision is made by URL. With no cloud copy the video is local; with no local copy
        // it is cloud. When both copies exist, a match with the local URL is checked first, and an
        // unmatched URL counts as local.
        if (videos.get(index).getVideoCloud() == null) return false;
        if (videos.get(index).getVideoSD() == null) return true;
        if (videos.get(index).getVideoSD().getVideo().equals(fileToVerify)) return false;
        if (videos.get(index).getVideoCloud().getVideo().equals(fileToVerify)) return true;
        return false;
    }

    /**
     * Prepares per-video state. For a local video without subtitles it clears the old geopoints
     * and parses the start time; cloud videos leave both fields unchanged.
     */
    private synchronized void play() {
        mReplayBtn.setVisibility(View.GONE);
        if (!isCloudVideo(mCurrentVideoIndex, videosUrl.get(mCurrentVideoIndex))) {
            mCurrentVideo = videos.get(mCurrentVideoIndex);
            if (!mCurrentVideo.getVideoSD().isSubtitlesEnabled()) { // no geopoints when subtitles are enabled
                mCurentGeopoints = null;
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy", Locale.US);
                try {
                    // The time and date are joined to fit the pattern "HH:mm:ss dd.MM.yyyy". If
                    // parsing fails, mVideoStartTime keeps its previous value.
                    mVideoStartTime = sdf.parse(mCurrentVideo.getVideoSD().getTime() + " " + mCurrentVideo.getVideoSD().getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void error(String err) {
        // Shows the message in place of the player, resets the play icon and switches the
        // auto-hide off.
        btnPlay.setImageResource(R.drawable.btn_video_player_play);
        hideOntime = TIME_NEVER;
        mPlayerView.setVisibility(View.GONE);
        mError.setVisibility(View.VISIBLE);
        mError.setText(err);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch brings the indicators and controls back. Returning false leaves the event
        // unconsumed.
        movIndicatorsIn();
        return false;
    }

    private void hideSystemUI() {
        // Hides the status and navigation bars while keeping the layout stable. Clearing the
        // fullscreen flag later triggers the listener in registerScreenListener.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void showSystemUI() {
        // Shows the bars but keeps the layout flags, so the content still extends under them and
        // does not jump.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void loadGeopoints(VideoSD video) {
        final LoadSpeedRequest request = new LoadSpeedRequest(this, video);
        try {
            // Exceptions from submitting the request are swallowed; the speed then stays at its
            // dash.
            spiceManager.execute(request, new GeoPointRequestListener());
        } catch (Exception e) {
        }
    }

    @Override
    public void onLoadingStatusChanged(boolean isLoading, long bufferedPosition, int bufferedPercentage) {
        Log.d(TAG, "isLoading " + String.valueOf(isLoading));
        Log.d(TAG, "bufferedPosition " + String.valueOf(bufferedPosition));
        Log.d(TAG, "bufferedPercentage " + String.valueOf(bufferedPercentage));
        // Only cloud playback shows real buffering progress. Local files are marked fully
        // available.
        if (isCloudVideo(mCurrentVideoIndex, videosUrl.get(mCurrentVideoIndex))) {
            mPlayerSeek.setSecondaryProgress(bufferedPercentage);
        } else {
            mPlayerSeek.setSecondaryProgress(100);
        }
    }

    @Override
    public void onPlayerStateEnded(int windowIndex) {
        // At the end of playback the controls stay shown, and the replay button appears.
        // resumePlaying later uses the button's visibility to rewind to 0.
        hideOntime = TIME_NEVER;
        showSystemUI();
        btnPlay.setImageResource(R.drawable.btn_video_player_play);
        mReplayBtn.setVisibility(View.VISIBLE);
        isPlaying = false;
    }

    //**********************************************************************************************
    //   Calculating speed now at time
    //**********************************************************************************************

    final class GeoPointRequestListener implements RequestListener<VideoGeopoints> {

        @Override
        public void onRequestSuccess(VideoGeopoints geopoints) {
            // A result is kept only if the current video is still local and its guid matches. A
            // late result for a video the user has already left is discarded.
            if (!isCloudVideo(mCurrentVideoIndex, videosUrl.get(mCurrentVideoIndex))) {
                VideoSD sdVideo = getCurrentVideo().getVideoSD();
                if (geopoints.guid.equals(sdVideo.getGuid())) {
                    mCurentGeopoints = geopoints.points;
                }
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }
    }

    /**
     * Despite the network-style method name, the request reads geopoints from the local database
     * by video guid; RoboSpice runs it through spiceManager.
     */
    private static class LoadSpeedRequest extends SpiceRequest<VideoGeopoints> {

        private VideoSD video;
        private Context context;

        public LoadSpeedRequest(Context context, VideoSD video) {
            super(VideoGeopoints.class);
            this.video = video;
            this.context = context;
        }

        @Override
        public VideoGeopoints loadDataFromNetwork() throws Exception {
            // Queries the geopoint DAO with the video's guid and wraps the list together with that
            // guid.
            List<GeoPoint> result = DBHelperFactory.GetHelper(context).getGeoPointDAO().query(video.getGuid());
            return new VideoGeopoints(video, result);
        }
    }

    /**
     * Carries the guid so the listener can match the result to the video that is playing.
     */
    private static class VideoGeopoints {
        String guid;
        Date startTime;
        TreeMap<Long, GeoPoint> points;

        public VideoGeopoints(VideoSD video, List<GeoPoint> geopoints) {
            guid = video.getGuid();
            startTime = video.getDateFromatted();
            points = new TreeMap<>();
            // Points are ordered by timestamp for floorEntry lookups; a repeated timestamp keeps
            // the later point.
            for (GeoPoint geopoint : geopoints) {
                points.put(geopoint.getTimestamp(), geopoint);
            }
        }
    }

    //**********************************************************************************************

    @Override
    public void onPlayerBuffering(int windowIndex) {
    }

    /**
     * The helper's own controllers are hidden in initPlayer, so play and pause go through btnPlay,
     * resumePlaying and pausePlaying rather than these callbacks.
     */
    @Override
    public boolean onPauseBtnTap() {
        return false;
    }

    @Override
    public boolean onPlayBtnTap() {
        return false;
    }

    @Override
    public void onFullScreenBtnTap() {
    }

    @Override
    public void onVideoResumeDataLoaded(int windowNumber, long resumePosition, boolean isPlaying) {
    }

    @Override
    public void onTracksChanged(int videoTrackType, int audioTrackType, boolean isMuted) {
    }

    @Override
    public void onPlayerError(String error) {
    }

    @Override
    public void onPlayerPaused(int windowIndex) {
    }

    @Override
    public void onVideoTapped() {
    }

    @Override
    public void createExoPlayerCalled(boolean isCalled) {
    }

    @Override
    public void releaseExoPlayerCalled() {
    }

    @Override
    public void onPlayerStateIdle(int windowIndex) {
    }

    @Override
    public void onPlayerPlaying(int windowIndex) {
    }

    @Override
    public void onMuteStateChanged(boolean mute) {
    }
}
