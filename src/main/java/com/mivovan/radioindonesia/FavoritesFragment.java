/*
 * Shows the favorite channels from the shared channel list and lets the user play, rename or
 * unfavorite each one. refresh rebuilds the adapter's contents from the Singleton channel
 * collection while holding a lock on it, then shows or hides the empty-list text; softRefresh only
 * redraws the existing rows on the UI thread. getView builds every row fresh, highlights the
 * opened channel, and wires listeners that change the Channel objects directly. refresh and
 * softRefresh depend on listAdapter and tv, which onCreateView sets.
 */
package com.mivovan.radioindonesia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Vector;

public class FavoritesFragment extends SherlockFragment {
	
	private TextView tv;
	private ListView listView;
	private UserArrayAdapter listAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.favorites_layout, container, false);
		listView = (ListView) v.findViewById(R.id.listView);
		tv = (TextView) v.findViewById(R.id.noChannelsTV);
		// The adapter starts on an empty Vector that it keeps as its backing list, so refresh
		// fills that Vector and getView reads rows from it.
		listAdapter = new UserArrayAdapter(getActivity(), new Vector<Channel>());
		listView.setAdapter(listAdapter);
		refresh();
		return v;
	}
	
	public void refresh(){
		try{
			// Locks the shared collection so code synchronizing on the same object cannot change
			// it during the loop.
			synchronized (Singleton.getInstance().getChannels()) {
				// Clearing first means a repeated refresh drops channels that are no longer
				// favorites and adds none twice.
				listAdapter.clear();
				for(Channel ch : Singleton.getInstance().getChannels())
					if(ch.isFavorite())
						listAdapter.add(ch);
			}
			// With no favorites, the empty-list text gets wrap-content height and a 16 pixel top
			// margin; otherwise a height of 0 hides it while leaving it in the layout.
			if(listAdapter.getCount() == 0){
				LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parm.setMargins(0, 16, 0, 0);
				tv.setLayoutParams(parm);
			}else{
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Redraws rows without filtering again, so a channel unfavorited in a row stays listed until
	 * refresh runs; posting to the UI thread lets background threads call this.
	 */
	public void softRefresh(){
		try{
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
		}catch(Exception e){
			
		}
	}

	
	// --------------------------- Adapter ---------------------------- //
	
	private class UserArrayAdapter extends ArrayAdapter<Channel>{
		
		/**
		 * Same Vector given to super, so list.get(position) matches the adapter's items after add
		 * and clear.
		 */
		private Vector<Channel> list;
		
		public UserArrayAdapter(Activity context,Vector<Channel> list) {
			super(context, R.layout.channel_item,list);
			this.list = list;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Channel channel = list.get(position);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a new row on every call instead of reusing convertView, so listeners never
			// carry over from another row.
			View view = inflater.inflate(R.layout.channel_item, parent, false);
			final TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
			final LinearLayout channelLout = (LinearLayout) view.findViewById(R.id.channelLayout);
			ImageView logo = (ImageView) view.findViewById(R.id.logoImage);
			logo.setImageDrawable(channel.getLogo());
			try{
				// Compares by identity, so only the exact Channel object that is open gets the
				// highlighted style.
				if(channel == Singleton.getInstance().getOpenedChannel()){
					channelLout.setBackgroundResource(R.drawable.blue_white_button);
					nameTV.setTextColor(Color.WHITE);
				}else{
					channelLout.setBackgroundResource(R.drawable.white_blue_button);
					nameTV.setTextColor(Color.DKGRAY);
				}
			}catch(Exception e){
				
			}
			
			channelLout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Passes the favorites list along with the channel before playing the
					// selection.
					Singleton.getInstance().select(channel,list);
					Singleton.getInstance().playSelected();
				}});
			
			// Numbers start at 1: position 0 shows as "1. " plus the display name.
			nameTV.setText((position+1)+". "+channel.getDisplayName());
			
			TextView categoryTV = (TextView) view.findViewById(R.id.categoryTV);
			String catg = "";
			// Joins categories with dashes and then drops the trailing one: {"News","Music"}
			// builds "News-Music-" and shows "News-Music"; no categories leaves the text empty.
			for(String str : channel.getCategories() )
				catg += str+"-";
			if(catg.length()>0)
				catg = catg.substring(0,catg.length()-1);
			
			categoryTV.setText(catg);
			
			//rename
			ImageButton renameButton = (ImageButton)view.findViewById(R.id.renameButton);
			renameButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(Singleton.getInstance().getActivity().getResources().getString(R.string.Rename_the_channel));

					// Set up the input
					final EditText input = new EditText(getActivity());
					// Specify the type of input expected; plain text
					input.setHint(channel.getName());
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					builder.setView(input);

					// Set up the buttons
					builder.setPositiveButton(Singleton.getInstance().getActivity().getResources().getString(R.string.OK), new DialogInterface.OnClickListener() { 
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        // Blank input keeps the current name; the hint shows the channel's
					        // name from getName.
					        if(!input.getText().toString().equals("")){
					        	channel.setArbitaryName(input.getText().toString());
					        	//refresh list
					        	listAdapter.notifyDataSetChanged();
					        }
					        //hide keyboard
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							//dismiss dialog
							dialog.dismiss(); 
					    }
					});
					builder.setNegativeButton(Singleton.getInstance().getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        //hide keyboard
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							//dismiss dialog
							dialog.dismiss(); 
					    }
					});

					builder.show();
				}
			});
			final CheckBox favCheckBox = (CheckBox) view.findViewById(R.id.favCheckBox);
			favCheckBox.setChecked(channel.isFavorite());
			// Only unchecking acts. Yes clears the favorite flag, but the row stays until refresh;
			// No re-checks the box, which calls this listener again with true and does nothing.
			// setCancelable(false) forces one of the two choices, so the box cannot stay unchecked
			// while the channel is still a favorite.
			favCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked){
						new AlertDialog.Builder(getActivity())
					    .setTitle(Singleton.getInstance().getActivity().getResources().getString(R.string.Remove_favorite))
					    .setMessage(Singleton.getInstance().getActivity().getResources().getString(R.string.Do_you_want_to_remove_the_channel_from_your_favorites))
					    .setPositiveButton(Singleton.getInstance().getActivity().getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	channel.setFavorite(false);
					            dialog.dismiss();
					        }
					     })
					    .setNegativeButton(Singleton.getInstance().getActivity().getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	favCheckBox.setChecked(true);
					            dialog.dismiss();
					        }
					     })
					     .setCancelable(false)
					    .show();
					}
				}
			});
			
			return view;
		}
		
	}
}
