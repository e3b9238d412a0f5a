package com.ixrinor.pro.billing;

import android.app.Application;
import android.graphics.Rect;
import android.view.View;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;

import org.robolectric.RuntimeEnvironment;

/** Starts the app past the first-start tutorial, optionally with a newly registered user logged in. */
public final class BillStart {

    private BillStart() {
    }

    public static Host start(boolean loggedIn) throws Exception {
        StandIn.server();
        Application app = RuntimeEnvironment.getApplication();
        Prefs.camTutorialFinished(app);
        if (loggedIn) {
            Prefs.setUserId(app, StandIn.login().getId());
        }
        Host host = new Host();
        host.launch();
        host.run(300);
        return host;
    }

    /** The person scrolls until the whole view is on the screen. */
    public static void scrollTo(Host host, String id) throws Exception {
        View v = host.view(id);
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        host.run(100);
    }
}
