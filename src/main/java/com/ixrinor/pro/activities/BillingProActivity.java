/*
 * Lets the user buy one in-app product through the Play billing service, shown as a dialog-style
 * screen. Binding to the service starts a background request for product ids from the app's
 * server. Those ids are looked up in the billing service, matched back to server ids and sorted,
 * and one fixed product is then selected and its price shown. Pressing OK launches the purchase
 * flow, whose result is reported to the server before the purchase is consumed. mProducts and
 * mSelectedProduct, set when loading succeeds, are read by both the click handler and the result
 * handler.
 */
package com.ixrinor.pro.activities;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.InAppAccoutProProduct;
import com.ixrinor.pro.data.InAppDescription;
import com.ixrinor.pro.data.Storage;
import com.ixrinor.pro.data.apiresponses.ProductAccountProIdsResponse;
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

public class BillingProActivity extends FragmentActivity {
	public static final int CODE_PURCHASE = 50001;
	/**
	 * CODE_SUCCESS and CODE_FAIL are the result codes this activity sets before finishing, so the
	 * caller compares against these values.
	 */
	public static final int CODE_SUCCESS = 50002;
	public static final int CODE_FAIL = 50003;
	
	/**
	 * Started in onStart and stopped in onStop; it runs LoadProductRequest off the main thread and
	 * delivers the result to mProductRequestListener.
	 */
	private SpiceManager spiceManager = new SpiceManager(UncachedSpiceService.class);
	private ProductRequestListener mProductRequestListener = new ProductRequestListener();
	private IInAppBillingService mService;
	private Api mApi;
	/**
	 * Product descriptions from the billing service, sorted, each carrying the server id copied
	 * from the server's product list.
	 */
	private List<InAppDescription> mProducts;
	/**
	 * Index into mProducts of the product that is shown and bought.
	 */
	private int mSelectedProduct;
	private ProgressBar mProgress;
	private View mBillingContent;
	private TextView mCost;

	@Override
	protected void onStart() {
		// The manager must be started before onServiceConnected can execute the product request on
		// it.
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

	@TargetApi(11)
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the window open on outside touches, so the screen ends only through its buttons or
		// a purchase result.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.billing_pro_version);
		
		getIntent();

		// The billing service is bound by action plus an explicit package; product loading begins
		// in onServiceConnected, not here.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		AQuery aq = new AQuery(this);

		mApi = new Api(aq);
		mProgress = aq.id(R.id.billing_progressBar).getProgressBar();
		mBillingContent = aq.id(R.id.billing_content).getView();

		final BillingProActivity activity = this;
		aq.id(R.id.billing_ok).clicked((v) -> {
						try {
							// Billing API version 3 with type "inapp"; a random UUID is passed as
							// the developer payload, so each request carries a new value.
							Bundle buyIntentBundle = mService.getBuyIntent(
									3,
									getPackageName(),
									mProducts.get(mSelectedProduct).getProductId(),
									"inapp",
									UUID.randomUUID().toString());
							int resp = buyIntentBundle.getInt("RESPONSE_CODE");
							// Response code 7 is treated as failure: the consume-error toast is
							// shown and the screen finishes with CODE_FAIL.
							if(resp == 7){
								Toast.makeText(activity, R.string.error_consume, Toast.LENGTH_LONG).show();
								setResult(CODE_FAIL);
								finish();
							}else{
								// Request code 1001 must match the check in onActivityResult,
								// which receives the purchase result.
								startIntentSenderForResult(
										((PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(),
										1001,
										new Intent(),
										Integer.valueOf(0),
										Integer.valueOf(0),
										Integer.valueOf(0));
							}
						} catch (Throwable e) {
							// Any failure here is only printed, and the dialog stays open.
							e.printStackTrace();
						}
					});

		aq.id(R.id.billing_cancel).clicked((v) -> finish());

		mCost = aq.id(R.id.billing_cost).getTextView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding happens only while connected, because onServiceDisconnected clears mService.
		if (mService != null){
			unbindService(mServiceConn);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the purchase flow launched with request code 1001 is handled.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Success requires both RESULT_OK and non-empty purchase JSON; anything else finishes
			// with CODE_FAIL.
			if (resultCode == RESULT_OK && !TextUtils.isEmpty(purchaseData)) {
				// The content is hidden and the progress bar shown while the server call runs.
				mBillingContent.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);

				final InAppDescription inAppDescription = mProducts.get(mSelectedProduct);

				try {
					JSONObject jo = new JSONObject(purchaseData);
					// The purchase token is read now because the callback needs it to consume the
					// purchase.
					final String token = jo.getString("purchaseToken");
					// The server receives the internal product id set in onRequestSuccess, the
					// store name, the raw purchase JSON and its signature.
					mApi.purchased(inAppDescription.getId(), "google_play", purchaseData, dataSignature, new AjaxCallback<Storage>() {
                        @Override
                        public void callback(String url, Storage object, AjaxStatus status) {
                            // handleErrorWithToast returns true when the status or the error
                            // reports a failure, and the screen then finishes with CODE_FAIL.
                            if(Api.handleErrorWithToast(BillingProActivity.this, status, object.getError())){
                                setResult(CODE_FAIL);
                                finish();
                            }else {
                                try {
                                    // The purchase is consumed only after the server accepted it,
                                    // which lets the same product be bought again.
                                    mService.consumePurchase(3, getPackageName(), token);
                                } catch (RemoteException e) {
                                    setResult(CODE_FAIL);
                                    finish();
                                }
                                final Intent purchaseRequest = new Intent();
                                setResult(CODE_SUCCESS, purchaseRequest);
                                finish();
                            }
                        }
                    });

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				setResult(CODE_FAIL);
				finish();				
			}
		}
	}

	/**
	 * Connecting stores the service stub; products are requested only while mProducts is null, so
	 * a reconnect after a successful load does not fetch them again.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			if(mProducts == null){
				spiceManager.execute(new LoadProductRequest(BillingProActivity.this), mProductRequestListener);
			}
		}
	};

	final class ProductRequestListener implements RequestListener<ProductAccountProIdsResponse> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onRequestSuccess(final ProductAccountProIdsResponse response) {
			// A null response or a server error stops here and leaves the progress bar showing.
			if (response == null || Api.handleErrorWithToast(BillingProActivity.this, null, response.getError()))
				return;

			final List<InAppAccoutProProduct> products = response.getProducts();
			ArrayList<String> productIds = new ArrayList<String>(products.size());

			for(InAppAccoutProProduct product : products){
				productIds.add(product.getProductId());
			}

			try {
				// Runs the synchronous billing lookup; the returned list may be shorter than
				// productIds.
				mProducts = getProductDetails(productIds);
				mSelectedProduct = 0;
				// Copies each server id onto the matching description; the first product with an
				// equal store id wins, and unmatched descriptions keep their default id.
				for(InAppDescription desc : mProducts){
					for(InAppAccoutProProduct product : products){
						if(product.getProductId().equals(desc.getProductId())) {
							desc.setId(product.getId());
							break;
						}
					}
				}
				// The order comes from InAppDescription's own comparison.
				Collections.sort(mProducts);
				boolean chooseSucesed = false;
				int i = 0;
				// i tracks the position in the sorted list; for example, with sorted ids [A,
				// fixed, B] the match sets mSelectedProduct to 1.
				for(InAppDescription desc : mProducts){
					if(desc.getProductId().equals("com.camonroad.pro")){
						chooseSucesed = true;
						mSelectedProduct = i;
						break;
					}
					i++;
				}

				// If the fixed product id is missing from the billing results, the screen finishes
				// with CODE_FAIL.
				if(!chooseSucesed){
					setResult(CODE_FAIL);
					finish();				
				}else
					updateProductInfo();

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the billing service for details in batches and parses each returned JSON string into an
	 * InAppDescription. A batch with a non-zero response, or an entry that fails to parse, is
	 * dropped without error.
	 */
	private List<InAppDescription> getProductDetails(ArrayList<String> idList) throws RemoteException {
		Bundle querySkus = new Bundle();
		int step = 20; // query at most 20 ids per request
		ArrayList<String> rli = new ArrayList<String>(idList.size());
		for (int i = 0; i < idList.size(); i += step) {
			ArrayList<String> mli = new ArrayList<String>();
			// With 45 ids the batches are [0,20), [20,40) and [40,45).
			int end = i + step < idList.size() ? i + step : idList.size();
			mli.addAll(idList.subList(i, end));
			// The same Bundle is reused for every batch, and this key is overwritten with the
			// current slice each time.
			querySkus.putStringArrayList("ITEM_ID_LIST", mli);
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				rli.addAll(skuDetails.getStringArrayList("DETAILS_LIST"));
			}
		}

		ObjectMapper om = Utils.createObjectMapper();
		ArrayList<InAppDescription> desc = new ArrayList<InAppDescription>(rli.size());
		for (String json : rli) {
			try {
				InAppDescription d = om.readValue(json, InAppDescription.class);
				desc.add(d);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return desc;
	}

	private void updateProductInfo() {
		mProgress.setVisibility(View.GONE);
		mBillingContent.setVisibility(View.VISIBLE);

		final InAppDescription product = mProducts.get(mSelectedProduct);
		// The price string is shown exactly as the billing service formatted it.
		mCost.setText(product.getPrice());
	}

	/**
	 * The class is static, so it holds no reference to the activity. It builds its own Api with
	 * async set to false, so the server call blocks on the spice worker thread and returns the
	 * response directly.
	 */
	private static class LoadProductRequest extends SpiceRequest<ProductAccountProIdsResponse> {
		private Api mApi;
		private String mStore;

		public LoadProductRequest(Context context) {
			super(ProductAccountProIdsResponse.class);
			this.mApi = new Api(new AQuery(context));
			this.mApi.async = false;

			mStore = "google_play";
		}

		@Override
		public ProductAccountProIdsResponse loadDataFromNetwork() throws Exception {
			return mApi.getProductAccountProIds(mStore);
		}
	}
	
}
