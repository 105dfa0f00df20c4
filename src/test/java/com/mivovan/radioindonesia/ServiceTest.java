package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends WithApp {

	@Test
	public void playingRunsInTheForegroundAndAnEmptyBufferReportsBuffering() throws Exception {
		// A stream with a header and no samples keeps the buffer empty.
		File silent = File.createTempFile("silent", ".wav");
		ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16)
				.put("data".getBytes()).putInt(0);
		Files.write(silent.toPath(), wav.array());
		app.playOwn(98, "Silent Radio", silent.getAbsolutePath());
		TestApp.idleUntil(() -> app.display().equals("Silent Radio...Buffering"), 10000);
		assertNotNull(shadowOf(app.decoder).getLastForegroundNotification());
	}

	@Test
	public void aCallMutesAndIdleUnmutes() throws Exception {
		app.play("Medan Rock");
		TelephonyManager phone = (TelephonyManager) app.decoder.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(0f, PlaybackTest.volume(app.decoder), 0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(1f, PlaybackTest.volume(app.decoder), 0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(0f, PlaybackTest.volume(app.decoder), 0);
	}
}
