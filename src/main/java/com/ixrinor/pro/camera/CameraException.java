/*
 * An IOException subtype for camera failures, with message, empty and cause constructors like
 * IOException's.
 */
package com.ixrinor.pro.camera;

import java.io.IOException;

public class CameraException extends IOException {
    public CameraException(String message) {
        super(message);
    }

    public CameraException(){
        super();
    }

    public CameraException(Exception e){
        super(e);
    }
}
