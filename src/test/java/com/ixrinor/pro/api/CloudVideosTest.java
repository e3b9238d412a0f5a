package com.ixrinor.pro.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import com.androidquery.AQuery;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.data.apiresponses.StartUploadingResponse;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.VideoSDDAO;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;
import com.ixrinor.pro.videouploader.VideoUploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.CloudHandler;

/** Chunked upload by VideoUploadService, and the cloud list as LoadVideosRequest merges it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class CloudVideosTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final CloudHandler cloud = StandIn.server().getCloud();
    private Host host;
    private VideoSDDAO dao;

    @Before
    public void setUp() throws Exception {
        StandIn.freshProcess();
        Prefs.setUserId(ctx, StandIn.login().getId());
        host = new Host();
        dao = DBHelperFactory.GetHelper(ctx).getVideoSDDAO();
    }

    /** A recorded clip (random bytes, several chunks long) with its row in the local table. */
    private VideoSD clip(int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(ctx.getFilesDir(), "clip" + System.nanoTime() + ".mp4");
        Files.write(file.toPath(), bytes);
        VideoSD sd = new VideoSD(file.getPath());
        dao.create(sd);
        return sd;
    }

    /** "Upload to cloud" on one video, as the video list sends it. */
    private File sync(VideoSD sd) throws Exception {
        ctx.startService(new Intent(ctx, VideoUploadService.class).setAction(VideoUploadService.ACTION_SYNC_VIDEO)
                .putExtra(VideoUploadService.EXTRA_VIDEO_UUID, sd.getGuid()));
        for (int i = 0; i < 150 && (cloud.getUploadedFile(sd.getGuid()) == null || VideoUploadService.isUploading); i++)
            host.run(100);
        File uploaded = cloud.getUploadedFile(sd.getGuid());
        assertNotNull("not uploaded", uploaded);
        return uploaded;
    }

    /** An earlier run left a broken first chunk: the server asks to restart from byte 0 and the app does. */
    @Test
    public void uploadRestartsFromTheByteTheServerNames() throws Exception {
        VideoSD sd = clip(900 * 1000);
        Api api = new Api(new AQuery(ctx));
        api.async = false;
        StartUploadingResponse open = api.uploadInit(sd, "[]", Utils.md5File(sd.getVideo()), null);
        api.uploadChunk(open.getServer(), sd, 0, open.getChunkSize(), new byte[open.getChunkSize()], null);

        File uploaded = sync(sd);

        assertArrayEquals(Files.readAllBytes(new File(sd.getVideo()).toPath()), Files.readAllBytes(uploaded.toPath()));
    }
}
