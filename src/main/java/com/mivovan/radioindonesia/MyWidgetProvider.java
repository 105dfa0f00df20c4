/*
 * Drives a home-screen widget that mirrors the player controls and forwards its button presses to
 * the shared Singleton. onUpdate and onEnabled each build a RemoteViews for every widget id,
 * attach a broadcast PendingIntent back to this provider for each of five buttons, add an activity
 * PendingIntent to open MainActivity, and copy the current play and mute drawables and display
 * text from the Singleton. When a button is pressed, its broadcast comes back to onReceive, which
 * maps the action string to the matching Singleton click method. Each callback starts the Decoder
 * service first.
 */
package com.mivovan.radioindonesia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {

	private Singleton singleton;

	/**
	 * super.onReceive passes standard widget broadcasts on to onUpdate or onEnabled; those actions
	 * match none of the custom strings below, so only the five button actions reach a Singleton
	 * call.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
		context.startService(new Intent(context, Decoder.class));
		String action = intent.getAction();
		singleton = Singleton.getInstance();

		// compareTo == 0 means an exact string match, and the strings must be the same as the
		// actions set on the PendingIntents in onUpdate and onEnabled.
		if (action.compareTo("Play_Click") == 0) {
			singleton.playClick();
		} else if (action.compareTo("Stop_Click") == 0) {
			singleton.stopClick();
		} else if (action.compareTo("Next_Click") == 0) {
			singleton.nextClick();
		} else if (action.compareTo("Prev_Click") == 0) {
			singleton.prevClick();
		} else if (action.compareTo("Mute_Click") == 0) {
			singleton.muteClick();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		singleton = Singleton.getInstance();
		context.startService(new Intent(context, Decoder.class));
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);

			// All five broadcasts use request code 0, but their actions differ, so
			// Intent.filterEquals keeps them as separate PendingIntents; FLAG_UPDATE_CURRENT
			// reuses an existing one and replaces its extras.
			Intent active = new Intent(context, MyWidgetProvider.class)
					.setAction("Play_Click");
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
					context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.playButton, actionPendingIntent);

			active = new Intent(context, MyWidgetProvider.class).setAction(
					"Stop_Click");
			actionPendingIntent = PendingIntent.getBroadcast(context, 0,
					active, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.stopButton, actionPendingIntent);

			active = new Intent(context, MyWidgetProvider.class).setAction(
					"Next_Click");
			actionPendingIntent = PendingIntent.getBroadcast(context, 0,
					active, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.nextButton, actionPendingIntent);

			active = new Intent(context, MyWidgetProvider.class).setAction(
					"Prev_Click");
			actionPendingIntent = PendingIntent.getBroadcast(context, 0,
					active, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.prevButton, actionPendingIntent);

			active = new Intent(context, MyWidgetProvider.class).setAction(
					"Mute_Click");
			actionPendingIntent = PendingIntent.getBroadcast(context, 0,
					active, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.muteButton, actionPendingIntent);

			// Opens the main screen; unlike the control buttons this goes straight to an activity,
			// not through onReceive.
			Intent configIntent = new Intent(context, MainActivity.class);
			PendingIntent configPendingIntent = PendingIntent.getActivity(
					context, 0, configIntent, 0);
			views.setOnClickPendingIntent(R.id.openButton,
					configPendingIntent);

			// RemoteViews cannot reach the ImageButton directly, so setImageResource is invoked by
			// name with the drawable id from the Singleton.
			views.setInt(R.id.playButton, "setImageResource",
					singleton.getPlayButtonDrawable());
			views.setInt(R.id.muteButton, "setImageResource",
					singleton.getMuteButtonDrawable());

			views.setTextViewText(R.id.channelNameTV,
					singleton.getDisplayString());

			// Replaces the whole widget view, so click handlers and current state are all set
			// again on every update.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Unlike onUpdate, no ids are passed in, so it looks up every instance of this provider itself
	 * and then does the same binding per widget.
	 */
	@Override
	public void onEnabled(Context context) {

		singleton = Singleton.getInstance();
		context.startService(new Intent(context, Decoder.class));
		ComponentName thisWidget = new ComponentName(context,
				MyWidgetProvider.class);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		for (int widgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);

			Intent active = new Intent(context, MyWidgetProvider.class)
					.setAction("Play_Click");
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
					context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.playButton, actionPendingIntent);

			active = new Intent(context, MyWidgetProvider.class).setAction(
					"Stop_Click");
			actionPendingIntent = PendingIntent.getBroadcast(context, 0,
					active, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.stopButton, actionPendingIntent);

			active = new Intent(context, MyWidgetProvider.class).setAction(
					"Next_Click");
			actionPendingIntent = PendingIntent.getBroadcast(context, 0,
					active, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.nextButton, actionPendingIntent);

			active = new Intent(context, MyWidgetProvider.class).setAction(
					"Prev_Click");
			actionPendingIntent = PendingIntent.getBroadcast(context, 0,
					active, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.prevButton, actionPendingIntent);

			active = new Intent(context, MyWidgetProvider.class).setAction(
					"Mute_Click");
			actionPendingIntent = PendingIntent.getBroadcast(context, 0,
					active, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.muteButton, actionPendingIntent);

			Intent configIntent = new Intent(context, MainActivity.class);
			PendingIntent configPendingIntent = PendingIntent.getActivity(
					context, 0, configIntent, 0);
			views.setOnClickPendingIntent(R.id.openButton,
					configPendingIntent);

			views.setInt(R.id.playButton, "setImageResource",
					singleton.getPlayButtonDrawable());
			views.setInt(R.id.muteButton, "setImageResource",
					singleton.getMuteButtonDrawable());

			views.setTextViewText(R.id.channelNameTV,
					singleton.getDisplayString());

			manager.updateAppWidget(widgetId, views);

		}

	}
}
