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
import com.ixrinor.pro.settings.AccountSteps;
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
    public static User login() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User user = register("driver" + System.nanoTime() + "@mail.example", null);
        Prefs.putEmail(app, user.getEmail());
        Prefs.putToken(app, user.getToken());
        return user;
    }

    /** Someone's new account on the cloud stand-in, password secret1, with the nickname if one is given. */
    public static User register(String email, String nickname) throws Exception {
        server();
        Api api = new Api(new AQuery(RuntimeEnvironment.getApplication()));
        api.async = false;
        User user = api.register(email, "secret1", "secret1", null, null);
        if (nickname != null)
            AccountSteps.cloud("/api/user/nickname", "token", user.getToken(), "nickname", nickname);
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
