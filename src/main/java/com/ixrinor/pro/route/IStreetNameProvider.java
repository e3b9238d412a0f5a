/*
 * Contract for a source of the current street name that callers can refresh, recompute and clear.
 */
package com.ixrinor.pro.route;

public interface IStreetNameProvider {
    String getCurrentStreetName();

    void update();

    void recalculate();

    void reset();
}
