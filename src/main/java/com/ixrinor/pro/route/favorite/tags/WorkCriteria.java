/*
 * Tags a history point with the work label only when its timestamp is on a work day and TimeUtils
 * classes its time of day as MORNING.
 */
package com.ixrinor.pro.route.favorite.tags;

import android.content.Context;

import com.ixrinor.pro.R;
import com.ixrinor.pro.data.HistoryPoint;
import com.ixrinor.pro.utils.TimeUtils;

public class WorkCriteria extends RouteTagCriteria {
    public WorkCriteria(Context context) {
        super(context.getString(R.string.work));
    }

    @Override
    public boolean isValid(HistoryPoint point) {
        return TimeUtils.isWorkDay(point.getTimestamp())
                && TimeUtils.getTimeOfDay(point.getTimestamp()) == TimeUtils.TimeOfDay.MORNING;
    }
}
