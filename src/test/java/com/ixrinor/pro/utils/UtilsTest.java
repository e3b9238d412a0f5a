package com.ixrinor.pro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.ixrinor.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** What Utils and CircledList compute: durations, distances, card numbers, routes, file digests. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void durationsAndDistancesAreFormatted() {
        assertEquals("0:59", Utils.timeToString(59, context));
        assertEquals("59:59", Utils.timeToString(3599, context));
        assertEquals("1:02:05", Utils.timeToString(3725, context));

        assertEquals("59 " + context.getString(R.string.mins), Utils.formatDeltaTime(59 * 60000L + 59000, context));
        assertEquals("1:01", Utils.formatDeltaTime(61 * 60000L, context));

        assertEquals("999 m", Utils.getFormattedDistance(999.9f, context));
        assertEquals("12.3 " + context.getString(R.string.km), Utils.getFormattedDistance(12345f, context));
    }

    @Test
    public void cardNumbersPassTheLuhnCheck() {
        assertTrue(Utils.isValidCard("4111111111111111"));
        assertFalse(Utils.isValidCard("4111111111111112"));
        assertFalse(Utils.isValidCard("411111111111111"));
        assertTrue(Utils.isValidPhone("79001234567"));
        assertFalse(Utils.isValidPhone("89001234567"));
    }

    @Test
    public void encodedRouteIsDecoded() {
        List<Location> route = Utils.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@", 1e5);
        assertEquals(3, route.size());
        assertEquals(38.5, route.get(0).getLatitude(), 1e-9);
        assertEquals(-120.2, route.get(0).getLongitude(), 1e-9);
        assertEquals(43.252, route.get(2).getLatitude(), 1e-9);
        assertEquals(-126.453, route.get(2).getLongitude(), 1e-9);
    }

    @Test
    public void fileDigestAndChunks() throws Exception {
        File file = File.createTempFile("chunk", ".bin");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("abcdef".getBytes("US-ASCII"));
        out.close();

        assertEquals("e80b5017098950fc58aad83c8c14978e", Utils.md5(file));
        assertNull(Utils.md5File(file.getPath() + ".missing"));
        assertArrayEquals("bc".getBytes("US-ASCII"), Utils.readBytes(file, 1, 2));
        assertArrayEquals("ef".getBytes("US-ASCII"), Utils.readBytes(file, 4, 10));
        assertEquals(0, Utils.readBytes(file, 6, 10).length);
    }

    @Test
    public void circledListWrapsAround() {
        CircledList<String> colors = new CircledList<String>();
        colors.add("red");
        colors.add("green");
        colors.add("blue");
        assertEquals("red", colors.get(3));
        assertEquals("green", colors.get(7));
    }
}
