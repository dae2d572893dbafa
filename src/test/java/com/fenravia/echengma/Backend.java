package com.fenravia.echengma;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

import backend.Server;

/** Test helper: starts the backend replacement in-process and points the app's HTTP at it. */
public class Backend {

	public static Server start() throws Exception {
		Server server = Server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Runs the main looper until the condition holds: the replies arrive there. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}
}
