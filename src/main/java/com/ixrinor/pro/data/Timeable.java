/*
 * Contract for objects that expose a long timestamp.
 */
package com.ixrinor.pro.data;

public interface Timeable {
    long getTimestamp();
}
