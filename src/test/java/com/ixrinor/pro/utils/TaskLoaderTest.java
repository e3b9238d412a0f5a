package com.ixrinor.pro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.ixrinor.pro.fragments.asyncloader.AbstractTaskLoader;
import com.ixrinor.pro.fragments.asyncloader.ITaskLoaderListener;
import com.ixrinor.pro.fragments.asyncloader.TaskProgressDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The progress dialog runs its task off the UI thread and hands the result to its listener. */
@RunWith(RobolectricTestRunner.class)
public class TaskLoaderTest {

    private static class SumTask extends AbstractTaskLoader {
        String thread;

        SumTask(Context context) {
            super(context);
        }

        @Override
        public Bundle getArguments() {
            return null;
        }

        @Override
        public void setArguments(Bundle args) {
        }

        @Override
        public Object loadInBackground() {
            thread = Thread.currentThread().getName();
            return 2 + 3;
        }
    }

    private static class Listener implements ITaskLoaderListener {
        final List<Object> heard = new ArrayList<>();

        public void onLoadFinished(Object data) {
            heard.add(data);
        }

        public void onCancelLoad() {
            heard.add("cancelled");
        }
    }

    @Test
    public void resultReachesTheListenerAndTheDialogCloses() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SumTask task = new SumTask(activity);
        Listener listener = new Listener();
        new TaskProgressDialogFragment.Builder(activity, task, "Counting", "sum").setTaskLoaderListener(listener).show();

        for (int i = 0; i < 200 && listener.heard.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, listener.heard.size());
        assertEquals(5, listener.heard.get(0));
        assertTrue(!Looper.getMainLooper().getThread().getName().equals(task.thread));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sum"));
    }

    @Test
    public void cancellingTheDialogTellsTheListener() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Listener listener = new Listener();
        new TaskProgressDialogFragment.Builder(activity, new SumTask(activity) {
            @Override
            public Object loadInBackground() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                return null;
            }
        }, "Waiting", "wait").setCancelable(true).setTaskLoaderListener(listener).show();
        shadowOf(Looper.getMainLooper()).idle();

        ((TaskProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("wait")).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("cancelled", listener.heard.get(0));
    }
}
