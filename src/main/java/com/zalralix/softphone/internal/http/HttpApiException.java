package com.zalralix.softphone.internal.http;

/**
 * Simple exception class for HTTP API requests.
 * 
 * This class is meant for internal use of this library.
 * 
 */
public class HttpApiException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Error code for bad requests. */
	public static final int CODE_BAD_REQUEST = 400;

	/** Error code for internal problems. */
	public static final int CODE_INTERNAL_ERROR = 500;

	/** If the client application is too old to work with this version of the server */
	public static final int CODE_TOO_OLD_VERSION = 409;
	
	/** Error code for unknown situations. */
	public static final int CODE_UNKNOWN = -1;
	
	private int mErrorCode;
	private String mErrorMessage;

	HttpApiException(int errorCode, String errorMessage) {
		super(errorMessage);
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	int getErrorCode() {
		return mErrorCode;
	}

	String getErrorMessage() {
		return mErrorMessage;
	}
}
