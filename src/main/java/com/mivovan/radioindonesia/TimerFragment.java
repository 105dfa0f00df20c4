/*
 * Sleep-timer screen: the user picks hours and minutes, Set starts a countdown shown once per
 * second, and when it runs out the shared Singleton stops playback through stopClick. Set cancels
 * any running countdown before starting a new one, and Cancel stops it and resets the display to
 * zero.
 */
package com.mivovan.radioindonesia;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragment;

public class TimerFragment extends SherlockFragment {
	
	private TimePicker timePicker;
	private TextView timeTV;
	private Button setButton;
	private Button cancelButton;
	private CountDownTimer timer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.timer_layout,
				container, false);
		// Kept when the activity is recreated, so the new screen shows and can cancel the countdown.
		setRetainInstance(true);
		
		timePicker = (TimePicker) v.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timeTV = (TextView) v.findViewById(R.id.counter);
		setButton = (Button) v.findViewById(R.id.setButton);
		cancelButton = (Button) v.findViewById(R.id.cancelButton);
		
		// Defaults the picker to 0 hours 45 minutes.
		timePicker.setCurrentHour(0);
		timePicker.setCurrentMinute(45);
		
		setButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// timer is null before the first Set, and that exception is swallowed; otherwise
            	// the running countdown is cancelled, so two never run at once.
            	try{timer.cancel();}catch(Exception e){}
            	// The duration counts hours and minutes only: 0 h 45 min gives (0 + 2700) * 1000 =
            	// 2,700,000 ms, ticking every 1000 ms.
            	timer = new CountDownTimer((timePicker.getCurrentHour().intValue()*60*60 + timePicker.getCurrentMinute().intValue()*60)*1000, 1000){
					@Override
					public void onTick(long millisUntilFinished) {
						// Splits the whole remaining seconds into fields: 2699 s shows as
						// 00:44:59.
						long l = millisUntilFinished/1000;
						int hh = (int)(l/3600);
						int mm = (int)((l%3600)/60);
						int ss = (int)(l%60);
						timeTV.setText(String.format("%02d:%02d:%02d", hh, mm, ss));
					}

					@Override
					public void onFinish() {
						// Writes the final 00:00:00 and stops playback; stopClick also resets the
						// bar text to the click-to-play hint.
						timeTV.setText("00:00:00");
						try{
							Singleton.getInstance().stopClick();
						}catch(Exception e){}
						
					}            		
            	};
            	
            	timer.start();
            }
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try{timer.cancel();}catch(Exception e){}
            	timeTV.setText("00:00:00");
            }
		});
		
		return v;
	}

}
