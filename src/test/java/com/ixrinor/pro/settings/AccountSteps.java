package com.ixrinor.pro.settings;

import android.support.v4.view.ViewPager;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.camera.Cam;
import com.ixrinor.pro.launcher.Host;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Steps the account, friends and push tests share: a started app, the account tab, a signed-in user. */
public final class AccountSteps {

    private static final AtomicInteger next = new AtomicInteger();

    private AccountSteps() {
    }

    public static String newEmail() {
        return "user" + System.nanoTime() + "-" + next.incrementAndGet() + "@example.com";
    }

    /** Main menu, then the account tab. */
    public static void openAccount(Host host) throws Exception {
        host.tap("main_menu");
        host.run(500);
        tab(host, "Account");
    }

    /** Taps a tab of the videos and settings screen and waits until the pager rests on it: it takes a tap while it slides. */
    public static void tab(Host host, String title) throws Exception {
        host.tap(title);
        host.run(100);
        ViewPager pager = (ViewPager) host.view("pager");
        if (!Cam.await(host, 20000, () -> (int) ReflectionHelpers.getField(pager, "mScrollState") == ViewPager.SCROLL_STATE_IDLE))
            throw new AssertionError("the pager still slides to " + title);
    }

    /** Fills the login dialog; the email check switches it between sign-in and registration. */
    public static void fillLogin(Host host, String email, String pass, boolean register) throws Exception {
        host.type("login_email", email);
        host.run(1500);
        host.type("login_pass", pass);
        if (register) {
            host.type("login_pass_confirm", pass);
            host.tap("chk_accept_terms");
        }
        host.tap("login_btn_signin");
        host.run(1500);
    }

    /** Closes a field's error popup, as a tap elsewhere would. */
    public static void closePopup(Host host) throws Exception {
        if (host.screen().split("\n")[0].endsWith("+ popup"))
            host.back();
    }

    /** Brings a view of the shown scrolling screen into sight, as a swipe would. */
    public static void scrollTo(Host host, String id) throws Exception {
        android.view.View v = host.top().findViewById(host.top().getResources().getIdentifier(id, "id", host.top().getPackageName()));
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        host.run(100);
    }

    /** The error a field shows after a failed send (its popup is closed first). */
    public static CharSequence fieldError(Host host, String id) throws Exception {
        closePopup(host);
        return ((android.widget.EditText) host.view(id)).getError();
    }

    /** A started app whose user registered from the account tab; the account tab is shown. */
    public static Host registered(String email) throws Exception {
        Host host = Cam.start();
        openAccount(host);
        host.tap("settings_login");
        fillLogin(host, email, "secret1", true);
        return host;
    }

    /** A started app signed in from the account tab as a user who has a nickname already. */
    public static Host signedIn(String email, String nickname) throws Exception {
        StandIn.register(email, nickname);
        Host host = Cam.start();
        openAccount(host);
        host.tap("settings_login");
        fillLogin(host, email, "secret1", false);
        return host;
    }

    /** Delivers the cloud's latest push for that user to the phone, as the push service does. */
    public static void deliverLastPush(Host host, long userId) throws Exception {
        java.util.List<Map<String, Object>> pushes = StandIn.server().getCloud().pushes.get(userId);
        Map<String, Object> push = pushes.get(pushes.size() - 1);
        host.broadcast(new android.content.Intent("com.ixrinor.pro.UPDATE_STATUS")
                .putExtra("com.parse.Channel", (String) push.get("channel"))
                .putExtra("com.parse.Data", new org.json.JSONObject((Map<?, ?>) push.get("data")).toString()));
        host.run(500);
    }

    /** A call to the cloud stand-in from someone else's phone; returns the JSON reply. */
    public static String cloud(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.server().getUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                reply.write(buf, 0, n);
        }
        return reply.toString("UTF-8");
    }
}
