package com.mivovan.radioindonesia;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Service that opens a channel's stream through native code, decodes frames into a queue on one
 * timer and writes them to an AudioTrack on another. Each public play() takes a new index, and the
 * timers and shouldWork flag at that index belong to that attempt only.
 */
public class Decoder extends Service {

	static{
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-test-jni");
	}
	
	private static final int BUFFERSIZE = 100;
	
	// JNI connections
	public native int openStream(String url,int index);
	public native void initialize();
	public native byte[] getNextFrame(int index);
	public native void releaseEverything(int index);
	
	// Buffer : data buffer of the current channel stream
	private ConcurrentLinkedQueue<byte[]> dataBuffer = new ConcurrentLinkedQueue<byte[]>();

	// audio player object
	private AudioTrack track;

	// Playback thread start and stop signals; each signal is associated to a certain thread
	private Timer[] playerTimers = new Timer[1000];		// after each scheduling the timer, the reference moves to another position in the array
	private Timer[] bufferingTimers = new Timer[1000];	// after each scheduling the timer, the reference moves to another position in the array
	private boolean[] shouldWork = new boolean[1000];
	
	// Play status of the decoder
	private boolean isPaused = false;
	
	// Mute status of the audio playback
	private boolean isMuted = false;
	
	// Index associated with each opened channel (Used to solve multi-threading problems)
	private int globalIndex = 0;

	// If the user has currently started the playback
	private boolean isPlaying = false;
	
	// Other variables
	private TelephonyManager mgr;
	private Singleton singleton;
	private int failTimes = 0;
	/**
	 * Starting at the threshold makes the first empty player run report Buffering at once: 1000000
	 * + 1 >= 1000000.
	 */
	private int bufferingTimes = 1000000; // a very big number to report the buffering state when player first opens
	PhoneStateListener phoneStateListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			try{
				// Muted while ringing or in a call, and restored when idle. isMuted is remembered
				// so a track created later also starts silent.
				if(state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING){
					mutePlayer();
				}
				else if(state == TelephonyManager.CALL_STATE_IDLE){
					unMutePlayer();
				}
			}catch(Exception e){

			}
			super.onCallStateChanged(state, incomingNumber);
		}

	};

	@Override
	public void onCreate() {
		singleton = Singleton.getInstance();
		singleton.setDecoder(this);
		// The native side must be initialized before any openStream call.
		initialize();

		// Call Listener
		mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(mgr != null){
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

	}

	@Override
	public void onDestroy() {
		stop();
		try{
			if(mgr != null){
				mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}catch(Exception e){

		}
	}

	// Synchronized with startTrack, so a dropped attempt starts no track or timer.
	public synchronized void stop(){
		try{
			stopForeground(true);
			// stop all opened threads
			for(int i = 0 ; i < globalIndex ; i++){
				shouldWork[i] = false;
				try{
					playerTimers[i].cancel();
				}catch(Exception e){

				}
				try{
					bufferingTimers[i].cancel();
				}catch(Exception e){

				}
				releaseEverything(i);
			}

			// release player's resource
			try{
				track.stop();
				track.release();
			}catch(Exception e){

			}
			// release data buffer
			try{
				dataBuffer.clear();
			}catch(Exception e){

			}
			isPlaying = false;
		}catch(Exception e){

		}
	}

	public void play(Channel ch){
		try{
			// stop() must run before restartServiceForeground(), because stop() calls
			// stopForeground(true) and would remove the notification just posted.
			stop();
			restartServiceForeground();
			isPaused = false;
			// Indexes start again from 0 once all are taken; stop() above ended every earlier one.
			if(globalIndex == shouldWork.length)
				globalIndex = 0;
			shouldWork[globalIndex] = true;
			// The index is used and then incremented, so the newest attempt is always globalIndex
			// - 1.
			openChannel(ch,globalIndex++);
			isPlaying = true;
		}catch(Exception e){

		}
	}

	/**
	 * Retry path that keeps the same index, so the checks in openChannel still treat it as the
	 * newest attempt.
	 */
	private void play(Channel ch,int index){
		try{
			stop();
			restartServiceForeground();
			shouldWork[index] = true;
			openChannel(ch,index);
			isPlaying = true;
		}catch(Exception e){

		}
	}

	private void openChannel(final Channel ch,final int ind){
		Thread th = new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					int specs = -1;
					singleton.reportAction(ch.getDisplayName()+"...." + Singleton.getInstance().getActivity().getResources().getString(R.string.Connecting),ch);
					// Since many urls might be associated with one channel, we try to open each url until one works
					for(int i = 0 ; i < ch.getUrls().size() ; i++){
						specs = openStream(ch.getUrls().get(i), ind);
						if(specs != -1){
							break;
						}
					}

					if(specs != -1){
						// specs packs the channel count in the low two bits and the sample rate
						// above them. For example, 176402 & 3 = 2 channels and 176402 >> 2 = 44100
						// Hz. A value of -1 means no url opened.
						int channels = specs & 0x3;
						int sr = specs>>2;
						if(channels == 1){
							// Ten times the minimum buffer absorbs gaps between written frames.
							int bsize = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT) * 10;
							startTrack(ch,ind,sr,AudioFormat.CHANNEL_OUT_MONO,bsize);
						}else if(channels == 2){
							int bsize = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT) * 10;
							startTrack(ch,ind,sr,AudioFormat.CHANNEL_OUT_STEREO,bsize);
						}else{
							// Not a valid sound stream
							singleton.reportAction(ch.getDisplayName()+"..." + Singleton.getInstance().getActivity().getResources().getString(R.string.Error),ch);
						}
					}else{ // Nothing works, stream is invalid. or Internet connection is unavailable
						singleton.reportAction(ch.getDisplayName()+"..." + Singleton.getInstance().getActivity().getResources().getString(R.string.Error),ch);
						// A different index means a newer play() has started, and a cleared flag
						// means stop() ran. In both cases this attempt gives up.
						if(ind != globalIndex-1 || !shouldWork[ind]){
							// Another channel has been opened or playback was stopped, so don't do anything
							return;
						}
						Log.e("Decoder","Connection Error. Will Retry in 10 seconds");//retry after 10 seconds
						try{
							Thread.sleep(10000);
						}catch(Exception e){
							
						}
						// Checked again because play or stop may have been hit during the 10 s
						// sleep.
						if(ind != globalIndex-1 || !shouldWork[ind]){
							// user has hit stop or play. no need to retry
							return;
						}
						Log.e("Decoder","Connection Error. Retrying");
						play(ch,ind);//try again
					}
				}catch(Exception ex){
					try{
						singleton.reportAction(ch.getDisplayName()+"..." + Singleton.getInstance().getActivity().getResources().getString(R.string.Error),ch);
					}catch(Exception e){

					}
				}

			}});
		th.start();

	}

	/**
	 * stop() or a newer play() may have cleared the flag while openStream was blocking, so no track
	 * is created for a dropped attempt and its stream is released. Synchronized with stop().
	 */
	private synchronized void startTrack(Channel ch,int ind,int sr,int channelConfig,int bsize){
		if(shouldWork[ind]){
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bsize, AudioTrack.MODE_STREAM);
			if(isMuted){
				track.setStereoVolume(0.0f, 0.0f);
			}else{
				track.setStereoVolume(1.0f, 1.0f);//max volume should be 1.0
			}
			if(!isPaused){
				track.play();
			}
			startPlayerTimer(ch,ind);
			startBufferingTimer(ch,ind);
		}else{
			releaseEverything(ind);
		}
	}

	private void startPlayerTimer(final Channel ch,final int ind){
		try{
			// Reset on every start so a new channel reports Buffering on its first empty run.
			bufferingTimes = 1000000; // a very big number to report the buffering state when player first opens
			playerTimers[ind] = new Timer();
			// player thread playing sound; it runs every millisecond
			playerTimers[ind].schedule(new TimerTask(){
				@Override
				public void run() {
					try{
						// if player thread is not paused
						if(!isPaused){
							if(dataBuffer.size()>0){
								singleton.reportAction(ch.getDisplayName(),ch);
								byte[] frame = dataBuffer.poll();
								if(frame != null){
									track.write(frame,0,frame.length);
									// Any written frame restarts the count of consecutive empty
									// runs.
									bufferingTimes = 0;
								}
							}else{
								// since no data is in buffer, report buffering state
								// the state is reported only after many consecutive empty runs
								++bufferingTimes;
								// With a 1 ms period, an empty queue is reported again only after
								// about a million consecutive empty runs.
								if(bufferingTimes>=1000000){
									singleton.reportAction(ch.getDisplayName()+"..."+Singleton.getInstance().getActivity().getResources().getString(R.string.Buffering),ch);
									bufferingTimes = 0;
								}
							}
						}else{
							// Sent on every run while paused, because the timer keeps firing.
							singleton.reportAction(ch.getDisplayName()+"..."+Singleton.getInstance().getActivity().getResources().getString(R.string.Paused),ch);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			},0,1);
		}catch(Exception e){

		}
	}

	private void startBufferingTimer(final Channel ch,final int ind){
		try{
			// Frames left from the previous stream would otherwise be played at the new track's
			// format.
			dataBuffer.clear();
		}catch(Exception e){

		}
		try{
			failTimes = 0;
			bufferingTimers[ind] = new Timer();
			bufferingTimers[ind].schedule(new TimerTask(){
				@Override
				public void run() {
					try{
						// Decoding stops while paused, so the native stream is not read ahead.
						if(isPaused){
							return;
						}
						// At most BUFFERSIZE (100) decoded frames are queued ahead of the player.
						if(dataBuffer.size()<BUFFERSIZE){
							byte[] frame = getNextFrame(ind);
							if(frame != null && frame.length > 0){
								dataBuffer.add(frame);
								failTimes = 0;
							}else{
								// no frame could be decoded; after many consecutive
								// failures the channel is opened again
								++failTimes;
								// 1000 consecutive empty frames at a 1 ms period, about one
								// second, count as a broken stream.
								if(failTimes == 1000){
									// The public play() stops every timer, including this one, and
									// reopens the channel under a new index.
									play(ch);
									failTimes = 0;
									Log.e("Decoder","Buffering Error. Retry");
								}
							}
						}
					}catch(Exception e){

					}
				}
			},0,1);
		}catch(Exception e){

		}
	}


	public void pause(){
		// Both timers keep running while paused and only skip their work.
		stopForeground(true);
		isPaused = true;
		try{
			track.pause();
		}catch(Exception e){

		}
		isPlaying = false;

	}

	public void unPause(){
		restartServiceForeground();
		isPaused = false;
		try{
			track.play();
		}catch(Exception e){
		}
		isPlaying = true;
	}

	public boolean isPaused(){
		return isPaused;
	}

	public void mutePlayer(){
		isMuted = true;
		try{
			if(track != null){
				track.setStereoVolume(0.0f, 0.0f);
			}
		}catch(Exception e){

		}
	}

	public void unMutePlayer(){
		isMuted = false;
		try{
			if(track != null){
				track.setStereoVolume(1.0f, 1.0f);
			}
		}catch(Exception e){

		}
	}

	public boolean isMuted(){
		return isMuted;
	}

	public boolean isPlaying(){
		return isPlaying;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system recreates the service if it is killed.
		return START_STICKY;
	}
	
	public void restartServiceForeground(){
		try{
			Notification notification;
			// A notification is posted either way, since startForeground needs one. The flag only
			// chooses between the icon and title and an empty one.
			if(singleton.isNotification())
				notification = new Notification(R.drawable.logo2,getResources().getString(R.string.app_name), System.currentTimeMillis());
			else
				notification = new Notification(0,"", System.currentTimeMillis());
			notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			notification.setLatestEventInfo(this, getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), pendingIntent);
			// Reusing the same id replaces the existing foreground notification instead of adding
			// another.
			startForeground(1023,notification);
		}catch(Exception e){
			
		}
	}
}
