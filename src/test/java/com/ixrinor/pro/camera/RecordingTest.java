package com.ixrinor.pro.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;

import com.ixrinor.pro.R;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.services.CORService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.InflaterInputStream;

/** Recording from the camera screen: frames and sound become clip files and their rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.Muxer.class, Host.Jpeg.class})
public class RecordingTest {

    @After
    public void finish() throws Exception {
        Cam.finish();
    }

    /** The preview shows the camera; record, stop → a clip with its duration and GUID. */
    @Test
    public void recordButtonSavesClip() throws Exception {
        Host host = Cam.start();
        View cameraView = host.view("camera_view");
        assertTrue(((android.view.ViewGroup) cameraView).getChildCount() > 0);
        Cam.clip(host);

        VideoSD video = Cam.videos().get(0);
        assertTrue(new File(video.getVideo()).length() > 0);
        assertTrue(String.valueOf(video.getDuration()), video.getDuration() >= 3);
        assertFalse(video.getGuid().isEmpty());
    }

    /** The clip is cut every video_duration minutes; each part is a clip of its own. */
    @Test
    public void loopRecordingCutsClips() throws Exception {
        Prefs.setVideoDuration(Cam.app(), Prefs.VIDEO_DURATION_1);
        Host host = Cam.start();
        host.tap("btn_camera_record");
        assertTrue(Cam.await(host, 70000, () -> Cam.videos().size() == 1));
        host.run(5000);
        host.tap("btn_camera_record");
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 2));

        List<VideoSD> videos = Cam.videos();
        assertTrue(String.valueOf(videos.get(0).getDuration()), videos.get(0).getDuration() >= 58);
        assertTrue(videos.get(1).getDuration() >= 3);
        assertNotEquals(videos.get(0).getVideo(), videos.get(1).getVideo());
        assertEquals(2, new HashSet<>(java.util.Arrays.asList(videos.get(0).getGuid(), videos.get(1).getGuid())).size());
    }

    /** An encoder that fails mid-clip stops the recording with an error and keeps no row. */
    @Test
    public void encoderFailureStopsRecording() throws Exception {
        Host host = Cam.start();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 22, 1 << 22, (in, out) -> {
            throw new IllegalStateException("encoder died");
        }));
        host.tap("btn_camera_record");
        host.run(2000);

        assertFalse(CORService.isStatusRecord);
        assertTrue(host.screen().contains(Cam.app().getString(R.string.recording_error)));
        assertEquals(0, Cam.videos().size());
    }

    /** Snapshot → a JPEG with the last GPS fix and a Photo row. */
    @Test
    public void snapshotSavesPhoto() throws Exception {
        Host host = Cam.start();
        host.location(55.75, 37.62, 10);
        host.tap("btn_camera_snapshot");
        assertTrue(Cam.await(host, 5000, () -> photos().size() == 1));

        Photo photo = photos().get(0);
        byte[] head = new byte[2];
        try (RandomAccessFile f = new RandomAccessFile(photo.getPhoto(), "r")) {
            f.readFully(head);
        }
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        assertEquals("55.75", photo.getLatitude());
    }

    /** The mic button turns sound on, and the running clip goes on with the microphone. */
    @Test
    public void micButtonRecordsSound() throws Exception {
        AtomicLong heard = new AtomicLong();
        Host host = Cam.start();
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            heard.addAndGet(in.remaining());
            out.put(in);
        }));
        host.tap("btn_camera_record");
        host.run(1000);
        assertFalse(Prefs.isMicRecording(Cam.app()));
        host.tap("btn_mic");
        host.run(5000);
        host.tap("btn_camera_record");

        assertTrue(Prefs.isMicRecording(Cam.app()));
        assertTrue(String.valueOf(heard.get()), heard.get() > 96000);
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 1));
    }

    /** On a phone with two cameras the switch turns to the front one, but not while recording. */
    @Test
    public void cameraSwitch() throws Exception {
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            ShadowCamera.addCameraInfo(i, info);
        }
        Host host = Cam.start();
        host.tap("btn_camera_change");
        assertEquals(1, Prefs.getDefaultCamera(Cam.app()));
        host.tap("btn_camera_record");
        host.tap("btn_camera_change");
        assertEquals(1, Prefs.getDefaultCamera(Cam.app()));
        host.run(5000);
        host.tap("btn_camera_record");
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 1));
        assertEquals(1, Cam.videos().get(0).isFrontal());
    }

    /** Burned-in subtitles put the time and the speed into the recorded frames. */
    @Test
    public void subtitlesDrawnIntoFrames() throws Exception {
        Prefs.setSubtitlesEnabled(Cam.app(), true);
        Host host = Cam.start();
        host.location(55.75, 37.62, 25);
        host.tap("btn_camera_record");
        // The first frame also loads OpenCV, which takes seconds here.
        host.run(8000);
        host.tap("btn_camera_record");
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 1));

        // The clip holds the frames as the device's encoder packed them (deflate); white text
        // stands out of the picture under it, which is white in one pixel of 256. Turned upright
        // (90°), the time runs up the left edge and the speed down the right one.
        byte[] frame = new byte[640 * 480];
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new FileInputStream(Cam.videos().get(0).getVideo())))) {
            in.readFully(frame);
        }
        int picture = white(frame, 300, 332, 300, 480);
        assertTrue(white(frame, 0, 32, 300, 480) > 4 * picture);
        assertTrue(white(frame, 608, 640, 0, 120) > 4 * white(frame, 300, 332, 0, 120));
    }

    private static int white(byte[] luma, int x0, int x1, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((luma[y * 640 + x] & 0xFF) == 255)
                    n++;
        return n;
    }

    private static List<Photo> photos() throws Exception {
        return DBHelperFactory.GetHelper(Cam.app()).getPhotoDAO().queryForAll();
    }
}
