/*
 * Shows the channel list together with a text search, a category spinner and a back stack of
 * earlier list contents. On first view creation the list adapter is filled from the singleton's
 * channel collection. A search or a category choice first snapshots the current list into the
 * static history and then replaces it; goBack pops the latest snapshot. Searching runs on a
 * background thread that holds the channel collection's lock and posts each match to the UI
 * thread. Each row lets the user play, rename or favorite its channel.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Vector;

public class ChannelsFragment extends SherlockFragment {
	/**
	 * Static, so it is shared by every instance of this fragment. Each entry is a copy of the
	 * adapter's contents at one moment, and the last element is the most recent.
	 */
	private static Vector<Vector<Channel> > history = new Vector<Vector<Channel> >();
	private static ListView listView;
	private UserArrayAdapter listAdapter;
	private EditText searchET;
	private ProgressBar pb;
	private ImageButton searchButton;
	private Spinner categorySpinner;
	private boolean isSpinner1Initialized = false;
	


	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	           Bundle savedInstanceState) 
	{ 
		View v = inflater.inflate(R.layout.channels_layout,container,false);
		listView = (ListView)v.findViewById(R.id.listView); 

		//create the adapter by passing your ArrayList data
		if(listAdapter == null)
		{
			listAdapter = new UserArrayAdapter(getActivity(), new Vector<Channel>());
			synchronized(Singleton.getInstance().getChannels())
      			{
      				for(Channel ch : Singleton.getInstance().getChannels())
      				{
      					listAdapter.add(ch);
      				}
      			}
			
		}
		listView.setAdapter(listAdapter);

		searchET = (EditText)v.findViewById(R.id.searchET);
		pb       = (ProgressBar)v.findViewById(R.id.progressBar);
		searchButton = (ImageButton) v.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			   InputMethodManager imm = 
			   		(InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);		
				
	
				search();
			}
		});
		
		
		//Spinner
        isSpinner1Initialized = false;
        categorySpinner = (Spinner) v.findViewById(R.id.categorySpinner);
        categorySpinner.setPrompt(Singleton.getInstance().getActivity().getResources().getString(R.string.All_categories));
        MyCustomAdapter2 customAdapter = 
        		new MyCustomAdapter2(Singleton.getInstance().getActivity(), R.layout.category_item, 
        				Singleton.getInstance().categoryNames);
        categorySpinner.setAdapter(customAdapter);
		categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> adapterView, View callerView, 
            		int selectedID, long lng) 
            {
            	// That first callback does not come from the user, so it is skipped; otherwise it
            	// would replace the list and push a history entry at startup.
            	if(isSpinner1Initialized == false)
            	{ // first spinner selection is ignored
            		isSpinner1Initialized = true;
            	}
            	else
            	{
	            	
						try
						{
							// Snapshot the list before it is cleared, so that goBack can restore
							// it.
							addToHistory();
							synchronized(listAdapter)
							{ 
							// The selected spinner position is passed as the category index,
							// matching the order of categoryNames in the spinner.
							Vector<Channel> chs = Singleton.getInstance().getChannelsByCategory(selectedID);
							listAdapter.clear();
							for(Channel ch : chs)
							{
								listAdapter.add(ch);
							}
						}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
	           }
            }
            
            @Override public void onNothingSelected(AdapterView<?> adapterView) 
            {   
            } 	    
        }); 
		return v; 
		} 
	
	private void search()
	{
		try
		{
			// Lowercased once, because isSearchFit compares tokens against lowercased fields. An
			// empty query returns before history or the list is touched.
			final String str = searchET.getText().toString().toLowerCase();
			if(str.length() == 0) return;

        	addToHistory();
			// The button stays disabled and the progress bar visible until the final runnable
			// posted by the background thread re-enables it.
			searchButton.setEnabled(false);
		    pb.setVisibility(View.VISIBLE);
		 
			// Cleared on the UI thread before the thread starts; matches are then appended one at
			// a time in collection order.
			listAdapter.clear();
			new Thread(new Runnable() {
			    @Override
			    public void run() {
			    try
			    {
      			synchronized(Singleton.getInstance().getChannels())
      			{
      				for(final Channel ch : Singleton.getInstance().getChannels())
      				{
      					if(ch.isSearchFit(str))
      					{
      						// Adapter changes must happen on the UI thread, so each match is
      						// posted separately.
      						getActivity().runOnUiThread(new Runnable() 
      						{
      							@Override
      							public void run() 
      							{
      								listAdapter.add(ch);
      							}
      						});
      					}
      				} // for
      			}
      			// Posted after all match posts from this same thread, so it runs after them in the
      			// UI queue.
      			getActivity().runOnUiThread(new Runnable() 
  				{
  					@Override
  					public void run() 
  					{
  						searchButton.setEnabled(true);
  						pb.setVisibility(View.INVISIBLE);
  					}
  				});
			    }
			    catch (Exception e) {
			    	
			    }
			    } 
			  }).start();
		 
		}
		catch(Exception e)
		{
			
		}
	}
	

	
	/**
	 * Pushes a copy only when the list differs from the last snapshot in size or in the id at any
	 * position. For example, a current list [3,5] against a last snapshot [3,5] pushes nothing,
	 * while [3,7] is pushed. This keeps identical consecutive lists from stacking up.
	 */
	private void addToHistory()
    {
		try 
		{
			synchronized (listAdapter)
			{
                boolean isDifferent = false;
    			if(history.size() > 0 && history.lastElement().size() == listAdapter.getCount())
    			{
                    for(int i = 0; i < listAdapter.getCount(); i++)
                    {
                    	if(listAdapter.getItem(i).getId() != history.lastElement().get(i).getId()) 
                    	{
                            isDifferent = true;
                            break;
                    	}
                    }
    			}
    			else
    			{
                    isDifferent = true;
    			}
                if(isDifferent == true)
                {
                    history.add(new Vector<Channel>());
                    for(int i = 0; i < listAdapter.getCount(); i++)
                    {
                    history.lastElement().add(listAdapter.getItem(i));
                    }
                }
			}
		   
		} 
		catch (Exception e) 
		{
		}
   }
	
	/**
	 * Posts notifyDataSetChanged to the UI thread, so it can be called from Channel's setters on
	 * any thread. If getActivity returns null, the resulting exception is swallowed.
	 */
	public void refresh()
	{
		try 
		{
			getActivity().runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					listAdapter.notifyDataSetChanged();
				}
			});
		} 
		catch (Exception e) {
		} 
	}
   /**
    * Returns false when there is nothing to restore. Otherwise it loads the newest snapshot and
    * then removes it, so repeated calls walk back one step each.
    */
   public boolean goBack()
   {
       if(history.isEmpty()) return false;
       try 
       {
		synchronized (listAdapter)
		{
	    	listAdapter.clear();
			for(Channel ch : history.lastElement())
	    	{
				listAdapter.add(ch);
	    	}
			
	        history.remove(history.size()-1);
		   return true;
		}
	} 
       catch (Exception e) {return false;}
   }
   /**
    * Inflates a fresh row on every call and ignores convertView. Labels are read from
    * categoryNames by position, which is the same array passed to the constructor. The closed
    * spinner shows gray text on a transparent background.
    */
   public class  MyCustomAdapter2 extends ArrayAdapter<String> 
   {
      public MyCustomAdapter2(Context context, int textViewResourceId,String [] objects) 
      {
        super(context, textViewResourceId, objects);
      }
    
      @Override public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) 
      {
        LayoutInflater inflater=
        (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row=inflater.inflate(R.layout.category_item, parent, false);
        final TextView label=(TextView)row.findViewById(R.id.nameTV);
    
        label.setText(Singleton.getInstance().categoryNames[position]);
    
        return row;
      }
      @Override public View getView(int position, View convertView, ViewGroup parent) 
      {
        LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row=inflater.inflate(R.layout.category_item, parent, false);
    	  LinearLayout lout = (LinearLayout)row.findViewById(R.id.channelLayout);
    	  lout.setBackgroundColor(Color.TRANSPARENT);
        TextView label=(TextView)row.findViewById(R.id.nameTV);
        label.setText(Singleton.getInstance().categoryNames[position]);
        label.setTextColor(Color.GRAY);
        return row;
      } 
   }
	
	/**
	 * Keeps the same Vector it hands to ArrayAdapter, so list.get(position) sees the add and clear
	 * calls made through the adapter.
	 */
	private class UserArrayAdapter extends ArrayAdapter<Channel> {
		private Vector<Channel>  list;
		
		public UserArrayAdapter(Activity context, Vector<Channel>objects) 
		{
			super(context, R.layout.channel_item, objects);
			this.list = objects;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{	
			final Channel channel = list.get(position);
			LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.channel_item, parent, false);
			
			final LinearLayout channelLout = (LinearLayout) view.findViewById(R.id.channelLayout);
			final TextView     nameTV      = (TextView)view.findViewById(R.id.nameTV);
			final ImageButton  renameButton= (ImageButton)view.findViewById(R.id.renameButton);
			final CheckBox     favCheckBox = (CheckBox)view.findViewById(R.id.favCheckBox);
			
			ImageView logo = (ImageView) view.findViewById(R.id.logoImage);
			logo.setImageDrawable(channel.getLogo());
			try
			{
				// An identity comparison with the opened channel gives the playing row the
				// highlighted style.
				if(channel == Singleton.getInstance().getOpenedChannel())
				{
					channelLout.setBackgroundResource(R.drawable.blue_white_button);
					nameTV.setTextColor(Color.WHITE);
				}
				else
				{
					channelLout.setBackgroundResource(R.drawable.white_blue_button);
					nameTV.setTextColor(Color.DKGRAY);
				}
			}catch (Exception e) {};
			channelLout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Hands over the currently shown list along with the tapped channel, then
					// starts playback.
					Singleton.getInstance().select(channel, list);
					Singleton.getInstance().playSelected();
				}
			});
          
			// Numbering is one-based: position 0 shows "1. " followed by the display name.
			nameTV.setText((position+1) + ". " + channel.getDisplayName());
			TextView   categoryTV   = (TextView)view.findViewById(R.id.categoryTV);
			   
            // Categories are joined with "-" and the trailing dash is cut off: ["Pop","News"]
            // becomes "Pop-News", and no categories leaves the label empty.
            String catg = "";
            for(String str : channel.getCategories()) catg += str + "-";
            if(catg.length() > 0) catg = catg.substring(0,catg.length() - 1);
               
				categoryTV.setText(catg);

			// The initial state is set before the listener is attached, so drawing a row does not
			// call setFavorite or show a Toast.
			favCheckBox.setChecked(channel.isFavorite());
			favCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					channel.setFavorite(isChecked);
					
				}
			});
			
			renameButton.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		            builder.setTitle(
		            		Singleton.getInstance().getActivity()
								.getResources().getString(R.string.Rename_the_channel)
								);
		            final EditText input = new EditText(getActivity());
		            input.setHint(channel.getName());

		            input.setInputType(InputType.TYPE_CLASS_TEXT);
		            builder.setView(input);

		            builder.setPositiveButton(
		            		Singleton.getInstance().getActivity()
							.getResources().getString(R.string.OK), 
		            		new DialogInterface.OnClickListener() { @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    // Empty input leaves the name unchanged, so this dialog cannot clear a
		                    // custom name back to the catalogue name. The hint shows the catalogue
		                    // name.
		                    if(!input.getText().toString().equals("")) 
		                    {
		                    	channel.setArbitaryName(input.getText().toString());
			                    ChannelsFragment.this.listAdapter.
			                    	notifyDataSetChanged();
		                    }
					           InputMethodManager imm = 
						               (InputMethodManager)getActivity().getSystemService(
								                 Context.INPUT_METHOD_SERVICE);
						           imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		                    dialog.dismiss();
		                }
		            });
		            
		            builder.setNegativeButton(
		            		Singleton.getInstance().getActivity()
							.getResources().getString(R.string.cancel), 
		            		new DialogInterface.OnClickListener() { @Override
		                public void onClick(DialogInterface dialog, int which) {
					           // Both the OK and cancel buttons hide the keyboard that the
					           // dialog's EditText opened before dismissing.
					           InputMethodManager imm = 
						               (InputMethodManager)getActivity().getSystemService(
								                 Context.INPUT_METHOD_SERVICE);
						           imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		                    dialog.dismiss();
		                }
		            });

		            builder.show();
			  }
			});

			return view;
		}
	} // Userarray adapter
	
}
