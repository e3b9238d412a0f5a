/*
 * Holds the event types posted on the Otto bus, each as a static nested class. A subscriber picks
 * its events by parameter type. Many classes are empty markers where the type alone is the
 * message. The rest carry data in final fields with getters or in public fields set at
 * construction. DeadEventHandler reads ApiErrorEvent, NotEnoughSpaceInCloudEvent and
 * FriendshipEvent when nothing else subscribes to them.
 */
package com.ixrinor.pro.eventbus;

import android.location.Location;

import com.ixrinor.pro.data.AbstractGuy;
import com.ixrinor.pro.data.Video;
import com.ixrinor.pro.data.errors.BaseError;
import com.ixrinor.pro.layers.FriendsMode;
import com.ixrinor.pro.route.CORRouteCalculationResult;

import java.io.Serializable;

public class Events {

    /**
     * Carries a new location fix to subscribers.
     */
    public static class LocationUpdatedEvent {
        private final Location location;

        public LocationUpdatedEvent(Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    /**
     * Wraps the next-direction info of the route calculation result.
     */
    public static class NextDirectionInfoEvent {
        private final CORRouteCalculationResult.NextDirectionInfo info;

        public NextDirectionInfoEvent(CORRouteCalculationResult.NextDirectionInfo info) {
            this.info = info;
        }

        public CORRouteCalculationResult.NextDirectionInfo getInfo() {
            return info;
        }
    }

    public static class RouteFragmentClickedEvent {
    }

    public static class EmailChangedEvent {
    }

    public static class AccountChangedEvent {
    }

    public static class NewVideoUploadStarted {
    }

    /**
     * Carries the path of a newly created directory as a string.
     */
    public static class NewDirectoryCreated {
        private String dir;

        public NewDirectoryCreated(String dir) {
            this.dir = dir;
        }

        public String getDir() {
            return dir;
        }
    }

    /**
     * Carries the new storage directory path.
     */
    public static class StoreDirectoryChanged {
        private String dir;

        public StoreDirectoryChanged(String dir) {
            this.dir = dir;
        }

        public String getDir() {
            return dir;
        }
    }

    public static class UpdateProVersionEvent {
    }

    /**
     * Has no constructor, so error must be set before posting. DeadEventHandler calls
     * error.getCode() without a null check.
     */
    public static class ApiErrorEvent {
        public BaseError error;
    }

    public static class CloudWritingStateChabged {
    }

    public static class CloudEnabledEvent {
    }

    public static class RecordChangedEvent {
    }

    /**
     * Carries whether GPS was switched on or off.
     */
    public static class GpsSwitchedEvent {
        private boolean enabled;

        public GpsSwitchedEvent(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Both counts are shown as uploaded/overAll in the cloud space notification.
     */
    public static class NotEnoughSpaceInCloudEvent {
        public int uploaded;
        public int overAll;

        public NotEnoughSpaceInCloudEvent(int uploaded, int overAll) {
            this.uploaded = uploaded;
            this.overAll = overAll;
        }
    }

    public static class UpdateLocalVideos {
    }

    public static class LocalVideoChangedEvent {
    }

    public static class UpdateCloudStreamEvent {
    }

    /**
     * The constructor takes progress first and guid second, the reverse of the field order.
     */
    public static class VideoUploadingProgressChanged {
        public String videoGuid;
        public int progress;

        public VideoUploadingProgressChanged(int progress, String videoGuid) {
            this.videoGuid = videoGuid;
            this.progress = progress;
        }
    }

    /**
     * Builds a fresh Video holding only the guid and a processing flag set to true. Other Video
     * fields keep their defaults.
     */
    public static class VideoSynced {
        public Video video = new Video();

        public VideoSynced(String guid) {
            video.setGuid(guid);
            video.setIsProcessing(true);
        }
    }

    public static class VideoSyncEvent {
    }

    /**
     * Serializable so DeadEventHandler can put it into intent extras. Every field is final and set
     * once in the constructor.
     */
    public static class FriendshipEvent implements Serializable{
        private final String mNickname;
        private final long mUserId;
        private final long mFriendshipId;
        private final AbstractGuy.Gender mGender;
        private final String mBadge;
        /**
         * Compared against Constants.Params.REQUEST and "accept" to choose between a notification
         * and a toast.
         */
        private final String mAction;

        public FriendshipEvent(String nickname, long userId, long friendshipId,
                               AbstractGuy.Gender gender, String badge, String action) {
            mNickname = nickname;
            mUserId = userId;
            mFriendshipId = friendshipId;
            mGender = gender;
            mBadge = badge;
            mAction = action;
        }

        public String getAction() {
            return mAction;
        }

        public String getNickname() {
            return mNickname;
        }

        public long getUserId() {
            return mUserId;
        }

        public long getFriendshipId() {
            return mFriendshipId;
        }

        public AbstractGuy.Gender getGender() {
            return mGender;
        }

        public String getBadge() {
            return mBadge;
        }
    }

    public static class RouteCreatedEvent {
    }

    /**
     * Carries a string in a public field.
     */
    public static class NewBage {
        public String bage;

        public NewBage(String bage) {
            this.bage = bage;
        }
    }

    public static class RouteFinishedEvent {
    }

    public static class ShowErrorDialogEvent {
    }

    /**
     * getNickname returns the name given to the constructor.
     */
    public static class WinkEvent {
        private String name;

        public WinkEvent(String name) {
            this.name = name;
        }

        public String getNickname() {
            return name;
        }
    }

    /**
     * True when day mode is on.
     */
    public static class DayMode {
        public final boolean isDayMode;

        public DayMode(boolean dayMode) {
            isDayMode = dayMode;
        }
    }

    public static class RouteUpdateEvent {
        /**
         * The set of route states a RouteUpdateEvent can report, from creation through finishing,
         * cancelling and waiting for start or end locations.
         */
        public static enum State {CREATING, CREATED, FAILED_TO_CREATE, FINISHED, CANCELED, NONE, WAITING_FOR_START_LOCATION, WAITING_FOR_END_LOCATION}

        private final State mState;

        public RouteUpdateEvent(State state) {
            mState = state;
        }

        public State getState() {
            return mState;
        }
    }

    public static class SosModeChanged {
    }

    public static class ARLayersContentInvalidated {
    }

    public static class LowBatteryLevelForRecording {
    }

    /**
     * Carries the result string of voice input.
     */
    public static class VoiceInputEvent {
        private final String mResult;

        public VoiceInputEvent(String result) {
            mResult = result;
        }

        public String getResult() {
            return mResult;
        }
    }

    public static class StrictModeEnabled {
    }

    /**
     * Pairs a feature id with whether that feature is now available.
     */
    public static class FeatureAvailabilityUpdated {
        private final String mFeatureId;
        private final boolean mIsAvailable;

        public FeatureAvailabilityUpdated(String featureId, boolean isAvailable) {
            mFeatureId = featureId;
            mIsAvailable = isAvailable;
        }

        public String getFeatureId() {
            return mFeatureId;
        }

        public boolean isAvailable() {
            return mIsAvailable;
        }
    }

    /**
     * Carries the FriendsMode chosen when the neighbours switcher was clicked.
     */
    public static class NeighboursSwitcherClicked {
        private final FriendsMode mNewVal;
        public NeighboursSwitcherClicked(FriendsMode newVal){
            mNewVal = newVal;
        }

        public FriendsMode getNewVal() {
            return mNewVal;
        }
    }

    public static class CameraViewTypeChangedEvent {
    }

    /**
     * Carries a show flag together with the camera speed and the current speed, for a speed camera
     * notice.
     */
    public static class ShowSpeedCamNotification {
        private final boolean mShow;
        private final float mCamSpeed;
        private final float mCurrentSpeed;

        public ShowSpeedCamNotification(boolean show, float camSpeed, float currentSpeed) {
            mShow = show;
            mCamSpeed = camSpeed;
            mCurrentSpeed = currentSpeed;
        }

        public boolean isShow() {
            return mShow;
        }

        public float getCamSpeed() {
            return mCamSpeed;
        }

        public float getCurrentSpeed() {
            return mCurrentSpeed;
        }
    }

    public static class ShowErrorLocalMemoryFullDialogEvent {
    }
}
