/*
 * Base for route tag criteria: holds a localized tag string and leaves isValid to subclasses to
 * decide whether a history point earns the tag.
 */
package com.ixrinor.pro.route.favorite.tags;

import com.ixrinor.pro.data.HistoryPoint;

public abstract class RouteTagCriteria {
    private String tag;

    public RouteTagCriteria(String tag) {
        this.tag = tag;
    }

    /**
     * Two criteria are equal only if they are the exact same runtime class and have equal tags,
     * with null tags equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouteTagCriteria that = (RouteTagCriteria) o;

        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return tag != null ? tag.hashCode() : 0;
    }

    public String getTag() {
        return tag;
    }

    public abstract boolean isValid(HistoryPoint HistoryPoint);
}
