package com.ixrinor.pro.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.route.RouteSystemInfoFragment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Measures the total CPU load from /proc/stat once a second on a background thread and shows it
 * in the system info grid (RouteSystemInfoFragment.SystemInfoEvent, posted on the main thread).
 * Message MSG_STOP sent to mHandler ends the loop.
 */
public class CpuHelper {

    public static final int MSG_INFO = 1;
    public static final int MSG_STOP = 2;

    private static final String KEY_CPU = "CPU";
    private static final long INTERVAL_MILLIS = 1000;

    private volatile boolean mStopped = false;

    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INFO:
                    MyApplication.postEventBus(new RouteSystemInfoFragment.SystemInfoEvent(KEY_CPU, msg.obj));
                    break;
                case MSG_STOP:
                    mStopped = true;
                    break;
            }
        }
    };

    public CpuHelper(Context context) {
    }

    public Runnable getRunnable() {
        mStopped = false;
        return new Runnable() {
            @Override
            public void run() {
                long[] prev = readCpuTimes();
                while (!mStopped) {
                    try {
                        Thread.sleep(INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long[] cur = readCpuTimes();
                    if (prev != null && cur != null) {
                        long total = cur[0] - prev[0];
                        long idle = cur[1] - prev[1];
                        if (total > 0) {
                            int load = (int) (100 * (total - idle) / total);
                            mHandler.obtainMessage(MSG_INFO, load + "%").sendToTarget();
                        }
                    }
                    prev = cur;
                }
            }
        };
    }

    /**
     * Returns {total jiffies, idle jiffies} from the first line of /proc/stat, or null when it
     * cannot be read.
     */
    private static long[] readCpuTimes() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String line = reader.readLine();
            if (line == null) return null;
            String[] parts = line.trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < parts.length; i++) {
                total += Long.parseLong(parts[i]);
            }
            // idle + iowait
            long idle = Long.parseLong(parts[4]) + (parts.length > 5 ? Long.parseLong(parts[5]) : 0);
            return new long[]{total, idle};
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
