package com.ixrinor.pro.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Utils' card check, which the CAM exchange's card payout rests on; the exchange itself is for
 * pro users only, and no job test is one.
 */
public class UtilsTest {

    @Test
    public void cardNumbersPassTheLuhnCheck() {
        assertTrue(Utils.isValidCard("4111111111111111"));
        assertFalse(Utils.isValidCard("4111111111111112"));
        assertFalse(Utils.isValidCard("411111111111111"));
    }
}
