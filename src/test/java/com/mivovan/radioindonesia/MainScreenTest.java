/*
 * Launches the main screen on its own. It checks that the four action bar tabs and the ViewPager
 * follow each other both ways, that play with no channel selected does nothing, and that the
 * current page survives a close and reopen.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void fourTabsMirrorThePagerAndTheLastPageIsKept() {
		// A favorite saved by an earlier run makes the screen open on Favorites.
		RuntimeEnvironment.getApplication().getSharedPreferences("Channels", 0).edit()
				.putBoolean("isFavorite_5", true).commit();
		// The preference is written before launch because the starting page is chosen while the
		// screen opens.
		TestApp app = TestApp.launch();
		ActionBar bar = app.main.getSupportActionBar();
		ViewPager pager = (ViewPager) app.main.findViewById(R.id.viewPager);
		assertEquals(4, bar.getTabCount());
		String[] titles = { "Channels", "Favorites", "Sleep timer", "Settings" };
		for (int i = 0; i < 4; i++)
			assertEquals(titles[i], bar.getTabAt(i).getText());
		// Page and tab 1 are Favorites, chosen because a stored favorite exists.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, bar.getSelectedNavigationIndex());

		bar.getTabAt(2).select();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals(3, bar.getSelectedNavigationIndex());

		// Play with nothing selected changes nothing.
		app.click(R.id.playButton);
		assertEquals("Select a channel to play", app.display());
		assertFalse(app.decoder.isPlaying());

		app.close();
		// Reopening with the same intent returns to page 3, the last one shown, instead of
		// Favorites.
		TestApp again = TestApp.open(app.main.getIntent());
		assertEquals(3, ((ViewPager) again.main.findViewById(R.id.viewPager)).getCurrentItem());
	}
}
