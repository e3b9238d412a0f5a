package com.ixrinor.pro.videouploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.ixrinor.pro.R;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.activities.VideosAndSettingsActivity;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.fragments.VideoSeed;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Clips go to the cloud in chunks: by themselves over Wi-Fi, all at once, or one from the list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class VideoUploadJobsTest {

    private Host host;

    private static final int CLIP = 1300 * 1024; // three chunks of the stand-in's 512 KB

    @After
    public void roomInTheCloud() throws Exception {
        VideoSeed.leave(host);
        StandIn.server().getCloud().storageBytes = 5L << 30;
    }

    private static List<String> notifications() {
        List<String> titles = new ArrayList<>();
        NotificationManager nm = (NotificationManager) VideoSeed.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return titles;
    }

    private static void assertUploaded(VideoSD clip, byte[] bytes) throws Exception {
        File uploaded = StandIn.server().getCloud().getUploadedFile(clip.getGuid());
        assertTrue(clip.getGuid(), uploaded != null);
        assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
    }

    /** Lets the service's own clock run on (its retries wait a minute or five). */
    private static void wait(Host host, int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.run(3000);
    }

    @Test
    public void wifiSyncsEveryClipInChunksAndDeletesThemAfter() throws Exception {
        VideoSeed.login();
        Prefs.setSyncType(VideoSeed.app(), "sync_all");
        Prefs.setDelAfterSync(VideoSeed.app(), true);
        VideoSD a = VideoSeed.clip(CLIP, 0, 3);
        VideoSD b = VideoSeed.clip(CLIP / 2, 1, 0);
        byte[] bytesA = Files.readAllBytes(new File(a.getVideo()).toPath());
        byte[] bytesB = Files.readAllBytes(new File(b.getVideo()).toPath());
        host = new Host();
        VideoSeed.wifi(true);
        host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        host.run(100);
        wait(host, 61);

        assertUploaded(a, bytesA);
        assertUploaded(b, bytesB);
        assertFalse(new File(a.getVideo()).exists());
        assertNull(VideoSeed.dao().queryforGuid(b.getGuid()));
        assertTrue(notifications().toString(), notifications().contains(VideoSeed.app().getString(R.string.uploading_finished)));
    }

    @Test
    public void uploadToCloudFromTheListSendsThatClipOnly() throws Exception {
        VideoSeed.login();
        VideoSeed.wifi(true);
        VideoSD one = VideoSeed.clip(CLIP, 0, 2);
        VideoSD other = VideoSeed.clip(1000, 0, 0);
        byte[] bytes = Files.readAllBytes(new File(one.getVideo()).toPath());
        host = VideoSeed.openList();
        host.tap("video_item_front");
        host.tap("video_share");
        host.tap(VideoSeed.app().getString(R.string.upload_to_cloud));
        host.run(3000);

        assertUploaded(one, bytes);
        assertNull(StandIn.server().getCloud().getUploadedFile(other.getGuid()));
        assertTrue(new File(one.getVideo()).exists());
        assertTrue(VideoSeed.dao().queryforGuid(one.getGuid()).isSynced());
    }

    @Test
    public void syncNowOnTheAccountTabSendsTheClips() throws Exception {
        VideoSeed.login();
        VideoSeed.wifi(true);
        Prefs.setSyncType(VideoSeed.app(), "sync_all");
        VideoSD a = VideoSeed.clip(CLIP, 0, 0);
        byte[] bytes = Files.readAllBytes(new File(a.getVideo()).toPath());
        host = VideoSeed.openList();
        host.tap(VideoSeed.app().getString(R.string.account));
        host.run(500);
        View button = host.top().findViewById(R.id.settings_sync_force);
        button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
        host.run(200);
        host.tap("settings_sync_force");
        host.run(3000);
        assertUploaded(a, bytes);
    }

    @Test
    public void fullCloudWarnsOnTheScreenAndLeadsToTheAccount() throws Exception {
        VideoSeed.login();
        VideoSeed.wifi(true);
        StandIn.server().getCloud().storageBytes = 1000;
        VideoSeed.clip(CLIP, 0, 0);
        host = VideoSeed.openList();
        host.tap("video_item_front");
        host.tap("video_share");
        host.tap(VideoSeed.app().getString(R.string.upload_to_cloud));
        host.run(2000);
        host.view(VideoSeed.app().getString(R.string.not_enough_spacein_cloud));
        host.tap(VideoSeed.app().getString(R.string.to_settings));
        host.run(500);
        assertEquals(0, ((android.support.v4.view.ViewPager) host.top().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void fullCloudWithNoScreenOpenNotifiesAndTheNoticeOpensTheAccount() throws Exception {
        VideoSeed.login();
        Prefs.setSyncType(VideoSeed.app(), "sync_all");
        StandIn.server().getCloud().storageBytes = 1000;
        VideoSD clip = VideoSeed.clip(CLIP, 0, 0);
        Prefs.camTutorialFinished(VideoSeed.app());
        host = new Host();
        host.launch();
        VideoSeed.wifi(true);
        host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        host.run(100);
        wait(host, 61);

        assertNull(StandIn.server().getCloud().getUploadedFile(clip.getGuid()));
        int notice = notifications().indexOf(VideoSeed.app().getString(R.string.error_load_data));
        assertTrue(notifications().toString(), notice >= 0);
        host.notification(notice, -1);
        host.run(300);
        assertEquals(VideosAndSettingsActivity.class, host.top().getClass());
        assertEquals(0, ((android.support.v4.view.ViewPager) host.top().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void automaticSyncWaitsForWifi() throws Exception {
        VideoSeed.login();
        Prefs.setSyncType(VideoSeed.app(), "sync_all");
        VideoSD clip = VideoSeed.clip(CLIP, 0, 0);
        host = new Host();
        VideoSeed.wifi(false);
        host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        host.run(100);
        wait(host, 61);
        assertNull(StandIn.server().getCloud().getUploadedFile(clip.getGuid()));
    }
}
