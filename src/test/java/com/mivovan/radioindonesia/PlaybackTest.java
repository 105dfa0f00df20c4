/*
 * Exercises playback end to end. List clicks and drawer buttons drive the Decoder service; the
 * tests read its status line through app.display() and reach its AudioTrack by reflection. Streams
 * come from local URLs, and each wait polls with idleUntil up to a time limit, because connecting
 * and decoding take real time.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends WithApp {

	/**
	 * Reads Decoder's private track field, which holds the AudioTrack used for output.
	 */
	static AudioTrack track(Decoder decoder) throws Exception {
		Field track = Decoder.class.getDeclaredField("track");
		track.setAccessible(true);
		return (AudioTrack) track.get(decoder);
	}

	/**
	 * Reads the hidden mLeftVolume field of the platform PlayerBase, which shows the mute state: 0
	 * when muted, 1 otherwise.
	 */
	static float volume(Decoder decoder) throws Exception {
		Field left = android.media.PlayerBase.class.getDeclaredField("mLeftVolume");
		left.setAccessible(true);
		return left.getFloat(track(decoder));
	}

	@Test
	public void clickingARowDecodesItsStreamToTheTrack() {
		final AtomicInteger bytes = new AtomicInteger();
		// Counts every PCM byte the shadow AudioTrack receives. More than 10000 bytes shows real
		// decoding, not only a connected status.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
		app.clickChannel("Suara Jakarta FM");
		// The status first ends with Connecting, then changes to the bare channel name once audio
		// flows.
		assertTrue(app.display(), app.display().endsWith("Connecting"));
		TestApp.idleUntil(() -> app.display().equals("Suara Jakarta FM") && bytes.get() > 10000, 20000);
	}

	@Test
	public void aChannelPlaysFromItsSecondUrlAndOneWithoutWorkingUrlsShowsError() {
		app.play("Bandung Pop Radio");

		// Both URLs fail, one for a missing file and one for a closed port, so the status ends as
		// the name followed by ...Error.
		app.playOwn(99, "Dead Radio", "http://127.0.0.1:8000/none.mp3", "http://127.0.0.1:1/closed.mp3");
		TestApp.idleUntil(() -> app.display().equals("Dead Radio...Error"), 20000);
	}

	@Test
	public void playPausesAndResumesStopStopsMuteSilencesAndNextPrevStepThroughTheList() throws Exception {
		app.play("Suara Jakarta FM");
		// While playing, the play button shows the pause image. Clicking it pauses with the
		// ...Paused status, and the next click resumes.
		assertEquals(R.drawable.pause_button, TestApp.image(app.main.findViewById(R.id.playButton)));
		app.click(R.id.playButton);
		assertEquals("Suara Jakarta FM...Paused", app.display());
		assertEquals(R.drawable.play_button, TestApp.image(app.main.findViewById(R.id.playButton)));
		app.click(R.id.playButton);
		TestApp.idleUntil(() -> app.display().equals("Suara Jakarta FM"), 5000);

		app.click(R.id.muteButton);
		assertEquals(R.drawable.unmute_button, TestApp.image(app.main.findViewById(R.id.muteButton)));
		// Mute sets the track volume to 0 and unmute sets it back to 1, and the button swaps
		// images to match.
		assertEquals(0f, volume(app.decoder), 0);
		app.click(R.id.muteButton);
		assertEquals(R.drawable.mute_button, TestApp.image(app.main.findViewById(R.id.muteButton)));
		assertEquals(1f, volume(app.decoder), 0);

		app.click(R.id.stopButton);
		// Stop keeps the channel selected, so the status asks the user to click to play.
		TestApp.idleUntil(() -> app.display().equals("Suara Jakarta FM...click to play"), 5000);

		ListView list = TestApp.list(Singleton.getInstance().getChannelsFragment());
		int at = TestApp.position(list, "Suara Jakarta FM");
		// Next and prev only select the neighbouring row without starting it; play must be clicked
		// to connect.
		app.click(R.id.nextButton);
		final String next = ((Channel) list.getAdapter().getItem(at + 1)).getName();
		assertEquals(next + "...click to play", app.display());
		app.click(R.id.playButton);
		TestApp.idleUntil(() -> app.display().equals(next), 20000);
		app.click(R.id.prevButton);
		assertEquals("Suara Jakarta FM...click to play", app.display());
	}

	@Test
	public void stopReleasesTheStreamAndTheTrack() throws Exception {
		// The WAV is built with 16 << 20, that is 16777216, as its sample size, so the stream is
		// still running when stop is clicked.
		app.playOwn(97, "Long Radio", TestApp.wav(16 << 20));
		TestApp.idleUntil(() -> app.display().equals("Long Radio"), 10000);
		AudioTrack track = track(app.decoder);
		app.click(R.id.stopButton);
		// After stop, the decoder yields no frame for id 0, and the track has been released to
		// STATE_UNINITIALIZED.
		assertEquals(null, app.decoder.getNextFrame(0));
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	@Test
	public void nextAndPrevWrapAroundTheList() {
		ListView list = TestApp.list(Singleton.getInstance().getChannelsFragment());
		int count = list.getAdapter().getCount();
		String first = ((Channel) list.getAdapter().getItem(0)).getName();
		String last = ((Channel) list.getAdapter().getItem(count - 1)).getName();
		app.play(first);
		app.click(R.id.stopButton);
		app.click(R.id.prevButton);
		assertEquals(last + "...click to play", app.display());
		app.click(R.id.nextButton);
		assertEquals(first + "...click to play", app.display());
	}

	@Test
	public void reportsAboutAnotherChannelAreIgnored() {
		app.clickChannel("Medan Rock");
		Channel other = Singleton.getInstance().getChannels().firstElement();
		Singleton.getInstance().reportAction("Other...Error", other);
		app.click(R.id.nextButton);
		app.click(R.id.prevButton);
		Singleton.getInstance().reportAction("Other...Error", other);
		TestApp.idleUntil(() -> true, 0);
		assertTrue(app.display(), app.display().startsWith("Medan Rock"));
	}

	@Test
	public void decoderOpensStreamsAsRateAndChannelsAndRefusesDeadUrls() {
		Decoder decoder = Robolectric.buildService(Decoder.class).create().get();
		// openStream returns the sample rate shifted left two bits with the channel count in the
		// low bits, or -1 on failure. 44100 Hz stereo gives 44100*4+2 = 176402, and 22050 Hz mono
		// gives 88201.
		assertEquals((44100 << 2) | 2, decoder.openStream("http://127.0.0.1:8000/stereo.mp3", 900));
		byte[] pcm = decoder.getNextFrame(900);
		// One frame is 1152 samples per channel at 2 bytes each, so a stereo frame is 4608 bytes.
		assertEquals(1152 * 2 * 2, pcm.length);
		assertEquals((22050 << 2) | 1, decoder.openStream("http://127.0.0.1:8000/mono.mp3", 901));
		assertEquals(-1, decoder.openStream("http://127.0.0.1:8000/none.mp3", 902));
		assertEquals(-1, decoder.openStream("http://127.0.0.1:1/closed.mp3", 903));
		// releaseEverything closes the stream opened under id 900, after which getNextFrame for
		// that id returns null.
		decoder.releaseEverything(900);
		assertEquals(null, decoder.getNextFrame(900));
	}
}
