/*
 * Holds one radio station's catalogue data and two user settings: a custom display name and a
 * favorite flag. The user settings are read from the "Channels" shared preferences when the object
 * is built, and commit() writes them back whenever setArbitaryName or setFavorite runs. Both of
 * those setters also ask the singleton's channels and favorites fragments to refresh, so their
 * lists redraw. isSearchFit matches search words against the name, location and categories.
 */
package com.mivovan.radioindonesia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import java.util.StringTokenizer;
import java.util.Vector;

public class Channel  {
	private int    id;
	private String name         = "";
	private int      band			= -1;
	private String   arbitaryName = "";
	private String   desc 		= "";
	private String   webpage 	= "";
	/**
	 * Defaults to "Universal" until setLocation is called, so a search word such as "univ" matches
	 * every channel whose location was never set.
	 */
	private String   location   = "Universal";
	private String   mime	 	= "";
	private String   lang 		= "";
	private Drawable logo;	
	private Vector<String> urls	= new Vector<String>();
	private boolean  isFavorite	= false;	
	private Vector<String> categories   = new Vector<String>();	
	
	public Channel(int id, String name, String desc, String webpage, String lang, String mime, int band, Vector<String> urls, Drawable d, Context c) 
	{
		this.id 		= id;
		this.name  		= name;
		this.desc 		= desc;
		this.webpage 	= webpage;
		this.lang   	= lang;
		this.mime  		= mime;
		this.band  		= band;
		this.logo 		= d;
		this.urls		= urls;
	    // Keys are suffixed with the channel id, so each channel's rename and favorite state is
	    // stored separately; an id with no saved entry gets an empty custom name and false.
	    SharedPreferences mPrefs = c.getApplicationContext().getSharedPreferences("Channels", Context.MODE_PRIVATE);	   
	    arbitaryName = mPrefs.getString("arbitaryName_"+id, "");
	    isFavorite = mPrefs.getBoolean("isFavorite_"+id, false);
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setUrls(Vector<String> urls)
	{
		this.urls = urls;
	}
	
	public Vector<String> getUrls()
	{
		return urls;
	}
	
	public void setName(String str)
	{
		name = str;
	}
	
	public String getName()
	{
		return name;
	}
		
	public void setArbitaryName(String str)
	{
		arbitaryName = str;   
	    Singleton.getInstance().getChannelsFragment().refresh();
	    Singleton.getInstance().getFavoritesFragment().refresh();
		commit();
	}
	
	public String getArbitaryName()
	{
		return arbitaryName;
	}
	
	/**
	 * An empty custom name falls back to the catalogue name: with arbitaryName "" this returns
	 * name, otherwise the user's chosen name.
	 */
	public String getDisplayName()
	{
		if(arbitaryName.length() == 0)
		{
			return name;
		}
		else 
		{
			return arbitaryName;
		}
	}
	
	public void setLocation(String str)
	{
		location = str;
	}
	
	public String getLocation()
	{
		return location;
	}
	
	public Vector<String> getCategories()
	{
		return categories;
	}
	
	public void addCategory(String category)
	{
		this.categories.add(category);
	}
	
	public String getDesc()
	{
		return desc;
	}
	public String getWebpage()
	{
		return webpage;
	}
	
	public String getLang()
	{
		return lang;
	}
	public String getMime()
	{
		return mime;
	}
	public int getBand()
	{
		return band;
	}
	
	public Drawable getLogo()
	{
		return logo;
	}
	/**
	 * Both lists are refreshed before the value is saved. Any exception from building or showing
	 * the Toast is caught, so commit() is still reached.
	 */
	public void setFavorite(boolean val)
	{
		isFavorite = val;
	    Singleton.getInstance().getChannelsFragment().refresh();
	    Singleton.getInstance().getFavoritesFragment().refresh();
		if(isFavorite) 	
		{
			try {
				Toast.makeText(Singleton.getInstance().getActivity(),
					Singleton.getInstance().getActivity().getResources().getString(R.string.Channel_added_to_favorites)
					,Toast.LENGTH_SHORT).show();
			} catch (Exception e) {};
		}
		else
		{
			try {
				Toast.makeText(Singleton.getInstance().getActivity(),
					Singleton.getInstance().getActivity().getResources().getString(R.string.Channel_removed_from_favorites), 
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {};
		}
	    commit();
	}
	public boolean isFavorite()
	{
		return isFavorite;
	}
	
	/**
	 * Returns true as soon as any one whitespace-separated token is a substring of the lowercased
	 * name, the location or any category. Tokens are not lowercased here, so the caller must pass
	 * lowercase text. For example, "jazz jakarta" fits a channel located in "Jakarta" with no jazz
	 * category. An empty or blank string yields no tokens and returns false.
	 */
	public boolean isSearchFit(String str)
	{
		StringTokenizer st = new StringTokenizer(str);
		while(st.hasMoreTokens()) 
		{
			// got key word
			String keyWord = st.nextToken();
			boolean isFound = false;
			if( this.getName().toLowerCase().contains(keyWord) ||
				this.location.toLowerCase().contains(keyWord)) 
				{
				isFound = true;
			}
			else 
			{
				for(String category: categories)
				{
					if(category.toLowerCase().contains(keyWord)) 
					{
						isFound = true;
						break;
					}
				} // for category			
			} //else
			if(isFound == true) return true;
		} // while
		return false;

	}
	/**
	 * Uses the same preference file and id-suffixed keys that the constructor reads;
	 * editor.commit() writes synchronously before returning.
	 */
	private void commit() 
	{
		SharedPreferences mPrefs = 
				Singleton.getInstance().getActivity().getSharedPreferences("Channels", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();	
			editor.putString("arbitaryName_"+id, arbitaryName);
			editor.putBoolean("isFavorite_"+id, isFavorite);
			editor.commit();
	}	
}
