package com.zalralix.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.webkit.CookieManager;

import com.zalralix.softphone.internal.http.HttpApiException;
import com.zalralix.softphone.internal.http.HttpApiRequest;
import com.zalralix.softphone.util.NetworkUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(HttpHostRunner.class)
public class NetworkTest {
	private Servers mServers;

	@Before
	public void setUp() throws Exception {
		mServers = new Servers();
	}

	@After
	public void tearDown() {
		mServers.close();
	}

	/** The content of the multipart part with this name. */
	private static String part(String body, String name) {
		int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"" + name + "\"")) + 4;
		return body.substring(start, body.indexOf("\r\n--", start));
	}

	@Test
	public void urlParametersEncodeAndDecode() {
		Bundle parameters = new Bundle();
		parameters.putString("a b", "1&2");
		parameters.putString("empty", null);
		assertEquals("a+b=1%262&empty=", NetworkUtilities.encodeUrl(parameters));
		assertEquals("", NetworkUtilities.encodeUrl(null));

		Bundle decoded = NetworkUtilities.decodeUrl("x=1&y=a%20b=c&z&x=2");
		assertEquals("2", decoded.getString("x"));
		assertEquals("a b", decoded.getString("y"));
		assertEquals("", decoded.getString("z"));

		Bundle parsed = NetworkUtilities.parseUrl("https://host/p?a=1&b=2#b=3");
		assertEquals("1", parsed.getString("a"));
		assertEquals("3", parsed.getString("b"));
		assertTrue(NetworkUtilities.parseUrl("not a url").isEmpty());
	}

	@Test
	public void getSendsParametersAndReadsGzipOrPlainAnswers() throws Exception {
		Bundle parameters = new Bundle();
		parameters.putString("user", "a b");
		mServers.answer("line one\nline two", true);
		assertEquals("line oneline two", NetworkUtilities.openUrl("https://api.vendor.example/x", parameters));
		Servers.Request request = mServers.next();
		assertEquals("GET", request.method);
		assertEquals("/x?user=a+b", request.uri);
		assertTrue(request.userAgent.contains("$SDKVersion android-"));

		mServers.answer("plain", false);
		assertEquals("plain", NetworkUtilities.openUrl("https://api.vendor.example/y", null));
		// No server answers there: the failure gives null.
		assertNull(NetworkUtilities.openUrl("https://localhost:1/z", null));
	}

	@Test
	public void postSendsFieldsAndFilesAsMultipart() throws Exception {
		Bundle fields = new Bundle();
		fields.putString("name", "Zoë Жук");
		Bundle files = new Bundle();
		files.putByteArray("data", new byte[] { 1, 2, 3 });
		mServers.answer("ok", false);
		assertEquals("ok", NetworkUtilities.openUrl("https://api.vendor.example/post", null, fields, files));
		Servers.Request request = mServers.next();
		assertEquals("POST", request.method);
		assertTrue(request.contentType.startsWith("multipart/form-data;boundary="));
		String body = new String(request.body, StandardCharsets.UTF_8);
		assertEquals("Zoë Жук", part(body, "name"));
		assertTrue(body.contains("filename=\"data\""));
		assertEquals("\u0001\u0002\u0003", part(body, "data"));
		// The body ends with the closing delimiter.
		assertTrue(body.endsWith("\r\n--" + request.contentType.split("boundary=")[1] + "--\r\n"));
	}

	@Test
	public void apiRequestReportsOnItsOwnThreadUnlessCancelled() throws Exception {
		final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		HttpApiRequest.RequestListener listener = new HttpApiRequest.RequestListener() {
			public void onComplete(String data) {
				heard.add(data + " on " + Thread.currentThread().getName());
			}

			public void onHttpApiException(HttpApiException exception) {
				heard.add("error " + exception.getMessage());
			}
		};
		mServers.answer("done", false);
		new HttpApiRequest("https://api.vendor.example/a", null, null, null, listener).start();
		String answer = heard.poll(10, TimeUnit.SECONDS);
		assertTrue(answer, answer.startsWith("done on ") && !answer.endsWith(Thread.currentThread().getName()));

		new HttpApiRequest("https://localhost:1/b", null, null, null, listener).start();
		assertEquals("error No data returned!", heard.poll(10, TimeUnit.SECONDS));

		for (String url : new String[] { "https://api.vendor.example/c", "https://localhost:1/d" }) {
			HttpApiRequest cancelled = new HttpApiRequest(url, null, null, null, listener);
			cancelled.cancel();
			cancelled.start();
		}
		mServers.next();
		assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void clearCookiesEmptiesTheCookieStore() {
		CookieManager.getInstance().setCookie("https://api.vendor.example", "session=1");
		NetworkUtilities.clearCookies(Host.app());
		assertNull(CookieManager.getInstance().getCookie("https://api.vendor.example"));
	}

	@Test
	public void callLogsAreGzippedAndPostedWhenSubmissionIsOn() throws Exception {
		Host.freshProcess();
		PhoneManager phoneManager = Host.loggedIn(new Host.Logins());
		phoneManager.placeCall(new User("bob", "Bob"), PhoneCall.Type.VOICE, new Host.Events());
		long call = Host.engine().lastCall;
		byte[] logs = "statistics".getBytes(StandardCharsets.UTF_8);
		Host.engine().deliver("jni_onCallLogsGenerated", call, logs, "schema-1", "call-9", "agent/2");
		Host.idle();

		Servers.Request request = mServers.next();
		assertEquals("POST", request.method);
		assertEquals("logs.softphone.example", request.host);
		assertEquals("/calllog", request.uri);
		String body = request.text();
		assertEquals("<SDK User: Alice (alice)>", part(body, "currentUser"));
		assertEquals("schema-1", part(body, "logSchema"));
		assertEquals("call-9", part(body, "callId"));
		assertEquals("agent/2", part(body, "userAgent"));
		byte[] zipped = part(body, "compressedCallStatistics").getBytes(StandardCharsets.ISO_8859_1);
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
			assertEquals("statistics", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		PhoneManagerSettings off = new PhoneManagerSettings();
		off.setShouldSubmitCallLogs(false);
		phoneManager.setSettings(off);
		Host.engine().deliver("jni_onCallLogsGenerated", call, logs, "schema-1", "call-9", "agent/2");
		Host.idle();
		assertNull(mServers.nextSoon());
	}
}
