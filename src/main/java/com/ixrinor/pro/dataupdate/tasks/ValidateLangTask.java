/*
 * Detects a change of the device language since the last run and, on a change, zeroes the insurer
 * and layer update times so their tasks refetch next time.
 */
package com.ixrinor.pro.dataupdate.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.ixrinor.pro.preferences.LayersPrefs;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;

public class ValidateLangTask implements Runnable {

    private Context mContext;


    public ValidateLangTask(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        if (isLangChangedAndCacheIt()){
            Prefs.setInsureCompaniesUpdateTime(mContext, 0);
            LayersPrefs.putLastLayersInfoUpdateDate(mContext, 0L);
        }
    }

    private boolean isLangChangedAndCacheIt() {
        // Defaults to changed: a null or empty code is always treated as a change and stored.
        boolean langChanged = true;
        String langCode = Utils.getLanguageCode();
        if (!TextUtils.isEmpty(langCode)) {
            if (langCode.equals(Prefs.getLastKnownLang(mContext))) {
                langChanged = false;
            }
        }

        if (langChanged) {
            Prefs.putLastKnownLang(mContext, langCode);
        }

        return langChanged;
    }
}
