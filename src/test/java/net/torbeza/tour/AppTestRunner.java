package net.torbeza.tour;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * Robolectric with the stand-in backend: the server starts once per test run on a free port of
 * 127.0.0.1, and the app's base-URL setting points at it before any Application starts.
 */
public class AppTestRunner extends RobolectricTestRunner {
	static {
		try {
			System.setProperty("net.torbeza.tour.backend", BackendServer.start());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}
}
