package com.ixrinor.pro.utils;

import java.util.ArrayList;

/**
 * A list whose get() wraps around: index size() is element 0 again, so a few colours serve any
 * number of items.
 */
public class CircledList<T> extends ArrayList<T> {

    @Override
    public T get(int index) {
        return super.get(index % size());
    }
}
