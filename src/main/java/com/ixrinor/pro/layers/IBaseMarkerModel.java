/*
 * Minimal marker contract: a latitude, a longitude and a numeric id.
 */
package com.ixrinor.pro.layers;

public interface IBaseMarkerModel {
    double getLat();
    double getLng();
    long getId();
}
