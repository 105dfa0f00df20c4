/*
 * Drives the app from JVM tests through Robolectric controllers. launch and open fill the four
 * instance fields, and close uses two of them, so it must follow one of those. Activity and
 * service starts are only recorded by Robolectric, so each intent is read back from a shadow and
 * built by hand. Every click or wait runs the main looper so that posted work lands before a test
 * reads views. The station runs as a separate Python process that stays up until the JVM exits.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the tests and the start example: launches the splash as the launcher
 * would, starts the intent it issues, creates the service MainActivity asked for, and runs the
 * station stand-in the channel data points at.
 */
public class TestApp {
	/**
	 * Public so that a test can put the new instance here after recreating the activity.
	 */
	public MainActivity main;
	public Decoder decoder;
	public ActivityController<MainActivity> mainController;
	/**
	 * The service is only created, never sent onStartCommand, so close destroys it straight from
	 * its created state.
	 */
	private ServiceController<Decoder> decoderController;

	/** Launches StartActivity, waits out the splash and opens the MainActivity it starts. */
	public static TestApp launch() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Polls until the splash calls finish, and fails after 10 s of wall-clock time.
		idleUntil(start::isFinishing, 10000);
		// Returns null if the splash started nothing, and open would then fail on that intent.
		Intent next = shadowOf(start).getNextStartedActivity();
		return open(next);
	}

	/** Opens MainActivity from the given intent and creates the Decoder it starts. */
	public static TestApp open(Intent intent) {
		TestApp app = new TestApp();
		app.mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		app.main = app.mainController.get();
		// The startService call is only recorded, so the Decoder is built from that recorded
		// intent and gets the same extras.
		Intent service = shadowOf(app.main).getNextStartedService();
		app.decoderController = Robolectric.buildService(Decoder.class, service).create();
		app.decoder = app.decoderController.get();
		// Runs the work that both onCreate calls posted before any test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	/** Closes the screen and the service, as Android does when the user leaves. */
	public void close() {
		// Follows the activity lifecycle order, then destroys the service.
		mainController.pause().stop().destroy();
		decoderController.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The status text above the player controls. */
	public String display() {
		return ((TextView) main.findViewById(R.id.channelNameTV)).getText().toString();
	}

	/** Clicks a view of the main screen. */
	public void click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawable resource an image view shows. */
	public static int image(View view) {
		// getCreatedFromResId gives the resource id the drawable came from, so tests compare it
		// with R.drawable ids; a view that is not an ImageView throws ClassCastException.
		return shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/** Where the named channel stands in a list. */
	public static int position(ListView list, String name) {
		// A linear scan that returns the first row whose name matches. A missing name throws an
		// AssertionError carrying that name, which fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Channel) list.getAdapter().getItem(i)).getName().equals(name))
				return i;
		throw new AssertionError(name);
	}

	/** Clicks the named channel's row, as the user picks a channel. */
	public void clickChannel(String name) {
		ListView list = list(Singleton.getInstance().getChannelsFragment());
		// getView builds a fresh row rather than the one on screen, but the adapter binds the same
		// listener to channelLayout, so the click acts as a real one.
		row(list, position(list, name)).findViewById(R.id.channelLayout).performClick();
	}

	/** Plays the named channel from the Channels list and waits until its name shows. */
	public void play(final String name) {
		clickChannel(name);
		// No idle runs here, because idleUntil idles before its first check; the display equals
		// the bare name only while playing, as against "...Paused" or "...click to play".
		idleUntil(() -> display().equals(name), 20000);
	}

	/** Selects a channel of the given URLs, one the shipped data lacks, and presses play. */
	public void playOwn(int id, String name, String... urls) {
		Vector<String> urlList = new Vector<String>(java.util.Arrays.asList(urls));
		Channel channel = new Channel(id, name, "", "", "", "", -1, urlList, null, main);
		Vector<Channel> list = new Vector<Channel>();
		list.add(channel);
		// The own channel is the only member of the list handed to select.
		Singleton.getInstance().select(channel, list);
		click(R.id.playButton);
	}

	/** A 44.1 kHz stereo WAV file of the given number of silent bytes, as a stream to play. */
	public static String wav(int dataBytes) throws IOException {
		File file = File.createTempFile("silent", ".wav");
		// Header of 44 bytes plus the data. allocate zero-fills the buffer, so the samples are
		// silence.
		ByteBuffer wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size is the file length minus 8, and byte rate is 44100 × 2 channels × 2 bytes =
		// 176400. For example, wav(176400) gives one second of audio and a RIFF size of 176436.
		wav.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16)
				.put("data".getBytes()).putInt(dataBytes);
		Files.write(file.toPath(), wav.array());
		return file.getAbsolutePath();
	}

	/** The row the list shows at a position, bound by the list's own adapter. */
	public static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a new row on every call.
		return list.getAdapter().getView(position, null, list);
	}

	/** The list of the Channels or the Favorites page. */
	public static ListView list(android.support.v4.app.Fragment page) {
		// The fragment's view must already exist; getView is null before it is created.
		return (ListView) page.getView().findViewById(R.id.listView);
	}

	/** Runs the main looper, as Android does between events, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idles before testing, so even a 0 ms timeout runs exactly one pass. Tests use
			// idleUntil(() -> true, 0) as a single idle for this reason.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Checked after the condition, so a condition that holds on the last pass still
			// succeeds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// Gives other threads time to progress between passes.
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
		// The path is relative to the working directory and needs python3 on the PATH; inheritIO
		// sends the station's output to the test log.
		final Process station = new ProcessBuilder("python3", new File("stubs/station/station.py").getAbsolutePath())
				.inheritIO().start();
		// The process outlives single tests and classes and is stopped only at JVM exit; an
		// interrupt while waiting is ignored.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				station.destroy();
				station.waitFor();
			} catch (InterruptedException e) {
			}
		}));
		// Waits up to 200 × 50 ms = 10 s and does not fail if the station never answers.
		for (int i = 0; i < 200 && !stationAnswers(); i++)
			Thread.sleep(50);
	}

	private static boolean stationAnswers() {
		// Any accepted connection counts as an answer; try-with-resources closes it at once.
		try (Socket s = new Socket("127.0.0.1", 8000)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
