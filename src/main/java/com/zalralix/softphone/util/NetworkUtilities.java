/*
 * Sends HTTP requests and converts between Bundles and URL query strings. openUrl appends the
 * query from encodeUrl. If there are form fields or files, it POSTs a multipart/form-data body
 * through HttpURLConnection; otherwise it runs a GET through DefaultHttpClient that accepts gzip.
 * It then reads the response into a single string. decodeUrl and parseUrl work the other way,
 * collecting query and fragment pairs into a Bundle, and clearCookies empties the WebView cookie
 * store.
 */
package com.zalralix.softphone.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.zalralix.softphone.internal.Communicator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class NetworkUtilities {
	private static final String LOG_TAG = "NetworkUtilities";

	private NetworkUtilities() {}

	/**
	 * Buffer size for the reader that reads response bodies.
	 */
	private static int BUFFER_SIZE = 4096;

	/**
	 * Separates the multipart parts; the Content-Type header and every body delimiter must use
	 * this same value.
	 */
	private static final String HTTP_BOUNDARY = "a2de487430746598bcda2efe573e6e1834458f5ebbb9fd4f8152343aa47cab9a";
	private static final String END_LINE = "\r\n";

	/**
	 * Each string value becomes a part: CRLF, "--" plus the boundary, a Content-Disposition line,
	 * a blank line, then the value. Keys whose getString is null are skipped. No closing delimiter
	 * is added, because openUrl writes it after any file parts.
	 */
	public static String encodeStringPostParameters(Bundle parameters) {
		if (parameters == null) return "";

		StringBuilder parametersStringBuilder = new StringBuilder();
		for (String key : parameters.keySet()) {
			if (parameters.getString(key) == null) continue;

			parametersStringBuilder.append(END_LINE);
			parametersStringBuilder.append("--" + HTTP_BOUNDARY + END_LINE);
			parametersStringBuilder.append("Content-Disposition: form-data; name=\"" + key + "\"" + END_LINE);
			parametersStringBuilder.append(END_LINE + parameters.getString(key));
		}
		return parametersStringBuilder.toString();
	}

	/**
	 * Joins URL-encoded "key=value" pairs with "&" in keySet order; a null value becomes "key=",
	 * and {a:"x y"} gives "a=x+y".
	 */
	public static String encodeUrl(Bundle parameters) {
		if (parameters == null) return "";

		StringBuilder parametersStringBuilder = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			String value = parameters.getString(key);
			if (value == null) value = "";

			if (first) first = false;
			else parametersStringBuilder.append("&");
			parametersStringBuilder.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(value));
		}
		return parametersStringBuilder.toString();
	}

	/**
	 * Splits on "&" and then on "=". A pair with no "=" maps to "", and "a=b=c" keeps only "b". A
	 * null input yields an empty Bundle.
	 */
	public static Bundle decodeUrl(String uri) {
		Bundle parameters = new Bundle();
		if (uri != null) {
			String array[] = uri.split("&");
			for (String parameter : array) {
				String keyValueArray[] = parameter.split("=");
				String value = keyValueArray.length > 1 ? URLDecoder.decode(keyValueArray[1]) : "";
				parameters.putString(URLDecoder.decode(keyValueArray[0]), value);
			}
		}
		return parameters;
	}

	public static Bundle parseUrl(String urlString) {
		try {
			URL url = new URL(urlString);
			Bundle parameters = decodeUrl(url.getQuery());
			parameters.putAll(decodeUrl(url.getRef()));
			return parameters;

		} catch (MalformedURLException ex) {
			return new Bundle();
		}
	}

	public static String openUrl(String urlString, Bundle parameters) throws IOException {
		return openUrl(urlString, parameters, null, null);
	}

	public static String openUrl(String urlString, Bundle parameters, Bundle postParameters, Bundle files) throws IOException {
		String response = null;
		InputStream responseStream = null;

		// The query string is appended for POST as well as GET.
		if (parameters != null && parameters.size() > 0) urlString += "?" + encodeUrl(parameters);

		String userAgentHeader = System.getProperties().getProperty("http.agent") + " " + Communicator.getUserAgentSuffix();

		// Chooses POST when either form fields or files are present; otherwise it uses GET.
		if ((postParameters != null && postParameters.size() > 0) || (files != null && files.size() > 0)) {
			try {
				URL url = new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setRequestProperty("User-Agent", userAgentHeader);
				conn.setRequestMethod("POST");

				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + HTTP_BOUNDARY);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("Connection", "Keep-Alive");
				// Method and headers must be set before connect, and the body can be written only
				// after it.
				conn.connect();

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.write(encodeStringPostParameters(postParameters).getBytes("UTF-8"));

				if (files != null && !files.isEmpty()) { // Only send files if present
					// Each non-null byte array becomes an octet-stream part, with its key used as
					// both the field name and the filename.
					for (String key : files.keySet()) {
						if (files.getByteArray(key) == null) continue;

						dos.writeBytes(END_LINE + "--" + HTTP_BOUNDARY + END_LINE);
						dos.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"" + END_LINE).getBytes("UTF-8"));
						dos.writeBytes("Content-Type: application/octet-stream; charset=utf-8" + END_LINE + END_LINE);
						dos.write(files.getByteArray(key));
					}
				}

				// The closing "--boundary--" ends the body and must come after every part.
				dos.writeBytes(END_LINE + "--" + HTTP_BOUNDARY + "--" + END_LINE);
				dos.flush();

				// If this or any earlier step throws, the exception is logged and responseStream
				// stays null, so the method returns null.
				responseStream = conn.getInputStream();

			} catch (IOException e) {
				Log.e(LOG_TAG, "IOException while making POST request", e);
			}

		} else {
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(urlString);
				httpGet.setHeader("Accept-Encoding", "gzip");
				httpGet.setHeader("User-Agent", userAgentHeader);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				// The body is decompressed only when the server's Content-Encoding says gzip.
				boolean gZipped = contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip");
				if (!gZipped) responseStream = httpResponse.getEntity().getContent();
				else responseStream = new GZIPInputStream(httpResponse.getEntity().getContent());

			} catch (IOException e) {
				Log.e(LOG_TAG, "IOException while getting responseStream", e);
			}
		}

		if (responseStream != null) {
			try {
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream), BUFFER_SIZE);
				String line = null;

				// readLine drops line breaks, so a body of "a\nb" comes back as "ab".
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				response = sb.toString();

			} catch (IOException e) {
				Log.e(LOG_TAG, "IOException getting responseStream output", e);

			} finally {
				// The stream is closed whether or not reading succeeded.
				try {
					responseStream.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException while closing responseStream", e);
				}
			}
		}

		// Null when no stream was obtained or reading it failed.
		return response;
	}

	public static void clearCookies(Context context) {
		// Creates the sync manager instance before the CookieManager is fetched, then every cookie
		// is removed.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
}
