package com.ixrinor.pro.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.androidquery.AQuery;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.camera.Cam;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.data.VideoSD;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrinor.pro.data.apiresponses.StartUploadingResponse;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.GeoPointDAO;
import com.ixrinor.pro.db.VideoSDDAO;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.data.Video;
import com.ixrinor.pro.utils.Utils;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

/** What the video jobs' tests start from: an account, clips the recorder left, the network. */
public final class VideoSeed {

    /** Clips are made a second apart, the first one newest. */
    private static int seq;
    private static long base;

    private VideoSeed() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers a new account on the cloud stand-in and keeps its token as the login dialog does. */
    public static void login() throws Exception {
        base = System.currentTimeMillis() / 1000 * 1000 - 60000 + 500;
        seq = 0;
        // The settings and the database helper outlive a test run; every test starts on an empty phone.
        Prefs.getEditor(app()).clear().commit();
        StandIn.freshProcess();
        dao().clearTable();
        DBHelperFactory.GetHelper(app()).getGeoPointDAO().clearTable();
        DBHelperFactory.GetHelper(app()).getPhotoDAO().clearTable();
        StandIn.login();
    }

    /** A clip the recorder finished {@code daysAgo} days ago, with geopoints at 10 m/s from its start. */
    public static VideoSD clip(int size, int daysAgo, int points) throws Exception {
        Date when = new Date(base - daysAgo * 86400000L - seq++ * 1000L);
        File file = FileUtils.getOutputMediaFile(app(), FileUtils.MEDIA_TYPE.VIDEO,
                new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss.SSS").format(when));
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        VideoSD video = new VideoSD(file.getPath());
        video.setDateFromJson(new SimpleDateFormat("yyyy-MM-dd").format(when));
        video.setTime(new SimpleDateFormat("HH:mm:ss").format(when));
        video.setTimestamp(when.getTime());
        video.setDuration(60);
        video.setLocation("Test street");
        video.setHasGeopoints(points > 0);
        DBHelperFactory.GetHelper(app()).getVideoSDDAO().create(video);
        for (int i = 0; i < points; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(55.70 + i * 0.001);
            fix.setLongitude(37.60 + i * 0.001);
            fix.setSpeed(10);
            fix.setTime(when.getTime() + i * 1000L);
            fix.setElapsedRealtimeNanos(i * 1000000000L);
            GeoPoint p = new GeoPoint(fix, video.getTimezone(), video.getGuid(), 0);
            p.setLongTimestamp(when.getTime() + i * 1000L);
            DBHelperFactory.GetHelper(app()).getGeoPointDAO().create(p);
        }
        return video;
    }

    /** Uploads the clip to the cloud stand-in as the upload service does; without keepLocal the phone forgets it. */
    public static void toCloud(VideoSD video, boolean keepLocal) throws Exception {
        Api api = new Api(new AQuery(app()));
        api.async = false;
        GeoPointDAO geo = DBHelperFactory.GetHelper(app()).getGeoPointDAO();
        StartUploadingResponse r = api.uploadInit(video, new ObjectMapper().writeValueAsString(
                geo.query(video.getGuid())), Utils.md5File(video.getVideo()), null);
        while (r.getChunkSize() != 0)
            r = api.uploadChunk(r.getServer(), video, r.getFrom(), r.getChunkSize(),
                    Utils.readBytes(new File(video.getVideo()), r.getFrom(), r.getChunkSize()), null);
        if (!keepLocal)
            Utils.deleteVideo(app(), video);
        else
            dao().setToUpload(video.getGuid(), false);
    }

    public static VideoSDDAO dao() throws Exception {
        return DBHelperFactory.GetHelper(app()).getVideoSDDAO();
    }

    /** The account's clips as the cloud lists them, newest first. */
    public static List<Video> cloudVideos() {
        Api api = new Api(new AQuery(app()));
        api.async = false;
        return api.videos(0, 100, null).getVideos();
    }

    /** A snapshot the camera saved, taken at the given place. */
    public static Photo photo(double lat, double lng) throws Exception {
        File file = FileUtils.getOutputMediaFile(app(), FileUtils.MEDIA_TYPE.IMAGE, "p" + System.nanoTime());
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo photo = new Photo(file.getPath());
        photo.setLatitude(String.valueOf(lat));
        photo.setLongitude(String.valueOf(lng));
        photo.setHasGeopoints(true);
        DBHelperFactory.GetHelper(app()).getPhotoDAO().create(photo);
        return photo;
    }

    public static List<Photo> photos() throws Exception {
        return DBHelperFactory.GetHelper(app()).getPhotoDAO().queryForAll();
    }

    /** From the camera screen the user opens the menu: the cloud storage tab. */
    public static Host openList() throws Exception {
        Host host = Cam.start();
        host.tap("main_menu");
        host.run(1500);
        return host;
    }

    /**
     * The user backs out to the camera screen, so the closed screens leave the app's event bus
     * (it outlives a test run).
     */
    public static void leave(Host host) throws Exception {
        for (int i = 0; host != null && i < 6 && host.top() != null && !(host.top() instanceof Main); i++)
            host.back();
        // The upload service's thread never ends by itself; the system ends it with the process.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("VideoUploadService$LooperThread"))
                ReflectionHelpers.<Handler>getField(t, "mHandler").getLooper().quitSafely();
    }

    /** The phone joins a Wi-Fi network (or leaves it for mobile data). */
    public static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }
}
