/*
 * Street name provider that never has a name: getCurrentStreetName returns null and the other
 * three methods do nothing.
 */
package com.ixrinor.pro.route;

public class FakeStreetNameProviderImpl implements IStreetNameProvider {


    @Override
    public String getCurrentStreetName() {
        return null;
    }

    @Override
    public void update() {

    }

    @Override
    public void recalculate() {

    }

    @Override
    public void reset() {

    }
}
