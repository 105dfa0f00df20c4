/*
 * Checks the Decoder service's side effects: the foreground notification while playing, muting
 * during phone calls, staying in the foreground through retries, and that many failed play calls
 * do not block a later one.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends WithApp {

	@Test
	public void playingRunsInTheForegroundAndAnEmptyBufferReportsBuffering() throws Exception {
		// A stream with a header and no samples keeps the buffer empty.
		app.playOwn(98, "Silent Radio", TestApp.wav(0));
		// With no samples the buffer never fills, so the status stays at ...Buffering.
		TestApp.idleUntil(() -> app.display().equals("Silent Radio...Buffering"), 10000);
		assertNotNull(shadowOf(app.decoder).getLastForegroundNotification());
	}

	@Test
	public void aCallMutesAndIdleUnmutes() throws Exception {
		app.play("Medan Rock");
		TelephonyManager phone = (TelephonyManager) app.decoder.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook both mute the track, and idle restores full volume.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(0f, PlaybackTest.volume(app.decoder), 0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(1f, PlaybackTest.volume(app.decoder), 0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(0f, PlaybackTest.volume(app.decoder), 0);
	}

	@Test
	public void theRetryOfAChannelThatFailsStaysInTheForeground() {
		app.playOwn(99, "Dead Radio", "http://127.0.0.1:8000/none.mp3");
		// Two log lines ending in "10 seconds" mean two retries have been scheduled, and the
		// service must still be in the foreground at that point.
		TestApp.idleUntil(() -> ShadowLog.getLogsForTag("Decoder").stream()
				.filter(log -> log.msg.endsWith("10 seconds")).count() == 2, 20000);
		assertFalse(shadowOf(app.decoder).isForegroundStopped());
	}

	@Test
	public void playStillStartsAfterAThousandAttempts() {
		Channel none = new Channel(97, "No Radio", "", "", "", "", -1, new Vector<String>(), null, app.main);
		// A channel with no URLs fails every time. A thousand such calls must still leave the
		// decoder able to play a real channel.
		for (int i = 0; i < 1000; i++)
			app.decoder.play(none);
		app.play("Medan Rock");
	}
}
