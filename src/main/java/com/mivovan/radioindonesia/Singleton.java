/*
 * Holds the app's shared playback state in one lazily created instance: the channel list loaded
 * from an asset file and grouped by category, the selected and the opened channel, the text shown
 * in the bar, and the fragments the screens reuse. Click handlers change the selection or drive
 * the decoder, then call updateUI, which pushes button icons and the display text to the activity
 * and to every home-screen widget. setDecoder and setActivity must run before playback and UI
 * calls can take effect; until then most calls fail inside their own try blocks and change
 * nothing. Two flags are kept in the "Channels" preferences file, reached through the activity or,
 * failing that, the decoder.
 */
package com.mivovan.radioindonesia;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Singleton {

	/*****************************
	 * Constructor of this singleton
	 *****************************/

	private Singleton() {
		// Creates an empty list for each default category name so pullChannels can add to
		// categoryHash.get(name) without a null check; setActivity later adds lists for the
		// localized names.
		for (String  name : categoryNames) {
			categoryHash.put(name, new Vector<Channel>());
		}
	}

	/*****************************
	 * Initializations
	 *****************************/

	private int selectedFragment = -1;
	private Decoder decoder;
	private String displayString = "";
	private ChannelsFragment channelsFragment;
	private SettingsFragment settingsFragment;
	private TimerFragment timerFragment;
	private FavoritesFragment favoritesFragment;
	/**
	 * The channel handed to the decoder for playback; null when nothing has been played or after
	 * stopOpened.
	 */
	private Channel openedChannel;
	private MainActivity activity;
	/**
	 * The channel highlighted in the UI. It differs from openedChannel when the user browses to
	 * another channel without pressing play, and getPlayButtonDrawable and playClick test exactly
	 * that.
	 */
	private Channel selectedChannel;
	/**
	 * The list the selection was made from, so nextClick and prevClick step through the same list
	 * the user was viewing.
	 */
	private Vector<Channel> parentList;
	/**
	 * getChannelsByCategory treats index 0 as all channels. The other names are both the keys of
	 * categoryHash and the substrings looked for in each channel's category field.
	 */
	public String[] categoryNames = { "All categories", "Classical", "College", "Country", "Dance",
			"Folk", "Hip Hop", "Jazz", "News", "Oldies", "Pop", "Public", "Religious", "Rock", "Sports",
			"Talk", "TV", "Variety", "World" };
	private Hashtable<String, Vector<Channel>> categoryHash = new Hashtable<String, Vector<Channel>>();
	private Vector<Channel> channels = new Vector<Channel>();
	/**
	 * Cached copy of the isAds preference, filled by pullIsAds and written through by setIsAds.
	 */
	private boolean isAds = false;

	/*****************************
	 * Get the text to be displayed in activity bar
	 *****************************/

	public String getDisplayString() {
		return displayString;
	}

	/*****************************
	 * Update UI
	 *****************************/

	public int getPlayButtonDrawable() {
		int playButtonId = R.drawable.play_button;
		try {
			// Shows pause only when the decoder is playing the very channel that is selected. If
			// the decoder is still null, the exception is swallowed and the play icon stays.
			if (!decoder.isPaused() && openedChannel != null
					&& openedChannel == selectedChannel) {
				playButtonId = R.drawable.pause_button;
			}
		} catch (Exception e) {
		}

		return playButtonId;
	}

	public int getMuteButtonDrawable() {
		int drawableId = R.drawable.mute_button;
		try {
			// Shows the unmute icon while muted, so the button offers the opposite action; with no
			// decoder it shows the mute icon.
			if (decoder.isMuted())
				drawableId = R.drawable.unmute_button;
		} catch (Exception e) {
		}
		return drawableId;
	}

	/*****************************
	 * Update UI on click
	 *****************************/

	// click button
	public void playClick() {
		try {
			if (selectedChannel == null)
				return;

			// There are three cases. If a different channel is selected, start it. If the selected
			// one is paused, resume it. If it is playing, pause it and add the paused suffix to
			// the display text.
			if (selectedChannel != openedChannel)
				playSelected();
			else {
				if (decoder.isPaused()) {
					decoder.unPause();
					displayString = selectedChannel.getDisplayName();
				} else {
					decoder.pause();
					displayString = selectedChannel.getDisplayName()
							+ "..."
							+ Singleton.getInstance().getActivity()
									.getResources().getString(R.string.Paused);
				}
			}
		} catch (Exception e) {
		}

		updateUI();
	}

	public void stopClick() {
		try {
			stopOpened();
		} catch (Exception e) {
		}
	}

	public void nextClick() {
		int ind = 0;
		try {
			synchronized (parentList) {
				if (parentList == null || parentList.size() == 0)
					return;
				// Finds the selected channel by identity; if it is not in the list, ind ends equal
				// to the list size.
				for (Channel ch : parentList) {
					if (ch == selectedChannel)
						break;
					ind++;
				}
				// Wraps forward: with 5 channels and the selection at index 4, (4 + 1) % 5 gives
				// 0, the first channel. An unfound selection (ind 5) gives 1.
				ind = (ind + 1) % parentList.size();
			}
			select(parentList.get(ind), parentList);
		} catch (Exception e) {
		}
	}

	public void prevClick() {
		int ind = 0;
		try {
			synchronized (parentList) {
				if (parentList == null || parentList.size() == 0)
					return;
				for (Channel ch : parentList) {
					if (ch == selectedChannel)
						break;
					ind++;
				}
				// Adds the size before the modulo so the result never goes negative: with 5
				// channels at index 0, (0 - 1 + 5) % 5 gives 4, the last channel. An unfound
				// selection (ind 5) also gives 4.
				ind = (ind - 1 + parentList.size()) % parentList.size();
			}
			select(parentList.get(ind), parentList);
		} catch (Exception e) {
		}
	}

	public void muteClick() {
		try {
			if (decoder.isMuted())
				decoder.unMutePlayer();
			else
				decoder.mutePlayer();
		} catch (Exception e) {
		}

		updateUI();
	}

	// other actions
	
	public Channel getSelectedChannel() {
		return selectedChannel;
	}

	public Channel getOpenedChannel() {
		return openedChannel;
	}

	/**
	 * Shows status text reported for a channel only when that channel is still selected and the
	 * text actually changed. A channel that is no longer selected cannot overwrite the bar, and
	 * repeated identical reports don't redraw.
	 */
	public void reportAction(String s, Channel channel) {
		if (channel == selectedChannel && displayString.compareTo(s) != 0) {
			displayString = s;
			updateUI();
		}
	}

	public void select(Channel channel, Vector<Channel> parent) {
		try {
			parentList = parent;
			selectedChannel = channel;
			// Only the text changes here; selecting never starts or stops playback. A channel not
			// being played gets the click-to-play hint, and the opened one gets its name, plus the
			// paused suffix if paused.
			if (openedChannel != selectedChannel)
				displayString = channel.getDisplayName()
						+ "..."
						+ Singleton
								.getInstance()
								.getActivity()
								.getResources()
								.getString(R.string.click_to_play);
			else {
				if (decoder.isPaused())
					displayString = channel.getDisplayName()
							+ "..."
							+ Singleton.getInstance().getActivity()
									.getResources().getString(R.string.Paused);
				else
					displayString = channel.getDisplayName();
			}
		} catch (Exception e) {
		}
		updateUI();
	}

	public void playSelected() {
		try {
			// Marks the selection as the opened channel and shows the connecting text before the
			// decoder is asked to play it.
			openedChannel = selectedChannel;
			displayString = selectedChannel.getDisplayName()
					+ "..."
					+ Singleton.getInstance().getActivity().getResources()
							.getString(R.string.Connecting);
			
			decoder.play(openedChannel);
		} catch (Exception e) {
		}

		// Each fragment refresh has its own try, so a failure in one skips neither the other nor
		// the final updateUI.
		try{Singleton.getInstance().getChannelsFragment().refresh();} catch (Exception e) {}
		try{Singleton.getInstance().getFavoritesFragment().softRefresh();} catch (Exception e) {}
		updateUI();
	}

	public void stopOpened() {
		try {
			// Clears openedChannel before stopping the decoder, and does so only if something was
			// opened; the display text below is reset even when nothing was playing.
			if (openedChannel != null) {
				openedChannel = null;
				Singleton.getInstance().getDecoder().stop();
			}
		} catch (Exception e) {
		}

		try {
			displayString = selectedChannel.getDisplayName()
					+ "..."
					+ Singleton.getInstance().getActivity().getResources()
							.getString(R.string.click_to_play);
		} catch (Exception e) {
		}

		updateUI();
	}

	public void updateUI() {
		try {
			// The activity and widget updates sit in separate try blocks, so widgets still update
			// when no activity is set.
			activity.setPlayButtonDrawable(getPlayButtonDrawable());
			activity.setMuteButtonDrawable(getMuteButtonDrawable());
			activity.updateDisplay(displayString);
		} catch (Exception e) {
		}

		// Update widget
		try {
			// Uses the decoder's context, so this works without the activity; every placed
			// instance of the widget gets the same icons and text.
			ComponentName thisWidget = new ComponentName(decoder.getApplicationContext(), MyWidgetProvider.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(decoder.getApplicationContext());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			for (int widgetId : appWidgetIds) {
				RemoteViews views = new RemoteViews(decoder.getPackageName(),
						R.layout.widget_layout);
				views.setInt(R.id.playButton, "setImageResource",
						getPlayButtonDrawable());
				views.setInt(R.id.muteButton, "setImageResource",
						getMuteButtonDrawable());
				views.setTextViewText(R.id.channelNameTV, getDisplayString());
				appWidgetManager.updateAppWidget(widgetId, views);
			}
		} catch (Exception e) {
		}
	}

	/*****************************
	 * Getters and setters
	 *****************************/

	public FavoritesFragment getFavoritesFragment() {
		// Each fragment is created on first request and reused afterwards, so its state lives as
		// long as this instance.
		if (favoritesFragment == null)
			favoritesFragment = new FavoritesFragment();
		return favoritesFragment;
	}
	
	public ChannelsFragment getChannelsFragment() {
		if (channelsFragment == null)
			channelsFragment = new ChannelsFragment();
		return channelsFragment;
	}

	public SettingsFragment getSettingsFragment() {
		if (settingsFragment == null)
			settingsFragment = new SettingsFragment();
		return settingsFragment;
	}

	public TimerFragment getTimerFragment() {
		if (timerFragment == null)
			timerFragment = new TimerFragment();
		return timerFragment;
	}

	public Vector<Channel> getChannels() {
		return channels;
	}

	public void setDecoder(Decoder dec) {
		decoder = dec;
		try {
			// Sets the select-a-channel prompt as the starting text, taken from the decoder's
			// resources.
			displayString = decoder.getResources().getString(R.string.select_a_channel_to_play);
		} catch (Exception e) {}
	}

	public Decoder getDecoder() {
		return decoder;
	}

	public void setActivity(MainActivity act) {
		activity = act;
		try {
			displayString = activity.getResources().getString(R.string.select_a_channel_to_play);
		} catch (Exception e) {}
		
		// Replaces the default names with localized strings in the same order, so category indexes
		// mean the same in getChannelsByCategory.
		categoryNames = new String[] {
				act.getResources().getString(R.string.All_categories),
				act.getResources().getString(R.string.Classical),
				act.getResources().getString(R.string.College),
				act.getResources().getString(R.string.Country),
				act.getResources().getString(R.string.Dance),
				act.getResources().getString(R.string.Folk),
				act.getResources().getString(R.string.Hip_Hop),
				act.getResources().getString(R.string.Jazz),
				act.getResources().getString(R.string.News),
				act.getResources().getString(R.string.Oldies),
				act.getResources().getString(R.string.Pop),
				act.getResources().getString(R.string.Public),
				act.getResources().getString(R.string.Religious),
				act.getResources().getString(R.string.Rock),
				act.getResources().getString(R.string.Sports),
				act.getResources().getString(R.string.Talk),
				act.getResources().getString(R.string.TV),
				act.getResources().getString(R.string.Variety),
				act.getResources().getString(R.string.World), };
		// pullChannels and getChannelsByCategory look the lists up by these names.
		for (String name : categoryNames)
			if (!categoryHash.containsKey(name))
				categoryHash.put(name, new Vector<Channel>());
		
		// Loads channels here only if nothing loaded them already; pullChannels also skips on its
		// own when the list is not empty.
		if (channels.isEmpty()) {
			pullChannels(act);
		}	
	}

	public MainActivity getActivity() {
		return activity;
	}

	public void setLastSelectedFragment(int last) {
		selectedFragment = last;
	}

	public int getLastSelectedFragment() {
		// On the first call, picks the start screen: 1 when any channel is a favorite, otherwise
		// 0. The choice is stored, so later calls return it unchanged.
		if (selectedFragment == -1) {
			if(isThereFavorites()){
				selectedFragment = 1;
				return 1;
			}else{
				selectedFragment = 0;
				return 0;
			}
		} else
			return selectedFragment;
	}

	public Vector<Channel> getChannelsByCategory(int categoryIndex) {
		try {
			// Index 0 returns the full list itself, not a copy. Any other index looks up the
			// current name at that position, and an index out of range gives a new empty list.
			if (categoryIndex == 0) {
				return getChannels();

			} else {
				return categoryHash.get(categoryNames[categoryIndex]);
			}
		} catch (Exception e) {
			return new Vector<Channel>();
		}
	}

	/*****************************
	 * Pull channels from the assets file
	 *****************************/

	public void pullChannels(Context context) {

		// Runs only while no channels are loaded, so calls from the start screen and from
		// setActivity read the asset once.
		if (channels.size() <= 0) {
			try {
				synchronized (channels) {
					// The asset is read as line-oriented records, and every field value is the
					// text between the first '>' and the first '</' on its line.
					BufferedReader din = new BufferedReader(
							new InputStreamReader(context.getApplicationContext()
									.getAssets().open("d"),
									"ISO-8859-1"));
					while (true) {
						// registry data
						String line = din.readLine();
						// A line starting with ### ends the list of records.
						if (line.startsWith("###"))
							break;

						// Field lines come in a fixed order: id, name, description, category,
						// webpage, language, mime type and band.
						int id = Integer.parseInt(line.substring(
								line.indexOf(">") + 1, line.indexOf("</")));
						line = din.readLine();
						String name = line.substring(line.indexOf(">") + 1,
								line.indexOf("</"));
						line = din.readLine();
						String desc = line.substring(line.indexOf(">") + 1,
								line.indexOf("</"));
						line = din.readLine();
						String category = line.substring(line.indexOf(">") + 1,
								line.indexOf("</"));
						line = din.readLine();
						String webpage = line.substring(line.indexOf(">") + 1,
								line.indexOf("</"));
						line = din.readLine();
						String lang = line.substring(line.indexOf(">") + 1,
								line.indexOf("</"));
						line = din.readLine();
						String mime = line.substring(line.indexOf(">") + 1,
								line.indexOf("</"));

						line = din.readLine();
						// A band that does not parse as an integer stays -1 instead of aborting
						// the record.
						int band = -1;
						try {
							band = Integer.parseInt(line.substring(
									line.indexOf(">") + 1, line.indexOf("</")));
						} catch (Exception e) {
						}

						// start parsing urls
						Vector<String> urls = new Vector<String>();

						// read <urls>
						din.readLine();

						// parse <url></url>
						while (true) {
							// Each line before the closing </urls> line is stored unchanged as one
							// URL entry.
							line = din.readLine();
							if (line.equals("</urls>"))
								break;
							else
								urls.add(line);
						}

						// read </channel>
						din.readLine();

						Drawable logo = null;
						// The logo is loaded from logosSmall/<id>.jpg. If the image is missing,
						// logo stays null and the channel is still added.
						try {
							BufferedInputStream buffer = new BufferedInputStream(
									context.getAssets().open("logosSmall/" + id + ".jpg"));
							logo = Drawable.createFromStream(buffer, null);
							buffer.close();
						} catch (Exception e) {
						}

						Channel ch = new Channel(id, name, desc, webpage, lang, mime, band, urls, logo, context);

						channels.add(ch);

						// add categories
						for (String s : categoryNames) {
							// This is a substring match, so one category field can place a channel
							// in several lists. The names tested are whatever categoryNames holds
							// at parse time.
							if (category.contains(s)) {
								categoryHash.get(s).add(ch);
								ch.addCategory(s);
							}
						}
					}
					din.close();

				}
			} catch (Exception e) {
				// Any parse failure ends loading here, including reaching the end of the asset
				// without a ### line. Channels added so far stay and are still sorted.
				e.printStackTrace();
			}

			// sort channels by number of urls
			Collections.sort(channels, new Comparator<Channel>() {
				@Override
				public int compare(Channel c1, Channel c2) {
					// Sorts ascending by URL count: a channel with 1 URL comes before one with 3.
					// Equal counts keep their relative order, since Collections.sort is stable.
					return (c2.getUrls().size() > c1.getUrls().size() ? -1 : (c2
							.getUrls().size() < c1.getUrls().size() ? 1 : 0));
				}
			});
		}
	}
	
	private boolean isThereFavorites(){
		try {
			synchronized (channels) {
				// Returns true at the first favorite found; an empty list gives false.
				for(Channel ch:channels)
					if(ch.isFavorite())
						return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}



	/*****************************
	 * Pull  isAds
	 *****************************/

	public void pullIsAds() {
		try {
			// Reads through the activity first. When no activity is set, the decoder's context
			// reads the same file, and if both fail isAds keeps its value.
			isAds = activity.getSharedPreferences("Channels", Context.MODE_PRIVATE).getBoolean("isAds", false);
		} catch (Exception e) {
			try {
				isAds = decoder.getSharedPreferences("Channels",Context.MODE_PRIVATE).getBoolean("isAds", false);
			} catch (Exception d) {
			}
		}
	}

	/*****************************
	 * Get isAds
	 *****************************/

	public boolean isAds() {
		return isAds;
	}

	/*****************************
	 * Set isAds
	 *****************************/

	public void setIsAds(boolean newValue) {
		// The in-memory flag changes even if saving fails in both contexts.
		isAds = newValue;
		try {
			SharedPreferences mPrefs = activity.getSharedPreferences("Channels", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("isAds", newValue);
			editor.commit();
		} catch (Exception e) {
			try{
				SharedPreferences mPrefs = decoder.getSharedPreferences("Channels", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putBoolean("isAds", newValue);
				editor.commit();
			}catch(Exception d){}
		}
	}

	/*****************************
	 * Get isNotification
	 *****************************/

	public boolean isNotification() {
		try {
			// Notifications default to on when the key is absent, but to off if neither context
			// can be reached.
			return activity.getSharedPreferences("Channels", Context.MODE_PRIVATE).getBoolean("isNotification", true);
		} catch (Exception e) {
			try {
				return decoder.getSharedPreferences("Channels",Context.MODE_PRIVATE).getBoolean("isNotification", true);
			} catch (Exception d) {
				return false;
			}
		}
	}
	
	/*****************************
	 * Set isNotification
	 *****************************/

	public void setIsNotification(boolean newValue) {
		try {
			SharedPreferences mPrefs = activity.getSharedPreferences("Channels", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("isNotification", newValue);
			editor.commit();
		} catch (Exception e) {
			try{
				SharedPreferences mPrefs = decoder.getSharedPreferences("Channels", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putBoolean("isNotification", newValue);
				editor.commit();
				}catch(Exception d){}
		}
	}
	
	/*****************************
	 * This class ensures that the Singleton object is only created when needed
	 *****************************/

	private static class SingletonHolder {
		/**
		 * The JVM initializes the holder class only on the first getInstance call, which creates
		 * exactly one instance without explicit locking.
		 */
		public static final Singleton INSTANCE = new Singleton();
	}

	/*****************************
	 * Get the only one Singleton instance
	 *****************************/

	public static Singleton getInstance() {
		return SingletonHolder.INSTANCE;
	}
}
