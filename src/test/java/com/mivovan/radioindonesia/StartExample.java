/*
 * Boots the station and the app, then dumps the main screen in two ways: as printed lines for each
 * tab, the status line and each channel row, and as a PNG drawn from the window's root view.
 */
package com.mivovan.radioindonesia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the README runs it: launcher, splash, main screen and Decoder service. It
 * prints what the main screen shows and saves it as target/main_screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		TestApp.startStation();
		TestApp app = TestApp.launch();
		MainActivity main = app.main;
		for (int i = 0; i < main.getSupportActionBar().getTabCount(); i++)
			System.out.println("tab: " + main.getSupportActionBar().getTabAt(i).getText());
		System.out.println("status: " + ((TextView) main.findViewById(R.id.channelNameTV)).getText());
		ListView list = (ListView) Singleton.getInstance().getChannelsFragment().getView().findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built straight from the adapter with no view to reuse, so every channel
			// prints, including those below the visible area.
			View row = adapter.getView(i, null, list);
			System.out.println("row: " + ((TextView) row.findViewById(R.id.nameTV)).getText() + "  ["
					+ ((TextView) row.findViewById(R.id.categoryTV)).getText() + "]");
		}
		View screen = main.getWindow().getDecorView();
		// The window is measured and laid out at its own size before drawing. In NATIVE graphics
		// mode the canvas renders real pixels.
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, screen.getWidth(), screen.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/main_screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to target/main_screen.png");
	}
}
