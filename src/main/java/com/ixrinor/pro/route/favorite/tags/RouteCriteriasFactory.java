/*
 * Builds the set of route tag criteria keyed by their localized tag text, so a caller can look up
 * a criterion by its tag string; getDefaultTag returns the work label.
 */
package com.ixrinor.pro.route.favorite.tags;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RouteCriteriasFactory {
    public static Map<String, RouteTagCriteria> getCriterias(Context context) {
        MyMap map = new MyMap();
        map.put(new WorkCriteria(context));
        map.put(new HomeCriteria(context));
        map.put(new CountryHouseCriteria(context));
        return map;
    }

    public static String getDefaultTag(Context context) {
        return new WorkCriteria(context).getTag();
    }

    /**
     * Keys each criterion by its own getTag value; if two criteria resolve to the same string, the
     * later put replaces the earlier one.
     */
    private static class MyMap extends HashMap<String, RouteTagCriteria> {
        public RouteTagCriteria put(RouteTagCriteria criteria) {
            return super.put(criteria.getTag(), criteria);
        }
    }
}
