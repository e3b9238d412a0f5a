/*
 * Stand-in for the CameraView library (1.x API) that the app films through. The camera is a device:
 * this one hands the frame processors NV21 frames of a generated moving picture at the preview size.
 */
package com.otaliastudios.cameraview;

public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
