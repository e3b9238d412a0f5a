package com.ixrinor.pro.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.BillingStandInService;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.activities.BillingActivity;
import com.ixrinor.pro.activities.BillingProActivity;
import com.ixrinor.pro.activities.VideosAndSettingsActivity;
import com.ixrinor.pro.camera.Cam;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.settings.AccountSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Buying cloud storage, buying PRO and restoring purchases from the account tab. The store
 * stand-in answers unpaid; the tests' own store below answers paid, and the cloud's purchase check
 * still refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class BillingJobsTest {

    /** A store where the user pays for what they pick and owns one earlier purchase (tests only). */
    static class PaidStore extends BillingStandIn {
        static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"storage_1gb\",\"purchaseToken\":\"tok1\"}";

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle b = super.getPurchases(apiVersion, packageName, type, token);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("storage_1gb")));
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(PURCHASE)));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("sig")));
            return b;
        }
    }

    private static void payingStore() {
        Intent bind = new Intent(BillingStandInService.ACTION_BIND).setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "PaidStore"), new PaidStore());
    }

    private static Host accountTab() throws Exception {
        Prefs.setUserId(RuntimeEnvironment.getApplication(), StandIn.login().getId());
        Host host = Cam.start();
        AccountSteps.openAccount(host);
        host.run(500);
        return host;
    }

    private static String text(Host host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void buyStorageWithoutPaymentStaysUnpaid() throws Exception {
        Host host = accountTab();
        host.run(1000);
        String storage = text(host, "settings_cloud_text");
        AccountSteps.scrollTo(host, "imageButton_buy");
        host.tap("imageButton_buy");
        host.run(2000);
        assertEquals(BillingActivity.class, host.top().getClass());
        assertEquals("1 GB", text(host, "billing_gb_value"));
        assertEquals("$0.99", text(host, "billing_cost"));

        host.tap("billing_ok"); // the store's purchase screen, which the user leaves without paying
        host.run(300);
        assertEquals("com.android.vending.billing.PURCHASE", host.left().get(host.left().size() - 1).getAction());
        host.back();
        host.run(300);
        assertEquals(VideosAndSettingsActivity.class, host.top().getClass());
        host.run(1000);
        assertEquals(storage, text(host, "settings_cloud_text"));
    }

    @Test
    public void paidStoragePurchaseIsRefusedByTheCloud() throws Exception {
        Host host = accountTab();
        payingStore();
        AccountSteps.scrollTo(host, "imageButton_buy");
        host.tap("imageButton_buy");
        host.run(2000);
        Activity billing = host.top();
        host.tap("billing_ok");
        assertNotNull(shadowOf(billing).getLastIntentSenderRequest());
        // The store's purchase screen answers: paid.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PaidStore.PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "sig");
        shadowOf(billing).callOnActivityResult(1001, Activity.RESULT_OK, paid);
        host.run(2000);

        assertEquals("Invalid purchase.", ShadowToast.getTextOfLatestToast());
        assertTrue(billing.isDestroyed());
        assertEquals(VideosAndSettingsActivity.class, host.top().getClass());
    }

    @Test
    @Config(qualifiers = "en-rRU")
    public void buyProShowsThePriceAndStaysUnpaid() throws Exception {
        Host host = accountTab();
        AccountSteps.scrollTo(host, "buy_pro");
        host.tap("buy_pro");
        host.run(2000);
        Activity billing = host.top();
        assertEquals("$0.99", text(host, "billing_cost"));
        host.tap("billing_ok"); // the store's purchase screen, which the user leaves without paying
        host.run(300);
        host.back();
        host.run(300);
        assertEquals(BillingProActivity.CODE_FAIL, shadowOf(billing).getResultCode());
        assertEquals(VideosAndSettingsActivity.class, host.top().getClass());
        assertFalse(Prefs.isProVersion(host.top()));
        assertTrue(host.view("buy_pro").isShown());
    }

    @Test
    public void restoreWithNothingOwned() throws Exception {
        Host host = accountTab();
        AccountSteps.scrollTo(host, "settings_restore_purchases");
        host.tap("settings_restore_purchases");
        host.run(1000);
        assertEquals("No purchases to restore.", ShadowToast.getTextOfLatestToast());
        assertEquals(VideosAndSettingsActivity.class, host.top().getClass());
    }

    @Test
    public void restoreOfAnOwnedPurchaseIsRefusedByTheCloud() throws Exception {
        Host host = accountTab();
        host.run(1000);
        String storage = text(host, "settings_cloud_text");
        payingStore();
        AccountSteps.scrollTo(host, "settings_restore_purchases");
        host.tap("settings_restore_purchases");
        host.run(2000);
        assertEquals("Invalid purchase.", ShadowToast.getTextOfLatestToast());
        assertEquals(VideosAndSettingsActivity.class, host.top().getClass());
        assertEquals(storage, text(host, "settings_cloud_text"));
    }
}
