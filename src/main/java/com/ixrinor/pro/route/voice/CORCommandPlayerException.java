package com.ixrinor.pro.route.voice;

/**
 * Checked exception whose text lives in its own field: super() gets no message, so getMessage
 * returns null and callers must use getError.
 */
public class CORCommandPlayerException extends Exception {
	private static final long serialVersionUID = 8413902962574061832L;
	private final String error;

	public CORCommandPlayerException(String error) {
		super();
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
