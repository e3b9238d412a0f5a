package com.ixrinor.pro.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.speech.tts.TextToSpeech;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.BillingStandInService;
import com.ixrinor.pro.api.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Plays the Android system for the app under Robolectric: grants the permissions the user would
 * grant, starts the launcher activity, follows the activities, services and broadcasts the app
 * starts, runs the main looper while real time passes, and shows and touches the top window.
 * A session or test using it needs {@code @Config(shadows = Host.Binding.class)}, so that
 * bindService reaches the app's own services; one that records or takes snapshots also lists
 * {@code Host.Muxer.class} and {@code Host.Jpeg.class}, the phone's clip writer and JPEG encoder.
 */
public class Host {

    private static final int STEP_MS = 20;
    /** A 1080p frame in YUV 4:2:0, the largest the camera gives. */
    private static final int FRAME_BYTES = 1920 * 1080 * 3 / 2;
    private static Host current;

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final String pkg = app.getPackageName();
    private final List<Task> stack = new ArrayList<>();
    private final Map<ComponentName, Service> services = new HashMap<>();
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    private final Map<ComponentName, Integer> startIds = new HashMap<>();
    private final Set<ComponentName> started = new HashSet<>();
    private final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private final Map<String, Integer> widgets = new HashMap<>();
    private final List<Intent> left = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    private ShadowActivity.IntentSenderRequest sent;
    /** The activity under a screen outside the app (a store's) that it opened for a result. */
    private Activity under;
    private int toasts;
    private int notifications;
    private Bitmap frame;
    private TextToSpeech speech;
    private int spoken;
    private File sdCard;
    private final Set<String> refused = new HashSet<>();
    private int plugged;
    private int level = 100;

    /** An activity on the back stack, with the intent and request code it was started with. */
    private static class Task {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean stopped;

        Task(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public Host() throws Exception {
        current = this;
        // Install-time permissions and the runtime ones the user allows when asked.
        PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null)
            shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        // The display's brightness (0..255), adjusted to the light as phones come.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // Google Play is installed, as on the phones the app is for; the platform's geocoding
        // service is not, so the app geocodes through the Google web API.
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(pm).installPackage(play);
        ShadowGeocoder.setIsPresent(false);
        // Its speech engine has an English voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The device's H.264 encoder takes whole frames and packs each (deflate stands in for
        // H.264); its microphone gives 48 kHz 16-bit mono sound as time passes.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> {
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            deflater.setInput(frame);
            deflater.finish();
            byte[] packed = new byte[FRAME_BYTES];
            out.put(packed, 0, deflater.deflate(packed));
            deflater.end();
        }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                int size = Math.min(buffer.remaining(), sizeInBytes);
                try {
                    Thread.sleep(size / 96);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // The phone's storage: 32 GB, 16 GB of it free (blocks of 4 KB).
        ShadowStatFs.registerStats("/", 8 << 20, 4 << 20, 4 << 20);
        // The store app answers the billing bind, as Google Play does on a phone.
        Intent billing = new Intent(BillingStandInService.ACTION_BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName(
                "com.android.vending", BillingStandInService.class.getName()), new BillingStandInService().onBind(billing));
    }

    /**
     * The device's muxer, which also writes the clip's duration (its last sample's time), its
     * picture size and its first picture (as the frame at its middle, where a thumbnail is taken)
     * where MediaMetadataRetriever reads them. Sessions that record list it in their shadows.
     */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        private static final Map<Long, String> paths = new ConcurrentHashMap<>();
        private static final Map<Long, Long> lastUs = new ConcurrentHashMap<>();
        /** Per clip: the video track, its width and height. */
        private static final Map<Long, int[]> videos = new ConcurrentHashMap<>();
        private static final Map<Long, Bitmap> firstFrames = new ConcurrentHashMap<>();
        @RealObject
        private MediaMuxer muxer;

        @Implementation
        @Override
        protected void __constructor__(String path, int format) throws java.io.IOException {
            super.__constructor__(path, format);
            paths.put(ReflectionHelpers.<Long>getField(muxer, "mNativeObject"), path);
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            int track = ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
            List<String> k = java.util.Arrays.asList(keys);
            if (k.contains(MediaFormat.KEY_WIDTH) && k.contains(MediaFormat.KEY_HEIGHT))
                videos.put(handle, new int[] {track, (Integer) values[k.indexOf(MediaFormat.KEY_WIDTH)],
                        (Integer) values[k.indexOf(MediaFormat.KEY_HEIGHT)]});
            return track;
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer data, int offset,
                                                    int size, long ptsUs, int flags) {
            ShadowMediaMuxer.nativeWriteSampleData(handle, track, data, offset, size, ptsUs, flags);
            lastUs.merge(handle, ptsUs, Math::max);
            int[] video = videos.get(handle);
            if (video != null && video[0] == track && !firstFrames.containsKey(handle))
                firstFrames.put(handle, picture(data, offset, size, video[1], video[2]));
        }

        /** Unpacks a sample of the host's encoder (deflated YUV 4:2:0, U and V interleaved). */
        private static Bitmap picture(ByteBuffer data, int offset, int size, int w, int h) {
            byte[] packed = new byte[size];
            ((ByteBuffer) data.duplicate().position(offset)).get(packed);
            byte[] yuv = new byte[w * h * 3 / 2];
            Inflater inflater = new Inflater();
            inflater.setInput(packed);
            try {
                inflater.inflate(yuv);
            } catch (java.util.zip.DataFormatException e) {
                throw new IllegalStateException(e);
            } finally {
                inflater.end();
            }
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++)
                argb[i] = 0xFF000000 | rgb(yuv, w, h, i % w, i / w, false);
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            String path = paths.remove(handle);
            Long us = lastUs.remove(handle);
            int[] video = videos.remove(handle);
            Bitmap first = firstFrames.remove(handle);
            long ms = us == null ? 0 : us / 1000;
            if (path != null)
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(ms));
            if (path != null && first != null) {
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(video[1]));
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(video[2]));
                ShadowMediaMetadataRetriever.addFrame(path, ms * 1000 / 2, first);
            }
        }
    }

    /** The device's frame reader: a frame asked for at a smaller size is the frame scaled to fit. */
    @Implements(MediaMetadataRetriever.class)
    public static class Frames extends ShadowMediaMetadataRetriever {
        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
                                              MediaMetadataRetriever.BitmapParams params) {
            Bitmap frame = getFrameAtTime(timeUs, option);
            if (frame == null)
                return null;
            float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
            return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
        }
    }

    /**
     * The RGB colour of pixel x, y of a YUV 4:2:0 picture whose chroma is interleaved, V first
     * (the camera's NV21) or U first (the encoder's input).
     */
    private static int rgb(byte[] yuv, int w, int h, int x, int y, boolean vFirst) {
        int l = yuv[y * w + x] & 0xFF;
        int uv = w * h + (y / 2) * w + (x & ~1);
        int v = (yuv[vFirst ? uv : uv + 1] & 0xFF) - 128;
        int u = (yuv[vFirst ? uv + 1 : uv] & 0xFF) - 128;
        return clamp(l + 1.402 * v) << 16 | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u);
    }

    private static int clamp(double c) {
        return Math.max(0, Math.min(255, (int) c));
    }

    /** The device's JPEG encoder for camera frames (NV21), which Robolectric lacks. */
    @Implements(YuvImage.class)
    public static class Jpeg {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) throws java.io.IOException {
            int w = image.getWidth();
            int h = image.getHeight();
            byte[] yuv = image.getYuvData();
            java.awt.image.BufferedImage jpeg = new java.awt.image.BufferedImage(rect.width(), rect.height(),
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++)
                    jpeg.setRGB(x - rect.left, y - rect.top, rgb(yuv, w, h, x, y, true));
            }
            return javax.imageio.ImageIO.write(jpeg, "jpg", out);
        }
    }

    // ---- activities ----

    /** Starts the app the way the home screen does: its launcher activity from the launcher intent. */
    public Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(intent, -1);
        return top();
    }

    /** Opens an intent from outside the app (a widget, a notification, a shortcut). */
    public void open(Intent intent) throws Exception {
        open(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
    }

    /** The intents that left the app (a share chooser, a viewer), oldest first. */
    public List<Intent> left() {
        return left;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private void open(Intent intent, int requestCode) throws Exception {
        ResolveInfo ri = pm.resolveActivity(intent, 0);
        if (ri == null || !pkg.equals(ri.activityInfo.packageName)) {
            System.out.println("(leaves the app: " + intent + ")");
            left.add(intent);
            return;
        }
        ActivityInfo ai = ri.activityInfo;
        Class<? extends Activity> cls = Class.forName(ai.name).asSubclass(Activity.class);
        intent.setComponent(new ComponentName(pkg, ai.name));
        Task found = null;
        for (Task t : stack)
            if (t.controller.get().getClass() == cls) found = t;
        boolean singleTop = ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean reuse = found != null && (ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || ai.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || (singleTop && found == stack.get(stack.size() - 1)));
        if (reuse) {
            while (stack.get(stack.size() - 1) != found)
                stack.remove(stack.size() - 1).controller.pause().stop().destroy();
            if (found.stopped) {
                found.controller.newIntent(intent).restart().resume();
                found.stopped = false;
            } else {
                found.controller.pause().newIntent(intent).resume();
            }
            return;
        }
        Task below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.controller.pause();
        Task task = new Task(Robolectric.buildActivity(cls, intent), requestCode);
        stack.add(task);
        task.controller.setup();
        if (below != null && !isTranslucent(ai)) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    private boolean isTranslucent(ActivityInfo ai) {
        TypedArray a = app.obtainStyledAttributes(ai.getThemeResource(),
                new int[] { android.R.attr.windowIsTranslucent });
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return translucent;
    }

    /** Closes the finished activities; the one below the top gets its result and comes back. */
    private boolean closeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Task t = stack.get(i);
            Activity activity = t.controller.get();
            if (!activity.isFinishing())
                continue;
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (!wasTop) {
                t.controller.destroy();
                continue;
            }
            t.controller.pause();
            if (!stack.isEmpty()) {
                Task below = stack.get(stack.size() - 1);
                if (t.requestCode >= 0) {
                    ShadowActivity finished = shadowOf(activity);
                    shadowOf(below.controller.get()).callOnActivityResult(t.requestCode,
                            finished.getResultCode(), finished.getResultIntent());
                }
                if (below.stopped)
                    below.controller.restart();
                below.controller.resume();
                below.stopped = false;
            }
            if (!t.stopped)
                t.controller.stop();
            t.controller.destroy();
        }
        return changed;
    }

    // ---- services ----

    /** Replaces bindService/unbindService for the app's own services with real ones. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {
        /** The install-time permissions the app asks for: granted on installing, before the app starts. */
        private static final Set<String> INSTALL_TIME = new HashSet<>(java.util.Arrays.asList(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE",
                "android.permission.FOREGROUND_SERVICE", "com.android.vending.BILLING", "com.ixrinor.pro.permission.C2D_MESSAGE"));

        @Implementation
        @Override
        protected int checkPermission(String permission, int pid, int uid) {
            return INSTALL_TIME.contains(permission) ? PackageManager.PERMISSION_GRANTED : super.checkPermission(permission, pid, uid);
        }

        @Implementation
        @Override
        protected int checkCallingOrSelfPermission(String permission) {
            return INSTALL_TIME.contains(permission) ? PackageManager.PERMISSION_GRANTED : super.checkCallingOrSelfPermission(permission);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName cn = current == null ? null : current.serviceOf(intent);
            if (cn == null)
                return super.bindService(intent, connection, flags);
            return current.bind(cn, intent, connection);
        }

        /** A stop reaches its service after the starts asked for before it, as on a phone. */
        @Implementation
        @Override
        protected boolean stopService(Intent name) {
            if (current != null)
                current.startServices();
            return super.stopService(name);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            if (current == null || !current.unbind(connection))
                super.unbindService(connection);
        }

        /** With a memory card in, the app's folder on it follows the one on the phone's own storage. */
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            File[] dirs = super.getExternalFilesDirs(type);
            if (current == null || current.sdCard == null)
                return dirs;
            File onCard = new File(current.sdCard, "Android/data/" + current.pkg + "/files" + (type == null ? "" : "/" + type));
            onCard.mkdirs();
            return new File[] { dirs[0], onCard };
        }
    }

    /** Puts a memory card in the phone (a second storage volume). */
    public File insertSdCard() throws Exception {
        sdCard = java.nio.file.Files.createTempDirectory("sdcard").toFile();
        return sdCard;
    }

    private ComponentName serviceOf(Intent intent) {
        ResolveInfo ri = pm.resolveService(intent, 0);
        if (ri == null || ri.serviceInfo == null || !pkg.equals(ri.serviceInfo.packageName))
            return null;
        return new ComponentName(pkg, ri.serviceInfo.name);
    }

    private Service service(ComponentName cn, Intent intent) {
        Service s = services.get(cn);
        if (s == null) {
            try {
                Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
                // Attached like the system does; onCreate is called here, as the controller's
                // create() would also run the main looper in the middle of the caller.
                s = Robolectric.buildService(cls, intent).get();
                s.onCreate();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(cn, s);
        }
        return s;
    }

    private boolean bind(final ComponentName cn, Intent intent, final ServiceConnection connection) {
        Service s = service(cn, intent);
        if (!binders.containsKey(cn))
            binders.put(cn, s.onBind(intent));
        final IBinder binder = binders.get(cn);
        connections.put(connection, cn);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (binder != null && cn.equals(connections.get(connection)))
                    connection.onServiceConnected(cn, binder);
            }
        });
        return true;
    }

    private boolean unbind(ServiceConnection connection) {
        ComponentName cn = connections.remove(connection);
        if (cn == null)
            return false;
        // the starts and stops asked for before the unbind reach their services first, as on a phone
        followServices();
        if (!connections.containsValue(cn)) {
            Service s = services.get(cn);
            if (s != null)
                s.onUnbind(new Intent().setComponent(cn));
            binders.remove(cn);
            if (!started.contains(cn))
                destroy(cn);
        }
        return true;
    }

    private void destroy(ComponentName cn) {
        Service s = services.remove(cn);
        started.remove(cn);
        if (s != null)
            s.onDestroy();
    }

    /** Delivers startService/stopService/stopSelf calls; true if anything happened. */
    private boolean followServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ComponentName cn = serviceOf(intent);
            if (cn != null && started.remove(cn) && !connections.containsValue(cn)) {
                destroy(cn);
                changed = true;
            }
        }
        // Starts still queued were asked for after these stops (a stop first delivers the starts
        // before it, see Binding.stopService): one activity's onPause stops a service that the
        // next one's onResume starts again.
        changed |= startServices();
        for (ComponentName cn : new ArrayList<>(services.keySet())) {
            Service s = services.get(cn);
            int stopId = shadowOf(s).getStopSelfId();
            if (started.contains(cn) && shadowOf(s).isStoppedBySelf()
                    && (stopId <= 0 || stopId == startIds.get(cn))) {
                started.remove(cn);
                ReflectionHelpers.setField(shadowOf(s), "selfStopped", false);
                ReflectionHelpers.setField(shadowOf(s), "stopSelfId", 0);
                if (!connections.containsValue(cn))
                    destroy(cn);
                changed = true;
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ComponentName cn : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = cn;
            info.started = started.contains(cn);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        return changed;
    }

    /** Delivers the queued startService calls to their services. */
    private boolean startServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = serviceOf(intent);
            if (cn == null)
                continue;
            changed = true;
            Service s = service(cn, intent);
            started.add(cn);
            int id = startIds.containsKey(cn) ? startIds.get(cn) + 1 : 1;
            startIds.put(cn, id);
            s.onStartCommand(intent, 0, id);
        }
        return changed;
    }

    // ---- time ----

    /** Lets {@code ms} of real time pass while the main looper runs, following what the app starts. */
    public void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            follow();
            frame();
            Thread.sleep(STEP_MS);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Lets {@code ms} pass on the wall clock and then on the phone's clock too, which may run behind here. */
    public void pass(long ms) throws Exception {
        long end = SystemClock.uptimeMillis() + ms;
        run(ms);
        while (SystemClock.uptimeMillis() < end)
            run(STEP_MS);
    }

    /** Draws the shown windows as the display does each frame: scrolls (a ViewPager's page change) advance. */
    private void frame() {
        for (View window : windows()) {
            if (window.getWidth() == 0 || window.getHeight() == 0)
                continue;
            if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight())
                frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(frame));
        }
    }

    /** Answers permission requests, starts activities and services, closes finished activities. */
    public void follow() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = followServices();
            List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                shadowOf(app).getNextStartedActivity();
                starts.add(next);
            }
            Collections.reverse(starts);
            for (ShadowActivity.IntentForResult start : starts) {
                open(start.intent, start.requestCode);
                changed = true;
            }
            Activity top = top();
            if (top != null) {
                ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
                if (request != null && request != answered) {
                    answered = request;
                    int[] results = answer(request.requestedPermissions);
                    top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    // the request is over: the activity may ask again
                    ReflectionHelpers.setField(top, "mHasCurrentPermissionsRequest", false);
                    changed = true;
                }
                ShadowActivity.IntentSenderRequest sender = shadowOf(top).getLastIntentSenderRequest();
                if (sender != null && sender != sent) {
                    sent = sender;
                    under = top;
                }
            }
            changed |= closeFinished();
            focus();
            pages();
            shadowOf(Looper.getMainLooper()).idle();
            // what the idle started is followed too
            changed |= shadowOf(app).peekNextStartedActivity() != null || shadowOf(app).peekNextStartedService() != null;
        }
    }

    /** The top activity's window has the focus; the speech engine the app made is ready. */
    private void focus() {
        for (Task t : stack)
            if (t.controller.get().hasWindowFocus() != (t == stack.get(stack.size() - 1)))
                t.controller.windowFocusChanged(t == stack.get(stack.size() - 1));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != speech) {
            speech = tts;
            spoken = 0;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    /** A page a shown WebView loads ends as on a phone: the stand-in serves its pages, other hosts aren't here. */
    private void pages() {
        List<View> all = new ArrayList<>();
        for (View window : windows())
            collect(window, all);
        for (View v : all) {
            if (!(v instanceof WebView) || shadowOf((WebView) v).getLastLoadedUrl() == null)
                continue;
            WebView web = (WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            WebViewClient client = shadowOf(web).getWebViewClient();
            if (client != null) {
                client.onPageStarted(web, url, null);
                if (!url.startsWith(System.getProperty(Constants.SERVER_PROPERTY, "-")))
                    client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
                client.onPageFinished(web, url);
            }
            ReflectionHelpers.setField(Shadow.extract(web), "lastUrl", null);
        }
    }

    // ---- input ----

    /** Sends a broadcast from outside the app, e.g. a push. */
    public void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent.setPackage(pkg));
        follow();
    }

    /** A GPS fix; a speed of NaN leaves it without one. */
    public void location(double lat, double lon, float speed) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        if (!Float.isNaN(speed))
            l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        follow();
    }

    /** Taps a view of a home-screen widget (placed on first use), which sends its PendingIntent. */
    public void widget(String provider, String idName) throws Exception {
        ComponentInfo info = component(pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS).receivers, provider);
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        Integer id = widgets.get(info.name);
        if (id == null) {
            int xml = pm.getReceiverInfo(new ComponentName(pkg, info.name), PackageManager.GET_META_DATA)
                    .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            id = shadowOf(mgr).createWidget(Class.forName(info.name)
                    .asSubclass(android.appwidget.AppWidgetProvider.class), initialLayout(xml));
            widgets.put(info.name, id);
        }
        // The widget's views live in the home screen, not in a window here: the home screen clicks.
        View view = find(shadowOf(mgr).getViewFor(id), idName, false);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName + " in widget " + provider);
        view.performClick();
        follow();
    }

    private int initialLayout(int xml) throws Exception {
        XmlResourceParser p = app.getResources().getXml(xml);
        for (int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
            if (t == XmlPullParser.START_TAG && "appwidget-provider".equals(p.getName()))
                return p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        }
        throw new IllegalArgumentException("no appwidget-provider in xml " + xml);
    }

    /**
     * The activity named by its simple or full class name, as an explicit intent, if a caller
     * outside the app may open it: an exported one, or one that the app's notifications
     * (VideosAndSettingsActivity), widgets and shortcut (OrientationActivity) name.
     */
    public Intent activityIntent(String name) throws Exception {
        ComponentInfo info = component(pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities, name);
        if (!info.exported && !info.name.endsWith(".VideosAndSettingsActivity") && !info.name.endsWith(".OrientationActivity"))
            throw new IllegalArgumentException("not open to callers outside the app: " + name);
        return new Intent().setComponent(new ComponentName(pkg, info.name));
    }

    private ComponentInfo component(ComponentInfo[] infos, String name) {
        if (infos != null)
            for (ComponentInfo info : infos)
                if (info.name.equals(name) || info.name.endsWith("." + name))
                    return info;
        throw new IllegalArgumentException("not in the manifest: " + name);
    }

    /** Taps notification {@code n} (as listed by {@link #screen()}), or its action {@code action}. */
    public void notification(int n, int action) throws Exception {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        Notification notification = all.get(n);
        PendingIntent intent = action < 0 ? notification.contentIntent : notification.actions[action].actionIntent;
        intent.send();
        follow();
    }

    public void back() throws Exception {
        PopupWindow popup = popup();
        Dialog dialog = dialog();
        if (under != null) {
            // leaves the outside screen without doing anything there: the store answers "user cancelled"
            shadowOf(under).callOnActivityResult(sent.requestCode, Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", BillingStandIn.RESULT_USER_CANCELED));
            under = null;
        } else if (popup != null)
            popup.dismiss();
        else if (dialog != null)
            dialog.onBackPressed();
        else if (top() != null)
            top().onBackPressed();
        follow();
    }

    /** A finger on the middle of the view: the touch goes through the window as a person's would. */
    public void tap(String idName) throws Exception {
        touch(view(idName), 0);
    }

    /** Held as a person holds a long press: well past its timeout, which a list counts from its tap timeout. */
    public void longTap(String idName) throws Exception {
        touch(view(idName), 2 * ViewConfiguration.getLongPressTimeout());
    }

    /**
     * A long press on the view whose finger then moves dy pixels and lets go. Where the app starts
     * a platform drag on the long press, the system's drag events follow the finger.
     */
    public void drag(String idName, float dy) throws Exception {
        ShadowWindowManagerGlobal.clearLastDragClipData();
        View view = view(idName);
        longTap(idName);
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        if (clip == null)
            return;
        float[] at = middle(view);
        float x = at[0];
        float y = at[1];
        View window = view.getRootView();
        dragEvent(window, DragEvent.ACTION_DRAG_STARTED, x, y, clip);
        for (int step = 0; step <= 10; step++) {
            dragEvent(window, DragEvent.ACTION_DRAG_LOCATION, x, y + dy * step / 10, clip);
            run(STEP_MS);
        }
        dragEvent(window, DragEvent.ACTION_DROP, x, y + dy, clip);
        dragEvent(window, DragEvent.ACTION_DRAG_ENDED, x, y + dy, clip);
        follow();
    }

    private static void dragEvent(View window, int action, float x, float y, ClipData clip) {
        window.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, null, clip.getDescription(),
                action == DragEvent.ACTION_DROP ? clip : null, null, null, action == DragEvent.ACTION_DRAG_ENDED));
    }

    /**
     * The middle of the view as shown on screen (turned by its transforms, cut by the parents that
     * clip it), in its window's coordinates: where a finger touches it.
     */
    private static float[] middle(View view) {
        Rect shown = new Rect();
        if (view.getGlobalVisibleRect(shown))
            return new float[] {shown.exactCenterX(), shown.exactCenterY()};
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private void touch(View view, long holdMs) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0)
            throw new IllegalStateException("view has no size: " + name(view.getId()));
        float[] at = middle(view);
        press(view.getRootView(), at[0], at[1], holdMs);
    }

    /** A finger down at x, y of the window, held for holdMs, then up. */
    private void press(View window, float x, float y, long holdMs) throws Exception {
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // held for holdMs on the phone's clock, which may run behind the wall clock here
        while (SystemClock.uptimeMillis() < down + holdMs)
            run(STEP_MS);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        follow();
    }

    public void type(String idName, String text) throws Exception {
        EditText edit = (EditText) view(idName);
        edit.requestFocus();
        edit.setText(text);
        follow();
    }

    public void item(String idName, int position) throws Exception {
        AdapterView<?> list = (AdapterView<?>) view(idName);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null)
            row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        follow();
    }

    // ---- the phone ----

    /** The phone's sensors (accelerometer, light) and its back and front cameras. */
    public void hardware() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        for (int facing = Camera.CameraInfo.CAMERA_FACING_BACK; facing <= Camera.CameraInfo.CAMERA_FACING_FRONT; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** The person's answer to a permission request: yes, except to the permissions they refuse. */
    private int[] answer(String[] permissions) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (refused.contains(permissions[i]))
                results[i] = PackageManager.PERMISSION_DENIED;
            else
                shadowOf(app).grantPermissions(permissions[i]);
        }
        return results;
    }

    /** Refuses the permission when the app asks, and takes it back if given (in the phone's settings). */
    public void deny(String permission) throws Exception {
        refused.add(permission);
        shadowOf(app).denyPermissions(permission);
        switchOf(permission, false);
        follow();
    }

    /** Gives the permission (in the phone's settings) and allows it when the app asks. */
    public void allow(String permission) throws Exception {
        refused.remove(permission);
        shadowOf(app).grantPermissions(permission);
        switchOf(permission, true);
        follow();
    }

    /** The phone's settings switch (an app-op) for a special permission: what canDrawOverlays and canWrite answer. */
    private void switchOf(String permission, boolean on) {
        if (permission.equals(android.Manifest.permission.SYSTEM_ALERT_WINDOW))
            ShadowSettings.setCanDrawOverlays(on);
        else if (permission.equals(android.Manifest.permission.WRITE_SETTINGS))
            ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                    Process.myUid(), pkg, on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Presses a button of notification {@code n}'s own layout (its RemoteViews), by the view's id name. */
    public void notification(int n, String idName) throws Exception {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        View view = find(all.get(n).contentView.apply(app, new FrameLayout(app)), idName, false);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName + " in notification " + n);
        view.performClick();
        follow();
    }

    /** Two taps on the middle of the view, 100 ms apart (within the double-tap window). */
    public void doubleTap(String idName) throws Exception {
        tap(idName);
        run(100);
        tap(idName);
    }

    /** A tap at x, y pixels from the view's top left corner (a place drawn on a canvas, a bar). */
    public void tapAt(String idName, float x, float y) throws Exception {
        View view = view(idName);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        press(view.getRootView(), at[0] + x, at[1] + y, 0);
    }

    /** The keyboard's action key (search, done, next, as the field asks) on an edit field. */
    public void enter(String idName) throws Exception {
        TextView edit = (TextView) view(idName);
        int action = edit.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        edit.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        follow();
    }

    /** Scrolls the view (also one below the fold) into sight. */
    public void scroll(String idName) throws Exception {
        List<View> windows = windows();
        View view = windows.isEmpty() ? null : find(windows.get(0), idName, false);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName + " in the top window");
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        follow();
    }

    /** Shakes the phone: a hit of 3 g across it, then at rest, to the accelerometer's listeners. */
    public void shake() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER, 0, 30, 9.8f);
        sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
    }

    /** The light around the phone, in lux, to the light sensor's listeners. */
    public void light(float lux) throws Exception {
        sensor(Sensor.TYPE_LIGHT, lux);
    }

    private void sensor(int type, float... values) throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(type);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
        follow();
    }

    /** Plugs the charger in (AC) or out: the sticky battery state, then the power broadcast. */
    public void charger(boolean on) throws Exception {
        plugged = on ? BatteryManager.BATTERY_PLUGGED_AC : 0;
        battery(level);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        follow();
    }

    /**
     * The battery's charge in percent, as the sticky ACTION_BATTERY_CHANGED broadcast; falling to
     * 15 % the phone also says BATTERY_LOW, rising past 20 % again BATTERY_OKAY.
     */
    public void battery(int percent) throws Exception {
        int was = level;
        level = percent;
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, plugged != 0
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        if (percent <= 15 && was > 15)
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        else if (percent > 20 && was <= 20)
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        follow();
    }

    /** Joins a Wi-Fi network, or leaves it for mobile data (4G), with the system's broadcasts. */
    public void wifi(boolean on) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                on ? 0 : TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        follow();
    }

    // ---- windows ----

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    private PopupWindow popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The showing windows, topmost first: popup, dialog, activity. */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (popup() != null)
            windows.add(popup().getContentView().getRootView());
        if (dialog() != null)
            windows.add(dialog().getWindow().getDecorView());
        if (top() != null)
            windows.add(top().getWindow().getDecorView());
        return windows;
    }

    /** The shown view with that id name (or, failing that, with that text) in the topmost window. */
    public View view(String idName) {
        List<View> windows = windows();
        View v = windows.isEmpty() ? null : find(windows.get(0), idName, true);
        if (v == null)
            throw new IllegalArgumentException("no view " + idName + " on screen");
        return v;
    }

    private View find(View root, String idName, boolean inWindow) {
        int id = app.getResources().getIdentifier(idName, "id", pkg);
        if (id == 0)
            id = app.getResources().getIdentifier(idName.replace("android:", ""), "id", "android");
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all)
            if (id != 0 && v.getId() == id && (!inWindow || visible(v)))
                return v;
        for (View v : all)
            if (v instanceof TextView && (!inWindow || visible(v)) && idName.contentEquals(((TextView) v).getText()))
                return v;
        return null;
    }

    /** Shown and at least partly inside the window (not a ViewPager's off-screen page). */
    private static boolean visible(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Writes a PNG of the topmost window. */
    public void screenshot(File file) throws Exception {
        List<View> windows = windows();
        if (windows.isEmpty())
            return;
        View window = windows.get(0);
        if (window.getWidth() == 0 || window.getHeight() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What the screen shows: the top window's shown views with ids and texts, new toasts and notifications. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append("== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName());
        if (popup() != null)
            sb.append(" + popup");
        else if (dialog() != null)
            sb.append(" + dialog");
        sb.append('\n');
        List<View> windows = windows();
        if (!windows.isEmpty())
            describe(windows.get(0), 0, sb);
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            Toast toast = shownToasts.get(toasts);
            sb.append("toast");
            if (toast.getView() == null) {
                sb.append(" \"").append((String) ReflectionHelpers.getField(Shadow.extract(toast), "text")).append('"');
            } else {
                List<View> views = new ArrayList<>();
                collect(toast.getView(), views);
                for (View v : views)
                    if (v instanceof TextView)
                        sb.append(" \"").append(((TextView) v).getText()).append('"');
            }
            sb.append('\n');
        }
        if (speech != null)
            for (List<String> said = shadowOf(speech).getSpokenTextList(); spoken < said.size(); spoken++)
                sb.append("speech \"").append(said.get(spoken)).append("\"\n");
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        if (all.size() != notifications) {
            notifications = all.size();
            for (int i = 0; i < all.size(); i++) {
                Notification n = all.get(i);
                sb.append("notification ").append(i).append(" \"")
                        .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\"");
                if (n.actions != null)
                    for (int a = 0; a < n.actions.length; a++)
                        sb.append(" [").append(a).append(' ').append(n.actions[a].title).append(']');
                if (n.contentView != null) {
                    List<View> views = new ArrayList<>();
                    collect(n.contentView.apply(app, new FrameLayout(app)), views);
                    for (View v : views)
                        if (v.hasOnClickListeners())
                            sb.append(" [").append(name(v.getId())).append(']');
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    private void describe(View v, int depth, StringBuilder sb) {
        if (!visible(v))
            return;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        boolean named = v.getId() != View.NO_ID && v.getId() > 0;
        if (named || !text.isEmpty()) {
            for (int i = 0; i < depth; i++)
                sb.append("  ");
            sb.append(named ? name(v.getId()) : "-").append(' ').append(v.getClass().getSimpleName());
            if (v instanceof CompoundButton)
                sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            if (!text.isEmpty())
                sb.append(" \"").append(text.replace('\n', ' ')).append('"');
            sb.append('\n');
            depth++;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                describe(((ViewGroup) v).getChildAt(i), depth, sb);
    }

    private String name(int id) {
        try {
            String name = app.getResources().getResourceEntryName(id);
            return "android".equals(app.getResources().getResourcePackageName(id)) ? "android:" + name : name;
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(id);
        }
    }
}
