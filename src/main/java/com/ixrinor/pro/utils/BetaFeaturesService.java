package com.ixrinor.pro.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.AppFeature;
import com.ixrinor.pro.data.BetaFeatures;
import com.ixrinor.pro.preferences.Prefs;

/**
 * Fetches the remote feature flags once (started by Utils.checkRemoteFeatures) and stores them in
 * Prefs: the "banner" feature gives the promo banner shown by widget/BannerView (enabled flag and
 * its params JSON). The check date is stored only after a successful answer, so a failed fetch is
 * retried on the next start. Main stops the service when it leaves.
 */
public class BetaFeaturesService extends Service {

    public static final String FEATURE_BANNER = "banner";

    private Thread mWorker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a fetch is still running is ignored.
        if (mWorker == null || !mWorker.isAlive()) {
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    checkFeatures();
                    stopSelf();
                }
            });
            mWorker.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mWorker != null) {
            mWorker.interrupt();
        }
        super.onDestroy();
    }

    private void checkFeatures() {
        Api api = new Api(new AQuery(this));
        api.async = false;
        BetaFeatures betaFeatures = api.getFeatures(null);
        if (betaFeatures == null || betaFeatures.getFeatures() == null) {
            return;
        }
        for (AppFeature feature : betaFeatures.getFeatures()) {
            if (FEATURE_BANNER.equals(feature.getAlias())) {
                Prefs.putBannerEnabled(this, feature.enabled());
                if (feature.getParams() != null) {
                    Prefs.putBannerData(this, feature.getParams());
                }
            }
        }
        Prefs.putLastRemoteFeaturesCheckDate(this, System.currentTimeMillis());
    }
}
