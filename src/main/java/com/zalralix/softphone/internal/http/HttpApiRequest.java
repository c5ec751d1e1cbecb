package com.zalralix.softphone.internal.http;

import android.os.Bundle;
import android.util.Log;

import com.zalralix.softphone.util.NetworkUtilities;

import java.net.MalformedURLException;

/**
 * Simple utility class to build HTTP API requests.
 * 
 * This class is meant for internal use of this library.
 */
public class HttpApiRequest {
	private static final String LOG_TAG = "HttpApiRequest";

	public interface RequestListener {
		public void onComplete(String data);

		public void onHttpApiException(HttpApiException exception);
	}

	/** API error code key name in the HTTP response body in JSON format. */
	public static final String KEY_ERROR_CODE = "code";

	/** API error message key name in the HTTP response body in JSON format. */
	public static final String KEY_ERROR_MESSAGE = "message";

	/** API error object key name in the HTTP response body in JSON format. */
	public static final String KEY_ERROR = "error";

	private Bundle mGetParams;
	private Bundle mStringPostParams;
	private Bundle mFilePostParams;
	private RequestListener mListener;
	private String mApiPath;
	private volatile boolean mCancelled;

	/**
	 * Makes a request to the API and calls the specified interface for any
	 * response.
	 * 
	 * @param apiPath
	 *            API Path
	 * @param getParameters
	 *            GET request parameter arguments
	 * @param stringPostParams
	 *            POST request parameter arguments as string values
	 * @param filePostParams
	 *            POST request parameter arguments as file values
	 * @param httpRequestListener
	 *            Interface to call when the operation is complete and to notify
	 *            errors.
	 */
	public HttpApiRequest(String apiPath, Bundle getParameters, Bundle stringPostParams,
			Bundle filePostParams, RequestListener httpRequestListener) {
		mApiPath = apiPath;
		mGetParams = getParameters;
		mStringPostParams = stringPostParams;
		mFilePostParams = filePostParams;
		mListener = httpRequestListener;
		mCancelled = false;
	}

	public void start() {
		// start a separate thread and exit
		Thread t = new Thread() {
			public void run() {
				try {
					String response = NetworkUtilities.openUrl(mApiPath, mGetParams, mStringPostParams,
							mFilePostParams);
					
					if (mCancelled)
						return;
					if (response == null) {
						mListener.onHttpApiException(new HttpApiException(HttpApiException.CODE_INTERNAL_ERROR,
								"No data returned!"));					
						return;
					}

					mListener.onComplete(response);
					return;
				} catch (MalformedURLException e) {
					Log.e(LOG_TAG, "Malformed URL!", e);
					if (!mCancelled)
						mListener.onHttpApiException(new HttpApiException(HttpApiException.CODE_INTERNAL_ERROR,
								"Malformed URL: " + e.getMessage()));
				} catch (Exception e) {
					Log.e(LOG_TAG, "IO Error!", e);
					if (!mCancelled)
						mListener.onHttpApiException(new HttpApiException(
								HttpApiException.CODE_INTERNAL_ERROR, "IO error: " + e.getMessage()));
				}
			}
		};
		t.start();
	}

	public void cancel() {
		mCancelled = true;
	}
}
