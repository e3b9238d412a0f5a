/*
 * Stand-in for the CameraView library (1.x API) that the app films through. The camera is a device:
 * this one hands the frame processors NV21 frames of a generated moving picture at the preview size.
 */
package com.otaliastudios.cameraview;

import java.util.List;

public interface SizeSelector {
    List<Size> select(List<Size> source);
}
