// Stand-in for the exoplayerhelper library's ExoPlayerListener (not served by any registry): the
// callbacks ExoPlayerHelper sends to the activity that shows the player.
package net.alexandroid.utils.exoplayerhelper;

public interface ExoPlayerListener {

    void onLoadingStatusChanged(boolean isLoading, long bufferedPosition, int bufferedPercentage);

    void onPlayerPlaying(int currentWindowIndex);

    void onPlayerPaused(int currentWindowIndex);

    void onPlayerBuffering(int currentWindowIndex);

    void onPlayerStateEnded(int currentWindowIndex);

    void onPlayerStateIdle(int currentWindowIndex);

    void onPlayerError(String errorString);

    void createExoPlayerCalled(boolean isToPrepare);

    void releaseExoPlayerCalled();

    void onVideoResumeDataLoaded(int window, long position, boolean isResumeWhenReady);

    void onVideoTapped();

    /**
     * @return true when the tap is handled and the player should not start
     */
    boolean onPlayBtnTap();

    /**
     * @return true when the tap is handled and the player should not pause
     */
    boolean onPauseBtnTap();

    void onTracksChanged(int numOfVideoTracks, int numOfAudioTracks, boolean isAudioMuted);

    void onMuteStateChanged(boolean isMuted);

    void onFullScreenBtnTap();
}
