/*
 * Sells extra storage through in-app billing. It binds to the store's billing service, then loads
 * the server's storage products through RoboSpice. It keeps the products no larger than the
 * max-size extra, fetches their store details, sorts them and preselects the one whose GB value
 * equals the requested size; if none matches, it finishes with CODE_FAIL. Plus and minus step
 * through the sorted list, and OK starts the store buy flow. The purchase data and signature go to
 * the server. When the server succeeds, the purchase is consumed and the returned Storage goes
 * back to the caller.
 */
package com.ixrinor.pro.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.InAppDescription;
import com.ixrinor.pro.data.InAppStorageProduct;
import com.ixrinor.pro.data.Storage;
import com.ixrinor.pro.data.apiresponses.ProductStorageIdsResponse;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends FragmentActivity {

    public static final int CODE_SUCCESS = 10002;
    public static final int CODE_FAIL = 10003;
    public static final int CODE_PURCHASE = 10001;
    /**
     * Caller-supplied values: the GB value to preselect and the largest GB value to offer.
     */
    public static final String EXTRA_SPACE_REQUEST = "space_request";
    public static final String EXTRA_MAX_PRODUCT_SIZE = "max_product";
    /**
     * Key under which the purchased Storage is returned with CODE_SUCCESS.
     */
    public static final String EXTRA_STORAGE = "";
    /**
     * Set when the billing service connects and cleared on disconnect; the buy and result handlers
     * call it directly.
     */
    private IInAppBillingService mService;
    /**
     * Store details of the offered products in sorted order. It stays null until the product load
     * finishes.
     */
    private List<InAppDescription> mProducts;

    /**
     * Started in onStart and stopped in onStop, so the product request runs only while the
     * activity is started.
     */
    private SpiceManager spiceManager = new SpiceManager(UncachedSpiceService.class);
    private int mSpaceRequest;
    /**
     * Index into mProducts that is shown and bought on OK; the plus and minus enabling keeps it
     * within 0 to size-1.
     */
    private int mSelectedProduct;
    private int maxProductSize;

    private Button mPlus;
    private Button mMinus;
    private TextView mMessage;
    private TextView mCost;
    private View mBillingContent;
    private ProgressBar mProgress;
    private TextView mGbValue;
    private Api mApi;
    private ProductRequestListener mProductRequestListener = new ProductRequestListener();

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // Products load only after connecting, because getProductDetails queries the service.
            // The null check stops a reload when the service reconnects after loading.
            if (mProducts == null){
                spiceManager.execute(new LoadProductRequest(BillingActivity.this), mProductRequestListener );
            }
        }
    };

    @Override
    protected void onStart() {
        spiceManager.start(this);
        super.onStart();
        Statistics.startActivity(this);
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
        Statistics.stopActivity(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.billing);
        Intent intent = getIntent();
        if (intent != null) {
            // Without this extra, both values stay 0, so only products with a GB value of 0 or
            // less pass the filter and can be preselected.
            if (intent.hasExtra(EXTRA_SPACE_REQUEST)) {
                mSpaceRequest = intent.getExtras().getInt(EXTRA_SPACE_REQUEST);
                maxProductSize = intent.getExtras().getInt(EXTRA_MAX_PRODUCT_SIZE);
            }
        }
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires from Android 5.0 on.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent,mServiceConn, Context.BIND_AUTO_CREATE);
        final BillingActivity activity = this;
        AQuery aq = new AQuery(this);
        mApi = new Api( aq );
        mProgress = aq.id(R.id.billing_progressBar).getProgressBar();
        mMessage = aq.id(R.id.billing_message).getTextView();
        mBillingContent = aq.id(R.id.billing_content).getView();
        aq.id(R.id.billing_ok).clicked( (v) -> {
            try {
                // Billing API version 3 buy request for the selected product, with a random UUID
                // as developer payload. RESPONSE_CODE 7 means the item is already owned, so the
                // activity fails instead of opening the buy flow.
                Bundle response = activity.mService.getBuyIntent(3,activity.getPackageName(),activity.mProducts.get(activity.mSelectedProduct).getProductId(),"inapp", UUID.randomUUID().toString());
                if (response.getInt("RESPONSE_CODE") == 7){
                    Toast.makeText(activity,R.string.error_consume,Toast.LENGTH_LONG).show();
                    activity.setResult(CODE_FAIL);
                    activity.finish();
                }else {
                    PendingIntent pi = response.getParcelable("BUY_INTENT");
                    // Request code 1001 is what onActivityResult matches to handle the buy result.
                    activity.startIntentSenderForResult(pi.getIntentSender(),1001,new Intent(),Integer.valueOf(0),Integer.valueOf(0),Integer.valueOf(0));
                }
            } catch (Throwable e){
                // Any failure here is only printed, and the activity stays open.
                e.printStackTrace();
            }
        });
        aq.id(R.id.billing_cancel).clicked( (v) -> {
            activity.finish();
        });

        mMinus = aq.id(R.id.billing_minus_gb).getButton();
        mPlus = aq.id(R.id.billing_plus_gb).getButton();

        mMinus.setOnClickListener( (v) -> {
            // Minus disables itself at index 0 and re-enables plus; plus does the mirror at the
            // last index. updateProductInfo then recomputes both buttons from the index.
            activity.mSelectedProduct--;
            if (activity.mSelectedProduct == 0){
                v.setEnabled(false);
                v.setClickable(false);
            }
            activity.mPlus.setEnabled(true);
            activity.mPlus.setClickable(true);
            activity.updateProductInfo();
        });
        mPlus.setOnClickListener( (v) -> {
            activity.mSelectedProduct++;
            if (activity.mSelectedProduct == activity.mProducts.size() - 1){
                v.setClickable(false);
                v.setEnabled(false);
            }
            activity.mMinus.setEnabled(true);
            activity.mMinus.setClickable(true);
            activity.updateProductInfo();
        });
        mGbValue = aq.id(R.id.billing_gb_value).getTextView();
        mCost = aq.id(R.id.billing_cost).getTextView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when mService is set.
        if (mService != null) unbindService(mServiceConn);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // A missing result intent counts as a failed purchase.
            if (data == null) {
                setResult(CODE_FAIL);
                finish();
                return;
            }
            data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Only RESULT_OK with non-empty purchase data goes on. The UI switches to the progress
            // bar while the server records the purchase.
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(purchaseData)) {
                mBillingContent.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                final InAppDescription desc = mProducts.get(mSelectedProduct);
                try {
                    JSONObject json = new JSONObject(purchaseData);
                    // The token is read now because consumePurchase needs it after the server
                    // confirms.
                    final String token = json.getString("purchaseToken");
                    // Sends the server-side product id, the store name, the raw purchase JSON and
                    // its signature.
                    mApi.purchased(desc.getId(), "google_play", purchaseData, dataSignature, new AjaxCallback<Storage>() {
                        @Override
                        public void callback(String url, Storage object, AjaxStatus status) {
                            // On an error, which handleErrorWithToast shows as a toast, the
                            // activity fails without consuming, so the store keeps the item owned.
                            if (Api.handleErrorWithToast(BillingActivity.this, status, object.getError())) {
                                setResult(CODE_FAIL);
                                finish();
                            }else{
                                try {
                                    // Consuming lets the same product be bought again.
                                    mService.consumePurchase(3, getPackageName(),token);
                                } catch (RemoteException e) {
                                    setResult(CODE_FAIL);
                                    finish();
                                }
                                Intent data = new Intent();
                                data.putExtra(EXTRA_STORAGE, object);
                                setResult(CODE_SUCCESS, data);
                                finish();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
            {
                setResult(CODE_FAIL);
                finish();
            }
        }
    }

    /**
     * Builds the shown list in steps. It filters server products by maxProductSize, fetches their
     * store details and copies each product's GB value and server id onto the matching detail. It
     * then sorts the list and selects the entry whose GB value equals mSpaceRequest.
     */
    final class ProductRequestListener implements RequestListener<ProductStorageIdsResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A failed load only shows a toast; no result is set and the progress bar stays.
            Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(ProductStorageIdsResponse result) {
            if (result != null) {
                if (!Api.handleErrorWithToast(BillingActivity.this, null, result.getError())) {
                    List<InAppStorageProduct> prods = result.getProducts();
                    ArrayList<String> skus = new ArrayList<String>(prods.size());
                    for (InAppStorageProduct p : prods) {
                        // For example, with max 10, products of 5 and 10 are kept and 20 is
                        // dropped.
                        if(p.getVal()<=maxProductSize)
                            skus.add(p.getProductId());
                    }
                    try {
                        mProducts = getProductDetails(skus);
                        mSelectedProduct = 0;
                        // Store details carry no GB value or server id, so they are matched to
                        // server products by product id; a detail with no match is left unchanged.
                        for (InAppDescription desc : mProducts) {
                            for (InAppStorageProduct prod : prods) {
                                if (prod.getProductId().equals(desc.getProductId())) {
                                    desc.setGbValue(prod.getVal());
                                    desc.setId(prod.getId());
                                    break;
                                }
                            }
                        }
                        // Plus and minus stepping follow this order.
                        Collections.sort(mProducts);
                        boolean mSelectedProductFounded = false;
                        int i = 0;
                        for (InAppDescription desc : mProducts) {
                            // Match must be exact: requesting 7 when the products are 5 and 10
                            // finds nothing, and the activity finishes with CODE_FAIL.
                            if (desc.getGbValue() == mSpaceRequest) {
                                mSelectedProduct = i;
                                mSelectedProductFounded = true;
                                break;
                            }
                            i++;
                        }
                        if (!mSelectedProductFounded) {
                            setResult(CODE_FAIL);
                            finish();
                        } else {
                            updateProductInfo();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Static, so it holds no activity reference beyond the context given to AQuery. Its Api has
     * async turned off because loadDataFromNetwork must return the response directly.
     */
    private static class LoadProductRequest extends SpiceRequest<ProductStorageIdsResponse> {
        private Api mApi;
        private String mStore;

        public LoadProductRequest(Context context) {
            super(ProductStorageIdsResponse.class);
            AQuery aq = new AQuery(context);
            mApi = new Api(aq);
            mApi.async = false;
            mStore = "google_play";
        }

        @Override
        public ProductStorageIdsResponse loadDataFromNetwork() throws Exception {
            return mApi.getProductStorageIds(mStore);
        }
    }

    /**
     * Results of all batches are merged, then parsed. With an empty skus list, no query is made
     * and an empty list is returned, which leads to CODE_FAIL in the listener.
     */
    private List<InAppDescription> getProductDetails(ArrayList<String> skus) throws RemoteException {
        Bundle querySkus = new Bundle();
        ArrayList<String> allResponseList = new ArrayList<String>(skus.size());
        int offset = 0;
        // SKU details are requested in batches of at most 20 ids
        while (offset < skus.size()) {
            ArrayList<String> partList = new ArrayList<String>();
            // count is the exclusive end of the batch. For 45 ids, the batches are 0–20, 20–40 and
            // 40–45, with the last one clamped to the list size.
            int count = offset + 20;
            partList.addAll(skus.subList(offset, count > skus.size() ? skus.size() : count));
            // The same Bundle is reused, and each batch replaces its id list.
            querySkus.putStringArrayList("ITEM_ID_LIST", partList);
            Bundle details = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
            int response = details.getInt("RESPONSE_CODE");
            // A batch with a non-zero RESPONSE_CODE adds nothing, so the result can be shorter
            // than skus.
            if (response == 0) {
                ArrayList<String> responseList = details.getStringArrayList("DETAILS_LIST");
                allResponseList.addAll(responseList);
            }
            offset = count;
        }
        ObjectMapper mapper = Utils.createObjectMapper();
        ArrayList<InAppDescription> list = new ArrayList<InAppDescription>(allResponseList.size());
        // Entries Jackson cannot map are skipped.
        for (String s : allResponseList) {
            try {
                InAppDescription desc = mapper.readValue(s, InAppDescription.class);
                list.add(desc);
            } catch (IOException e) {
                    e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Shows the selected product's description, GB value and price, and replaces the progress bar
     * with the content. Both buttons are set from the index: with 3 products and index 2, minus is
     * enabled and plus disabled. Requires a non-empty mProducts.
     */
    private void updateProductInfo() {
        mProgress.setVisibility(View.GONE);
        mBillingContent.setVisibility(View.VISIBLE);
        InAppDescription desc = mProducts.get(mSelectedProduct);
        mMessage.setText(desc.getDescription());
        mGbValue.setText(desc.getGbValue() + " " + getString(R.string.gb));
        mCost.setText(desc.getPrice());
        boolean canNext = mSelectedProduct != mProducts.size() - 1;
        boolean canPrev = mSelectedProduct != 0;
        mMinus.setClickable(canPrev);
        mMinus.setEnabled(canPrev);
        mPlus.setClickable(canNext);
        mPlus.setEnabled(canNext);
    }

}
