package com.ixrinor.pro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app starts from its launcher intent and shows the camera screen with its controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class MainStartTest {

    @Test
    public void launcherShowsCameraScreen() throws Exception {
        StandIn.server();
        Host host = new Host();
        Activity main = host.launch();
        host.run(300);

        assertEquals(Main.class, host.top().getClass());
        for (String control : new String[] {"main_container", "camera_ui", "btn_camera_record",
                "btn_camera_snapshot", "btn_mic", "main_menu"}) {
            int id = main.getResources().getIdentifier(control, "id", main.getPackageName());
            assertTrue(control, main.findViewById(id) != null && main.findViewById(id).isShown());
        }
    }
}
