package com.ixrinor.pro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ixrinor.pro.R;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.camera.Cam;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** CORService's jobs while recording: background, auto start/stop, GPS track, protection, reports, cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.Muxer.class, Host.Jpeg.class})
public class RecordingJobsTest {

    @After
    public void finish() throws Exception {
        Cam.finish();
    }

    /** The running CORService that the host started. */
    private static Object corService(Host host) {
        return ((Map<?, ?>) ReflectionHelpers.getField(host, "services")).get(new ComponentName(Cam.app(), CORService.class));
    }

    /** Leaving the screen records on in the background until the notification stops it. */
    @Test
    public void backgroundRecordingWithNotification() throws Exception {
        Host host = Cam.start();
        host.tap("btn_camera_record");
        host.run(5000);
        // the encoder is busy till the background clip began, so the clip before is finished after it
        Object service = corService(host);
        Object recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "camera"), "recorder");
        ((Executor) ReflectionHelpers.getField(recorder, "executor")).execute(() -> {
            try {
                while (!CORService.isStatusBackground) Thread.sleep(10);
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        host.tap("main_menu");
        assertTrue(Cam.await(host, 10000, () -> CORService.isStatusBackground));
        host.run(5000);
        Cam.notificationButton(host, "btn_mark_important");
        Cam.notificationButton(host, "btn_stop_recording");
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 2));

        assertFalse(CORService.isStatusRecord);
        List<VideoSD> videos = Cam.videos();
        assertFalse(videos.get(0).isProtected());
        assertTrue(videos.get(1).isProtected());
    }

    /** Driving off while charging starts recording; unplugging when stopped ends it. */
    @Test
    public void autoStartAndStop() throws Exception {
        Prefs.setAutoStart(Cam.app(), true);
        Prefs.setAutoRecStop(Cam.app(), true);
        Cam.battery(80, true);
        Host host = Cam.start();
        host.location(55.75, 37.62, 15);
        assertTrue(CORService.isStatusRecord);
        for (int i = 1; i <= 3; i++) {
            host.run(1500);
            host.location(55.75 + i * 0.0001, 37.62, 12 - i * 4);
        }
        Cam.battery(80, false);
        host.broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.run(100);

        assertFalse(CORService.isStatusRecord);
        assertTrue(host.screen().contains(Cam.app().getString(R.string.toast_record_autostop)));
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 1));
    }

    /** GPS fixes while recording become the clip's track. */
    @Test
    public void gpsTrackLogged() throws Exception {
        Host host = Cam.start();
        host.tap("btn_camera_record");
        host.run(1000);
        // fixes count from the start of the clip's file, which a busy machine's encoder can delay
        Object service = corService(host);
        assertTrue(Cam.await(host, 5000, () -> ReflectionHelpers.getField(service, "currentVideoGuid") != null));
        for (int i = 0; i < 3; i++) {
            // A fix less than a second after the last one, or more than 3 s, is taken for noise.
            host.location(55.75 + i * 0.0001, 37.62, 10);
            host.run(1500);
        }
        host.tap("btn_camera_record");
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 1));

        VideoSD video = Cam.videos().get(0);
        assertTrue(video.hasGeopoints());
        assertEquals(3, DBHelperFactory.GetHelper(Cam.app()).getGeoPointDAO().query(video.getGuid()).size());
    }

    /** A double tap on the preview, or a hit of over 2 g, protects the current clip. */
    @Test
    public void protectByDoubleTapAndGSensor() throws Exception {
        SensorManager sm = (SensorManager) Cam.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        Prefs.putAccelerationSensorEnabled(Cam.app(), true);
        Host host = Cam.start();
        host.tap("btn_camera_record");
        host.run(1500);
        host.tap("event_for_camera_view");
        host.run(100);
        host.tap("event_for_camera_view");
        host.run(2000);
        host.tap("btn_camera_record");
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 1));
        host.tap("btn_camera_record");
        host.run(1500);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 30, 9.8f}).build());
        host.run(2000);
        host.tap("btn_camera_record");
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 2));

        assertTrue(Cam.videos().get(0).isProtected());
        assertTrue(Cam.videos().get(1).isProtected());
    }

    /** Signed in with the cloud on, frames stream live and the report goes with the clip's end. */
    @Test
    public void reportAndLiveStreamReachTheCloud() throws Exception {
        StandIn.login();
        Prefs.setCloudEnabled(Cam.app(), true);
        Host host = Cam.start();
        host.tap("btn_camera_record");
        host.run(2500);
        host.tap("imageViewReportButton");
        host.run(2000);
        host.tap("btn_camera_record");
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 1));

        VideoSD video = Cam.videos().get(0);
        int at = Integer.parseInt(video.getSecondsFromVideoStart());
        assertTrue(at >= 1 && at <= 3);
        Cam.await(host, 5000, () -> {
            Map<String, String> live = StandIn.server().getCloud().getLive(video.getGuid());
            return live != null && "true".equals(live.get("finished"));
        });
        Map<String, String> live = StandIn.server().getCloud().getLive(video.getGuid());
        assertNotNull(live);
        assertTrue(Integer.parseInt(live.get("frames")) > 0);
        assertEquals(String.valueOf(at), live.get("bad_driving_reports"));
    }

    /** A battery at 5 % or less stops the recording. */
    @Test
    public void lowBatteryStopsRecording() throws Exception {
        Cam.battery(50, false);
        Host host = Cam.start();
        host.tap("btn_camera_record");
        host.run(5000);
        Cam.battery(4, false);
        host.run(100);

        assertFalse(CORService.isStatusRecord);
        assertTrue(host.screen().contains(Cam.app().getString(R.string.low_battery)));
        assertTrue(Cam.await(host, 5000, () -> Cam.videos().size() == 1));
    }

    /** With the space for videos used up and no cyclic writing, the user is offered cyclic writing. */
    @Test
    public void fullStorageOffersCyclicWrite() throws Exception {
        Host host = Cam.start();
        Prefs.putWriteCycle(Cam.app(), false);
        Cam.clip(host);
        Prefs.setUsingSpace(Cam.app(), 0);
        host.tap("btn_camera_record");
        host.run(500);
        assertFalse(CORService.isStatusRecord);
        host.tap("alert_ok");
        assertTrue(Prefs.getWriteCycle(Cam.app()));
    }

    /** Each clip's encrypted integrity record goes to the cloud; unsent ones go at the next start. */
    @Test
    public void integrityRecordSentAndResent() throws Exception {
        Host host = Cam.start();
        Cam.clip(host);
        String guid = Cam.videos().get(0).getGuid();
        assertTrue(Cam.await(host, 5000, () -> infos().size() == 1));

        StandIn.login();
        host.back();
        host.launch();
        assertTrue(Cam.await(host, 5000, () -> infos().isEmpty()));
        boolean sent = false;
        for (Map<String, Object> info : StandIn.server().getCloud().videoInfos)
            sent |= guid.equals(info.get("uuid"));
        assertTrue(sent);
    }

    private static List<com.ixrinor.pro.data.VideoInfoDBTable> infos() throws Exception {
        return DBHelperFactory.GetHelper(Cam.app()).getVideoInfoWithChecksums().queryForAll();
    }
}
