package com.ixrinor.pro.settings;

import static com.ixrinor.pro.camera.Cam.start;
import static com.ixrinor.pro.settings.AccountSteps.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.text.Html;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrinor.pro.R;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Sign in, register, guest; the account tab; logout; password, deletion; insurance; CAM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class AccountJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String text(Host host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void registerFromAccountTabAfterAnEmptyField() throws Exception {
        Host host = start();
        openAccount(host);
        host.tap("settings_login");
        host.tap("login_btn_signin");
        assertNotNull(((EditText) host.view("login_email")).getError());
        assertFalse(Prefs.isAuthorized(app));

        String email = newEmail();
        host.type("login_email", email);
        host.type("login_pass", "secret1");
        host.run(1500);
        host.tap("login_terms_url"); // the privacy policy comes from the app's server
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.terms_webview);
        assertTrue(page.getUrl(), page.getUrl().startsWith(StandIn.server().getUrl()));
        host.tap("login_btn_close");
        fillLogin(host, email, "secret1", true);
        assertTrue(Prefs.isAuthorized(app));
        assertEquals(email, Prefs.getEmail(app));
        assertTrue(text(host, "settings_title_text").contains(email));
    }

    @Test
    public void signInWithWrongPasswordThenAsGuest() throws Exception {
        String email = newEmail();
        StandIn.register(email, null);
        Host host = start();
        openAccount(host);
        host.tap("settings_login");
        fillLogin(host, email, "wrong99", false);
        assertNotNull(fieldError(host, "login_pass"));
        assertFalse(Prefs.isAuthorized(app));

        host.type("login_pass", "secret1");
        host.tap("chk_guest_login");
        host.tap("login_btn_signin");
        host.run(1500);
        assertTrue(Prefs.isGuest());
        assertTrue(Prefs.isAuthorized(app));
        // a guest's token stays in memory only, and goes when the camera screen closes
        assertEquals("", app.getSharedPreferences("prefs", 0).getString("token", ""));
        host.back();
        host.top().recreate(); // the phone is turned on the camera screen: the guest stays
        host.run(500);
        assertTrue(Prefs.isAuthorized(app));
        host.back();
        host.run(500);
        assertNull(host.top());
        assertFalse(Prefs.isAuthorized(app));
    }

    @Test
    public void accountTabShowsBalanceStorageAndSendsOptions() throws Exception {
        Host host = registered(newEmail());
        assertEquals("0.0 CAM", text(host, "balance"));
        assertTrue(text(host, "settings_cloud_text"), text(host, "settings_cloud_text").startsWith("0.0 of 5.0"));

        host.tap("use_my_video");
        scrollTo(host, "setting_cloud_write_cycle");
        host.tap("setting_cloud_write_cycle");
        host.run(1000);
        String user = cloud("/api/user", "token", Prefs.getToken(app));
        assertTrue(user, user.contains("\"allow_search_in_my_videos\":true"));
        assertTrue(user, user.contains("\"cycle_recording\":true"));

        scrollTo(host, "hint_balance");
        host.tap("hint_balance");
        host.top().recreate(); // the phone is turned while the hint is shown
        host.run(500);
        assertEquals(Html.fromHtml(app.getString(R.string.hint_balance)).toString(), text(host, "alert_message"));
    }

    @Test
    public void logoutAndForcedLogoutOnRejectedToken() throws Exception {
        Host host = registered(newEmail());
        host.tap("settings_logout");
        host.tap("alert_ok");
        host.run(500);
        assertFalse(Prefs.isAuthorized(app));
        assertTrue(host.view("settings_login").isShown());

        host.tap("settings_login");
        String email = newEmail();
        fillLogin(host, email, "secret1", true);
        assertTrue(Prefs.isAuthorized(app));
        cloud("/api/user/logout", "token", Prefs.getToken(app)); // the server forgets the token
        host.back();
        host.tap("main_menu");
        host.run(1500);
        assertFalse(Prefs.isAuthorized(app));
    }

    @Test
    public void changePasswordThenDeleteAccount() throws Exception {
        String email = newEmail();
        Host host = registered(email);
        host.tap("settings_change_password");
        host.type("pass_old", "wrong99");
        host.type("pass_new", "better2");
        host.type("pass_new_confirm", "better2");
        host.tap("password_change");
        host.run(1000);
        assertNotNull(fieldError(host, "pass_old"));
        host.type("pass_old", "secret1");
        closePopup(host);
        host.tap("password_change");
        host.run(1000);
        assertTrue(cloud("/api/user/login", "email", email, "password", "better2").contains("token"));

        scrollTo(host, "delete_account");
        host.tap("delete_account");
        host.type("pass", "better2");
        host.tap("btn_delete_account");
        host.run(1500);
        assertFalse(Prefs.isAuthorized(app));
        assertTrue(cloud("/api/user/login", "email", email, "password", "better2").contains("ERROR_USER_NOT_FOUND"));
    }

    @Test
    public void insuranceSetupSendsTheContractOfThePickedInsurer() throws Exception {
        Host host = registered(newEmail());
        host.tap("settings_insurance");
        host.run(500);
        host.tap("btn_accept"); // both fields are needed
        assertNotNull(fieldError(host, "insure_code"));
        host.type("insure_code", "AB-123");
        assertNotNull(fieldError(host, "surname"));
        host.type("surname", "Ivanov");
        closePopup(host);
        host.tap("spinner_companies");
        host.tap("North Mutual");
        host.run(300);
        host.tap("btn_accept");
        host.run(1500);
        assertTrue(Prefs.hasInsuranceData(app));
        String user = cloud("/api/user", "token", Prefs.getToken(app));
        assertTrue(user, user.contains("\"insurance_company_alias\":\"north\""));
        assertTrue(user, user.contains("\"insurance_contract_id\":\"AB-123\""));
        assertTrue(host.view("settings_insurance").isShown()); // the dialog closed
    }

    @Test
    public void camExchangeButtonIsHiddenForAUserWhoIsNotPro() throws Exception {
        Host host = registered(newEmail());
        assertFalse(((android.view.View) host.top().findViewById(com.ixrinor.pro.R.id.exchange)).isShown());
    }
}
