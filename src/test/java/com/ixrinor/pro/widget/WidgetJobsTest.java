package com.ixrinor.pro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.TextView;

import com.ixrinor.pro.R;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.services.CORService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home widgets' record toggle and logo, and the headless start/stop they and the app shortcut use. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class WidgetJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Host phone() throws Exception {
        StandIn.server();
        CORService.isStatusRecord = false; // as in a new process: the sandbox keeps statics between tests
        return new Host();
    }

    private String label(Class<?> provider) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        int id = mgr.getAppWidgetIds(new ComponentName(app, provider))[0];
        return ((TextView) shadowOf(mgr).getViewFor(id).findViewById(R.id.buttonWidgetRecord)).getText().toString();
    }

    private ShortcutInfo shortcut() {
        return app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
    }

    @Test
    public void widgetsToggleRecordingAndLogoOpensTheApp() throws Exception {
        Host host = phone();
        host.widget("WidgetProvider", "buttonWidgetRecord");
        host.run(1000);
        assertTrue(CORService.isStatusRecord);
        assertNull(host.top()); // recorded in the background, no screen left open
        assertEquals("Stop recording", label(WidgetProvider.class));

        host.widget("WidgetSmallProvider", "buttonWidgetRecord"); // placed now: its button stops
        host.run(1000);
        assertFalse(CORService.isStatusRecord);
        assertEquals("Start recording", label(WidgetProvider.class));

        host.widget("WidgetProvider", "imageViewWidgetAppLogo");
        host.run(300);
        assertEquals(Main.class, host.top().getClass());
    }

    @Test
    public void shortcutStopsAndStartsWithoutAScreen() throws Exception {
        Host host = phone();
        host.widget("WidgetSmallProvider", "buttonWidgetRecord");
        host.run(1000);
        assertEquals("Stop recording", shortcut().getShortLabel().toString());

        host.open(shortcut().getIntent());
        host.run(1000); // the shortcut's screen closes itself after 400 ms
        assertFalse(CORService.isStatusRecord);
        assertNull(host.top());
        assertEquals("Start recording", shortcut().getShortLabel().toString());

        host.open(shortcut().getIntent());
        host.run(1000);
        assertTrue(CORService.isStatusRecord);
        assertNull(host.top());
    }

    @Test
    public void withoutCameraPermissionTheWidgetOpensTheApp() throws Exception {
        Host host = phone();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        host.widget("WidgetProvider", "buttonWidgetRecord");
        host.run(300);
        assertFalse(CORService.isStatusRecord);
        assertEquals(Main.class, host.top().getClass());
    }
}
