package com.ixrinor.pro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrinor.pro.camera.Cam;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.DebugPreferences;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.services.CORService;
import com.ixrinor.pro.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;

/** The recording, storage and (hidden) debug settings on the settings tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class SettingsJobsTest {

    private static Host settingsTab(Host host) throws Exception {
        host.tap("main_menu");
        host.run(500);
        AccountSteps.tab(host, "Settings");
        return host;
    }

    @Test
    public void recordingSettingsChangeAndLockWhileRecording() throws Exception {
        CORService.isStatusRecord = false; // a new process
        Host host = settingsTab(Cam.start());
        host.tap("Recording");
        host.run(500);
        assertTrue(host.view("settings_bitrate").isEnabled());
        host.tap("settings_bitrate");
        host.run(300);
        host.tap("High");
        host.run(300);
        assertEquals(2, Prefs.getBitrate(host.top()));
        host.tap("settings_quality"); // 1080p with the cloud on: the streaming warning first
        host.tap("1080p");
        host.run(300);
        host.tap("alert_ok");
        assertEquals("1080p", Prefs.getVideoQualityString(host.top()));

        host.back(); // to the camera: record, then the settings again
        host.tap("btn_camera_record");
        host.run(1500);
        assertTrue(CORService.isStatusRecord);
        settingsTab(host);
        host.tap("Recording");
        host.run(500);
        assertFalse(host.view("settings_bitrate").isEnabled());
        assertFalse(host.view("settings_quality").isEnabled());
        assertFalse(host.view("settings_video_dur").isEnabled());
    }

    @Test
    public void cancellingTheStreamingWarningKeepsTheHighestStreamableQuality() throws Exception {
        Host host = settingsTab(Cam.start());
        host.tap("Recording");
        host.run(500);
        host.tap("settings_quality");
        host.tap("720p");
        host.run(300);
        assertEquals("720p", Prefs.getVideoQualityString(host.top()));
        host.tap("settings_quality"); // 1080p with the cloud on: the warning, then cancel
        host.tap("1080p");
        host.run(300);
        host.tap("alert_cancel");
        host.run(300);
        assertEquals("720p", Prefs.getVideoQualityString(host.top()));
    }

    /** A finger drags the bar's thumb from its start to {@code fraction} of its width. */
    private static void drag(Host host, String id, float fraction) throws Exception {
        View bar = host.view(id);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        float from = at[0] + bar.getPaddingLeft() + 1;
        float to = at[0] + bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        View window = bar.getRootView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
        host.run(300);
    }

    /** A clip the recorder saved earlier (a sparse file of that size). */
    private static VideoSD clip(Host host, String name, long bytes) throws Exception {
        File file = new File(FileUtils.getLocalFilePathForVideo(host.top()), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        VideoSD video = new VideoSD(file.getAbsolutePath());
        DBHelperFactory.GetHelper(host.top()).getVideoSDDAO().create(video);
        return video;
    }

    @Test
    public void storageQuotaClearsOldClipsAndLoopRecordingToggles() throws Exception {
        Host host = Cam.start();
        VideoSD older = clip(host, "VID_1.mp4", 2L << 30);
        clip(host, "VID_2.mp4", 2L << 30);
        FileUtils.getUsedSpace(host.top(), true); // as the recorder does after saving
        settingsTab(host);
        host.tap("Storage");
        host.run(500);
        assertEquals("1.0 of 16.0 GB", ((TextView) host.view("settings_storage_text")).getText().toString());

        drag(host, "settings_storage_seekbar", 0.15f); // 2.4 GB: less than the clips take
        host.tap("alert_ok");
        host.run(1500);
        assertEquals(2.4f, Prefs.getUsingSpace(host.top()), 0.1f);
        assertFalse(new File(older.getVideo()).exists()); // the oldest clip goes first, till the rest fits
        assertTrue(FileUtils.getUsedSpace(host.top(), true) <= 2.4);

        boolean loop = Prefs.getWriteCycle(host.top());
        host.tap("setting_write_cycle");
        assertEquals(!loop, Prefs.getWriteCycle(host.top()));
    }

    @Test
    public void shrinkConfirmationStillWorksAfterTheScreenTurns() throws Exception {
        Host host = Cam.start();
        clip(host, "VID_1.mp4", 2L << 30);
        clip(host, "VID_2.mp4", 2L << 30);
        FileUtils.getUsedSpace(host.top(), true);
        settingsTab(host);
        host.tap("Storage");
        host.run(500);
        drag(host, "settings_storage_seekbar", 0.15f); // 2.4 GB: the confirmation comes
        host.top().recreate(); // the phone is turned while it is shown
        host.run(500);
        host.tap("alert_ok");
        host.run(1500);
        assertEquals(2.4f, Prefs.getUsingSpace(host.top()), 0.1f);
    }

    @Test
    public void folderOnTheMemoryCardTakesTheVideosAlong() throws Exception {
        Host host = Cam.start();
        File card = host.insertSdCard();
        VideoSD video = clip(host, "VID_1.mp4", 4096);
        File clip = new File(video.getVideo());

        settingsTab(host);
        host.tap("Storage");
        host.run(500);
        host.tap("settings_path_spinner");
        host.run(300);
        host.tap("External storage (SD card)");
        host.run(300);
        host.tap("Continue");
        host.run(1500);

        String dir = Prefs.getStoreDirectoryVideo(host.top());
        assertTrue(dir, dir.startsWith(card.getPath()));
        assertEquals(dir, ((TextView) host.view("setting_store_video_path")).getText().toString());
        assertFalse(clip.exists());
        String moved = DBHelperFactory.GetHelper(host.top()).getVideoSDDAO().queryforGuid(video.getGuid()).getVideo();
        assertEquals(new File(dir, "VID_1.mp4").getPath(), moved);
        assertEquals(4096, new File(moved).length());
    }

    @Test
    public void debugSettingsAreHiddenAndWorkWhenShown() throws Exception {
        Host host = settingsTab(Cam.start());
        View debug = host.top().findViewById(com.ixrinor.pro.R.id.settings_debug);
        assertEquals(View.GONE, debug.getVisibility());
        debug.setVisibility(View.VISIBLE); // as a developer's build shows it
        Prefs.setHorizonLevelHintDisabled(host.top(), true);
        host.run(300);
        host.tap("Debug");
        host.run(500);
        ((ScrollView) host.view("settings_root")).scrollTo(0, debug.getTop()); // the person scrolls down
        host.run(100);

        boolean poi = DebugPreferences.isDrawPOIAreaEnabled(host.top());
        host.tap("checkBoxDrawPOIArea");
        assertEquals(!poi, DebugPreferences.isDrawPOIAreaEnabled(host.top()));
        ((ScrollView) host.view("settings_root")).fullScroll(View.FOCUS_DOWN);
        host.run(100);
        host.tap("buttonResetHorizonHint");
        assertFalse(Prefs.isHorizonLevelHintDisabled(host.top()));
    }
}
