// Stand-in for the In-app Billing v3 service interface com.android.vending.billing
// .IInAppBillingService, which apps normally generate from an AIDL file. Only the in-process
// form exists: Stub is a Binder that carries the interface, and asInterface finds it through
// queryLocalInterface. There is no transport to another process, so a binder that does not
// carry the interface (for example the real store's) is answered by the unpaid BillingStandIn.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * @return 0 when the billing API version and item type are supported
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * @param skusBundle holds the asked product ids under "ITEM_ID_LIST"
     * @return "RESPONSE_CODE" and, with code 0, the JSON details under "DETAILS_LIST"
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * @return "RESPONSE_CODE" and, with code 0, a PendingIntent under "BUY_INTENT"
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * @return "RESPONSE_CODE" and the owned items: "INAPP_PURCHASE_ITEM_LIST",
     * "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST", "INAPP_CONTINUATION_TOKEN"
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * @return the response code, 0 when the purchase was consumed
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service carried by the binder; null for a null binder.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new BillingStandIn();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
