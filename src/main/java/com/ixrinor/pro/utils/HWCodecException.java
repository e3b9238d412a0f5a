/*
 * Recorder exception for hardware codec failures, always carrying the recording_error string
 * resource, with or without a wrapped cause.
 */
package com.ixrinor.pro.utils;

import com.ixrinor.pro.R;
import com.ixrinor.pro.camera.RecorderException;

public class HWCodecException extends RecorderException {

	public HWCodecException(Throwable e) {
		super(e, R.string.recording_error);
	}

	public HWCodecException() {
		super(R.string.recording_error);
	}

}
