package com.ixrinor.pro.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.ixrinor.pro.R;
import com.ixrinor.pro.launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Utils' card check as the CAM exchange uses it: no job test pays out to a card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class UtilsTest {

    @Test
    public void cardPayoutWaitsForANumberThatPassesTheLuhnCheck() throws Exception {
        Host host = new Host();
        host.open(host.activityIntent("ExchangeCAMActivity").putExtra("balance", 10f)
                .putExtra("balance_frozen", 0f).putExtra("exchange_price", 4f));
        ((Spinner) host.view("way_out")).setSelection(1); // the card
        host.run(300);
        host.tap("balance_seekbar");
        host.type("card_user_name", "IVAN PETROV");
        host.type("card_number", "4111111111111112");
        assertFalse(host.top().findViewById(R.id.send_request).isEnabled());
        host.type("card_number", "4111111111111111");
        assertTrue(host.top().findViewById(R.id.send_request).isEnabled());
    }
}
