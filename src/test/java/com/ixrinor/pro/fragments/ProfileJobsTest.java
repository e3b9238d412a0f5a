package com.ixrinor.pro.fragments;

import static com.ixrinor.pro.settings.AccountSteps.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The profile tab and its setup wizard (nickname, badge, gender, status). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class ProfileJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setupWizardTakesASuggestedNicknameThenBadgeGenderStatus() throws Exception {
        String taken = "ann" + System.nanoTime() % 100000;
        StandIn.register(newEmail(), taken);
        Host host = registered(newEmail());
        tab(host, "Profile");
        host.type("master_nickname", "a_nickname_of_21_char"); // refused with no suggestions
        host.tap("profile_master_next");
        host.run(1000);
        assertEquals(0, ((ListView) host.view("master_nickname_hints_list")).getCount());
        host.type("master_nickname", taken);
        host.tap("profile_master_next");
        host.run(1000);
        host.item("master_nickname_hints_list", 0);
        host.run(1000);
        assertEquals(taken + "_1", Prefs.getNickname(app));

        // a new account has the default badge, ticked first
        assertSame(((android.widget.GridView) host.view("gridViewUserMarker")).getChildAt(0), host.view("imageViewActiveBadge").getParent());
        host.item("gridViewUserMarker", 2);
        host.tap("profile_master_next");
        host.run(1000);
        host.tap("gender_female");
        host.tap("profile_master_next");
        host.run(1000);
        host.type("profile_master_status", "on the road");
        host.tap("profile_master_finish");
        host.run(1500);

        String user = cloud("/api/user", "token", Prefs.getToken(app));
        assertTrue(user, user.contains("\"nickname\":\"" + taken + "_1\""));
        assertTrue(user, user.contains("\"gender\":\"FEMALE\""));
        assertTrue(user, user.contains("\"signature\":\"on the road\""));
        assertTrue(user, user.contains("\"badge\":\"" + Prefs.getCurrentBadge(app).replace(".png", "") + "\""));
        assertEquals(taken + "_1", ((TextView) host.view("profile_edit_profile")).getText().toString());
    }

    @Test
    public void profileScreenEditsNicknameWithSuggestionsGenderAndBadge() throws Exception {
        String taken = "ann" + System.nanoTime() % 100000;
        StandIn.register(newEmail(), taken);
        Host host = signedIn(newEmail(), "me" + System.nanoTime() % 100000);
        tab(host, "Profile");
        host.tap("profile_edit_nickname");
        host.type("profile_edit_profile", taken);
        ((TextView) host.view("profile_edit_profile")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(1000);
        assertTrue(host.screen().contains(taken + "_1")); // the suggestions drop down
        host.back();
        host.type("profile_edit_profile", taken + "_2");
        ((TextView) host.view("profile_edit_profile")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(1000);
        assertEquals(taken + "_2", Prefs.getNickname(app));

        assertNotNull(((android.widget.ImageView) host.view("profile_badge")).getDrawable()); // the default badge
        host.tap("profile_gender");
        host.tap("Male");
        host.tap("profile_badge");
        host.item("gridViewUserMarker", 3);
        host.tap("badge_select");
        host.run(1000);
        String user = cloud("/api/user", "token", Prefs.getToken(app));
        assertTrue(user, user.contains("\"nickname\":\"" + taken + "_2\""));
        assertTrue(user, user.contains("\"gender\":\"MALE\""));
        assertTrue(user, user.contains("\"badge\":\"" + Prefs.getCurrentBadge(app).replace(".png", "") + "\""));
        assertFalse(user.contains("\"badge\":null"));
    }
}
