/*
 * Checked exception that only carries a message; it adds no fields or behavior.
 */
package com.ixrinor.pro.route;

public class GeocoderIsntPresentException extends Exception {
    public GeocoderIsntPresentException(String message) {
        super(message);
    }
}
