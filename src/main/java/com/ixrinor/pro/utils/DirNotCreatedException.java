package com.ixrinor.pro.utils;

import com.ixrinor.pro.R;
import com.ixrinor.pro.camera.RecorderException;

/**
 * Recorder failure raised when the storage directory cannot be created; shown to the user with
 * the error_dir_not_created string (CameraFragment opens the directory chooser for it).
 */
public class DirNotCreatedException extends RecorderException {

	public DirNotCreatedException(Throwable e) {
		super(e, R.string.error_dir_not_created);
	}

	public DirNotCreatedException() {
		super(R.string.error_dir_not_created);
	}

}
