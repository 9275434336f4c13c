/*
 * Plays a playlist through one static MediaPlayer, taking every track path from PlayController
 * rather than from the start intent. onStart clears the end and error flags, creates a
 * PlayController and registers a receiver that pauses playback when audio output turns noisy.
 * startPlay asks seekAndGetPath(99) for the current entry, and completion and the remote listeners
 * step the list by one before calling startPlay again. pausePosition carries the resume offset.
 * The static getters report position and state without a service reference.
 */
package jp.quanonex.miku2go;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.view.View;

import java.io.IOException;

public class PlayService2 extends Service {

	static String tag ="playservice2";
	static String prevNextTag ="playservice2";
	
	/**
	 * Shared by every instance; null until the first startPlay and again after onDestroy.
	 */
	static MediaPlayer mediaPlayer;
	/**
	 * Replaced with a new PlayController on every onStart; startPlay and the listeners use
	 * PlayController's static methods instead.
	 */
	PlayController playlist = null;
 	static int sequence;
	static boolean playError;
	static boolean playbackEnded=false;
	/**
	 * Wall-clock time at which position zero would have played: now minus pausePosition.
	 */
	static long baseTimeMillis;
	static long startTime = 0;
	/**
	 * Resume offset in milliseconds; zeroed on each track change and overwritten on pause and
	 * seek.
	 */
	static int pausePosition=0;

	
	private Handler handler = new Handler();
	boolean running = false;
    PlayRemoteControl remoteControl = null;
	

    /**
     * Hands a client in the same process the running instance.
     */
    public class LocalBinder extends Binder {
    	PlayService2 getService() {
    		return PlayService2.this;
    	}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private IBinder binder = new LocalBinder();
    
    @Override
    public void onCreate() {
    	;
    }
    
    @Override
	public void onStart(Intent intent, final int startId) {
    	Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
    	
    	// No extras are read; the track is fetched from PlayController when startPlay runs.
    	playbackEnded=false;
		playError=false;
		running = true;

		this.playlist = new PlayController();

    	// Pause playback when the audio output becomes noisy; a receiver of an earlier start goes first
    	if (noisyReceiver != null) unregisterReceiver(noisyReceiver);
    	noisyReceiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context context, Intent intent) {
                AppLog.log(tag,"**Receive Intent NOSY** " );
                if (mediaPlayer != null) {
                	mediaPlayer.pause();
                    // Reports the same status the pause button reports.
                    PlayRemoteControl.setStatus(1, getPosition());
                }
            }
        };
        registerReceiver(noisyReceiver, noisyFilter);
    }

    private static IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private static BroadcastReceiver noisyReceiver = null;

    public void onDestroy() {
    	AppLog.log(tag,"end");
    	try {
    	// The catch covers a receiver that is not registered, so destroy still releases the remote
    	// control and the player.
    	unregisterReceiver(noisyReceiver);
    	} catch (IllegalArgumentException e) {
    		AppLog.log(tag,"unregister error onBecomeingNoisy");
    	}
    	noisyReceiver = null;
    	running = false;
    	if (remoteControl != null) {
    		remoteControl.unregister(this);
    		remoteControl = null;
    	}
    	// Stopped, reset and released before the reference is dropped; the next startPlay builds a
    	// new player and remote control.
    	if (mediaPlayer != null) 	{
    		mediaPlayer.stop();
    		mediaPlayer.reset();
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}

		playbackEnded = false;
    }

    /**
     * The first call builds the player and the remote control with its six listeners: step
     * forward, step back, pause, play, toggle and seek. Later calls stop and reset the existing
     * player, back to idle, before loading the current entry.
     */
    final void startPlay() {
		AppLog.log(tag,"startPlay");

    	// Init
    	MediaPlayer mp = mediaPlayer;

    	if (mp == null) {
    		mp = new MediaPlayer();
    		mediaPlayer = mp;
    		AppLog.log(tag,"setRemote");
    		if (remoteControl != null) {
    			remoteControl.unregister(this);
    			remoteControl = null;
    		}
            // SongList is handed to the remote control here.
            remoteControl = new PlayRemoteControl(this, true, true, SongList.class);
            PlayRemoteControl.setListener(
            		new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (playbackEnded || mediaPlayer == null) {
								return;
							}
				    		AppLog.log(prevNextTag,"PrevNext iDirect"+1);
							if (playbackEnded) {
								return;
							}
				    		// The offset is cleared so the next track starts from zero.
				    		pausePosition=0;
				    		startTime = 0;
				    		// This path is used only for the null check. startPlay then fetches
				    		// the track this call moved to with seekAndGetPath(99).
				    		String mediaPath = PlayController.seekAndGetPath(1);
							AppLog.log(tag,"onCompletion mPaht="+mediaPath);
							// A null path ends the list: the player stops, the end flag is set and
							// the remote control shows empty metadata.
							if(mediaPath!=null){
								startPlay();
							}else{
						    	mediaPlayer.stop();
						    	playbackEnded = true;
						    	PlayRemoteControl.setStatus(0, 0);
				    			remoteControl.setMeta(null, null, null, null, -1L, 0L, 0, 0);
				    		}
						}
            		},
            		new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (playbackEnded || mediaPlayer == null) {
								return;
							}
				    		AppLog.log(prevNextTag,"PrevNext iDirect"+-1);
							if (playbackEnded) {
								return;
							}
				    		pausePosition=0;
				    		startTime = 0;
				    		String mediaPath = PlayController.seekAndGetPath(-1);
							AppLog.log(tag,"onCompletion mPaht="+mediaPath);
							if(mediaPath!=null){
								startPlay();
							}else{
						    	mediaPlayer.stop();
						    	playbackEnded = true;
						    	PlayRemoteControl.setStatus(0, 0);
								remoteControl.setMeta(null, null, null, null, -1L, 0L, 0, 0);
				    		}
						}
            		},
            		new View.OnClickListener(){
						@Override
						public void onClick(View v) {
					    	AppLog.log(tag,"mp.pause()");

					    	if (playbackEnded || mediaPlayer == null) {
					    		return;
					    	}
					    	mediaPlayer.pause();
							// Kept so a later play rebases baseTimeMillis on the paused position.
							pausePosition = getPosition();
    						PlayRemoteControl.setStatus(1, getPosition());
						}
            		},
            		new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							AppLog.log(tag,"mp.start()");
							if (playbackEnded || mediaPlayer == null) {
								return;
							}
							mediaPlayer.start();
					    	// E.g. paused at 30000 ms with the clock at 200000 gives 170000.
					    	baseTimeMillis = System.currentTimeMillis() - pausePosition;
	    					PlayRemoteControl.setStatus(2, getPosition());
						}
            		},
            		new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (playbackEnded || mediaPlayer == null) {
								return;
							}
							// Toggles on the player's own state, not on the stored flags.
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.pause()		;
								pausePosition = getPosition();
		    					PlayRemoteControl.setStatus(1, getPosition());
							} else {
								mediaPlayer.start();
								baseTimeMillis = System.currentTimeMillis() - pausePosition;
		    					PlayRemoteControl.setStatus(2, getPosition());
							}
						}
            		},
            		new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (playbackEnded || mediaPlayer == null) {
								return;
							}
					    	int pos;
					    	// The target comes from PlayRemoteControl's static field, cut down to
					    	// int milliseconds.
					    	pos = (int) PlayRemoteControl.seekPosition;
							mediaPlayer.seekTo(pos);
							// Kept as the offset play resumes from, as pause does.
							pausePosition = pos;
							baseTimeMillis = System.currentTimeMillis() - pos;
					    	if (mediaPlayer.isPlaying()) {
								PlayRemoteControl.setStatus(2, getPosition());
					    	} else {
								PlayRemoteControl.setStatus(1, getPosition());
					    	}
						}
            		}
            );

    	} else {
    		// A reused player goes back to idle before it takes a new data source.
    		mp.stop();
    		mp.reset();
    	}

    	// playbackEnded is cleared so the static getters and listeners treat the new track as
    	// active, and playError so that an earlier track's error does not stop this one advancing.
    	playbackEnded=false;
    	playError=false;
    	// Start PlayBack
		MovieAttr movieAttr = PlayController.clearIsNewFlag();
		if (movieAttr != null) {
			movieAttr.title = StorageHelper.unescapeHtml(movieAttr.title);
		}
		try {
			// 99 asks for the current entry without moving; the list entered the sequence once,
			// when SongList started it. A null path makes setDataSource fail, and that failure
			// ends up in the catch blocks below.
			String mediaPath = PlayController.seekAndGetPath(99);

	        // Holds a partial wake lock while playing so the CPU keeps running with the screen
	        // off.
	        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	        mp.setDataSource(mediaPath);
	        mp.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// On a clean finish the attributes are saved, the list steps forward and
					// startPlay runs again; after an error nothing is done, so the list stays on
					// the failed track.
					if( playError==false ){
						PlayController.saveMovieAttr();
						pausePosition = 0;
						startTime = 0;
						String mediaPath = PlayController.seekAndGetPath(1);
						AppLog.log(tag,"onCompletion mPaht="+mediaPath);
						if(mediaPath!=null){
							startPlay();
						} else {
							mp.stop();
							playbackEnded = true;
						}
					}
				}
	        });
	        mp.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					playError = true;
					AppLog.log(tag,"play error="+what);
					// Returning false makes MediaPlayer call the completion listener too, which
					// then sees the flag.
					return false;
				}
	        });

	        // prepare blocks until the source is ready; the seek and start must follow it.
	        mp.prepare();
	        // Zero means the beginning, so no seek is issued.
	        if (pausePosition != 0) {
	        	AppLog.log(tag,"seelTo" + pausePosition);
	        	mp.seekTo(pausePosition);
	        }
	        mp.start();
	    	baseTimeMillis = System.currentTimeMillis() - pausePosition;
	    	long duration = mp.getDuration();
        	AppLog.log(tag,"duration:"+duration);
	        PlayController.sendToRemote(remoteControl, duration, getPosition());

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		

    }

    /**
     * Milliseconds from the player, 0 with no player, and -1 once playback has ended, which
     * overrides both.
     */
    public static int getPosition() {
    	int pos;
    	MediaPlayer mp = mediaPlayer;
    	if (mp != null) {
	    	pos = mediaPlayer.getCurrentPosition();
    	} else {
    		pos = 0;
    	}
    	if (playbackEnded) {
    		pos = -1;
    	}
    	AppLog.log(tag,"getPos="+pos);
    	
    	return pos;
    }

	/**
	 * True from the first startPlay until onDestroy releases the player.
	 */
	public static boolean hasPlayer() {
    	MediaPlayer mp = mediaPlayer;
    	if (mp != null) {
    		return true;
    	}
    	return false;
	}

	/**
	 * True only after the list ran out, until onStart, startPlay or onDestroy clears it.
	 */
	public static boolean isFinished() {
		return playbackEnded;
	}

}
