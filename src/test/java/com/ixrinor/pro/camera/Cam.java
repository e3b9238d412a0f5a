package com.ixrinor.pro.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.FrameLayout;


import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.services.CORService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** For the tests: the camera screen started as in a new process, sign-in, battery, notification, clips. */
public final class Cam {

    private static Host host;

    private Cam() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Host start() throws Exception {
        Prefs.camTutorialFinished(app());
        return firstStart();
    }

    /** The app's first start on this phone, tutorial and all. */
    public static Host firstStart() throws Exception {
        StandIn.freshProcess();
        StandIn.server();
        host = new Host();
        host.launch();
        host.run(300);
        return host;
    }

    /** Ends the test's recording and services, as the end of a process would (call it @After). */
    public static void finish() throws Exception {
        if (host == null)
            return;
        Map<?, Service> services = ReflectionHelpers.getField(host, "services");
        for (Service service : services.values()) {
            if (service instanceof CORService)
                ((CORService) service).stopRecord();
        }
        host.run(1000);
        for (Service service : services.values())
            service.onDestroy();
        host = null;
    }

    /** The phone's battery: its level in percent and whether a charger is plugged in. */
    public static void battery(int level, boolean plugged) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /** Taps a button of the recording notification. */
    public static void notificationButton(Host host, String idName) throws Exception {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        View view = all.get(all.size() - 1).contentView.apply(app(), new FrameLayout(app()));
        view.findViewById(app().getResources().getIdentifier(idName, "id", app().getPackageName())).performClick();
        host.run(100);
    }

    public static List<VideoSD> videos() throws Exception {
        return DBHelperFactory.GetHelper(app()).getVideoSDDAO().queryForAll();
    }

    /** Records a clip of about 5 s from the camera screen and waits for its row. */
    public static void clip(Host host) throws Exception {
        int before = videos().size();
        host.tap("btn_camera_record");
        host.run(5000);
        host.tap("btn_camera_record");
        if (!await(host, 5000, () -> videos().size() == before + 1))
            throw new AssertionError("no clip saved");
    }

    /** Lets time pass until the condition holds, at most ms; returns whether it held. */
    public static boolean await(Host host, long ms, Callable<Boolean> condition) throws Exception {
        for (long waited = 0; waited < ms; waited += 100) {
            if (condition.call())
                return true;
            host.run(100);
        }
        return condition.call();
    }
}
