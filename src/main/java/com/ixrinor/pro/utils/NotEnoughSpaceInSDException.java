/*
 * Recorder exception for a full storage volume, always carrying the memory_is_full message
 * resource, with or without a wrapped cause.
 */
package com.ixrinor.pro.utils;

import com.ixrinor.pro.R;
import com.ixrinor.pro.camera.RecorderException;

public class NotEnoughSpaceInSDException extends RecorderException {

	public NotEnoughSpaceInSDException(Throwable e) {
		super(e, R.string.memory_is_full);
	}

	public NotEnoughSpaceInSDException() {
		super(R.string.memory_is_full);
	}

}
