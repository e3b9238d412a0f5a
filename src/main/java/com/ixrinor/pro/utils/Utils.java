package com.ixrinor.pro.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.VideoPlayerActivity;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.DatabaseHelper;
import com.ixrinor.pro.db.VideoSDDAO;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.layers.ARObject;
import com.ixrinor.pro.layers.IARObjectProvider;
import com.ixrinor.pro.list.VideoListItem;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.superToasts.supertoasts.SuperToast;
import com.ixrinor.pro.widget.OrientationActivity;
import com.ixrinor.pro.widget.WidgetProvider;
import com.ixrinor.pro.widget.WidgetSmallProvider;

import net.osmand.util.MapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app.
 */
public class Utils {

    private static final String TAG = "COR";

    /** Horizontal view angle of the AR overlay in degrees; markers outside it are not drawn. */
    public static final float AR_VIEW_ANGLE = 60f;

    /** Remote features are fetched again after this time. */
    private static final long REMOTE_FEATURES_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    public static final String NOTIFICATION_CHANNEL_ID = "default";
    private static final String RECORD_SHORTCUT_ID = "record";

    private static final int JPEG_QUALITY = 80;

    private static final Pattern PHONE_PATTERN = Pattern.compile("^7\\d{10}$");
    private static final Pattern CARD_PATTERN = Pattern.compile("^\\d{16}$");
    private static final Pattern CARD_USER_NAME_PATTERN = Pattern.compile("^[A-Za-z]+( [A-Za-z]+)+$");

    private static ObjectMapper sDefaultObjectMapper;

    /**
     * The tag is the string itself when a string is given, otherwise the simple class name of the
     * object.
     */
    public static void log(String message, Object tagSource) {
        Log.d(getTag(tagSource), String.valueOf(message));
    }

    private static String getTag(Object tagSource) {
        if (tagSource == null) return TAG;
        if (tagSource instanceof String) return (String) tagSource;
        return tagSource.getClass().getSimpleName();
    }

    public static boolean api18() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean api19() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean api20() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean api21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean api23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean api25() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public static boolean api26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPermissionDrawOverlay(Context context) {
        return !api23() || Settings.canDrawOverlays(context);
    }

    /** WRITE_SETTINGS, needed to change the system brightness in night mode. */
    public static boolean isPermissionNightMode(Context context) {
        return !api23() || Settings.System.canWrite(context);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    /** The installed versionCode, 0 when it cannot be read. */
    public static int getCurrentVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Starts BetaFeaturesService when the remote features were never fetched or the last fetch is
     * older than a day.
     */
    public static void checkRemoteFeatures(Activity activity) {
        Long lastCheck = Prefs.getLastRemoteFeaturesCheckDate(activity);
        if (lastCheck == null || System.currentTimeMillis() - lastCheck > REMOTE_FEATURES_CHECK_INTERVAL) {
            activity.startService(new Intent(activity, BetaFeaturesService.class));
        }
    }

    public static boolean hasGps(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /** "Manufacturer Model" with the manufacturer capitalised, e.g. "Asus K012". */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) return "";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String getUserAgent() {
        Context context = MyApplication.getAppContext();
        String app = "com.ixrinor.pro";
        String version = "";
        if (context != null) {
            app = context.getPackageName();
            try {
                version = context.getPackageManager().getPackageInfo(app, 0).versionName;
            } catch (Exception e) {
                version = "";
            }
        }
        return app + "/" + (version == null ? "" : version)
                + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** Language of the device locale, e.g. "ru" or "en". */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isCurrentCountryRu() {
        return "RU".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /** Id of the default time zone, e.g. "Europe/Moscow". */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The newest last-known fix of all providers, or null without location permission or fix.
     */
    public static Location getLastKnownLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public static long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    /** Current time in seconds, with the fraction. */
    public static double getTimeStampDouble() {
        return System.currentTimeMillis() / 1000.0;
    }

    /** Current time shifted by the offset of the default time zone, so it reads as local time. */
    public static long getTimestampMillisWithTimezone() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getDefault().getOffset(now);
    }

    /** Midnight (UTC) of the day holding the given time. */
    public static long getStartOfTheDay(long timeMillis) {
        long day = 24 * 60 * 60 * 1000L;
        return timeMillis - (timeMillis % day);
    }

    /** Duration in seconds as "m:ss", or "h:mm:ss" from one hour up. */
    public static String timeToString(int seconds, Context context) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /** Shown instead of the duration while the server is still processing a video. */
    public static String getProcessingTime(Context context) {
        return "--:--";
    }

    /** Duration in milliseconds as "h:mm", or "N min" below one hour. */
    public static String formatDeltaTime(long millis, Context context) {
        long minutes = millis / (60 * 1000);
        long hours = minutes / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d", hours, minutes % 60);
        }
        return minutes + " " + context.getString(R.string.mins);
    }

    /** Comma-separated values, e.g. [3, 15] gives "3,15". */
    public static String listToString(List<String> list) {
        return TextUtils.join(",", list);
    }

    /** Part of the e-mail before '@'. */
    public static String extractUserName(String email) {
        if (email == null) return "";
        int at = email.indexOf('@');
        return at >= 0 ? email.substring(0, at) : email;
    }

    /** Keeps the end of a long path: "..." plus its last maxLength characters. */
    public static String shortcutPath(String path, int maxLength) {
        if (path == null || path.length() <= maxLength) return path;
        return "..." + path.substring(path.length() - maxLength);
    }

    /** Last path segment (file name), cut to its last maxLength characters with "...". */
    public static String shortcutPathTail(String path, int maxLength) {
        if (path == null) return null;
        String tail = path;
        int slash = path.lastIndexOf('/');
        if (slash >= 0 && slash < path.length() - 1) {
            tail = path.substring(slash + 1);
        }
        return shortcutPath(tail, maxLength);
    }

    /** Distance in metres as "N m" below one kilometre, otherwise "N.N km". */
    public static String getFormattedDistance(float meters, Context context) {
        if (meters < 1000) {
            return (int) meters + " m";
        }
        return String.format(Locale.US, "%.1f", meters / 1000f) + " " + context.getString(R.string.km);
    }

    /** Phone as digits only: 7 and ten more digits. */
    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE_PATTERN.matcher(phone).matches();
    }

    /** Card number as digits only: 16 digits passing the Luhn check. */
    public static boolean isValidCard(String card) {
        if (card == null || !CARD_PATTERN.matcher(card).matches()) return false;
        int sum = 0;
        boolean twice = false;
        for (int i = card.length() - 1; i >= 0; i--) {
            int d = card.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    /** Card holder as on the card: at least two Latin words. */
    public static boolean isValidCardUserName(String name) {
        return name != null && CARD_USER_NAME_PATTERN.matcher(name.trim()).matches();
    }

    public static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    public static synchronized ObjectMapper getDefaultObjectMapper() {
        if (sDefaultObjectMapper == null) {
            sDefaultObjectMapper = createObjectMapper();
        }
        return sDefaultObjectMapper;
    }

    public static boolean hasFile(String path) {
        return path != null && new File(path).exists();
    }

    /** A finished recording is usable when its file exists and is not empty. */
    public static boolean checkMediaFile(String path) {
        if (path == null) return false;
        File file = new File(path);
        return file.exists() && file.length() > 0;
    }

    /** Lower-case hex MD5 of the file content, or null when it cannot be read. */
    public static String md5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String md5File(String path) {
        return md5(new File(path));
    }

    /**
     * Up to len bytes of the file starting at byte from; shorter at the end of the file.
     */
    public static byte[] readBytes(File file, int from, int len) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long available = raf.length() - from;
            int size = (int) Math.max(0, Math.min(len, available));
            byte[] bytes = new byte[size];
            raf.seek(from);
            raf.readFully(bytes);
            return bytes;
        } finally {
            raf.close();
        }
    }

    /**
     * Deletes the oldest unprotected local videos until the used space is within the storage
     * quota (Prefs.getUsingSpace, in GB).
     */
    public static void freeSpace(Context context) {
        double quota = Prefs.getUsingSpace(context);
        double used = FileUtils.getUsedSpace(context, true);
        try {
            VideoSDDAO dao = DBHelperFactory.GetHelper(context).getVideoSDDAO();
            while (used > quota) {
                VideoSD oldest = dao.queryForOldestToDelete();
                if (oldest == null) {
                    break;
                }
                File file = new File(oldest.getVideo());
                used -= (double) file.length() / (1024 * 1024 * 1024);
                deleteVideo(context, oldest);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        FileUtils.getUsedSpace(context, true);
    }

    /** Removes the local file, its geopoints and its row. */
    public static void deleteVideo(Context context, VideoSD video) {
        if (video == null) return;
        FileUtils.delete(video.getVideo());
        DatabaseHelper helper = DBHelperFactory.GetHelper(context);
        try {
            helper.getGeoPointDAO().delete(video.getGuid());
            helper.getVideoSDDAO().delete(video);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Removes the photo file and its row. */
    public static void deletePhoto(Context context, Photo photo) {
        if (photo == null) return;
        FileUtils.delete(photo.getPhoto());
        deletePhotoDB(context, photo);
    }

    /** Removes only the photo's row. */
    public static void deletePhotoDB(Context context, Photo photo) {
        try {
            DBHelperFactory.GetHelper(context).getPhotoDAO().delete(photo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void startVideoPlayerActivity(Context context, ArrayList<VideoListItem> videos, int index) {
        startVideoPlayerActivity(context, videos, index, false);
    }

    /**
     * Opens the player on the list at index. isCloud prefers the cloud copy for items that have
     * both copies.
     */
    public static void startVideoPlayerActivity(Context context, ArrayList<VideoListItem> videos, int index, boolean isCloud) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.PARAM_VIDEOS, videos);
        intent.putExtra(VideoPlayerActivity.PARAM_INDEX_TO_START, index);
        intent.putExtra(VideoPlayerActivity.PRIORITY_CLOUD, isCloud);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Shows the local photo in an external viewer. */
    public static void openPhoto(String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts speech recognition for a result to the activity; false when no recognizer is
     * available.
     */
    public static boolean startVoiceInputActivity(int requestCode, Activity activity) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The best recognition result, or null. */
    public static String getVoiceRecognizedString(Intent data) {
        if (data == null) return null;
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results == null || results.isEmpty()) return null;
        return results.get(0);
    }

    /**
     * Adds the dialog fragment over the container, on the back stack, so back (or the dialog's
     * close button, which goes through back) removes it.
     */
    public static void showCORDialog(Fragment dialog, FragmentManager fragmentManager, int containerId) {
        fragmentManager.beginTransaction()
                .add(containerId, dialog)
                .addToBackStack(null)
                .commit();
    }

    /** Explains that the selected resolution is not streamed to the cloud. */
    public static AlertDialog getCloudSyncErrorDialog(Context context) {
        final AlertDialog dialog = new AlertDialog();
        dialog.setmIsLongMessage(false);
        dialog.setMessage(context.getString(R.string.cloud_streaming_warning));
        dialog.setOkButtonText(context.getString(R.string.ok));
        // The dialog dismisses itself after the click.
        dialog.setOnOkClickListener(v -> {
        });
        return dialog;
    }

    /** Frames of this resolution are too large for live cloud streaming. */
    public static boolean isResolutionNotSupportedForCloudStreaming(String resolution) {
        return Prefs.QUALITY_1920_1080.equals(resolution);
    }

    public static SuperToast getSpeedCamToast(Context context, float currentSpeed, float camSpeed) {
        String text = (int) currentSpeed + " / " + (int) camSpeed + " " + context.getString(R.string.km_in_h);
        return SuperToast.create(context, text, R.drawable.ic_dialog_warning);
    }

    /** Creates (once) the app's notification channel and returns its id. API 26+. */
    public static String createDefaultNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.notification), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    /** Asks both home-screen widgets to redraw (recording state). */
    public static void updateAllWidgets(Context context) {
        updateWidgets(context, WidgetProvider.class);
        updateWidgets(context, WidgetSmallProvider.class);
    }

    private static void updateWidgets(Context context, Class<?> provider) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
        Intent intent = new Intent(context, provider);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Keeps the app shortcut in step with the recording state: it stops a running recording and
     * starts one otherwise (through OrientationActivity). API 25+.
     */
    public static void updateRecordShortcut(Context context, boolean isRecording) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) return;
        Intent intent = new Intent(context, OrientationActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(OrientationActivity.IS_STATUS_RECORD, isRecording);
        intent.putExtra(OrientationActivity.IS_SHORTCUT, true);
        String label = context.getString(isRecording ? R.string.widget_stop_record : R.string.widget_start_record);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, RECORD_SHORTCUT_ID)
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(Icon.createWithResource(context, isRecording ? R.drawable.btn_widget_stop : R.drawable.btn_widget_start))
                .setIntent(intent)
                .build();
        try {
            shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut));
        } catch (IllegalStateException e) {
            // rate limited or locked user
            e.printStackTrace();
        }
    }

    public static void playStartSound(Context context) {
        playTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }

    public static void playStopSound(Context context) {
        playTone(ToneGenerator.TONE_PROP_BEEP2, 300);
    }

    public static void playSpeedSound(Context context) {
        playTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600);
    }

    private static void playTone(int tone, final int durationMs) {
        try {
            final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            generator.startTone(tone, durationMs);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    generator.release();
                }
            }, durationMs + 100);
        } catch (RuntimeException e) {
            // no audio output available
            e.printStackTrace();
        }
    }

    /** Current display rotation, one of Surface.ROTATION_0/90/180/270. */
    public static int getRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /** Display rotation (Surface.ROTATION_*) at which the camera records. */
    public static int getOrientation(Context context) {
        return getRotation(context);
    }

    /**
     * Degrees the landscape camera frame is turned to stand upright at the given display
     * rotation: 0 (portrait) gives 90, 90 gives 0, 180 gives 270 and 270 gives 180.
     */
    public static int getResultOrientation(int rotation) {
        int degrees = rotation * 90;
        return (90 - degrees + 360) % 360;
    }

    /** Screen orientation that keeps the display at the given rotation (Surface.ROTATION_*). */
    public static int getRequestedOrientation(int rotation) {
        switch (rotation) {
            case 1:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case 2:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case 3:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /** EXIF orientation tag value for a photo turned by the given degrees. */
    public static String getOrientationForPhoto(int degrees) {
        switch ((degrees % 360 + 360) % 360) {
            case 90:
                return String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
            case 180:
                return String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
            case 270:
                return String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
            default:
                return String.valueOf(ExifInterface.ORIENTATION_NORMAL);
        }
    }

    /** A coordinate as the EXIF rational "deg/1,min/1,sec*1000/1000" (sign dropped). */
    public static String convert(double coordinate) {
        coordinate = Math.abs(coordinate);
        int degrees = (int) coordinate;
        coordinate = (coordinate - degrees) * 60;
        int minutes = (int) coordinate;
        coordinate = (coordinate - minutes) * 60;
        int seconds = (int) (coordinate * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /** NV21 camera frame to JPEG bytes. */
    public static byte[] getBitmapImageFromYUV(byte[] data, int width, int height) {
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), JPEG_QUALITY, out);
        return out.toByteArray();
    }

    /** Debug aid: makes the frame conversion fail as if memory had run out. */
    public static void throwOutOfMemory() throws OutOfMemoryOException {
        throw new OutOfMemoryOException();
    }

    /** The asset image, or null when it cannot be read. */
    public static Bitmap getBitmapFromAssets(AssetManager assets, String path) {
        InputStream in = null;
        try {
            in = assets.open(path);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Copy of the bitmap with corners rounded by the given radius in pixels. */
    public static Bitmap getCurveImage(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static ColorFilter getColorFilterByMatrix(float[] matrix) {
        return new ColorMatrixColorFilter(new ColorMatrix(matrix));
    }

    public static void hide(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(View.GONE);
        }
    }

    public static void show(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(View.VISIBLE);
        }
    }

    public static void setClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) view.setOnClickListener(listener);
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setBackground(View view, int drawableRes) {
        view.setBackgroundResource(drawableRes);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Full display size including system bars. */
    public static Size getRealScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new Size(size.x, size.y);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** True when the device has on-screen navigation keys instead of hardware ones. */
    public static boolean hasSoftwareNavBar(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    public static int dpToPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Linear step from one value to another: percent 0 gives from, 1 gives to. */
    public static float calculateAnimValue(float from, float to, float percent) {
        return from + (to - from) * percent;
    }

    /**
     * Lets the swipe list remove the row as if it had been swiped away; its listener's onDismiss
     * then drops the item from the adapter.
     */
    public static void invokeTouchListener(SwipeListView list, View view, int position) {
        list.dismiss(position);
    }

    /** Sets each marker's bearing from the location (same convention as the car angle). */
    public static void calculateAnglesToMarkers(Location location, List<? extends IARObjectProvider> markers) {
        if (location == null || markers == null) return;
        for (IARObjectProvider provider : markers) {
            ARObject obj = provider.getARObject();
            obj.setAngle((float) MapUtils.getAngle(location.getLatitude(), location.getLongitude(),
                    obj.getLat(), obj.getLng()));
        }
    }

    /**
     * Sets each marker's distance in metres from the location; the destination marker gets the
     * distance left along the route.
     */
    public static void calculateDistancesToMarkers(Location location, List<? extends IARObjectProvider> markers,
                                                   IRouteInformer routeInformer) {
        if (location == null || markers == null) return;
        for (IARObjectProvider provider : markers) {
            ARObject obj = provider.getARObject();
            if (obj.getType() == ARObject.Type.DESTINATION && routeInformer != null) {
                obj.setDistance(routeInformer.getRouteLeftDistance());
            } else {
                obj.setDistance((float) MapUtils.getDistance(location.getLatitude(), location.getLongitude(),
                        obj.getLat(), obj.getLng()));
            }
        }
    }

    private static float normalizeAngle(float angle) {
        angle = angle % 360;
        if (angle > 180) angle -= 360;
        if (angle < -180) angle += 360;
        return angle;
    }

    /** True when a bearing difference in degrees lies within the AR view angle. */
    public static boolean isAngleVisible(float angleDiff) {
        return Math.abs(normalizeAngle(angleDiff)) <= AR_VIEW_ANGLE / 2;
    }

    /**
     * Horizontal position (marker centre, px) of an object whose bearing differs from the view
     * heading by angleDiff degrees (positive = to the right); infinite when outside the view.
     */
    public static Double getARMargin(float angleDiff, int width) {
        float angle = normalizeAngle(angleDiff);
        float half = AR_VIEW_ANGLE / 2;
        if (Math.abs(angle) > half) {
            return Double.POSITIVE_INFINITY;
        }
        return width / 2.0 + (angle / half) * (width / 2.0);
    }

    /**
     * Decodes a Google encoded polyline; precision is the scale of the coordinates (1e5).
     */
    public static List<Location> decodePoly(String encoded, double precision) {
        List<Location> poly = new ArrayList<>();
        if (encoded == null) return poly;
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            poly.add(createLocation(lat / precision, lng / precision));
        }
        return poly;
    }

    /**
     * Route geometry from the routing server as [lat, lon] pairs; pairs with fewer than two values
     * are skipped.
     */
    public static List<Location> decodeListOSMGeometry(List<List<Double>> geometry) {
        List<Location> locations = new ArrayList<>();
        if (geometry == null) return locations;
        for (List<Double> point : geometry) {
            if (point == null || point.size() < 2 || point.get(0) == null || point.get(1) == null) continue;
            locations.add(createLocation(point.get(0), point.get(1)));
        }
        return locations;
    }

    private static Location createLocation(double lat, double lon) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }
}
