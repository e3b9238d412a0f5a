package com.ixrinor.pro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.androidquery.AQuery;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.VideoInfo;
import com.ixrinor.pro.preferences.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** A recording's info, encrypted by Crypt, reaches the cloud readable, as VideoProcessService sends it. */
@RunWith(RobolectricTestRunner.class)
public class CryptTest {

    @Test
    public void encryptedVideoInfoIsReadByTheCloud() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        StandIn.server();
        final Api api = new Api(new AQuery(context));
        api.async = false;
        final String info = new Crypt(context).getEncryptedAndFormattedData(new VideoInfo("guid-1",
                "e80b5017098950fc58aad83c8c14978e", 6, 1500000123456L, new GeoPoint(30.25, 59.5, "guid-1"), 61));
        final JustResponse[] response = new JustResponse[1];
        // the service sends from a pool thread
        Thread sender = new Thread(new Runnable() {
            public void run() {
                Prefs.putToken(context, api.register("crypt@example.com", "secret1", "secret1", null, null).getToken());
                response[0] = api.sendVideoEncryptyedInfo(info);
            }
        });
        sender.start();
        sender.join(20000);

        assertNull(response[0].getError());
        Map<String, Object> got = StandIn.server().getCloud().videoInfos.get(StandIn.server().getCloud().videoInfos.size() - 1);
        assertEquals("guid-1", got.get("uuid"));
        assertEquals("e80b5017098950fc58aad83c8c14978e", got.get("checksum"));
        assertEquals(6, ((Number) got.get("file_size")).intValue());
        assertEquals(1500000123L, ((Number) got.get("ts")).longValue());
        assertEquals("59.5", got.get("lat"));
        assertEquals("30.25", got.get("lng"));
        assertEquals(61, ((Number) got.get("duration")).intValue());
    }
}
