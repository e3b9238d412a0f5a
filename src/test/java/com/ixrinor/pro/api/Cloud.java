package com.ixrinor.pro.api;

import android.content.Context;

import com.androidquery.AQuery;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.preferences.Prefs;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** Accounts on the cloud stand-in for the tests of this package (the stand-in lives for the whole run). */
final class Cloud {

    static final String PASSWORD = "secret77";
    private static final AtomicInteger next = new AtomicInteger();

    private Cloud() {
    }

    static Api api() {
        StandIn.server();
        Api api = new Api(new AQuery(RuntimeEnvironment.getApplication()));
        api.async = false;
        return api;
    }

    /** A new account on the stand-in; the returned user carries its token. */
    static User register(String name) {
        String email = name + next.incrementAndGet() + "." + System.nanoTime() + "@mail.example";
        User user = api().register(email, PASSWORD, PASSWORD, null, null);
        if (user.getError() != null || user.getToken() == null)
            throw new IllegalStateException("register " + email + ": " + user.getError());
        return user;
    }

    /** Keeps the user signed in on this device, as LoginDialog does after a login. */
    static void signIn(User user) {
        Context ctx = RuntimeEnvironment.getApplication();
        Prefs.putEmail(ctx, user.getEmail());
        Prefs.setUserId(ctx, user.getId());
        Prefs.putToken(ctx, user.getToken());
    }

    /** The user's profile as the stand-in holds it now. */
    static User profile(User user) throws Exception {
        byte[] data = new MyHttpClient(StandIn.server().getUrl() + "/api/user?token=" + user.getToken(), false).get();
        return new com.fasterxml.jackson.databind.ObjectMapper()
                .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(data, User.class);
    }
}
