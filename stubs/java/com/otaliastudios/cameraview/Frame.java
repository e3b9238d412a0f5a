/*
 * Stand-in for the CameraView library (1.x API) that the app films through. The camera is a device:
 * this one hands the frame processors NV21 frames of a generated moving picture at the preview size.
 */
package com.otaliastudios.cameraview;

public class Frame {

    private final byte[] data;
    private final long time;
    private final int format;

    Frame(byte[] data, long time, int format) {
        this.data = data;
        this.time = time;
        this.format = format;
    }

    public byte[] getData() {
        return data;
    }

    public long getTime() {
        return time;
    }

    public int getFormat() {
        return format;
    }
}
