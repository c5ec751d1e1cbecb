package com.zalralix.softphone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's Android jar holds a few org.apache.http classes of its own, which don't fit the
 * rest of the HTTP client (HTTPS then fails with IncompatibleClassChangeError). A device of the
 * SDK's time had the whole client; this host takes all of it from the one HTTP client library.
 */
public class HttpHostRunner extends RobolectricTestRunner {
	public HttpHostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The class entry also keeps this sandbox apart from the others, which the package entry
		// alone does not.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
