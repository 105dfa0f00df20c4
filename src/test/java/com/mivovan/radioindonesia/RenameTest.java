/*
 * Tests renaming a channel through a row's rename button. The new name shows in both the channel
 * and favorites lists, and it is stored, so a Channel built afresh with the same id reads it back.
 * Empty text changes nothing.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RenameTest extends WithApp {
	private ListView channels;
	private ListView favorites;

	@Before
	public void lists() {
		channels = TestApp.list(Singleton.getInstance().getChannelsFragment());
		favorites = TestApp.list(Singleton.getInstance().getFavoritesFragment());
	}

	/**
	 * Opens the rename dialog for the row at position, types text into its EditText and confirms,
	 * then drains the main looper so both lists redraw.
	 */
	private void rename(ListView list, int position, String text) {
		TestApp.row(list, position).findViewById(R.id.renameButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleUntil(() -> true, 0);
	}

	private String rowName(ListView list, int position) {
		return ((TextView) TestApp.row(list, position).findViewById(R.id.nameTV)).getText().toString();
	}

	@Test
	public void okRenamesInBothListsAndTheNameIsKeptForTheNextRun() {
		int at = TestApp.position(channels, "Medan Rock");
		Channel rock = (Channel) channels.getAdapter().getItem(at);
		// Marking the channel as a favorite first makes it appear at row 0 of the favorites list.
		rock.setFavorite(true);
		rename(channels, at, "My Rock");
		assertEquals((at + 1) + ". My Rock", rowName(channels, at));
		assertEquals("1. My Rock", rowName(favorites, 0));

		rename(favorites, 0, "Rock Medan");
		assertEquals((at + 1) + ". Rock Medan", rowName(channels, at));
		// A new Channel built with the original name but the same id shows the stored name, so the
		// rename is kept by id and not only in the old object.
		Channel nextRun = new Channel(rock.getId(), "Medan Rock", "", "", "", "", -1, rock.getUrls(), null, app.main);
		assertEquals("Rock Medan", nextRun.getDisplayName());
	}

	@Test
	public void emptyTextKeepsTheName() {
		int at = TestApp.position(channels, "Surabaya Jazz");
		rename(channels, at, "");
		assertEquals((at + 1) + ". Surabaya Jazz", rowName(channels, at));
		// An empty entry writes no name key. The key is arbitaryName_ followed by the id, which is
		// 3 for Surabaya Jazz here.
		assertFalse(app.main.getSharedPreferences("Channels", 0).contains("arbitaryName_3"));
	}
}
