/*
 * Refreshes the stored list of insurance companies at most once a day. It fetches them from the
 * API, near the last known location when one exists, and replaces the local table with the result.
 */
package com.ixrinor.pro.dataupdate.tasks;

import android.content.Context;
import android.location.Location;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.InsureCompanies;
import com.ixrinor.pro.dataupdate.executors.MultiTaskExecutor;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.InsureCompanyDAO;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;

import java.sql.SQLException;

public class InsureCompaniesUpdateTask implements Runnable {

    private final Context mContext;

    public InsureCompaniesUpdateTask(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        // Skips unless more than a day has passed; after a language reset the stored time is 0, so
        // this check always passes.
        if (System.currentTimeMillis() - Prefs.getLastInsureCompaniesUpdateTime(mContext) > MultiTaskExecutor.DAY) {
            Api api = new Api(new AQuery(mContext));
            api.async = false;
            InsureCompanies insureCompanies;
            Location location = Utils.getLastKnownLocation(mContext);
            if (location == null) {
                insureCompanies = api.getInsureCompanies(null);
            } else {
                insureCompanies = api.getInsureCompanies(location.getLatitude(), location.getLongitude(), null);
            }
            // The timestamp is written only after a successful replace, so a null response or an
            // SQL failure leaves it untouched and the next run retries.
            if ((insureCompanies != null) && (insureCompanies.getCompanies() != null)) {
                InsureCompanyDAO dao = DBHelperFactory.GetHelper(mContext).getInsureCompanyDAO();
                try {
                    dao.replace(insureCompanies.getCompanies());
                    Prefs.setInsureCompaniesUpdateTime(mContext, System.currentTimeMillis());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
