package com.mivovan.radioindonesia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Does Android's part for the tests and the start example: launches the splash as the launcher
 * would, starts the intent it issues, creates the service MainActivity asked for, and runs the
 * station stand-in the channel data points at.
 */
public class TestApp {
	public MainActivity main;
	public Decoder decoder;

	/** Launches StartActivity, waits out the splash and opens the MainActivity it starts. */
	public static TestApp launch() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		idleUntil(start::isFinishing, 10000);
		Intent next = shadowOf(start).getNextStartedActivity();
		return open(next);
	}

	/** Opens MainActivity from the given intent and creates the Decoder it starts. */
	public static TestApp open(Intent intent) {
		TestApp app = new TestApp();
		app.main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Intent service = shadowOf(app.main).getNextStartedService();
		app.decoder = Robolectric.buildService(Decoder.class, service).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	/** Runs the main looper, as Android does between events, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the station stand-in on 127.0.0.1:8000 unless one already answers there. */
	public static void startStation() throws Exception {
		if (stationAnswers())
			return;
		final Process station = new ProcessBuilder("python3", new File("stubs/station/station.py").getAbsolutePath())
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(station::destroy));
		idleUntil(TestApp::stationAnswers, 10000);
	}

	private static boolean stationAnswers() {
		try (Socket s = new Socket("127.0.0.1", 8000)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
