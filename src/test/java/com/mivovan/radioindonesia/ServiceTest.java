package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private TestApp app;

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

	@Test
	public void playingRunsInTheForegroundAndReportsBufferingFirst() {
		final List<String> shown = new ArrayList<String>();
		((TextView) app.main.findViewById(R.id.channelNameTV)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		app.play("Radio Klasik Yogya");
		assertTrue(shown.toString(), shown.contains("Radio Klasik Yogya...Buffering"));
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
