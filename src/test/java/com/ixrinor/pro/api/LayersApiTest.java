package com.ixrinor.pro.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.dataupdate.tasks.LayerUpdateTask;
import com.ixrinor.pro.dataupdate.tasks.SpeedCamsDBLoadTask;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.layers.AngleCalculator;
import com.ixrinor.pro.layers.IARObjectProvider;
import com.ixrinor.pro.layers.LayerModel;
import com.ixrinor.pro.layers.LayersDAO;
import com.ixrinor.pro.layers.MarkersLoader;
import com.ixrinor.pro.preferences.LayersPrefs;
import com.ixrinor.pro.utils.IRouteInformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** The AR layer catalogue, the markers around me and the speed-cam database, from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LayersApiTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private LayersDAO layers() throws Exception {
        StandIn.server();
        new LayerUpdateTask(ctx, true).run();
        return DBHelperFactory.GetHelper(ctx).getLayersDAO();
    }

    /** A selected layer gets the markers within its radius around the fix. */
    @Test
    public void selectedLayerLoadsMarkersInItsRadius() throws Exception {
        LayersDAO dao = layers();
        for (LayerModel layer : dao.getAllLayers())
            if (layer.getAlias().equals("fuel")) {
                layer.setSelected(true);
                dao.updateLayer(layer);
            }
        final Location here = new Location("gps");
        here.setLatitude(59.935);
        here.setLongitude(30.327);
        MarkersLoader loader = new MarkersLoader(ctx, new IRouteInformer() {
            @Override
            public Location getLastFixedLocation() {
                return here;
            }

            @Override
            public int getRouteLeftDistance() {
                return 0;
            }
        }, null, new AngleCalculator());
        for (int i = 0; i < 50 && !loader.isLayersEnabled(); i++)
            Thread.sleep(100);

        loader.processLocationUpdate(here);

        LayerModel fuel = null;
        for (LayerModel layer : loader.getLayers())
            if (layer.getAlias().equals("fuel"))
                fuel = layer;
        assertNotNull(fuel);
        assertFalse(fuel.getMarkers().isEmpty());
        for (IARObjectProvider marker : fuel.getMarkers())
            assertTrue(marker.getARObject().getDistance() <= fuel.getRadius() * 1000 + 1);
    }

    /** On Wi-Fi the speed-cam layer's database is downloaded in place of the bundled one. */
    @Test
    public void speedCamsDatabaseIsDownloaded() throws Exception {
        LayerModel speedCams = layers().getSpeedCamLayer();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        new SpeedCamsDBLoadTask(false, ctx).run();

        File served = new File("src/main/assets/speed_cams.sqlite");
        assertArrayEquals(Files.readAllBytes(served.toPath()),
                Files.readAllBytes(ctx.getDatabasePath("speed_cams.sqlite").toPath()));
        assertEquals(speedCams.getUpdatedMillis(), LayersPrefs.getLastSpeedcamsDbUpdatedDate(ctx));
    }
}
