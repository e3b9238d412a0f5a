// Stand-in for the store app's billing service: a Service whose binder is the unpaid
// BillingStandIn. To be bound, it is declared in the app manifest with an intent-filter for the
// action com.android.vending.billing.InAppBillingService.BIND, or registered for that intent
// in a Robolectric test (ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingStandInService extends Service {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private final BillingStandIn mBinder = new BillingStandIn();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
