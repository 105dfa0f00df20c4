/*
 * Creates two widget instances of the same provider and checks that both mirror the player, and
 * that a button on either one drives it, so the change shows on the other. Every button of the
 * widget is exercised in turn, ending with the one that opens MainActivity.
 */
package com.mivovan.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends WithApp {

	@Test
	public void widgetsShowThePlayerAndTheirButtonsDriveIt() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Inflates widget_layout twice and returns both ids, whose views the provider then
		// updates.
		int[] ids = widgets.createWidgets(MyWidgetProvider.class, R.layout.widget_layout, 2);
		app.play("Surabaya Jazz");
		for (int id : ids) {
			// The short stream restarts at its end and shows Buffering for a moment.
			TestApp.idleUntil(() -> text(widgets, id).equals("Surabaya Jazz"), 20000);
			assertEquals(R.drawable.pause_button, TestApp.image(widgets.getViewFor(id).findViewById(R.id.playButton)));
		}

		click(widgets, ids[0], R.id.muteButton);
		// The click came from the first widget but is checked on the second, so updates must reach
		// every id.
		assertEquals(R.drawable.unmute_button, TestApp.image(widgets.getViewFor(ids[1]).findViewById(R.id.muteButton)));
		click(widgets, ids[0], R.id.playButton);
		assertEquals("Surabaya Jazz...Paused", text(widgets, ids[1]));
		click(widgets, ids[1], R.id.stopButton);
		assertEquals("Surabaya Jazz...click to play", text(widgets, ids[0]));
		click(widgets, ids[0], R.id.nextButton);
		// The next channel is read from Singleton rather than named, so the test does not depend
		// on channel order.
		String next = Singleton.getInstance().getSelectedChannel().getName();
		assertEquals(next + "...click to play", text(widgets, ids[0]));
		click(widgets, ids[0], R.id.prevButton);
		assertEquals("Surabaya Jazz...click to play", text(widgets, ids[0]));
		click(widgets, ids[0], R.id.playButton);
		TestApp.idleUntil(() -> text(widgets, ids[1]).equals("Surabaya Jazz"), 20000);

		click(widgets, ids[0], R.id.openButton);
		// The open button's intent starts an activity, which the application shadow records
		// instead of launching.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}

	private static void click(ShadowAppWidgetManager widgets, int id, int button) {
		widgets.getViewFor(id).findViewById(button).performClick();
		// A single idle pass so the work the click posted updates the widget views before they are
		// read.
		TestApp.idleUntil(() -> true, 0);
	}

	private static String text(ShadowAppWidgetManager widgets, int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.channelNameTV)).getText().toString();
	}
}
