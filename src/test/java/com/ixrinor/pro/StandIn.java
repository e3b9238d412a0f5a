package com.ixrinor.pro;

import android.app.Application;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.api.Constants;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.preferences.BasePreference;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.services.CORService;
import com.ixrinor.pro.utils.FileUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.StandInServer;

/**
 * What the tests start from: the stand-in servers (started once on a free loopback port, the
 * app's server setting pointed at them), a fresh process and a signed-in account.
 */
public final class StandIn {

    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = new StandInServer(0).start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(Constants.SERVER_PROPERTY, server.getUrl());
        return server;
    }

    /** A new account on the cloud stand-in, signed in on this phone (its id is not known yet). */
    public static User login() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        Api api = new Api(new AQuery(app));
        api.async = false;
        String email = "driver" + System.nanoTime() + "@mail.example";
        User user = api.register(email, "secret77", "secret77", null, null);
        Prefs.putEmail(app, email);
        Prefs.putToken(app, user.getToken());
        return user;
    }

    /**
     * Robolectric keeps the app's static state from test to test in one process; a phone starts
     * each run in a new one: a new event bus, database helper, preference caches and flags.
     */
    public static void freshProcess() {
        Application app = RuntimeEnvironment.getApplication();
        Bus bus = new Bus(ThreadEnforcer.ANY);
        ReflectionHelpers.setStaticField(MyApplication.class, "eventBus", bus);
        bus.register(app);
        bus.register(((MyApplication) app).getDeadEventHandler());
        ReflectionHelpers.setStaticField(DBHelperFactory.class, "sHelper", null);
        ReflectionHelpers.setStaticField(FileUtils.class, "VIDEO_DIR_SIZE", -1d);
        for (String cache : new String[] {"prefsString", "prefsBool", "prefsFloat"})
            ReflectionHelpers.<Map<?, ?>>getStaticField(BasePreference.class, cache).clear();
        Prefs.setGuestLogin(false);
        CORService.isStatusRecord = false;
        CORService.isStatusBackground = false;
        MyApplication.autostarted = false;
        MyApplication.autostopped = false;
    }
}
