/*
 * Subclasses read app. Because startStation reuses a running station, later test classes share the
 * process the first one started.
 */
package com.mivovan.radioindonesia;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** Runs the station stand-in, launches the app before each test and closes it after. */
public abstract class WithApp {
	protected TestApp app;

	@BeforeClass
	public static void station() throws Exception {
		TestApp.startStation();
	}

	@Before
	public void launch() {
		app = TestApp.launch();
	}

	@After
	public void close() {
		app.close();
	}
}
