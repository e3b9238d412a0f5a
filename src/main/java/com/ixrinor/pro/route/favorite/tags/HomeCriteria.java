/*
 * Tags a history point with the home label only when its timestamp is on a work day and TimeUtils
 * classes its time of day as EVENING; weekend evenings do not qualify.
 */
package com.ixrinor.pro.route.favorite.tags;

import android.content.Context;

import com.ixrinor.pro.R;
import com.ixrinor.pro.data.HistoryPoint;
import com.ixrinor.pro.utils.TimeUtils;

public class HomeCriteria extends RouteTagCriteria {
    public HomeCriteria(Context context) {
        super(context.getString(R.string.home));
    }

    @Override
    public boolean isValid(HistoryPoint historyPoint) {
        return TimeUtils.isWorkDay(historyPoint.getTimestamp())
                && TimeUtils.getTimeOfDay(historyPoint.getTimestamp()) == TimeUtils.TimeOfDay.EVENING;
    }
}
