package com.ixrinor.pro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.camera.Cam;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.LayersPrefs;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the app does when it starts and when a session starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.Muxer.class, Host.Jpeg.class})
public class StartSessionTest {

    @After
    public void finish() throws Exception {
        Cam.finish();
    }

    /** A first start makes the temp dir and takes the installed version as new. */
    @Test
    public void appStart() {
        assertTrue(FileUtils.tempDir.isDirectory());
        assertEquals(Utils.getCurrentVersionCode(Cam.app()), Prefs.getCurrentAppVersionCode(Cam.app()));
        assertEquals(0L, LayersPrefs.getLastLayersInfoUpdateDate(Cam.app()));
    }

    /** A signed-in session sends the user's pending profile and learns the user's id. */
    @Test
    public void sessionTasksSyncTheUser() throws Exception {
        User user = StandIn.login();
        Prefs.setNeedToSyncUser(Cam.app(), true);
        Host host = Cam.start();

        assertTrue(Cam.await(host, 5000, () -> Prefs.getUserId(Cam.app()) == user.getId()));
        assertFalse(Prefs.isNeedToSyncUser(Cam.app()));
    }
}
