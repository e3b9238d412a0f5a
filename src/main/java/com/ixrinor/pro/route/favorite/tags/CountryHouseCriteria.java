/*
 * Tags a history point with the country-house label whenever TimeUtils.isWorkDay is false for its
 * timestamp, whatever the time of day.
 */
package com.ixrinor.pro.route.favorite.tags;

import android.content.Context;

import com.ixrinor.pro.R;
import com.ixrinor.pro.data.HistoryPoint;
import com.ixrinor.pro.utils.TimeUtils;

public class CountryHouseCriteria extends RouteTagCriteria {
    public CountryHouseCriteria(Context context) {
        super(context.getString(R.string.country_house));
    }

    @Override
    public boolean isValid(HistoryPoint historyPoint) {
        return !TimeUtils.isWorkDay(historyPoint.getTimestamp());
    }
}
