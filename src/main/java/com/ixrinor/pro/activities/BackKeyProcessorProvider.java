/*
 * Gives access to a BackKeyProcessor from whatever implements it.
 */
package com.ixrinor.pro.activities;

public interface BackKeyProcessorProvider {
    BackKeyProcessor getBackKeyProcessor();
}
