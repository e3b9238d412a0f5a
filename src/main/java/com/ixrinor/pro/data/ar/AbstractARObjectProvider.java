/*
 * Base for objects that supply an ARObject, with a distance field that starts at the UNSET_VALUE
 * sentinel and a comparator that orders providers by the distance of their ARObject, farthest
 * first.
 */
package com.ixrinor.pro.data.ar;

import com.ixrinor.pro.layers.ARObject;
import com.ixrinor.pro.layers.IARObjectProvider;

import java.util.Comparator;

public abstract class AbstractARObjectProvider implements IARObjectProvider {
    public final static float UNSET_VALUE = -1;

    protected float distance = UNSET_VALUE;

    @Override
    abstract public ARObject getARObject();

    public static class ARComparator implements Comparator<IARObjectProvider> {
        @Override
        public int compare(IARObjectProvider lhs, IARObjectProvider rhs) {
            // Returns -1 when lhs is farther, so a sort puts larger distances first: providers at
            // distances 5 and 10 come out as 10, then 5.
            return (lhs.getARObject().getDistance() > rhs.getARObject().getDistance()) ? -1 : (lhs.getARObject().getDistance() < rhs.getARObject().getDistance()) ? 1 : 0;
        }
    }
}
