package com.ixrinor.pro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.ixrinor.pro.layers.Badge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Badges come from the cars/ assets, else from the drawables of that name, and are kept once loaded. */
@RunWith(RobolectricTestRunner.class)
public class BadgesBitmapPoolTest {

    @Test
    public void badgesLoadFromAssetsOrDrawablesAndStayCached() throws Exception {
        BadgesBitmapPool pool = new BadgesBitmapPool(RuntimeEnvironment.getApplication());
        Badge car = new Badge(Badge.BadgeType.LOCAL, "car_king");
        Bitmap carBitmap = pool.getBitmap(car);
        assertEquals(48, carBitmap.getWidth());
        assertSame(carBitmap, pool.getBitmap(new Badge(Badge.BadgeType.LOCAL, "car_king"), null));

        Bitmap cam = pool.getBitmap(Badge.CommonBadgesCreator.getSpeedCamBadge());
        assertEquals(48, cam.getHeight());
        assertNull(pool.getBitmap(new Badge(Badge.BadgeType.LOCAL, "no_such_badge")));

        // not cached yet: loaded off the UI thread and handed to the callback
        final Bitmap[] loaded = new Bitmap[1];
        assertNull(pool.getBitmap(new Badge(Badge.BadgeType.LOCAL, "car_sos"), new BadgesBitmapPool.BitmapLoadCallback() {
            public void onImageLoaded(Bitmap bitmap) {
                loaded[0] = bitmap;
            }
        }));
        for (int i = 0; i < 200 && loaded[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(48, loaded[0].getWidth());
    }
}
