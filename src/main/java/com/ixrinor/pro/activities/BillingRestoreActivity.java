/*
 * Restores unconsumed in-app purchases. When the billing service connects, owned purchases are
 * read, parsed into PurchaseInfo objects with their raw JSON and signatures, and their order ids
 * are sent to the server. The server splits them into known and unknown orders. A worker thread
 * then consumes the known orders, and reports each unknown order to the server before consuming
 * it. The worker finishes with the Storage from the last report. The static die flag, set in
 * onDestroy, makes the worker stop between orders.
 */
package com.ixrinor.pro.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.PurchaseInfo;
import com.ixrinor.pro.data.Storage;
import com.ixrinor.pro.data.apiresponses.CheckEnhacementsResponse;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BillingRestoreActivity extends FragmentActivity {
	public final static String EXTRA_STORAGE = "";
	/**
	 * On success the result Intent carries the last Storage under EXTRA_STORAGE.
	 */
	public final static int CODE_RESTORE = 20001;
	public final static int CODE_SUCCESS = 20002;
	public final static int CODE_FAIL = 20003;
	
	private IInAppBillingService mService;
	private Api mApi;
	private ArrayList<PurchaseInfo> mPurchaseInfos;
	private Thread mProcessorThread;
	/**
	 * Static, so it is shared by all instances; onCreate clears it and onDestroy sets it.
	 */
	private static boolean die = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cleared first, so a previously destroyed instance does not stop the worker of this one.
		die = false;
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.billing);

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		mApi = new Api(new AQuery(this));
	}

    @Override
	protected void onStart() {
		super.onStart();
		
		Statistics.startActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		Statistics.stopActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Set before the interrupt, so the worker returns at its next check between orders.
		die = true;
		
		if (mProcessorThread != null) {
			mProcessorThread.interrupt();
		}

		if (mService != null){
			unbindService(mServiceConn);
		}
		
		super.onDestroy();
	}

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);

			try {
				// A null continuation token requests the first page of purchases, and no further
				// pages are requested.
				Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> dataSignatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					// With nothing owned, the screen finishes with a toast and no result code.
					if (ownedSkus == null || ownedSkus.isEmpty()) {
						Toast.makeText(getApplicationContext(), R.string.no_uncomsumed_purchases, Toast.LENGTH_LONG).show();
						finish();
						return;
					}

					mPurchaseInfos = new ArrayList<PurchaseInfo>(ownedSkus.size());
					ObjectMapper om = Utils.createObjectMapper();
					int count = ownedSkus != null ? ownedSkus.size() : 0;
					ArrayList<String> orders = new ArrayList<String>(count);
					if (ownedSkus != null) {
						for (int i = 0; i < ownedSkus.size(); ++i) {
							String json = ownedSkus.get(i);
							try {
								// The raw purchase JSON is kept so an unknown order can later be
								// sent to the server unchanged.
								String ext = new String(json);
								PurchaseInfo pi = om.readValue(json, PurchaseInfo.class);
								pi.setSourceJson(ext);
								// Signatures are paired by index; a missing entry leaves the
								// signature unset.
								if (dataSignatureList != null && dataSignatureList.size() > i) {
									pi.setSignature(dataSignatureList.get(i));
								}
								mPurchaseInfos.add(pi);
								orders.add(pi.getOrderId());
							} catch (IOException e) {}
						}

						try {
							if (!orders.isEmpty()) {
								// The collected order ids are sent to the server as one JSON array
								// string.
								mApi.checkEnhancements("google_play", om.writeValueAsString(orders),
										new AjaxCallback<CheckEnhacementsResponse>() {
											@Override
											public void callback(String url, CheckEnhacementsResponse object, AjaxStatus status) {
												if(object == null || Api.handleErrorWithToast(BillingRestoreActivity.this, status, object.getError())){
													setResult(CODE_FAIL);
													finish();
												}else{										
													// The worker gets its own thread because its Api
													// calls and consume calls block.
													mProcessorThread = new Thread(new PurchaseProcessorThread(object.getKnown(), object.getUnknown(), mPurchaseInfos, BillingRestoreActivity.this));
													mProcessorThread.start();
												}
											}
										});
							} else {
								// Reached when every purchase failed to parse, leaving no order
								// ids.
								setResult(CODE_FAIL);
								finish();									
							}
						} catch (IOException e) {
							Toast.makeText(getApplicationContext(), R.string.purchase_restore_error, Toast.LENGTH_LONG).show();
							setResult(CODE_FAIL);
							finish();									
						}
					}						
				} 
			} catch (RemoteException e) {
				Toast.makeText(getApplicationContext(), R.string.purchase_restore_error, Toast.LENGTH_LONG).show();
				setResult(CODE_FAIL);
				finish();
			}
		}
	};

	/**
	 * A Runnable run on mProcessorThread. Its Api is synchronous, so each server call finishes
	 * before the next order is processed.
	 */
	class PurchaseProcessorThread implements Runnable {
		private List<String> knownOrderIds;
		private List<String> unknownOrderIds;
		private List<PurchaseInfo> infos;
		private Api api;

		PurchaseProcessorThread(List<String> knownOrderIds, List<String> unknownOrderIds,
								List<PurchaseInfo> purchases, Context context) {
			this.knownOrderIds = knownOrderIds;
			this.unknownOrderIds = unknownOrderIds;
			this.infos = purchases;
			this.api = new Api(new AQuery(context));
			this.api.async = false;
		}

		@Override
		public void run() {
			try {
				// Known orders are only consumed, and they are processed before the unknown ones.
				for(String orderId : knownOrderIds) {
					if(die)
						return;
					consume(orderId, false);
				}

				Storage lastStorage = null;
				for(String orderId : unknownOrderIds) {
					if(die)
						return;
					lastStorage = consume(orderId, true);
				}

				// lastStorage stays null when there are no unknown orders.
				success(lastStorage);
			} catch (Exception e) {
				// Any exception aborts the remaining orders and reports failure on the UI thread.
				fail();
			}
		}

		private void success(final Storage storage) {
			// Finishing and showing the toast must happen on the UI thread, so both are posted
			// there from the worker.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.all_purchase_restored, Toast.LENGTH_LONG).show();

					final Intent purchaseRequest = new Intent();
					purchaseRequest.putExtra(EXTRA_STORAGE, storage);
					setResult(CODE_SUCCESS, purchaseRequest);
					finish();
				}
			});
		}

		private void fail() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.purchase_restore_error, Toast.LENGTH_LONG).show();
					setResult(CODE_FAIL);
					finish();									
				}
			});
		}

		/**
		 * Finds the first PurchaseInfo with the given order id; if none matches, info stays null
		 * and the exception that follows is caught in run as a failure.
		 */
		private Storage consume(String orderId, boolean unknown) throws JSONException, RemoteException {
			PurchaseInfo info = null;
			for(PurchaseInfo purchaseInfo : infos){
				if(orderId.equals(purchaseInfo.getOrderId())){
					info = purchaseInfo;
					break;
				}
			}

			Storage storage = null;
			// Only unknown orders are reported to the server, synchronously, and the returned
			// Storage is passed back to run.
			if(unknown)
				storage = api.purchased(-666, "google_play", info.getSourceJson(),info.getSignature(), null);

			// Consuming is skipped when the service has disconnected.
			if(mService != null)
				mService.consumePurchase(3, getPackageName(), info.getPurchaseToken());

			return storage;
		}
	}
}
