/*
 * Builds the main screen of a radio player: a four-page ViewPager tied to action bar tabs, a
 * sliding drawer whose hint arrow flips on open and close, and transport buttons whose clicks go
 * to the shared Singleton instance. In onCreate the activity registers itself with that Singleton,
 * starts the Decoder service, takes the initial channel text and button drawables from the
 * Singleton, and restores the last selected page. The favorite, problem-report and share buttons
 * need a selected channel and otherwise show the same toast. Public setters post view changes
 * through runOnUiThread, so they can be called from any thread. At startup it shows either a
 * no-connection dialog or, every two days at most, a rate prompt, tracked in the "Channels" shared
 * preferences.
 */
package com.mivovan.radioindonesia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

public class MainActivity extends SherlockFragmentActivity {

	private PageAdapter pageAdapter;
	private ViewPager pager;
	private LinearLayout mainLout;
	private Button favButton, problemButton;
	private Button shareButton;
	private ActionBar actionBar;
	private TextView channelNameTV;
	private ImageButton playButton, nextButton, prevButton, stopButton,
			muteButton;
	/**
	 * Also read by onBackPressed, where an open drawer takes priority over page navigation.
	 */
	private MySlidingDrawer slidingDrawer;
	private Singleton singleton;
	private ImageView menuHint;
	private AdView adView;

	/**
	 * Serves fragments that were built before the adapter was created instead of making new ones,
	 * so position N is the Nth fragment added in createFragments, which is also the Nth action bar
	 * tab.
	 */
	class PageAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragments;

		public PageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Hiding both the title and the home icon leaves the action bar with only the navigation
		// tabs added later.
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
		this.getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.main_screen);
		// The activity must be registered before any listener below runs, because those listeners
		// get their Context and Resources through singleton.getActivity().
		singleton = Singleton.getInstance();
		singleton.setActivity(this);
		// Runs on every create; startService on a service that is already running does not start a
		// second instance.
		startService(new Intent(this, Decoder.class));
		favButton = (Button) findViewById(R.id.favButton);
		problemButton = (Button) findViewById(R.id.problemButton);
		shareButton = (Button) findViewById(R.id.shareButton);
		adView = (AdView) findViewById(R.id.adView);
		slidingDrawer = (MySlidingDrawer) findViewById(R.id.slidingDrawer);
		menuHint = (ImageView) findViewById(R.id.menuHint);

		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				menuHint.setImageResource(R.drawable.down);
			}
		});
		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				menuHint.setImageResource(R.drawable.up);
			}
		});
		playButton = (ImageButton) findViewById(R.id.playButton);
		nextButton = (ImageButton) findViewById(R.id.nextButton);
		prevButton = (ImageButton) findViewById(R.id.prevButton);
		stopButton = (ImageButton) findViewById(R.id.stopButton);
		muteButton = (ImageButton) findViewById(R.id.muteButton);
		channelNameTV = (TextView) findViewById(R.id.channelNameTV);

		// The view state is taken from the Singleton rather than from layout defaults, so a
		// recreated activity shows the current channel and the current play and mute icons.
		channelNameTV.setText(singleton.getDisplayString());
		playButton.setImageResource(singleton.getPlayButtonDrawable());
		muteButton.setImageResource(singleton.getMuteButtonDrawable());

		// This and each transport listener below wraps its Singleton call in a try with an empty
		// catch, so an exception there leaves the click with no visible effect.
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					singleton.playClick();
				} catch (Exception e) {
				}
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					singleton.stopClick();
				} catch (Exception e) {
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					singleton.nextClick();
				} catch (Exception e) {
				}
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					singleton.prevClick();
				} catch (Exception e) {
				}
			}
		});

		muteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					singleton.muteClick();
				} catch (Exception e) {
				}
			}
		});

		favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A null selected channel is the only case that shows the toast; otherwise the
					// current channel object is flagged as a favorite.
					if (singleton.getSelectedChannel() == null) {
						Toast.makeText(
								singleton.getActivity(),
								Singleton.getInstance()
										.getActivity()
										.getResources()
										.getString(
												R.string.Please_select_a_channel_first),
								Toast.LENGTH_LONG).show();

					} else {
						singleton.getSelectedChannel().setFavorite(true);

					}
				} catch (Exception e) {
				}

			}
		});

		problemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (singleton.getSelectedChannel() == null) {
						try {
							Toast.makeText(
									singleton.getActivity(),
									Singleton.getInstance()
											.getActivity()
											.getResources()
											.getString(
													R.string.Please_select_a_channel_first),
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
						}
					} else {
						// The report text field is built in code and placed in the dialog:
						// multi-line text input, four visible lines, text anchored top-left.
						EditText input = new EditText(singleton.getActivity());
						input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						input.setLines(4);
						input.setGravity(Gravity.TOP | Gravity.LEFT);
						input.setSingleLine(false);
						new AlertDialog.Builder(
								singleton.getActivity())
								.setTitle(
										Singleton.getInstance()
												.getActivity()
												.getResources()
												.getString(
														R.string.report_channel_problem))
								.setMessage(
										Singleton
												.getInstance()
												.getActivity()
												.getResources()
												.getString(
														R.string.What_is_wrong_with_this_channel))
								.setView(input)
								.setPositiveButton(
										Singleton.getInstance()
												.getActivity()
												.getResources()
												.getString(R.string.Send),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Toast.makeText(
														singleton.getActivity(),
														Singleton
																.getInstance()
																.getActivity()
																.getResources()
																.getString(
																		R.string.Sending_your_report),
														Toast.LENGTH_LONG)
														.show();

											}
										})
								.setNegativeButton(
										Singleton.getInstance()
												.getActivity()
												.getResources()
												.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Cancel only closes the dialog.
												dialog.cancel();

											}
										}).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (singleton.getSelectedChannel() == null) {
						try {
							Toast.makeText(
									singleton.getActivity(),
									Singleton.getInstance()
											.getActivity()
											.getResources()
											.getString(
													R.string.Please_select_a_channel_first),
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
						}
					} else {

						// The package name is embedded in the store link inside the shared text.
						final String appPackageName = getPackageName();

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT,
								"Sharing Radio channel via "
										+ getResources().getString(
												R.string.app_name));
						sendIntent
								.putExtra(
										Intent.EXTRA_TEXT,
										"I'm listening to "
												+ singleton
														.getSelectedChannel()
														.getName()
												+ " on my phone via "
												+ getResources().getString(
														R.string.app_name)
												+ ", market://details?id="
												+ appPackageName
												+ ". You may want to listen to it.");

						// Wrapping in a chooser shows the app picker on every share rather than
						// using a remembered default.
						startActivity(Intent.createChooser(
								sendIntent,
								"Share " + singleton.getSelectedChannel().getName()));
					}
				} catch (Exception e) {
                    e.printStackTrace();
				}
			}
		});

		this.pager = (ViewPager) this.findViewById(R.id.viewPager);
		this.mainLout = (LinearLayout) this.findViewById(R.id.mainLout);
		this.actionBar = this.getSupportActionBar();

		// Tab mode has to be set before createFragments adds the tabs.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ArrayList<Fragment> fragments = this.createFragments();

		this.pageAdapter = new PageAdapter(this.getSupportFragmentManager(),
				fragments);

		this.pager.setAdapter(this.pageAdapter);
		// Page swipes update both the Singleton's remembered index and the selected tab; the tab
		// listener in createFragments handles the opposite direction, so pager and tabs stay
		// aligned.
		this.pager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						singleton.setLastSelectedFragment(position);
						actionBar.setSelectedNavigationItem(position);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

		// Must follow setAdapter, because the pager needs its pages before the saved index can be
		// applied.
		this.pager.setCurrentItem(singleton.getLastSelectedFragment());

		this.showStartMessages();

	}

	/**
	 * Moving the pager here also fires onPageSelected, which updates the tab and the Singleton's
	 * saved index.
	 */
	public void setCurrentFragment(int i) {
		pager.setCurrentItem(i);
	}

	/**
	 * Adds four fragments, each paired with one tab: channels (0), favorites (1), sleep timer (2),
	 * settings (3). Adding them in pairs keeps each tab position equal to its page index, and the
	 * shared listener relies on that by passing tab.getPosition() straight to the pager.
	 */
	private ArrayList<Fragment> createFragments() {
		ArrayList<Fragment> ret = new ArrayList<Fragment>();

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		ret.add(singleton.getChannelsFragment());
		actionBar.addTab(actionBar
				.newTab()
				.setText(
						Singleton.getInstance().getActivity().getResources()
								.getString(R.string.channels))
				.setTabListener(tabListener));

		ret.add(singleton.getFavoritesFragment());
		actionBar.addTab(actionBar
				.newTab()
				.setText(
						Singleton.getInstance().getActivity().getResources()
								.getString(R.string.favorites))
				.setTabListener(tabListener));

		ret.add(singleton.getTimerFragment());
		actionBar.addTab(actionBar
				.newTab()
				.setText(
						Singleton.getInstance().getActivity().getResources()
								.getString(R.string.sleep_timer))
				.setTabListener(tabListener));

		ret.add(singleton.getSettingsFragment());
		actionBar.addTab(actionBar
				.newTab()
				.setText(
						Singleton.getInstance().getActivity().getResources()
								.getString(R.string.settings))
				.setTabListener(tabListener));

		return ret;
	}

	private void showStartMessages() {

		// Set when the no-connection dialog is shown; it stops the rate prompt from opening on the
		// same start, so only one dialog appears.
		boolean flag = false;
		// show internet message:

		if (!this.isNetworkAvailable()) {
			flag = true;
			new AlertDialog.Builder(this)
					.setTitle(
							Singleton.getInstance()
									.getActivity()
									.getResources()
									.getString(R.string.Internet_Connection))
					.setMessage(
							Singleton
									.getInstance()
									.getActivity()
									.getResources()
									.getString(
											R.string.internet_connection_message))
					.setPositiveButton(Singleton.getInstance().getActivity()
							.getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).show();
		}

		// The editor is final because the dialog button callbacks below use it after this method
		// has returned.
		final SharedPreferences mPrefs = getSharedPreferences("Channels", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = mPrefs.edit();

		if (!flag) {
			// check is rate needed:
			long checkTime = mPrefs.getLong("checkTime2",
					Long.MAX_VALUE);
			long currentTime = System.currentTimeMillis();

			// The threshold is 1000*3600*24*2 = 172,800,000 ms, two days, and it fits in an int.
			// When checkTime2 is absent the default Long.MAX_VALUE makes the difference negative,
			// so no prompt appears until a time has been stored.
			if (currentTime - checkTime > 1000 * 3600 * 24 * 2) {
				// The timestamp is saved before the dialog opens, so each prompt, including one
				// answered with Later, restarts the two-day wait.
				editor.putLong("checkTime2",
						System.currentTimeMillis());
				editor.commit();
				int flagRate = mPrefs.getInt("rateStatus",
						0);
				// 0 means not answered yet; Yes and No both store 1, which stops future prompts,
				// while Later leaves 0.
				if (flagRate == 0) {
					new AlertDialog.Builder(this)
							.setTitle(
									Singleton
											.getInstance()
											.getActivity()
											.getResources()
											.getString(
													R.string.rate_the_application))
							.setMessage(
									Singleton
											.getInstance()
											.getActivity()
											.getResources()
											.getString(
													R.string.rate_application_message))
							.setPositiveButton(
									Singleton.getInstance()
											.getActivity()
											.getResources()
											.getString(R.string.Yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											editor.putInt("rateStatus",
													1);
											editor.commit();
											try {
												final String appPackageName = singleton
														.getActivity()
														.getPackageName();
												// Opens the app's store page. An exception here, for
												// example ActivityNotFoundException when no app
												// handles the market scheme, is caught and printed,
												// and rateStatus has already been saved as 1.
												Intent i = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("market://details?id="
																+ appPackageName));
												i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
														| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
												startActivity(i);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									})
							.setNegativeButton(
									Singleton.getInstance()
											.getActivity()
											.getResources()
											.getString(R.string.No),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Toast.makeText(
													singleton.getActivity(),
													Singleton
															.getInstance()
															.getActivity()
															.getResources()
															.getString(
																	R.string.no_rate_message),
													Toast.LENGTH_LONG).show();
											dialog.dismiss();
											editor.putInt("rateStatus",
													1);
											editor.commit();
										}
									})
							.setNeutralButton(
									Singleton.getInstance()
											.getActivity()
											.getResources()
											.getString(R.string.Later),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).show();
				}
			}
		}

		// Runs after the rate check. On the first launch checkTime2 is still absent there and no
		// prompt appears; it is stored here, so the earliest prompt comes on a start at least two
		// days later.
		boolean firstRun = mPrefs.getBoolean("isFirstRun",
				true);
		if (firstRun) {
			editor.putLong("checkTime1", System.currentTimeMillis());
			editor.putLong("checkTime2", System.currentTimeMillis());
			editor.putBoolean("isFirstRun", false);
			editor.commit();

		}

	}

	/**
	 * getActiveNetworkInfo returns null when no network is active, so that case and a network that
	 * is present but not connected both count as unavailable.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * i is a drawable resource id. The change is posted to the UI thread because views may only be
	 * touched there.
	 */
	public void setPlayButtonDrawable(final int i) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					playButton.setImageResource(i);
				} catch (Exception e) {
				}
			}
		});
	}

	public void setMuteButtonDrawable(final int i) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					muteButton.setImageResource(i);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Same UI-thread posting as the drawable setters; channel is the text shown as-is in the
	 * channel name view.
	 */
	public void updateDisplay(final String channel) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					channelNameTV.setText(channel);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Back first closes an open drawer. On page 0 the channels fragment's goBack() runs next, and
	 * the activity's default back handling runs only when goBack() returns false; on any other
	 * page the default runs at once.
	 */
	@Override
	public void onBackPressed() {
		if (this.slidingDrawer.isOpened()) {
			this.slidingDrawer.close();
		} else {
			if (pager.getCurrentItem() == 0) {
				if (!singleton.getChannelsFragment().goBack()) {

					super.onBackPressed();
				}
			} else {

				super.onBackPressed();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops ad loading while the activity is not in the foreground; onResume requests a new ad
		// each time the activity returns.
		adView.stopLoading();
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.loadAd(new AdRequest());
	}
}
