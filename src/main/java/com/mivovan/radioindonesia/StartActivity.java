/*
 * Shows a fullscreen splash image, loads the channel list in the background, and opens
 * MainActivity after about three seconds at the least. Work starts on the first layout pass in
 * which the image has a width, and isInitialized keeps later layout passes from starting a second
 * loader thread. The loader thread sleeps for whatever remains of the three seconds, then switches
 * to the UI thread to start MainActivity and finish this screen.
 */
package com.mivovan.radioindonesia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class StartActivity extends Activity {
	
	private boolean isInitialized = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.start_screen);

        final long startTime = System.currentTimeMillis();
        final ImageView image = (ImageView) findViewById(R.id.image);
        ViewTreeObserver vto = image.getViewTreeObserver();
        final Activity activity = this;

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
	        @Override 
	        public void onGlobalLayout() { 
	        	if (image.getWidth() != 0 && !isInitialized){
	        		isInitialized = true;
	        		(new Thread(new Runnable(){
	    				@Override
	    				public void run(){
	    					Singleton.getInstance().pullChannels(activity);
	    					
	    					try{
	    						// Sleeps the remainder of 3000 ms: loading that took 1200 ms leads
	    						// to an 1800 ms sleep. If loading took longer, the argument is
	    						// negative, sleep throws, and the catch moves on at once.
	    						Thread.sleep(3000-(System.currentTimeMillis()-startTime));
	    					}catch(Exception e){}
	    					
	    					activity.runOnUiThread(new Runnable(){
	                			@Override
	                			public void run(){
	                				activity.startActivity(new Intent(activity, MainActivity.class));
	                				activity.finish();
	                			}
	                		});
	    				}
	    			})).start();
	        	}
	        } 
        }); 
    }
}
