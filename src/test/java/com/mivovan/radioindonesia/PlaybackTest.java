package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@BeforeClass
	public static void station() throws Exception {
		TestApp.startStation();
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Channel) list.getAdapter().getItem(i)).getName().equals(name))
				return i;
		throw new AssertionError(name);
	}

	private static float volume(Decoder decoder) throws Exception {
		Field track = Decoder.class.getDeclaredField("track");
		track.setAccessible(true);
		Field left = android.media.PlayerBase.class.getDeclaredField("mLeftVolume");
		left.setAccessible(true);
		return left.getFloat((AudioTrack) track.get(decoder));
	}

	@Test
	public void clickingARowPlaysItsStream() {
		final AtomicInteger bytes = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
		final TestApp app = TestApp.launch();
		ListView list = TestApp.list(Singleton.getInstance().getChannelsFragment());
		TestApp.row(list, position(list, "Suara Jakarta FM")).findViewById(R.id.channelLayout).performClick();
		assertTrue(app.display(), app.display().endsWith("Connecting"));
		TestApp.idleUntil(() -> app.display().equals("Suara Jakarta FM") && bytes.get() > 10000, 20000);
	}
}
