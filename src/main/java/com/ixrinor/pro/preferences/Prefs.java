/*
 * Static accessors over the app's SharedPreferences, built on the put/get helpers inherited from
 * BasePreference, covering account, sync, recording, storage, friends and UI settings. Most
 * getters read a key from the nested PrefConstants with a fixed default, and the matching setter
 * writes the same key. Some writes then post an event through MyApplication.postEventBus: the
 * cloud toggle, token, email and full clear. The token and the storage paths also use the
 * in-memory prefsString map. The static guestLogin flag, which is never written to storage,
 * decides whether the token lives only in that map. bitrate and getVideoQuality turn the stored
 * quality and bitrate level into encoder numbers and a Size.
 */
package com.ixrinor.pro.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.data.AbstractGuy;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.layers.FriendsMode;
import com.ixrinor.pro.utils.DirNotCreatedException;
import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.Utils;

/**
 * Every member is static, and each accessor that touches storage takes the Context used by the
 * inherited helpers.
 */
public class Prefs extends BasePreference {
    /**
     * The four sync levels are the string values written under PrefConstants.SYNC_TYPE; SYNC_NO is
     * the default when the key is absent, so isCloudSync is false until a level is stored.
     */
    public static final String SYNC_ALL = "sync_all";
    public static final String SYNC_IMPORTANT = "sync_important";
    public static final String SYNC_LOW = "sync_low";
    public static final String SYNC_NO = "sync_no";

    public static final String BUGSENSE_KEY = "YOUR_BUGSENSE_KEY";

    /**
     * Duration options stored as floats under VIDEO_DURATION; getVideoDuration falls back to
     * VIDEO_DURATION_10.
     */
    public static final float VIDEO_DURATION_1 = 1;
    public static final float VIDEO_DURATION_5 = 5;
    public static final float VIDEO_DURATION_10 = 10;
    public static final float VIDEO_DURATION_15 = 15;
    /**
     * Levels stored under BITRATE and used as switch cases in bitrate(); BITRATE_LOW is the
     * default.
     */
    public static final int BITRATE_LOW = 0;
    public static final int BITRATE_STANDARD = 1;
    public static final int BITRATE_HI = 2;
    /**
     * Quality strings stored under VIDEO_QUALITY and matched with equals in bitrate() and
     * getVideoQuality; 480p is the default wherever the key is read.
     */
    public static final String QUALITY_640_480 = "480p";
    public static final String QUALITY_1280_720 = "720p";
    public static final String QUALITY_1920_1080 = "1080p";

    public static final int MAX_CLOUD_SIZE = 32;
    /**
     * Not final, and it is the default of getUsingSpace, so changing it at runtime changes what
     * that getter returns when nothing is stored.
     */
    public static float MIN_SIZE_OF_STORAGE = 1;
    /**
     * Values for the use_texture_view key; shouldUseTextureView falls back to
     * USE_AUTO_FIT_TEXTURE_VIEW.
     */
    public static final int USE_SURFACE_VIEW = 0;
    public static final int USE_TEXTURE_VIEW = 1;
    public static final int USE_AUTO_FIT_TEXTURE_VIEW = 2;

    /**
     * Returned unchanged by getAccelerationSensorSensitivity.
     */
    private static final float DEFAULT_ACCELERATION_MINIMUM = 2.0f;
    private static final float DEF_VALUE = 0f;

    /**
     * Held only in this static field and never written to storage, so it is false again after the
     * process restarts; getToken and putToken check it on every call.
     */
    private static boolean guestLogin = false;

    public static int SPEED_AUTOSTART_VIDEO = 10;

    /**
     * Any stored sync type other than SYNC_NO counts as cloud sync, including a string outside the
     * four constants.
     */
    public static boolean isCloudSync(Context ctx) {
        return !Prefs.getSyncType(ctx).equals(Prefs.SYNC_NO);
    }

    /**
     * Stores the enum name, which isNeighboursEnabled parses back with valueOf, so renaming a
     * FriendsMode constant makes previously stored values unparseable.
     */
    public static void setNeighboursEnabled(Context context,
                                            FriendsMode neighboursEnabled) {
        putString(context, PrefConstants.NEIGHBOURS_MODE,
                neighboursEnabled.name());
    }

    /**
     * Returns the stored mode rather than a boolean, DISABLED when unset; valueOf throws
     * IllegalArgumentException if the stored string matches no FriendsMode constant.
     */
    public static FriendsMode isNeighboursEnabled(Context context) {

        return FriendsMode.valueOf(getString(context,
                PrefConstants.NEIGHBOURS_MODE, FriendsMode.DISABLED.name()));
    }

    public static void setStatus(Context context, String status) {
        putString(context, PrefConstants.STATUS, status);
    }

    public static String getStatus(Context context) {
        return getString(context, PrefConstants.STATUS, "");
    }

    /**
     * 0 when no show time has ever been stored.
     */
    public static long getRequestsLastShowTime(Context context) {
        return getLong(context, PrefConstants.REQUESTS_LAST_SHOWTIME, 0);
    }

    public static void putRequestLastShowTime(Context context, long time) {
        putLong(context, PrefConstants.REQUESTS_LAST_SHOWTIME, time);
    }

    public static void setNickname(Context context, String nickname) {
        putString(context, PrefConstants.NICKNAME, nickname);
    }

    public static String getNickname(Context context) {
        return getString(context, PrefConstants.NICKNAME, "");
    }

    public static void setUserId(Context context, long userId) {
        putLong(context, PrefConstants.USER_ID, userId);
    }

    public static long getUserId(Context context) {
        return getLong(context, PrefConstants.USER_ID, 0);
    }

    public static void setNeedToSyncUser(Context context, boolean needToSync) {
        putBoolean(context, PrefConstants.SYNC_USER, needToSync);
    }

    public static boolean isNeedToSyncUser(Context context) {
        return getBoolean(context, PrefConstants.SYNC_USER, false);
    }

    public static boolean isProfileSetupFinished(Context context) {
        return getBoolean(context, PrefConstants.IS_PROFILE_SETUPED, false);
    }

    public static void profileSetupFinished(Context context,
                                            boolean isSetupFinished) {
        putBoolean(context, PrefConstants.IS_PROFILE_SETUPED, isSetupFinished);
    }

    public static void setInsureCompaniesUpdateTime(Context context,
                                                    long lastCheckTime) {
        putLong(context, PrefConstants.INS_COMP_UPD_TIME, lastCheckTime);
    }

    public static long getLastInsureCompaniesUpdateTime(Context context) {
        return getLong(context, PrefConstants.INS_COMP_UPD_TIME, 0);
    }

    /**
     * Insurance fields use literal keys rather than PrefConstants; hasInsuranceData checks the
     * contract id only, so a stored alias or surname alone does not count.
     */
    public static void putInsureContractId(Context context, String contractId) {
        putString(context, "insurance_contract_id", contractId);
    }

    public static void putInsureContractAlias(Context context,
                                              String companyAlias) {
        putString(context, "insurance_company_alias",
                companyAlias);
    }

    public static void putInsureContractSurname(Context context, String surname) {
        putString(context, "insurance_contract_surname", surname);
    }

    public static boolean hasInsuranceData(Context context) {
        return !TextUtils.isEmpty(getString(context,
                "insurance_contract_id", ""));
    }

    public static void setUseTextureView(Context context, int i) {
        putInt(context, "use_texture_view", i);
    }

    /**
     * setUseTextureView accepts any int, so callers may get a value outside the three USE_*
     * constants; unset gives USE_AUTO_FIT_TEXTURE_VIEW.
     */
    public static int shouldUseTextureView(Context context) {
        return getInt(context, "use_texture_view",
                USE_AUTO_FIT_TEXTURE_VIEW);
    }

    /**
     * While SOS mode is on, the SOS message replaces the ordinary status; both fall back to an
     * empty string.
     */
    public static String getUserMessage(Context context) {
        if (isSosMode(context)) {
            return getUserSosMessage(context);
        } else {
            return getStatus(context);
        }
    }

    public static String getLastKnownLang(Context context) {
        return getString(context, PrefConstants.LAST_KNOWN_LANG, "");
    }

    public static void putLastKnownLang(Context context, String lang) {
        putString(context, PrefConstants.LAST_KNOWN_LANG, lang);
    }

    public static void putBannerEnabled(Context context, boolean isEnabled) {
        putBoolean(context, PrefConstants.BANNER_ENABLED, isEnabled);
    }

    public static boolean isBannerEnabled(Context context) {
        return getBoolean(context, PrefConstants.BANNER_ENABLED, false);
    }

    public static void putBannerData(Context context, String bannerParams) {
        putString(context, PrefConstants.BANNER_PARAMS, bannerParams);
    }

    public static String getBannerData(Context context) {
        return getString(context, PrefConstants.BANNER_PARAMS, "");
    }

    // Sync Settings
    // sync_type
    public static SyncTypeSpinnerElement[] getSyncTypeArray(Context context) {
        // Builds a new array on each call, ordered from no sync to full sync, pairing a localized
        // title with the value setSyncType stores.
        return new SyncTypeSpinnerElement[]{
                new SyncTypeSpinnerElement(context.getString(R.string.no_sync),
                        SYNC_NO),
                new SyncTypeSpinnerElement(context.getString(R.string.sync_low),
                        SYNC_LOW),
                new SyncTypeSpinnerElement(
                        context.getString(R.string.sync_important), SYNC_IMPORTANT),
                new SyncTypeSpinnerElement(context.getString(R.string.sync_all),
                        SYNC_ALL)};
    }

    public static boolean isAutoNightMode(Context context) {
        return getBoolean(context, PrefConstants.AUTO_NIGHT_MODE, false);
    }

    public static void setAutoNightMode(Context context, boolean autoMode) {
        putBoolean(context, PrefConstants.AUTO_NIGHT_MODE, autoMode);
    }

    public static void setGender(Context context, AbstractGuy.Gender gender) {
        putString(context, PrefConstants.GENDER, gender.name());
    }

    public static AbstractGuy.Gender getGender(Context context) {
        // Defaults to NOT_SET; as with the neighbours mode, a stored name that is not a Gender
        // constant makes valueOf throw IllegalArgumentException.
        return AbstractGuy.Gender.valueOf(getString(context, PrefConstants.GENDER, AbstractGuy.Gender.NOT_SET.name()));
    }

    public static boolean isAutoRecStop(Context context) {
        return getBoolean(context, PrefConstants.AUTO_REC_STOP, false);
    }

    public static void setAutoRecStop(Context context, boolean isAutoRecStop) {
        putBoolean(context, PrefConstants.AUTO_REC_STOP, isAutoRecStop);
    }

    public static boolean isImpHintShowed(Context context) {
        return getBoolean(context, PrefConstants.IMPORTANT_HINT_SHOWED, false);
    }

    public static void setImpHintShowed(Context context, boolean isShowed) {
        putBoolean(context, PrefConstants.IMPORTANT_HINT_SHOWED, isShowed);
    }

    public static boolean isDeleteAfterSync(Context context) {
        return getBoolean(context, PrefConstants.DEL_AFTER_SYNC, false);
    }

    public static void setDelAfterSync(Context context,
                                       boolean isDelAfterSync) {
        putBoolean(context, PrefConstants.DEL_AFTER_SYNC, isDelAfterSync);
    }

    public static void setSyncType(Context context, String syncType) {
        putString(context, PrefConstants.SYNC_TYPE, syncType);
    }

    public static String getSyncType(Context context) {
        return getString(context, PrefConstants.SYNC_TYPE, SYNC_NO);
    }

    // video_duration
    public static float getVideoDuration(Context context) {
        // Defaults to VIDEO_DURATION_10; setVideoDuration accepts any float, not only the four
        // constants.
        return getFloat(context, PrefConstants.VIDEO_DURATION, VIDEO_DURATION_10);
    }

    public static void setVideoDuration(Context context, float videoDuration) {
        putFloat(context, PrefConstants.VIDEO_DURATION, videoDuration);
    }

    public static int getBitrate(Context context) {
        return getInt(context, PrefConstants.BITRATE, BITRATE_LOW);
    }

    public static void setBitrate(Context context, int bitrate) {
        putInt(context, PrefConstants.BITRATE, bitrate);
    }

    // autostart
    public static boolean isAutoStart(Context context) {
        return getBoolean(context, PrefConstants.AUTO_START, false);
    }

    public static void setAutoStart(Context context, boolean autostart) {
        putBoolean(context, PrefConstants.AUTO_START, autostart);
    }

    // navigator beta
    public static void isNavigatorBetaShowened(Context context, boolean shows) {
        // This two-argument overload writes the flag; the one-argument overload below reads the
        // same key.
        putBoolean(context, PrefConstants.NAVIGATOR_BETA_PREFS, shows);
    }

    public static boolean isNavigatorBetaShowened(Context context) {
        return getBoolean(context, PrefConstants.NAVIGATOR_BETA_PREFS, false);
    }

    /**
     * Storage directories
     */
    public static String getStoreDirectoryVideo(Context context)
            throws DirNotCreatedException {
        // A path cached in prefsString is returned before storage is read, so after the first call
        // the answer comes from memory while that map holds the entry.
        if (prefsString.containsKey(PrefConstants.STORE_DIRECTORY_VIDEO)) {
            return prefsString.get(PrefConstants.STORE_DIRECTORY_VIDEO);
        }

        String storeDirectory = "";
        // Reads SharedPreferences directly with a null default instead of the getString helper, so
        // an absent key can be told apart from a stored path.
        if (Prefs.getPrefs(context) != null) {
            storeDirectory = Prefs.getPrefs(context).getString(
                    PrefConstants.STORE_DIRECTORY_VIDEO, null);
        }
        if (storeDirectory == null) {
            // Reached only when no path is stored; a DirNotCreatedException from here propagates
            // to the caller and nothing is cached.
            storeDirectory = FileUtils.getDefaultStoragePathForVideo(context);
        }
        // The computed default is cached in memory but not written to SharedPreferences, so it is
        // recomputed after the map is cleared.
        prefsString.put(PrefConstants.STORE_DIRECTORY_VIDEO, storeDirectory);
        return storeDirectory;
    }

    public static String getStoreDirectoryPhoto(Context context)
            throws DirNotCreatedException {
        // Same lookup order as the video directory: memory map, then stored value, then the
        // FileUtils default for photos.
        if (prefsString.containsKey(PrefConstants.STORE_DIRECTORY_PHOTO)) {
            return prefsString.get(PrefConstants.STORE_DIRECTORY_PHOTO);
        }

        String storeDirectory = "";
        if (Prefs.getPrefs(context) != null) {
            storeDirectory = Prefs.getPrefs(context).getString(
                    PrefConstants.STORE_DIRECTORY_PHOTO, null);
        }
        if (storeDirectory == null) {
            storeDirectory = FileUtils.getDefaultStoragePathForPhoto(context);
        }
        prefsString.put(PrefConstants.STORE_DIRECTORY_PHOTO, storeDirectory);
        return storeDirectory;
    }

    /**
     * Writes through the inherited putString; the getters above return a cached path first, so a
     * new path is seen only if that write also reaches prefsString.
     */
    public static void setStoreDirectoryVideo(Context context, String path) {
        putString(context, PrefConstants.STORE_DIRECTORY_VIDEO, path);
    }

    public static void setStoreDirectoryPhoto(Context context, String path) {
        putString(context, PrefConstants.STORE_DIRECTORY_PHOTO, path);
    }

    public static boolean cloudEnabled(Context context) {
        // Cloud and subtitles both default to enabled when never set.
        return getBoolean(context, PrefConstants.CLOUD_ENABLED, true);
    }

    public static boolean subtitlesEnabled(Context context) {
        return getBoolean(context, PrefConstants.SUBTITLES_ENABLED, true);
    }

    public static void setSpeedMetricsKMH(Context context, boolean isKMH) {
        putBoolean(context, PrefConstants.SPEED_METRICS, isKMH);
    }

    /**
     * true means km/h and is the default; isConvertMPH is its negation.
     */
    public static boolean getSpeedMetricsKMH(Context context) {
        return getBoolean(context, PrefConstants.SPEED_METRICS, true);
    }

    public static boolean isConvertMPH(Context context) {
        return !getSpeedMetricsKMH(context);
    }

    /**
     * The event is posted only after the new value has been written.
     */
    public static void setCloudEnabled(Context context, boolean enabled) {
        putBoolean(context, PrefConstants.CLOUD_ENABLED, enabled);
        MyApplication.postEventBus(new Events.CloudEnabledEvent());
    }

    public static void setSubtitlesEnabled(Context context, boolean enabled) {
        putBoolean(context, PrefConstants.SUBTITLES_ENABLED, enabled);
    }

    public static void setDefaultCamera(Context context, int camera_id) {
        putInt(context, PrefConstants.CAMERA_ID, camera_id);
    }

    public static int getDefaultCamera(Context context) {
        return getInt(context, PrefConstants.CAMERA_ID, 0);
    }

    public static boolean isAutofocus(Context context) {
        return getBoolean(context, PrefConstants.AUTOFOCUS, false);
    }

    public static void setAutofocus(Context context, boolean enabled) {
        putBoolean(context, PrefConstants.AUTOFOCUS, enabled);
    }

    /**
     * Maps quality plus bitrate level to a number that is multiplied by 1000 on return; for
     * example 720p with BITRATE_STANDARD picks 5000 and returns 5,000,000.
     */
    public static int bitrate(Context context) {
        String str_quality = getString(context, PrefConstants.VIDEO_QUALITY, Prefs.QUALITY_640_480);
        int setted_bitrate = Prefs.getBitrate(context);
        // Kept when the stored quality matches none of the three strings, or when the level is not
        // 0, 1 or 2; the result is then 1,100,000.
        int bitrate = 1100;
        if (str_quality.equals(Prefs.QUALITY_640_480)) {
            switch (setted_bitrate) {
                case BITRATE_LOW:
                    bitrate = 1500;
                    break;
                case BITRATE_STANDARD:
                    bitrate = 2500;
                    break;
                case BITRATE_HI:
                    bitrate = 4000;
                    break;
            }
        } else if (str_quality.equals(Prefs.QUALITY_1280_720)) {
            switch (setted_bitrate) {
                case BITRATE_LOW:
                    bitrate = 3000;
                    break;
                case BITRATE_STANDARD:
                    bitrate = 5000;
                    break;
                case BITRATE_HI:
                    bitrate = 7000;
                    break;
            }
        } else if (str_quality.equals(Prefs.QUALITY_1920_1080)) {
            switch (setted_bitrate) {
                case BITRATE_LOW:
                    bitrate = 6000;
                    break;
                case BITRATE_STANDARD:
                    bitrate = 8000;
                    break;
                case BITRATE_HI:
                    bitrate = 10000;
                    break;
            }
        }
        // Every path is scaled by 1000 here; 1080p with BITRATE_HI returns 10,000,000.
        return bitrate = bitrate * 1000;
    }

    /**
     * Size takes height first, so 480p gives getHeight 480 and getWidth 640; an unrecognised
     * string gets that same 480p size, and a null quality throws NullPointerException at equals.
     */
    public static Size getVideoQuality(String quality) {
        // Take into consideration that height/width are switched
        if (quality.equals(Prefs.QUALITY_640_480)) {
            return new Size(480, 640);
        } else if (quality.equals(Prefs.QUALITY_1280_720)) {
            return new Size(720, 1280);
        } else if (quality.equals(Prefs.QUALITY_1920_1080)) {
            return new Size(1080, 1920);
        }
        return new Size(480, 640);
    }

    /**
     * True unless the Utils check rejects the stored quality string for cloud streaming.
     */
    public static boolean cloudAllowedForCurrentQuality(Context context) {
        return !Utils
                .isResolutionNotSupportedForCloudStreaming(getVideoQualityString(context));
    }

    /**
     * Uses the same key and 480p default as getVideoQualityString.
     */
    public static Size getVideoQuality(Context context) {
        // Take into consideration that height/width are switched
        return getVideoQuality(getString(context, PrefConstants.VIDEO_QUALITY, Prefs.QUALITY_640_480));
    }

    public static String getVideoQualityString(Context context) {
        return getString(context, PrefConstants.VIDEO_QUALITY, Prefs.QUALITY_640_480);
    }

    public static void setVideoQuality(Context context, String quality) {
        putString(context, PrefConstants.VIDEO_QUALITY, quality);
    }

    public static boolean firstRunToClearStorage(Context context) {
        // True until setNotFirstRun stores false; clearUserData removes every key, so this reads
        // true again after a clear.
        return getBoolean(context, PrefConstants.FIRST_START, true);
    }

    public static void setNotFirstRun(Context context) {
        putBoolean(context, PrefConstants.FIRST_START, false);
    }

    public static void camTutorialFinished(Context context) {
        putBoolean(context, PrefConstants.TUTORIAL_CAM, true);
    }

    public static boolean isCamTutorialFinished(Context context) {
        return getBoolean(context, PrefConstants.TUTORIAL_CAM, false);
    }

    public static boolean isMicRecording(Context context) {
        // Sound recording defaults to off.
        return getBoolean(context, PrefConstants.RECORD_SOUND, false);
    }

    public static boolean isLocationRecording(Context context) {
        // When never set, the default follows Utils.hasGps, so location recording starts off
        // wherever that returns false.
        return getBoolean(context, PrefConstants.RECORD_GEO, Utils.hasGps(context));
    }

    public static void setLocationRecord(Context context, boolean enable) {
        putBoolean(context, PrefConstants.RECORD_GEO, enable);
    }

    public static void setMic(Context context, boolean enable) {
        putBoolean(context, PrefConstants.RECORD_SOUND, enable);
    }

    public static boolean isTutorialSdFinished(Context context) {
        return getBoolean(context, PrefConstants.TUTORIAL_SD, false);
    }

    public static void tutorialSdFinished(Context context) {
        putBoolean(context, PrefConstants.TUTORIAL_SD, true);
    }

    public static void putWriteCycle(Context context, boolean writeCycle) {
        putBoolean(context, PrefConstants.WRITE_VIDEOS_CYCLE, writeCycle);
    }

    public static boolean getWriteCycle(Context context) {
        // Defaults to true when unset.
        return Prefs.getBoolean(context, PrefConstants.WRITE_VIDEOS_CYCLE,
                true);
    }

    public static void setUsingSpace(Context context, float usingSpace) {
        putFloat(context, PrefConstants.USE_STORAGE_SPACE, usingSpace);
    }

    public static float getUsingSpace(Context context) {
        // Falls back to the mutable MIN_SIZE_OF_STORAGE, which is 1 unless reassigned.
        return getFloat(context, PrefConstants.USE_STORAGE_SPACE, MIN_SIZE_OF_STORAGE);
    }

    /**
     * Set this before getToken or putToken are used, since each call chooses memory or storage
     * from the flag at that moment; switching it does not move an existing token.
     */
    public static void setGuestLogin(boolean login) {
        Prefs.guestLogin = login;
    }

    public static boolean isAuthorized(Context context) {
        // TextUtils.isEmpty treats null as empty, which covers guest mode when no token has been
        // put in memory.
        return !TextUtils.isEmpty(getToken(context));
    }

    public static boolean isProVersion(Context context) {
        // A stored flag toggled by enabledProVersion and disabledProVersion; clearUserData resets
        // it to false.
        return getBoolean(context, PrefConstants.IS_PRO_VERSION, false);
    }

    public static void enabledProVersion(Context context) {
        putBoolean(context, PrefConstants.IS_PRO_VERSION, true);
    }

    public static void disabledProVersion(Context context) {
        putBoolean(context, PrefConstants.IS_PRO_VERSION, false);
    }

    public static boolean isGuest() {
        return Prefs.guestLogin;
    }

    public static void clearUserData(Context context) {
        // commit writes synchronously, and the three in-memory maps are cleared afterwards so none
        // of their cached values outlive the wipe; every key is removed, not only account data,
        // and guestLogin keeps its value.
        SharedPreferences.Editor editor = Prefs.getEditor(context);
        editor.clear();
        editor.commit();
        prefsString.clear();
        prefsBool.clear();
        prefsFloat.clear();
        MyApplication.postEventBus(new Events.AccountChangedEvent());
    }

    public static String getToken(Context context) {
        // In guest mode the token comes only from prefsString and is null if none was put;
        // otherwise it is read from storage with an empty default.
        return guestLogin ? prefsString.get(PrefConstants.TOKEN)
                : getString(context, PrefConstants.TOKEN, "");
    }

    public static void putToken(Context context, String token) {
        if (guestLogin) {
            // The guest token stays in memory only, and the stored token is overwritten with an
            // empty string so storage holds no token while in guest mode.
            prefsString.put(PrefConstants.TOKEN, token);
            SharedPreferences.Editor editor = Prefs.getEditor(context);
            editor.putString(PrefConstants.TOKEN, "");
            editor.commit();
        } else {
            putString(context, PrefConstants.TOKEN, token);
        }
        // Posted in both modes, after the token has been stored.
        MyApplication.postEventBus(new Events.AccountChangedEvent());
    }

    public static void logout(Context context) {
        // Does nothing without a token; otherwise subscribers receive one EmailChangedEvent from
        // putEmail and two AccountChangedEvents, one from putToken and one posted here.
        if (isAuthorized(context)) {
            Prefs.putEmail(context, "");
            Prefs.putToken(context, "");
            MyApplication.postEventBus(new Events.AccountChangedEvent());
            Utils.updateAllWidgets(context);
        }
    }

    public static void putEmail(Context context, String email) {
        putString(context, PrefConstants.EMAIL, email);

        // USER_NAME is rewritten from the email on every call, including the empty email written
        // by logout.
        String extractedName = Utils.extractUserName(email);
        Log.i(Prefs.class.getCanonicalName(), "extracted user name: "
                + extractedName);
        putUserName(context, extractedName);

        MyApplication.postEventBus(new Events.EmailChangedEvent());
    }

    /**
     * The parameter holds a user name; putEmail passes the name extracted from the email.
     */
    public static void putUserName(Context context, String email) {
        putString(context, PrefConstants.USER_NAME, email);
    }

    public static String getUserName(Context context) {
        return getString(context, PrefConstants.USER_NAME, "");
    }

    public static Float getAccelerationSensorSensitivity(Context context) {
        // Ignores the context and storage and returns 2.0 boxed as a Float.
        return DEFAULT_ACCELERATION_MINIMUM;
    }

    public static boolean isAccelerationSensorEnabled(Context context) {
        return getBoolean(context, PrefConstants.ACCELEROMETER_ENABLED, false);
    }

    public static void putAccelerationSensorEnabled(Context context,
                                                    boolean isEnabled) {
        putBoolean(context, PrefConstants.ACCELEROMETER_ENABLED,
                isEnabled);
    }

    public static String getEmail(Context context) {
        return getString(context, PrefConstants.EMAIL, "");
    }

    public static Long getLastRemoteFeaturesCheckDate(Context context) {
        // -1 marks a date that was never stored and is turned into null; a stored value of -1 is
        // reported as null too.
        Long date = getLong(
                context,
                PrefConstants.REMOTE_FEATURES_CHECKED_TIME, -1L);
        // date is unboxed here, so this is a numeric comparison, not a reference check.
        if (date == -1) {
            return null;
        } else
            return date;
    }

    public static void putLastRemoteFeaturesCheckDate(Context context, Long date) {
        putLong(context,
                PrefConstants.REMOTE_FEATURES_CHECKED_TIME, date);
    }

    public static void putNeighboursAvailable(Context context, boolean isAvailable) {
        putBoolean(context, PrefConstants.NEIGHBOURS_AVAILABLE,
                isAvailable);
    }

    public static boolean isNeighboursAvailable(Context context) {
        return getBoolean(context, PrefConstants.NEIGHBOURS_AVAILABLE,
                false);
    }

    public static void putCurrentBadge(Context context, String badgeFileName) {
        putString(context, PrefConstants.NEIGHBOURS_CURRENT_BADGE,
                badgeFileName);
    }

    public static String getCurrentBadge(Context context) {
        // Falls back to a built-in badge file name when none is stored.
        return getString(context,
                PrefConstants.NEIGHBOURS_CURRENT_BADGE,
                "car_camonroad");
    }

    public static void setSosMode(Context context, boolean isSosEnabled) {
        putBoolean(context, PrefConstants.NEIGHBOURS_SOS, isSosEnabled);
    }

    public static boolean isSosMode(Context context) {
        // Read by getUserMessage to choose the SOS message over the status.
        return getBoolean(context, PrefConstants.NEIGHBOURS_SOS, false);
    }

    public static boolean isFriendsTutorShown(Context context) {
        return getBoolean(context, PrefConstants.FRIENDS_TUTOR, false);
    }

    public static void setFriendsTutorIsShonw(Context context) {
        putBoolean(context, PrefConstants.FRIENDS_TUTOR, true);
    }

    public static void setCurrentAppVersionCode(Context context, int c) {
        putInt(context, PrefConstants.CURRENT_APP_VERSION_CODE, c);
    }

    public static int getCurrentAppVersionCode(Context context) {
        // 0 when never stored.
        return getInt(context, PrefConstants.CURRENT_APP_VERSION_CODE,
                0);
    }

    public static boolean isEnabledStrictMode(Context context) {
        return getBoolean(context, PrefConstants.STRICT_MODE_ENABLED,
                false);
    }

    public static void setStrictMode(Context context, boolean b) {
        putBoolean(context, PrefConstants.STRICT_MODE_ENABLED, b);
    }

    public static void putUserSosMessage(Context context, String message) {
        putString(context, PrefConstants.USER_SOS_MESSAGE, message);
    }

    public static String getUserSosMessage(Context context) {
        return getString(context, PrefConstants.USER_SOS_MESSAGE, "");
    }

    /**
     * Takes the angle before the context, unlike the other setters; the getter below takes its
     * default from the caller instead of a constant.
     */
    public static void setHorizonLevelBottomOffset(float angle, Context context) {
        putFloat(context, PrefConstants.HORIZON_LEVEL_ANGLE, angle);
    }

    public static float getHorizonLevelOffset(Context context, float defaultValue) {
        return getFloat(context, PrefConstants.HORIZON_LEVEL_ANGLE, defaultValue);
    }

    public static boolean isHorizonLevelHintDisabled(Context context) {
        return getBoolean(context, PrefConstants.HORIZON_LEVEL_HINT, false);
    }

    public static void setHorizonLevelHintDisabled(Context context, boolean value) {
        putBoolean(context, PrefConstants.HORIZON_LEVEL_HINT, value);
    }

    /**
     * Pairs a display title with a SYNC_* value; toString returns the title so a list adapter that
     * renders toString, such as Android's ArrayAdapter, shows the title while getType gives the
     * value to store.
     */
    public static class SyncTypeSpinnerElement {
        public SyncTypeSpinnerElement(String title, String type) {
            this.title = title;
            this.type = type;
        }

        String title;
        String type;

        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Key names in SharedPreferences; changing a string here leaves values stored under the old
     * name unread, since lookups use the new one.
     */
    public interface PrefConstants {
        String TOKEN = "token";
        String SYNC_USER = "need_sync_user";
        String USER_ID = "user_id";
        String EMAIL = "email";
        String DAY_MODE = "day_mode";
        String AUTO_NIGHT_MODE = "auto_night_mode";
        String AUTO_REC_STOP = "auto_rec_stop";
        String IMPORTANT_HINT_SHOWED = "important_hint_showed";
        String DEL_AFTER_SYNC = "del_after_sync";
        String SYNC_TYPE = "sync_type";
        String VIDEO_DURATION = "video_duration";
        String AUTO_START = "auto_start";
        String NAVIGATOR_BETA_PREFS = "is_navigator_beta_shows";
        String TUTORIAL_CAM = "tutor_cam";
        String TUTORIAL_SD = "tutor_sd";
        String RECORD_SOUND = "record_sound";
        String RECORD_GEO = "record_geo";
        String USE_STORAGE_SPACE = "use_storage_space";
        String STORE_DIRECTORY_VIDEO = "store_directory_video";
        String STORE_DIRECTORY_PHOTO = "store_directory_photo";
        String WRITE_VIDEOS_CYCLE = "write_cycle";
        String VIDEO_QUALITY = "video_quality";
        String FIRST_START = "first_start";
        String CAMERA_ID = "camera_id";
        String AUTOFOCUS = "autofocus";
        String BITRATE = "bitrate";
        String CLOUD_ENABLED = "cloud_enabled";
        String SUBTITLES_ENABLED = "subtitles_enabled";
        String SPEED_METRICS = "speed_metrics";
        // ACCELEROMETER
        String ACCELEROMETER_SENSITIVITY = "accelerometer_sensitivity";
        String ACCELEROMETER_ENABLED = "accelerometer_enabled";
        // NEIGHBOURS
        String REQUESTS_LAST_SHOWTIME = "friend_requests_showed";
        String NICKNAME = "nickname";
        String INS_COMP_UPD_TIME = "insure_companies_update_time";
        String LAST_KNOWN_LANG = "last_known_lang";
        String BANNER_ENABLED = "bannerEnabled";
        String BANNER_PARAMS = "bannerParams";
        String IS_PROFILE_SETUPED = "is_profile_setuped";
        String NEIGHBOURS_MODE = "neighboursMode";
        String STATUS = "status";
        String REMOTE_FEATURES_CHECKED_TIME = "remoteFeaturesChecked";
        String NEIGHBOURS_AVAILABLE = "neighboursAvailable";
        String NEIGHBOURS_CURRENT_BADGE = "neighboursCurrentBadge";
        String NEIGHBOURS_SOS = "neighboursSos";
        String GENDER = "gender";
        String FRIENDS_TUTOR = "friendsTutor";
        String CURRENT_APP_VERSION_CODE = "currentAppVersionCode";
        String STRICT_MODE_ENABLED = "strict_mode_enabled";
        String USER_SOS_MESSAGE = "user_message";

        String IS_PRO_VERSION = "is_pro_version";
        String OSK_AVAILABLE = "oskAvailable";

        String USER_NAME = "user_name";
        String HORIZON_LEVEL_ANGLE = "horizonLevelAngle";
        String HORIZON_LEVEL_HINT = "horizonLevelHint";
    }

    /**
     * Immutable pair filled by getVideoQuality; the constructor takes height before width, the
     * reverse of the field order.
     */
    public static class Size {
        private final int width;
        private final int height;

        public Size(int height, int width) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
