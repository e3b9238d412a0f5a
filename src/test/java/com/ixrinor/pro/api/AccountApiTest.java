package com.ixrinor.pro.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.data.AbstractGuy;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.fragments.ProfileMasterNickFragment;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Account calls as the app makes them: sign-in from the dialog, the session tasks, a rejected token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class AccountApiTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.freshProcess();
    }

    /** Wrong password: the dialog marks the field and nobody is signed in; the right one signs in. */
    @Test
    public void loginDialogRefusesWrongPasswordThenSignsIn() throws Exception {
        User user = Cloud.register("driver");
        Prefs.camTutorialFinished(ctx);
        Host host = new Host();
        host.launch();
        host.run(300);
        host.tap("imageViewReportButton");
        host.run(300);
        host.type("login_email", user.getEmail());
        host.run(1000);
        EditText pass = (EditText) host.view("login_pass");
        host.type("login_pass", "wrong-pass");
        host.tap("login_btn_signin");
        host.run(1500);

        assertFalse(Prefs.isAuthorized(ctx));
        assertNotNull(pass.getError());
        host.back(); // the error bubble

        host.type("login_pass", Cloud.PASSWORD);
        host.tap("login_btn_signin");
        host.run(1500);
        assertTrue(Prefs.isAuthorized(ctx));
        assertEquals(user.getId(), Prefs.getUserId(ctx));
        assertEquals(user.getEmail(), Prefs.getEmail(ctx));
    }

    /** At session start the app pings, re-sends the profile changed offline and learns its user id. */
    @Test
    public void sessionStartSyncsProfileAndFetchesUserId() throws Exception {
        User user = Cloud.register("session");
        Cloud.signIn(user);
        Prefs.setUserId(ctx, 0);
        Prefs.setStatus(ctx, "Off to the sea");
        Prefs.setGender(ctx, AbstractGuy.Gender.FEMALE);
        Prefs.setNeedToSyncUser(ctx, true);

        Host host = new Host();
        host.launch();
        for (int i = 0; i < 50 && Prefs.getUserId(ctx) == 0; i++)
            host.run(100);

        assertEquals(user.getId(), Prefs.getUserId(ctx));
        assertFalse(Prefs.isNeedToSyncUser(ctx));
        User stored = Cloud.profile(user);
        assertEquals("Off to the sea", stored.getStatus());
        assertEquals(AbstractGuy.Gender.FEMALE, stored.getGender());
        assertTrue(Prefs.isAuthorized(ctx));
    }

    /** A token the server no longer knows signs the user out (cloud indicator → ApiErrorEvent → DeadEventHandler). */
    @Test
    public void rejectedTokenSignsOut() throws Exception {
        User user = Cloud.register("expired");
        Cloud.signIn(user);
        Prefs.putToken(ctx, "no-longer-valid");
        Prefs.setCloudEnabled(ctx, true);

        Host host = new Host();
        host.launch();
        host.run(1500);

        assertFalse(Prefs.isAuthorized(ctx));
        assertEquals("", Prefs.getEmail(ctx));
    }

    /** A taken nickname: the setup step lists the server's suggestions, and picking one is accepted. */
    @Test
    public void takenNicknameOffersSuggestions() throws Exception {
        User other = Cloud.register("first");
        Cloud.signIn(other);
        String taken = "Racer" + System.nanoTime() % 100000;
        Cloud.api().updateNickname(taken, null, null);
        Cloud.signIn(Cloud.register("second"));
        Prefs.camTutorialFinished(ctx);
        Host host = new Host();
        FragmentActivity main = (FragmentActivity) host.launch();
        // The setup wizard that holds this step has no opener in the code; the step is shown on its own.
        main.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ProfileMasterNickFragment()).commitNow();
        host.run(300);
        host.type("master_nickname", taken);
        ((EditText) host.view("master_nickname")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(1500);

        ListView hints = (ListView) host.view("master_nickname_hints_list");
        assertEquals(taken + "_1", hints.getAdapter().getItem(0));
        assertEquals("", Prefs.getNickname(ctx));
        host.item("master_nickname_hints_list", 0);
        host.run(1500);
        assertEquals(taken + "_1", Prefs.getNickname(ctx));
        assertEquals(taken, Cloud.profile(other).getNickname());
    }
}
