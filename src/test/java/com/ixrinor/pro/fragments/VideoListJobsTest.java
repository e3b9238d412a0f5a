package com.ixrinor.pro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrinor.pro.R;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.list.HeaderListItem;
import com.ixrinor.pro.list.ListItem;
import com.ixrinor.pro.list.VideoListItem;
import com.ixrinor.pro.preferences.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The cloud storage tab: local and cloud clips in one list under date headers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class VideoListJobsTest {

    private Host host;

    @After
    public void leave() throws Exception {
        VideoSeed.leave(host);
    }

    /** The rows of the list, as "H:date" for headers and "L", "C" or "LC" for clips. */
    static List<String> rows(Host host) {
        ListAdapter adapter = ((ListView) host.view("screen_content")).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof HeaderListItem)
                rows.add("H:" + ((HeaderListItem) item).getTitle());
            else if (item instanceof VideoListItem)
                rows.add((((VideoListItem) item).hasLocalCopy() ? "L" : "")
                        + (((VideoListItem) item).hasCloudCopy() ? "C" : ""));
        }
        return rows;
    }

    @Test
    public void listMergesLocalAndCloudUnderDateHeaders() throws Exception {
        VideoSeed.login();
        VideoSeed.toCloud(VideoSeed.clip(3000, 0, 2), false);
        VideoSD both = VideoSeed.clip(2000, 0, 2);
        VideoSeed.toCloud(both, true);
        String today = both.getDate();
        String yesterday = VideoSeed.clip(1000, 1, 3).getDate();
        host = VideoSeed.openList();
        assertEquals("[H:" + today + ", C, LC, H:" + yesterday + ", L]", rows(host).toString());
    }

    @Test
    public void pagingLoadsTheNextTwentyUnderOneHeader() throws Exception {
        VideoSeed.login();
        for (int i = 0; i < 21; i++)
            VideoSeed.toCloud(VideoSeed.clip(100 + i, 0, 0), false);
        host = VideoSeed.openList();
        ListView list = (ListView) host.view("screen_content");
        list.setSelection(list.getAdapter().getCount() - 1);
        host.run(1500);
        List<String> rows = rows(host);
        assertEquals(rows.toString(), 22, rows.size());
        assertEquals(1, Collections.frequency(rows, rows.get(0)));
    }

    @Test
    public void protectLocksCloudAndLocalCopies() throws Exception {
        VideoSeed.login();
        VideoSD both = VideoSeed.clip(2000, 0, 2);
        VideoSeed.toCloud(both, true);
        host = VideoSeed.openList();
        host.tap("video_item_front");
        host.tap("checkBox_protect_video");
        host.run(1500);

        assertTrue(VideoSeed.cloudVideos().get(0).isProtected());
        assertTrue(VideoSeed.dao().queryforGuid(both.getGuid()).isProtected());
        assertFalse(host.view("video_trash").isEnabled());
    }

    @Test
    public void trashDeletesOneClipThenADayButNotItsLockedClip() throws Exception {
        VideoSeed.login();
        VideoSD locked = VideoSeed.clip(1000, 1, 0);
        locked.setIsProtected(true);
        VideoSeed.dao().update(locked);
        VideoSD local = VideoSeed.clip(1100, 1, 0);
        VideoSeed.toCloud(VideoSeed.clip(1200, 1, 0), false);
        VideoSD today = VideoSeed.clip(1300, 0, 0);
        host = VideoSeed.openList();

        host.tap("video_item_front");
        host.tap("video_trash");
        host.run(500);
        assertEquals("[H:" + locked.getDate() + ", L, L, C]", rows(host).toString());
        assertFalse(new File(today.getVideo()).exists());
        assertNull(VideoSeed.dao().queryforGuid(today.getGuid()));

        host.tap("trash");
        host.tap(VideoSeed.app().getString(R.string.yes));
        host.run(1500);
        assertEquals("[H:" + locked.getDate() + ", L]", rows(host).toString());
        assertFalse(new File(local.getVideo()).exists());
        assertTrue(new File(locked.getVideo()).exists());
        assertTrue(VideoSeed.cloudVideos().isEmpty());
    }

    @Test
    public void trashOnAClipInBothPlacesAsksWhichCopyAndKeepsTheOther() throws Exception {
        VideoSeed.login();
        VideoSD both = VideoSeed.clip(2000, 0, 0);
        VideoSeed.toCloud(both, true);
        host = VideoSeed.openList();
        host.tap("video_item_front");
        host.tap("video_trash");
        host.tap(VideoSeed.app().getString(R.string.cloud_video));
        host.run(1500);

        assertEquals("[H:" + both.getDate() + ", L]", rows(host).toString());
        assertTrue(VideoSeed.cloudVideos().isEmpty());
        assertFalse(VideoSeed.dao().queryforGuid(both.getGuid()).isSynced());
        assertTrue(new File(both.getVideo()).exists());
    }

    @Test
    public void shareSendsTheFileOrThePublicLink() throws Exception {
        VideoSeed.login();
        VideoSD both = VideoSeed.clip(2000, 0, 2);
        VideoSeed.toCloud(both, true);
        host = VideoSeed.openList();
        host.tap("video_item_front");
        host.tap("video_share");
        host.tap(VideoSeed.app().getString(R.string.share_local));
        host.run(300);
        Intent file = host.left().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", file.getType());
        assertEquals(Uri.fromFile(new File(both.getVideo())), file.getParcelableExtra(Intent.EXTRA_STREAM));

        host.tap("video_item_front");
        host.tap("video_share");
        host.tap(VideoSeed.app().getString(R.string.share_cloud));
        host.run(1500);
        Intent link = host.left().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT), link.getStringExtra(Intent.EXTRA_TEXT).endsWith("/p/" + both.getGuid()));
    }
}
