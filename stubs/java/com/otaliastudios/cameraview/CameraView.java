/*
 * Stand-in for the CameraView library (1.x API) that the app films through. The camera is a device:
 * this one hands the frame processors NV21 frames of a generated moving picture at the preview size.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {

    /** the preview sizes this camera offers, largest first */
    static final List<Size> SUPPORTED_SIZES = Arrays.asList(
            new Size(1920, 1080), new Size(1080, 1920),
            new Size(1280, 720), new Size(720, 1280),
            new Size(640, 480), new Size(480, 640));

    private static final long FRAME_INTERVAL_MS = 100;

    private final List<FrameProcessor> frameProcessors = new CopyOnWriteArrayList<FrameProcessor>();
    private final List<CameraListener> cameraListeners = new CopyOnWriteArrayList<CameraListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SizeSelector previewSizeSelector;
    private Facing facing = Facing.BACK;
    private Audio audio = Audio.ON;
    private Focus focus = Focus.AUTO;
    private WhiteBalance whiteBalance = WhiteBalance.AUTO;
    private boolean playSounds = true;
    private boolean cropOutput = false;
    private volatile Thread previewThread;

    public CameraView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public void setFocus(Focus focus) {
        this.focus = focus;
    }

    public void setWhiteBalance(WhiteBalance whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public void setPlaySounds(boolean playSounds) {
        this.playSounds = playSounds;
    }

    public void setCropOutput(boolean cropOutput) {
        this.cropOutput = cropOutput;
    }

    public void setPreviewSize(SizeSelector selector) {
        previewSizeSelector = selector;
    }

    public void addFrameProcessor(FrameProcessor processor) {
        frameProcessors.add(processor);
    }

    public void clearFrameProcessors() {
        frameProcessors.clear();
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void clearCameraListeners() {
        cameraListeners.clear();
    }

    Size choosePreviewSize() {
        List<Size> sizes = new ArrayList<Size>(SUPPORTED_SIZES);
        if (previewSizeSelector != null) {
            List<Size> selected = previewSizeSelector.select(sizes);
            if (selected != null && !selected.isEmpty()) {
                return selected.get(0);
            }
        }
        return sizes.get(sizes.size() - 1);
    }

    /** opens the camera: listeners hear onCameraOpened, then frames flow until stop() */
    public synchronized void start() {
        if (previewThread != null) {
            return;
        }
        final Size size = choosePreviewSize();
        final CameraOptions options = new CameraOptions(size);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : cameraListeners) {
                    listener.onCameraOpened(options);
                }
            }
        });
        previewThread = new Thread("camera-preview") {
            @Override
            public void run() {
                int index = 0;
                while (previewThread == this) {
                    // the sensor gives landscape frames whatever way the offered size is turned
                    Frame frame = new Frame(picture(Math.max(size.getWidth(), size.getHeight()),
                            Math.min(size.getWidth(), size.getHeight()), index++),
                            System.currentTimeMillis(), ImageFormat.NV21);
                    for (FrameProcessor processor : frameProcessors) {
                        processor.process(frame);
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        previewThread.start();
    }

    /** an NV21 picture: a diagonal luminance gradient that moves with the frame index */
    static byte[] picture(int width, int height, int index) {
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[y * width + x] = (byte) ((x + y + index * 8) & 0xFF);
            }
        }
        Arrays.fill(data, width * height, data.length, (byte) 128);
        return data;
    }

    public synchronized void stop() {
        Thread thread = previewThread;
        if (thread == null) {
            return;
        }
        previewThread = null;
        thread.interrupt();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : cameraListeners) {
                    listener.onCameraClosed();
                }
            }
        });
    }

    public void destroy() {
        stop();
        clearFrameProcessors();
        clearCameraListeners();
    }
}
