/*
 * Checked exception used by the camera lookup and factory classes when a camera cannot be found,
 * initialised or opened.
 */
package com.zalralix.softphone.camera;

public class CameraException extends Exception {

	private static final long serialVersionUID = 1L;

	public CameraException() {
		super();
	}

	public CameraException(String detailMessage) {
		super(detailMessage);
	}

	public CameraException(Throwable throwable) {
		super(throwable);
	}

}
