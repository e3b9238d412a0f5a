package com.ixrinor.pro.fragments;

import static com.ixrinor.pro.settings.AccountSteps.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The friend list with requests, friend search, an incoming friend request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class FriendsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String nick(String base) {
        return base + System.nanoTime() % 100000;
    }

    @Test
    public void friendListShowsARequestAndAcceptsIt() throws Exception {
        Host host = signedIn(newEmail(), nick("me"));
        String bob = nick("bob");
        String bobToken = StandIn.register(newEmail(), bob).getToken();
        cloud("/api/friends/request", "token", bobToken, "user_id", String.valueOf(Prefs.getUserId(app)));

        host.back(); // later, the friend list is opened anew
        host.tap("main_menu");
        host.run(500);
        tab(host, "Profile");
        assertEquals(bob, ((TextView) host.view("friend_name")).getText().toString());
        host.tap("friend_action");
        host.run(1000);
        assertTrue(cloud("/api/friends", "token", bobToken).contains("\"relation\":\"FRIEND\""));
    }

    @Test
    public void searchFindsSomeoneAndAsksThemToBeFriends() throws Exception {
        Host host = signedIn(newEmail(), nick("me"));
        String carl = nick("carl");
        String carlToken = StandIn.register(newEmail(), carl).getToken();

        tab(host, "Profile");
        host.tap("profile_search_friends");
        host.type("android:search_src_text", carl);
        ((TextView) host.view("android:search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.run(1000);
        assertEquals(carl, ((TextView) host.view("friend_name")).getText().toString());
        host.tap("friend_action");
        host.run(1000);
        String requests = new JSONObject(cloud("/api/friends", "token", carlToken)).getJSONArray("requests").toString();
        assertTrue(requests, requests.contains(Prefs.getNickname(app)));
    }

    @Test
    public void incomingRequestPushOpensTheDialogThatAccepts() throws Exception {
        Host host = signedIn(newEmail(), nick("me"));
        String dana = nick("dana");
        String danaToken = StandIn.register(newEmail(), dana).getToken();
        cloud("/api/friends/request", "token", danaToken, "user_id", String.valueOf(Prefs.getUserId(app)));
        host.back(); // to the camera screen
        host.run(300);

        deliverLastPush(host, Prefs.getUserId(app));
        host.notification(0, -1);
        host.run(500);
        assertTrue(((TextView) host.view("message")).getText().toString().contains(dana));
        host.tap("btn_accept");
        host.run(1000);
        assertTrue(cloud("/api/friends", "token", danaToken).contains("\"relation\":\"FRIEND\""));
    }
}
