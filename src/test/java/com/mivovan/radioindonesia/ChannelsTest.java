/*
 * Drives the channel list fragment through its real views: numbered rows, keyword search, category
 * filtering, and the back history that both of these build. Each test starts from the full list of
 * eleven channels, because setup pops every history step first. search and pickCategory act on
 * widgets as a user would, then run the main looper, so the list asserted afterwards is the
 * updated one.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends WithApp {
	private ChannelsFragment fragment;
	private ListView list;

	@Before
	public void lists() {
		fragment = Singleton.getInstance().getChannelsFragment();
		list = TestApp.list(fragment);
		// goBack returns true while a step is left to undo, so looping until it returns false
		// clears any history left in the fragment the Singleton holds.
		while (fragment.goBack())
			;
	}

	private List<String> shown() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Channel) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/**
	 * A search disables the button and shows the progress bar while it runs. Waiting up to 5000 ms
	 * for both to reset means the results have been applied.
	 */
	private void search(String query) {
		final View root = fragment.getView();
		((EditText) root.findViewById(R.id.searchET)).setText(query);
		root.findViewById(R.id.searchButton).performClick();
		TestApp.idleUntil(() -> root.findViewById(R.id.searchButton).isEnabled()
				&& root.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE, 5000);
	}

	private void pickCategory(int index) {
		((Spinner) fragment.getView().findViewById(R.id.categorySpinner)).setSelection(index);
		// A zero-time idle drains only the queued main-thread work, which lets the spinner's
		// selection callback refill the list.
		TestApp.idleUntil(() -> true, 0);
	}

	@Test
	public void everyChannelShowsNumberedWithItsCategoriesAndTheOpenedOneHighlighted() {
		// Row i shows its 1-based number, so the third row reads "3. " followed by the name. No
		// logo is loaded in these rows.
		assertEquals(11, list.getAdapter().getCount());
		for (int i = 0; i < 11; i++) {
			View row = TestApp.row(list, i);
			Channel ch = (Channel) list.getAdapter().getItem(i);
			assertEquals((i + 1) + ". " + ch.getName(), ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
			assertNull(((ImageView) row.findViewById(R.id.logoImage)).getDrawable());
		}
		int kampus = TestApp.position(list, "Kampus FM Malang");
		// The category line joins the channel's categories with hyphens.
		assertEquals("College-Dance-Hip Hop",
				((TextView) TestApp.row(list, kampus).findViewById(R.id.categoryTV)).getText().toString());

		app.play("Kampus FM Malang");
		// The playing channel's name turns white while the row below it stays dark grey.
		assertEquals(Color.WHITE, ((TextView) TestApp.row(list, kampus).findViewById(R.id.nameTV)).getCurrentTextColor());
		assertEquals(Color.DKGRAY, ((TextView) TestApp.row(list, kampus + 1).findViewById(R.id.nameTV)).getCurrentTextColor());
	}

	@Test
	public void searchMatchesAnyKeywordInNameOrCategoryIgnoringCase() {
		// Keywords are split on spaces and matched without regard to case. A channel shows if any
		// one keyword hits, so "medan sports" returns one channel for each keyword.
		search("JAZZ");
		assertEquals(Arrays.asList("Surabaya Jazz"), shown());
		search("medan sports");
		assertEquals(Arrays.asList("Medan Rock", "Semarang Sports"), shown());
	}

	@Test
	public void searchRulesCoverNameLocationCategoryAndBlankQueries() {
		Channel jakarta = (Channel) list.getAdapter().getItem(TestApp.position(list, "Suara Jakarta FM"));
		// One matching keyword among misses is enough, as in "nothing news". A query made only of
		// spaces matches nothing.
		assertTrue(jakarta.isSearchFit("jakarta"));
		assertTrue(jakarta.isSearchFit("universal"));
		assertTrue(jakarta.isSearchFit("talk"));
		assertTrue(jakarta.isSearchFit("nothing news"));
		assertFalse(jakarta.isSearchFit("jazz"));
		assertFalse(jakarta.isSearchFit("   "));

		// An empty query neither changes the list nor adds a step to go back to.
		search("");
		assertEquals(11, shown().size());
		assertFalse(fragment.goBack());
	}

	@Test
	public void pickingACategoryShowsExactlyItsChannels() {
		// Spinner positions follow the numbering used by getChannelsByCategory: 13 gives Medan
		// Rock alone, 8 gives the two News channels, and 0 shows every channel.
		pickCategory(13);
		assertEquals(Arrays.asList("Medan Rock"), shown());
		pickCategory(8);
		assertEquals(Arrays.asList("Suara Jakarta FM", "Semarang Sports"), shown());
		pickCategory(0);
		assertEquals(11, shown().size());
	}

	@Test
	public void backClosesTheDrawerThenStepsThroughHistoryThenLeaves() {
		// Back first closes an open drawer. It then undoes list steps in reverse order, so the
		// search is undone before the category. It finishes the activity only when no step
		// remains.
		MySlidingDrawer drawer = (MySlidingDrawer) app.main.findViewById(R.id.slidingDrawer);
		drawer.open();
		app.main.onBackPressed();
		assertFalse(drawer.isOpened());

		pickCategory(13);
		search("jazz");
		app.main.onBackPressed();
		assertEquals(Arrays.asList("Medan Rock"), shown());
		app.main.onBackPressed();
		assertEquals(11, shown().size());
		assertFalse(app.main.isFinishing());
		app.main.onBackPressed();
		assertTrue(app.main.isFinishing());
	}

	@Test
	public void historyKeepsNoRepeatedListAndEmptyHistoryGoesNowhere() {
		// Three identical searches leave two steps, not three. The first back shows the same three
		// results, and the second shows the full list.
		search("radio");
		search("radio");
		search("radio");
		assertTrue(fragment.goBack());
		assertEquals(3, shown().size());
		assertTrue(fragment.goBack());
		assertEquals(11, shown().size());
		assertFalse(fragment.goBack());
	}

	@Test
	public void aCategoryOutOfRangeGivesAnEmptyList() {
		// Category numbers outside the known range give an empty list instead of an exception.
		assertEquals(0, Singleton.getInstance().getChannelsByCategory(99).size());
		assertEquals(0, Singleton.getInstance().getChannelsByCategory(-1).size());
	}
}
