/*
 * Tests the main screen's sliding drawer: its hint arrow, and the report and share actions, both
 * of which work on the currently selected channel.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs in name order: the report test starts with no channel selected. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawerTest extends WithApp {

	@Test
	public void drawerOpensAndClosesAndTheHintFlips() {
		MySlidingDrawer drawer = (MySlidingDrawer) app.main.findViewById(R.id.slidingDrawer);
		drawer.open();
		assertTrue(drawer.isOpened());
		// The hint shows the down arrow while the drawer is open and the up arrow once it is
		// closed.
		assertEquals(R.drawable.down, TestApp.image(app.main.findViewById(R.id.menuHint)));
		drawer.close();
		assertEquals(R.drawable.up, TestApp.image(app.main.findViewById(R.id.menuHint)));
	}

	@Test
	public void problemAsksForAChannelThenTakesAReport() {
		// With no channel selected, the report button only toasts. The dialog with its text field
		// appears once a channel has been clicked.
		app.click(R.id.problemButton);
		assertEquals("Please select a channel first", ShadowToast.getTextOfLatestToast());

		app.clickChannel("Medan Rock");
		app.click(R.id.problemButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Report a channel problem", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getView() instanceof EditText);
		// Confirming sends the report. The idle that follows lets the queued toast post.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleUntil(() -> true, 0);
		assertEquals("Sending your report", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOffersAChooserForATextNamingTheChannel() {
		app.clickChannel("Surabaya Jazz");
		app.click(R.id.shareButton);
		// Share starts a chooser that wraps an ACTION_SEND intent, so the message text is read
		// from the inner intent's EXTRA_TEXT.
		Intent chooser = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Surabaya Jazz") && text.contains("Radio Indonesia"));
	}
}
