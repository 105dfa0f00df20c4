/*
 * Inflates the settings layout and binds its one checkbox to the Singleton's notification flag.
 * The box starts from the stored value, and every toggle writes straight back through
 * setIsNotification, with no separate save step.
 */
package com.mivovan.radioindonesia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Settings page: whether the playback notification shows the app's icon and title.
 */
public class SettingsFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_layout, container, false);
		CheckBox notificationCheckBox = (CheckBox) v.findViewById(R.id.notificationCheckBox);
		// The state is set before the listener is attached, so this initial value is not written
		// back as if the user had changed it.
		notificationCheckBox.setChecked(Singleton.getInstance().isNotification());
		notificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Singleton.getInstance().setIsNotification(isChecked);
			}
		});
		return v;
	}
}
