package com.ixrinor.pro.fragments.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.widget.TextView;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.R;
import com.ixrinor.pro.camera.Cam;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.services.CORService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The camera screen's indicators: cloud, day/night, speed and clock, tutorial, horizon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.Muxer.class, Host.Jpeg.class})
public class CameraScreenTest {

    @After
    public void finish() throws Exception {
        Cam.finish();
    }

    /** Signed out, the cloud asks for a login; signed in, it shows the cloud's size and a tap turns it off. */
    @Test
    public void cloudIndicator() throws Exception {
        Host host = Cam.start();
        host.tap("cloud_progress");
        assertTrue(host.view("login_email").isShown());
        host.back();
        Cam.finish();

        StandIn.login();
        Prefs.setCloudEnabled(Cam.app(), true);
        Host signedIn = Cam.start();
        assertTrue(Cam.await(signedIn, 5000, () ->
                ((TextView) signedIn.view("cloud_value")).getText().toString().endsWith(Cam.app().getString(R.string.Gb))));
        signedIn.tap("cloud_progress");
        assertFalse(Prefs.cloudEnabled(Cam.app()));
    }

    /** In the dark for 30 s the screen turns to night and dims the display; leaving the screen restores it. */
    @Test
    public void nightModeFromLightSensor() throws Exception {
        SensorManager sm = (SensorManager) Cam.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(light);
        Prefs.setAutoNightMode(Cam.app(), true);
        Host host = Cam.start();
        int brightness = Settings.System.getInt(Cam.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[] {1}).build());
        host.run(31000);

        assertTrue(host.screen().contains(Cam.app().getString(R.string.toast_night_mode)));
        assertEquals(10, Settings.System.getInt(Cam.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        host.tap("main_menu");
        assertEquals(brightness, Settings.System.getInt(Cam.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    /** After night turns back to day, a brightness the user then sets stays when the screen is left. */
    @Test
    public void dayModeKeepsBrightnessSetAfterIt() throws Exception {
        SensorManager sm = (SensorManager) Cam.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(light);
        Prefs.setAutoNightMode(Cam.app(), true);
        Host host = Cam.start();
        host.light(1);
        host.run(31000);
        host.light(1000);
        host.run(31000);
        assertTrue(host.screen().contains(Cam.app().getString(R.string.toast_day_mode)));

        Settings.System.putInt(Cam.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        host.tap("main_menu");
        assertEquals(200, Settings.System.getInt(Cam.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    /** The first start walks through the controls, one at a time, each tap going on to its control. */
    @Test
    public void tutorialOnFirstStart() throws Exception {
        Host host = Cam.firstStart();
        assertTrue(host.screen().contains(Cam.app().getString(R.string.tutor_dash_camera_title)));
        host.tap("btn_camera_record");
        assertTrue(CORService.isStatusRecord);
        assertTrue(host.screen().contains(Cam.app().getString(R.string.tutor_cloud_title)));
        host.tap("main_menu");
        assertTrue(host.screen().contains(Cam.app().getString(R.string.tutor_cloud_title)));
        assertFalse(Prefs.isCamTutorialFinished(Cam.app()));
    }

    /** The speed shows the GPS speed and a tap turns it to mph; the clock runs. */
    @Test
    public void speedAndClock() throws Exception {
        Host host = Cam.start();
        String time = ((TextView) host.view("camera_time")).getText().toString();
        host.location(55.75, 37.62, 25);
        assertEquals("90 " + Cam.app().getString(R.string.km_in_h), ((TextView) host.view("speed_value")).getText().toString());
        host.tap("speed_value");
        assertFalse(Prefs.getSpeedMetricsKMH(Cam.app()));
        assertTrue(((TextView) host.view("speed_value")).getText().toString().startsWith("56"));
        host.run(1100);
        assertNotEquals(time, ((TextView) host.view("camera_time")).getText().toString());
    }

    /** A long press and a drag up on the camera raises the horizon level, a drag down lowers it; the level is kept. */
    @Test
    public void dragMovesHorizon() throws Exception {
        Host host = Cam.start();
        host.drag("event_for_camera_view", -40);
        float raised = Prefs.getHorizonLevelOffset(Cam.app(), -1);
        assertTrue(String.valueOf(raised), raised > 0 && raised < 1);
        host.drag("event_for_camera_view", 20);
        assertTrue(Prefs.getHorizonLevelOffset(Cam.app(), -1) < raised);
    }
}
