package com.ixrinor.pro.resources;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ixrinor.pro.R;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.activities.DirChoosListenerActivity;
import com.ixrinor.pro.activities.RouteMapActivity;
import com.ixrinor.pro.activities.VideoPlayerActivity;
import com.ixrinor.pro.data.BaseVideo;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.list.VideoListItem;
import com.ixrinor.pro.launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout inflates and every declared activity opens, with the app's resources and theme. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        DirChoosListenerActivity activity = Robolectric.buildActivity(DirChoosListenerActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = activity.getLayoutInflater();
        List<String> failed = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            int id = f.getInt(null);
            if (id == R.layout.main_layout) {
                // Main's own content: its CameraFragment runs only inside Main (everyActivityOpens)
                continue;
            }
            FrameLayout parent = new FrameLayout(activity);
            try {
                inflater.inflate(id, parent, isMerge(activity, id));
            } catch (RuntimeException e) {
                failed.add(f.getName() + ": " + trace(e));
            }
        }
        assertEquals(String.join("\n", failed), 0, failed.size());
    }

    @Test
    public void everyActivityOpens() throws Exception {
        StandIn.server();
        Host host = new Host();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities;
        // the player and the route map are opened on a list of videos, as the video lists do
        VideoSD video = new VideoSD("/sdcard/missing.mp4");
        ArrayList<VideoListItem> items = new ArrayList<>();
        items.add(new VideoListItem(video, null));
        ArrayList<BaseVideo> videos = new ArrayList<>();
        videos.add(video);
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                host.open(new Intent().setClassName(pkg, info.name)
                        .putExtra(VideoPlayerActivity.PARAM_VIDEOS, items).putExtra(RouteMapActivity.PARAM_VIDEOS, videos));
                host.run(200);
            } catch (Exception | Error e) {
                failed.add(info.name + ": " + trace(e));
            }
        }
        assertEquals(String.join("\n", failed), 0, failed.size());
    }

    private static boolean isMerge(Activity activity, int layout) throws Exception {
        XmlResourceParser parser = activity.getResources().getLayout(layout);
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        return "merge".equals(parser.getName());
    }

    private static String trace(Throwable e) {
        StringWriter s = new StringWriter();
        e.printStackTrace(new PrintWriter(s));
        return s.toString();
    }
}
