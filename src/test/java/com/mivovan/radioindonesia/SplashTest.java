/*
 * Runs the splash activity, which loads the channel list into the Singleton and then starts
 * MainActivity. The tests check the parsed fields of one channel, its membership in several
 * categories, and the order of the list.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * Looks a channel up by id so the assertions do not depend on list order, and fails the test
	 * if no channel matches.
	 */
	private static Channel channel(int id) {
		for (Channel ch : Singleton.getInstance().getChannels())
			if (ch.getId() == id)
				return ch;
		throw new AssertionError(id);
	}

	@Test
	public void splashLoadsTheChannelsThenOpensTheMainScreen() {
		long started = System.currentTimeMillis();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNotNull(start.findViewById(R.id.image));
		TestApp.idleUntil(start::isFinishing, 10000);
		assertTrue(System.currentTimeMillis() - started >= 2900);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Eleven channels are loaded, the same count the list tests rely on.
		assertEquals(11, Singleton.getInstance().getChannels().size());
		Channel jakarta = channel(1);
		assertEquals("Suara Jakarta FM", jakarta.getName());
		assertEquals("News and talk from the capital", jakarta.getDesc());
		assertEquals("http://127.0.0.1:8000/", jakarta.getWebpage());
		assertEquals("Indonesian", jakarta.getLang());
		assertEquals("audio/mpeg", jakarta.getMime());
		assertEquals(98, jakarta.getBand());
		assertEquals(Arrays.asList("http://127.0.0.1:8000/stereo.mp3"), jakarta.getUrls());
		assertEquals(Arrays.asList("News", "Talk"), jakarta.getCategories());
		// News is category 8, Talk 15: the channel stands in both.
		assertTrue(Singleton.getInstance().getChannelsByCategory(8).contains(jakarta));
		assertTrue(Singleton.getInstance().getChannelsByCategory(15).contains(jakarta));
		assertEquals(2, Singleton.getInstance().getChannelsByCategory(8).size());
	}

	@Test
	public void channelsAreOrderedByUrlCountAndAnEmptyBandReadsAsMinusOne() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		TestApp.idleUntil(start::isFinishing, 10000);
		Vector<Channel> channels = Singleton.getInstance().getChannels();
		// Channels are sorted by ascending URL count, so the one with three URLs ends the list. A
		// channel whose band is empty gets -1.
		for (int i = 1; i < channels.size(); i++)
			assertTrue(channels.get(i - 1).getUrls().size() <= channels.get(i).getUrls().size());
		assertEquals(3, channels.lastElement().getUrls().size());
		assertEquals(-1, channel(10).getBand());
	}
}
