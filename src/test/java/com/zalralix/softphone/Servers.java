package com.zalralix.softphone;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The SDK's servers, played on this machine: HTTPS on 127.0.0.1:443, which the test JVM's hosts
 * file gives their names. Each request is kept, and each gets the answer set last.
 */
public class Servers implements AutoCloseable {
	/** One request as the server saw it. */
	public static class Request {
		public String method;
		public String host;
		public String uri;
		public String contentType;
		public String userAgent;
		public byte[] body;

		/** The body as text, byte for byte. */
		public String text() {
			return new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
		}
	}

	private final HttpsServer mServer;
	private final BlockingQueue<Request> mRequests = new LinkedBlockingQueue<Request>();
	private volatile String mAnswer = "";
	private volatile boolean mGzip;

	public Servers() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, "testpass".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "testpass".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.host = exchange.getRequestHeaders().getFirst("Host");
			request.uri = exchange.getRequestURI().toString();
			request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			request.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			request.body = exchange.getRequestBody().readAllBytes();
			byte[] answer = mAnswer.getBytes("UTF-8");
			if (mGzip) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(answer);
				}
				answer = zipped.toByteArray();
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
			mRequests.add(request);
		});
		mServer.start();
	}

	public void answer(String answer, boolean gzip) {
		mAnswer = answer;
		mGzip = gzip;
	}

	/** The next request, waiting for it up to 10 s; null if none came. */
	public Request next() throws InterruptedException {
		return mRequests.poll(10, TimeUnit.SECONDS);
	}

	/** The next request if one comes within a second. */
	public Request nextSoon() throws InterruptedException {
		return mRequests.poll(1, TimeUnit.SECONDS);
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}
