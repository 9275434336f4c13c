/*
 * Plays a playlist through one static MediaPlayer and exposes it to the remote control and to a
 * bound client. onStart only records the path, the start offset and the time from the intent, and
 * registers a receiver that pauses playback when audio output turns noisy. startPlay, reached
 * through LocalBinder's service field or from the service's own listeners, loads mediaPath and
 * starts it at startSeq. Track changes from completion or from the remote control move
 * PlayController by one step and call startPlay again on the same player. Static fields carry
 * position and end state, so the static getters can be called without a service reference.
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

public class PlayService extends Service {

	static String TAG ="PlayService";
	
	/**
	 * Shared by every instance and read by the static getters; null until the first startPlay and
	 * again after onDestroy.
	 */
	static MediaPlayer mediaPlayer;
 	/**
 	 * Offset in milliseconds that startPlay seeks to before starting; set from the intent's seq00,
 	 * zeroed on each track change, and overwritten on pause and seek.
 	 */
 	static int startSeq = 0;
	static String mediaPath;
	static boolean playError;
	/**
	 * Set when the playlist runs out; getPosition then reports -1 and every remote listener
	 * returns early until onStart or onDestroy clears it.
	 */
	static boolean playbackEnded;
	/**
	 * Wall-clock time at which position zero would have played: now minus the offset, e.g. a start
	 * at 5000 ms with the clock at 100000 gives 95000.
	 */
	static long baseTimeMillis;
	static long startTime;
	
	private Handler handler = new Handler();
	/**
	 * Built once on the first onStart and reused afterwards; it reads the static path at run time,
	 * not the value at creation.
	 */
	private Runnable startRunnable;                                
	boolean running = false;
	// 開始パラメータを受け取り、再生開始待ち (PlayVideoがbind時に開始してクリアする)
	boolean startPending = false;
    PlayRemoteControl remoteControl = null;

    /**
     * Lets a client in the same process reach the running instance directly through service.
     */
    public class LocalBinder extends Binder {
    	final PlayService service = PlayService.this;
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
    	// Applies to the thread running onStart.
    	Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
    	
    	// A restarted service can be handed a null intent; nothing is stored and no receiver is
    	// registered then.
    	if (intent == null) {
    		AppLog.log("service", "intent is null!!");
    		return;
    	}
    	// Only stores the request in the static fields; no playback starts here.
    	playbackEnded = false;
    	startTime = intent.getLongExtra("time", 0);

     	mediaPath = intent.getStringExtra("path00");

    	startSeq = intent.getIntExtra("seq00", 0);

    	playError = false;
    	
    	running = true;
    	startPending = true;
    	AppLog.log(TAG,"start mPath="+mediaPath + " seq="+startSeq);
    	if (startRunnable == null) {
    		startRunnable = new Runnable() {
            	public final void run() {
        			AppLog.log(TAG, "path=" + mediaPath+" iSeq="+startSeq);
            		startPlay();
            	}
        	};
    	}
    	// Pause playback when the audio output becomes noisy; a receiver of an earlier start goes first
    	if (noisyReceiver != null) unregisterReceiver(noisyReceiver);
    	noisyReceiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context context, Intent intent) {
                AppLog.log(TAG,"**Receive Intent NOSY** " );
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
    	AppLog.log("service","end");
    	try {
    	// The catch covers a receiver that is not registered, so destroy still releases the remote
    	// control and the player.
    	unregisterReceiver(noisyReceiver);
    	} catch (IllegalArgumentException e) {
    		AppLog.log("PlayService","unregister error onBecomeingNoisy");
    	}
    	noisyReceiver = null;
    	running = false;
    	if (remoteControl != null) {
    		remoteControl.unregister(this);
    		remoteControl = null;
    	}
    	// Stopped, reset and released before the reference is dropped; the next startPlay then
    	// builds a new player and a new remote control.
    	if (mediaPlayer != null) 	{
    		mediaPlayer.stop();
    		mediaPlayer.reset();
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
		handler.removeCallbacks(startRunnable);

   		playbackEnded = false;
    }

    /**
     * The first call builds the player and the remote control with its listeners; later calls
     * reuse the player after stop and reset, which returns it to idle so setDataSource is allowed
     * again. Every input comes from the static fields, so callers set mediaPath and startSeq
     * first.
     */
    final void startPlay() {
		AppLog.log("PlaySerive","startPlay");

    	// Init
    	MediaPlayer mp = mediaPlayer;

    	if (mp == null) {
    		mp = new MediaPlayer();
    		mediaPlayer = mp;
    		AppLog.log("PlaySerive","setRemote");
    		if (remoteControl != null) {
    			remoteControl.unregister(this);
    			remoteControl = null;
    		}
            // The six listeners, in order, step forward, step back, pause, play, toggle and seek.
            remoteControl = new PlayRemoteControl(this, true, true, PlayVideo.class);
            PlayRemoteControl.setListener(
            		new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (playbackEnded || mediaPlayer == null) {
								return;
							}
							if (playbackEnded) {
								return;
							}
				    		AppLog.log(TAG,"PrevNext iDirect"+1);
				    		// Offsets are cleared so the new track starts from zero.
				    		startSeq=0;
				    		startTime = 0;
				    		mediaPath = PlayController.seekAndGetPath(1);
							AppLog.log(TAG,"onCompletion mPaht="+mediaPath);
							// A null path means the list has no further entry: the player stops,
							// the end flag is set and the remote control shows empty metadata.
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
				    		AppLog.log(TAG,"PrevNext iDirect"+-1);
							if (playbackEnded) {
								return;
							}
				    		startSeq=0;
				    		startTime = 0;
				    		mediaPath = PlayController.seekAndGetPath(-1);
							AppLog.log(TAG,"onCompletion mPaht="+mediaPath);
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
					    	AppLog.log("PlaySerive","mp.pause()");

					    	if (playbackEnded || mediaPlayer == null) {
					    		return;
					    	}
					    		mediaPlayer.pause();
							// Kept so a later play can rebase baseTimeMillis on the paused
							// position.
							startSeq = getPosition();
    						PlayRemoteControl.setStatus(1, getPosition());
						}
            		},
            		new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							AppLog.log("PlaySerive","mp.start()");
							if (playbackEnded || mediaPlayer == null) {
								return;
							}
							mediaPlayer.start();
					    	// E.g. paused at 30000 ms with the clock at 200000 gives 170000.
					    	baseTimeMillis = System.currentTimeMillis() - startSeq;
	    					PlayRemoteControl.setStatus(2, getPosition());
						}
            		},
            		new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if (playbackEnded || mediaPlayer == null) {
								return;
							}
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.pause();
								startSeq = getPosition();
		    					PlayRemoteControl.setStatus(1, getPosition());
							} else {
								mediaPlayer.start();
						    	baseTimeMillis = System.currentTimeMillis() - startSeq;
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
					    	startSeq = pos;
					    	baseTimeMillis = System.currentTimeMillis() - pos;
					    	// The status follows the player: a seek while paused stays paused.
					    	if (mediaPlayer.isPlaying()) {
								PlayRemoteControl.setStatus(2, getPosition());
					    	} else {
								PlayRemoteControl.setStatus(1, getPosition());
					    	}
						}
            		}
            );

    	} else {
    		// A reused player is stopped and reset to idle before it takes a new data source.
    		mp.stop();
    		mp.reset();
    	}

    	// Start PlayBack
    	// An error of an earlier track must not stop this one from advancing when it completes.
    	playError = false;
		MovieAttr movieAttr = PlayController.clearIsNewFlag();

		if (movieAttr != null) {
			// Only the title of the returned attributes is unescaped here.
			movieAttr.title = StorageHelper.unescapeHtml(movieAttr.title);
		}
		try {
	        // Holds a partial wake lock while playing so the CPU keeps running with the screen
	        // off.
	        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	        mp.setDataSource(mediaPath);
	        mp.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// On a clean finish the attributes are saved and startPlay runs again for the
					// next entry; after an error the path is cleared and nothing advances.
					if( playError==false ){
						PlayController.saveMovieAttr();
						startSeq = 0;
						startTime = 0;
						mediaPath = PlayController.seekAndGetPath(1);
						AppLog.log("PlaySerive","onCompletion mPaht="+mediaPath);
						if(mediaPath!=null){
							startPlay();
						} else {
							mp.stop();
							playbackEnded = true;
						}
					} else {
						mediaPath = null;
					}
				}
	        });
	        mp.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					playError = true;
					AppLog.log("PlayService","play error="+what);
					// Returning false makes MediaPlayer call the completion listener too, which
					// then sees the flag.
					return false;
				}
	        });

	        // prepare blocks until the source is ready; the seek and start must come after it.
	        mp.prepare();
	        // Zero means the beginning, so no seek is issued.
	        if (startSeq != 0) {
	        	AppLog.log("PlayService","seelTo" +startSeq);
	        	mp.seekTo(startSeq);
	        }

	        mp.start();
	    	baseTimeMillis = System.currentTimeMillis() - startSeq;
	    	long duration = mp.getDuration();
        	AppLog.log("PlayService","duration:"+duration);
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
    	AppLog.log("PlayService","getPos="+pos);
    	
    	return pos;
    }

    public static boolean isPlaying() {
		boolean isPlaying;
    	MediaPlayer mp = mediaPlayer;
    	if (mp != null) {
    		isPlaying = mp.isPlaying();
    	} else {
    		isPlaying = true;
    	}
    	// An ended playlist reports false whatever the player says.
    	if (playbackEnded) {
    		isPlaying = false;
    	}
    	AppLog.log("PlayService","isPlaying="+isPlaying);
    	return isPlaying;
    }

}
