/*
 * Runs a background download of the chosen lists and their movies, and shows its progress on a
 * screen that can be left and re-entered. onCreate decodes list entries from the launching intent,
 * builds a DownloadRequest and starts the static DownloadTask. On its worker thread the task logs
 * in, syncs daily pickups when asked, fetches each list's movies and downloads each new one with
 * retries. The task and kill timer are static and outlive the activity: onPause detaches the
 * activity and posts a notification, and onCreate and onResume reattach it and repaint the saved
 * progress. The outcome is written back into the launching intent, so showResult can display it
 * once no task runs.
 */
package jp.quanonex.miku2go;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * JP: ダウンロード処理を行うクラス。mylistをリストを取得し、リストにある動画をダウンロードする。
 */

public class DownProc extends Activity {
    private Handler titleHandler=new Handler();
    /**
     * Refreshes the title with free space every 10 seconds. onCreate posts it only when this field
     * is null, and onStop removes it and clears the field.
     */
    private Runnable titleRunnable;
    /**
     * Set true in onCreate and onResume and false in onPause and onStop. When the task ends it
     * reads this flag to decide whether to replace the progress notification with a silent one.
     */
    public static boolean isForeground;
    /**
     * Kept statically so the task can still post notifications after its activity has been
     * detached.
     */
    private static Context appContext;
    
    /**
     * Static so a running download survives activity recreation. isDownloading and the reattach
     * paths in onCreate and onResume all go through this field.
     */
    static DownloadTask downloadTask;
    //kills the process if a cancelled download does not stop in time
    static Handler timeoutHandler;
    /**
     * Posted on timeoutHandler by the Abort or Cancel button. While timeoutHandler is non-null a
     * kill is pending; onPostExecute and onCancelled remove it and null the handler when the task
     * ends first.
     */
    static Runnable timeoutRunnable;
    
    /**
     * Media key codes fed to handleNavKey, both from hardware key presses in onKeyDown and from
     * the remote control callbacks.
     */
    private final static int NAV_BUTTON_NEXT = KeyEvent.KEYCODE_MEDIA_NEXT;
    private final static int NAV_BUTTON_PREV = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    private final static int NAV_BUTTON_STOP = KeyEvent.KEYCODE_MEDIA_STOP;
    private final static int NAV_BUTTON_PLAY = KeyEvent.KEYCODE_MEDIA_PLAY;
    
    /**
     * Media session wrapper, created only on Android O and later. It is unregistered and nulled in
     * onPause and onDestroy and rebuilt in onResume.
     */
    PlayRemoteControl remoteControl= null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.downproc);
        appContext=this.getBaseContext();
        StorageHelper.initialize(this.getApplicationContext());

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        isForeground=true;
        AppNotification.cancelStatusNotification(appContext);
	
        // The first title uses the app name string, while the refresh runnable below writes a
        // literal name. Any failure while building it leaves the default title in place.
        try {
            setTitle(StorageHelper.getStringById(R.string.app_name)+" (SD: "+StorageHelper.getFreeSpaceText()+")");
        } catch (Exception e) {
        }
        // The null guard keeps a repeated onCreate on this instance from posting a second refresh
        // loop. Because onStop clears the field, the next onCreate posts the loop again.
        if (titleRunnable==null) {
        	titleRunnable=new Runnable() {
        	    @Override
        	    public void run() {
        		setTitle("Miku2Go    (SD: "+StorageHelper.getFreeSpaceText()+")");
        		// Reposts itself, so the refresh keeps running until onStop removes the callback.
        		titleHandler.postDelayed(this, 10000);//10sec
        	    }
        	};
        	titleHandler.postDelayed(titleRunnable, 10000);//10sec
        }
        
        final Intent intent=this.getIntent();
        //already downloading --> do not other processing
        if (isDownloading()) {
            //reattach
            downloadTask.attachActivity(this);
            // The foreground screen replaces the background notification. ML0 is then dropped from
            // the intent, so a later decode of this intent finds no first id and shows the result
            // instead of starting the download again.
            AppNotification.cancelNotification(this);
            //remove start activity intent
            intent.removeExtra("ML"+Integer.toString(0));     //remove number
        } else if (mylists!=null) {
            //JP: reuse mylists because clear last result
            mylists.clear();
            // Reached when this instance already holds a list from an earlier request. The list is
            // emptied and the stored result is shown; nothing is restarted.
            showResult(intent);
        } else {
		    // No task is alive on this path, so any leftover kill timer reference is dropped
		    // before a new task may start.
		    timeoutHandler=null;
		    
		    // Entries arrive as flat triples under keys ML0, ML1, ML2, ML3 and so on, holding an
		    // id, a name and a color. Decoding stops at the first missing or empty id, or after
		    // 256 triples. Example: one list sets ML0 to ML2, ML3 then reads null, and idx ends at
		    // 4.
		    mylists = new ArrayList<MyListItem>();
		    int idx=0;
		    //make mylist info
		    for (int ii=0;ii<256;ii++) {
		        final String key1="ML"+Integer.toString(idx++);
		        final String w=intent.getStringExtra(key1);
		        AppLog.log("DownProc","key1:"+key1+" w:"+w);
		        // Only the id key of each triple is removed. The name and color extras stay in the
		        // intent, but they are unreachable once the ids are gone.
		        intent.removeExtra(key1);
		        if (w==null||w.equals("")) break;
		        final String key2="ML"+Integer.toString(idx++);
		        final String w2=intent.getStringExtra(key2);
		        MyListItem onelist=new MyListItem(w2,w,true);
		        final String key3="ML"+Integer.toString(idx++);
		        // A missing color extra reads as 0.
		        onelist.color=intent.getIntExtra(key3,0);
		        mylists.add(onelist);
		        AppLog.log("DownProc","num:"+w+" name:"+w2+" color:"+onelist.color);
		    }
		    //request
		    if (idx>1) {
		        //indicate kick downprocess
		        intent.putExtra("ML"+Integer.toString(0), "");
		        
		        // idx is above 1 only when at least one id was read; an empty intent stops after
		        // reading ML0 with idx equal to 1. The stored account id and password become code
		        // and deviceName of the first request, which is sent with isTwoStep false.
		        String name= MyPref.getId(appContext);
		        String password=MyPref.getPass(appContext);
		        
		        DownloadRequest request=new DownloadRequest(mylists,name,password,false);
		        
		        // The task keeps this activity and its intent. The listener is consulted only when
		        // login returns code 6.
		        downloadTask =new DownloadTask(this);
		        downloadTask.twoStepListener 
		        =new DownloadTask.TwoStepListener() {
		            @Override
		            public void onTwoStepRequired(final Activity act) {
		                final DownProc parentThis=DownProc.this;
		                
		                AppLog.log("DownList","twostep_textin for reflesh mylist or add mylist ");
		                // Called on the UI thread from onPostExecute. act is whatever activity the
		                // task held at that moment, which may be a newer instance than this one.
		                final AlertDialog.Builder alert_dialog=new AlertDialog.Builder(act);
		                final LayoutInflater inflater=act.getLayoutInflater();
		                final View layout=inflater.inflate(R.layout.twostep_code,null);
		                final EditText code=(EditText)layout.findViewById(R.id.twostep_code);
		                final EditText device_name=(EditText)layout.findViewById(R.id.twostep_device_name);
		                // The device name field is prefilled from the stored label. The user may
		                // edit it before pressing OK.
		                device_name.setText(CookieStorage.getDeviceLabel());
		                alert_dialog.setTitle(StorageHelper.getStringById(R.string.downlist_mes126))
		                .setView(layout).setPositiveButton("OK", 
		                        new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog,int which) {
		                        // The second request carries the entered code in code and the
		                        // device name in deviceName, with isTwoStep true. It reuses the
		                        // same list, so runDownload passes both values to login in place
		                        // of the stored credentials.
		                        final String s=code.getText().toString();
		                        final String device_name_str=device_name.getText().toString();
		                        AppLog.log("DownList","twostep_textin device_name:"+device_name_str);
		                        //second download request
		                        final DownloadRequest request2=new DownloadRequest(parentThis.mylists,s,device_name_str,true);
			                	//start
			                	downloadTask=new DownProc.DownloadTask(act);
			                	// No listener is set, so a second code 6 from this task is shown
			                	// as an ordinary error instead of reopening the dialog. Replacing
			                	// the static downloadTask makes isDownloading follow the new run.
			                	downloadTask.twoStepListener=null;
			                	downloadTask.execute(request2);
			               }
		                }).setNegativeButton("Cancel", 
		                        new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog,int which) {
		                        //hide cancel button
		                        final Button cancel_btn = (Button)act.findViewById(R.id.cancel);
		                        // On Cancel no new task starts, so the screen is switched to its
		                        // finished state by hand, as showResult does.
		                        if (cancel_btn!=null) cancel_btn.setVisibility(Button.INVISIBLE);
		                        //turn close button into return button
		                        final Button ok_btn = (Button)act.findViewById(R.id.close_down);
		                        if (ok_btn!=null) ok_btn.setText(StorageHelper.getStringById(R.string.downproc_return));
		                    }
		                }).show();
		            }
		        };//end twostep_listener
		        // execute runs onPreExecute on the UI thread before returning, so isDownloading is
		        // already true once this call comes back.
		        downloadTask.execute(request);
		    } else {
		        //No imformation
		        //Show Result OK
		        showResult(intent);
		    }//end if idx
        }//end if downloading
        
        //JP: set cancel btns
        //abort
        final Button abort_btn = (Button)findViewById(R.id.abort);
        // Abort asks the task to cancel and then kills the whole process if the task has not ended
        // within one second. cancel(false) leaves the worker thread running, so only the
        // isCancelled checks in the loops, waits and progress callbacks can stop it.
        abort_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	//immediate abort
        	final DownProc parentThis=DownProc.this;
        	final Button cancel_btn = (Button)findViewById(R.id.cancel);
                if (cancel_btn!=null) {
                    // The label changes before the branch, so it also changes when the screen is
                    // about to finish.
                    cancel_btn.setText(StorageHelper.getStringById(R.string.downproc_mes48));
                }
                if (isDownloading()) {
                    downloadTask.cancel(false);//can't interrupt http connection
		    //temp kill myself
		    if (timeoutHandler==null) {
			// Only one kill timer exists at a time. A second press while one is pending neither
			// shortens nor extends it.
			timeoutHandler=new Handler();
			timeoutRunnable=new Runnable() {
				@Override
				public void run() {
					AppLog.log("DownProc","time out kill process!!!!");
					LoginClient.resetDownProcessing();
					// The null check lets the task's end handlers win: once they have nulled the
					// handler, a run that was already queued does nothing.
					if (timeoutHandler!=null) {
						timeoutHandler.removeCallbacks(timeoutRunnable);
						timeoutHandler=null;
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}
			};
			timeoutHandler.postDelayed(timeoutRunnable,1000);//wait 1sec for disconnected
		    }
		} else {
                    //cancel because already task stopped
                    parentThis.finish();
                }
            }
        });
        
        //abort after 50sec
        final Button cancel_btn=(Button)findViewById(R.id.cancel);
        // Same flow as Abort, but the kill waits 50 seconds, so a download that checks isCancelled
        // within that time ends through onCancelled instead of a process kill. Pressing Cancel and
        // then Abort keeps the 50-second timer, because the second press finds timeoutHandler
        // already set.
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	final DownProc parentThis=DownProc.this;
                final Button cancel_btn = (Button)findViewById(R.id.cancel);
                if (cancel_btn!=null) {
                    cancel_btn.setText(StorageHelper.getStringById(R.string.downproc_mes48));
                }
                if (isDownloading()) {
                    downloadTask.cancel(false);//can't interrupt http connection
		    //temp kill myself
		    if (timeoutHandler==null) {
		    	timeoutHandler=new Handler();
		    	timeoutRunnable=new Runnable() {
		    		@Override
		    		public void run() {
		    			AppLog.log("DownProc","time out kill process!!!!");
		    			LoginClient.resetDownProcessing();
		    			if (timeoutHandler!=null) {
		    				timeoutHandler.removeCallbacks(timeoutRunnable);
		    				timeoutHandler=null;
		    				android.os.Process.killProcess(android.os.Process.myPid());
				    	}
				    }
				};
				timeoutHandler.postDelayed(timeoutRunnable,50000);//wait 50sec for disconnected
		    	}
		} else {
                    //cancel because already task stopped
                    parentThis.finish();
                }
            }
        });

	// Finishing does not cancel a running task. The task keeps going detached, since onPause drops
	// its activity, and it reports through notifications.
	final Button finish_btnDw=(Button)findViewById(R.id.close_down);
        finish_btnDw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	final DownProc parentThis=DownProc.this;
                //just finish
                parentThis.finish();
            }
        });
        
        final Button premium_btn=(Button)findViewById(R.id.premium);
        // The premium button is always hidden on this screen.
        premium_btn.setVisibility(View.GONE);
                
        final Button rate_button = (Button)findViewById(R.id.rate_this);
        // The rate button is shown only when EtcMisc.shouldAnnounce allows it. Pressing it records
        // the choice with MyPref before opening the store page.
        if (!EtcMisc.shouldAnnounce(this)) {
            rate_button.setVisibility(View.GONE);
        } else {
            rate_button.setOnClickListener(new View.OnClickListener() {
                @Override			    
                public void onClick(View v) {
                    MyPref.setIsRateThis(DownProc.this);
    		    final Uri uri=Uri.parse("market://details?id=com.example.downloader");
    		    final Intent i=new Intent(Intent.ACTION_VIEW,uri );
    		    DownProc.this.startActivity(i);
                }
            });
        }
        
    	// Registers the media key callbacks on Android O and later. On earlier versions only
    	// onKeyDown delivers keys.
    	setupRemoteControl();

    }
	
	/**
	 * Replaces any earlier media session wrapper with a new one and routes its five callbacks to
	 * handleNavKey. The last two callbacks both map to play, and the sixth slot is null. Below
	 * Android O nothing happens and remoteControl stays null.
	 */
	private void setupRemoteControl() {
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
	    	//for oreo
	    	//set callbacks
	    	AppLog.log("DownProc","setRemoteKeyEvent PlayRemoteContrl.setLister");
	    	if (remoteControl!=null) {
	    		remoteControl.unregister(this);
			}
			remoteControl=new PlayRemoteControl(this,false,false,DPList.class);
			PlayRemoteControl.setListener(
					new View.OnClickListener() {
	        			//next
						@Override
						public void onClick(View arg0) {
	        				handleNavKey(NAV_BUTTON_NEXT);
						}
	        		}, new View.OnClickListener() {
	        			//prev
						@Override
						public void onClick(View arg0) {
	        				handleNavKey(NAV_BUTTON_PREV);
						}
	        		}, new View.OnClickListener() {
	        			//stop
						@Override
						public void onClick(View arg0) {
	        				handleNavKey(NAV_BUTTON_STOP);
						}
	        		}, new View.OnClickListener() {
	        			//play
						@Override
						public void onClick(View arg0) {
	        				handleNavKey(NAV_BUTTON_PLAY);
						}
	        		}, new View.OnClickListener() {
	        			//play
						@Override
						public void onClick(View arg0) {
	        				handleNavKey(NAV_BUTTON_PLAY);
						}
	        		},null
	        	);
			updateRemoteControl();
		}
    }

	/**
	 * Publishes placeholder metadata. remoteControl must already exist, which setupRemoteControl
	 * ensures by calling this right after creating it.
	 */
	private void updateRemoteControl() {
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
			//for oreo
			remoteControl.setMeta("DownProc", "--", "--", null, 0L,0L, 0, 0);
		}
	}
    

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
 	    // Home finishes the screen and then still falls through to super, whose return value is
 	    // passed on.
 	    switch(item.getItemId()) {
 	    case android.R.id.home:
 	        this.finish();
 	    }
 	    return super.onOptionsItemSelected(item);
    }
    
    /**
     * Reads the outcome that onPostExecute wrote into the launching intent. A missing resultCode
     * reads as 99, so a screen opened with no finished run shows (99). The message extra is used
     * only for codes other than 0 and 99; otherwise a dotted placeholder appears. Example: code
     * 202 shows the stored retry failure text.
     */
    private void showResult(final Intent intent) {
       final TextView text1=(TextView)findViewById(R.id.proctext01);
       final int result_code=intent.getIntExtra("resultCode", 99);
       if (text1!=null) {
           text1.setText(StorageHelper.getStringById(R.string.downproc_end)+"("+String.valueOf(result_code)+")");
       }
       AppLog.log("DownProc","resultCode form intent:"+String.valueOf(result_code));
       String result_str=null;
       if (result_code!=0 && result_code!=99) {
           result_str=intent.getStringExtra("resultMes");
       }
       if (result_str==null) {
           result_str="・・・・";
       }
       final TextView text2=(TextView)findViewById(R.id.proctext02);
       if (text2!=null) text2.setText(result_str);
       final TextView text3=(TextView)findViewById(R.id.proctext03);
       if (text3!=null) text3.setText("・・・・");
       //hide cancel button
       final Button cancel_btn = (Button)findViewById(R.id.cancel);
        // Leaves only the return button active, as at the end of onPostExecute.
        if (cancel_btn!=null) cancel_btn.setVisibility(Button.INVISIBLE);
        //turn close button into return button
        final Button ok_btn = (Button)findViewById(R.id.close_down);
        if (ok_btn!=null) ok_btn.setText(StorageHelper.getStringById(R.string.downproc_return));

    }  
  
    
    @Override
    public void onPause() {
        super.onPause();
        AppLog.log("DownProc","onPause");
        isForeground=false;
        // While downloading, the task drops its activity, so progress updates only go into its
        // saved ProgressInfo. A notification stands in for the screen until it comes back.
        if (isDownloading()) {
            downloadTask.activity=null;
            AppNotification.showNotification(appContext,StorageHelper.getStringById(R.string.downproc_mes01));
        }
        if (remoteControl!=null) {
        	AppLog.log("DownPorc","unRegist remote control");
        	remoteControl.unregister(this);
        	remoteControl=null;
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        AppLog.log("DownProc","onStop");
        // Stopping the title loop and nulling the runnable lets the next onCreate start it afresh.
        // onResume does not restart it.
        isForeground=false;
       
        //stop title
        titleHandler.removeCallbacks(titleRunnable);
        titleRunnable=null;
        
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        AppLog.log("DownProc","onResume");
        isForeground=true;
        //restart handler
         if ( isDownloading()) {
            // attachActivity repaints the three progress lines from the task's saved ProgressInfo.
            // Updates published while detached are therefore shown as their latest merged values.
            downloadTask.attachActivity(this);
            AppNotification.cancelNotification(this);
        } else {
            // Runs on every resume with no task alive, so the result view is redrawn each time the
            // screen comes back.
            showResult(this.getIntent());
	    new DebugLogSender(this).confirmSend();
        }
        //remote key event
	if (remoteControl==null) setupRemoteControl();
    }


    /**
     * JP: ダウンロード中かのフラグを返す。
     * 
     * @return true while the download task is running
     */
    public static boolean isDownloading() {
        // False when no task was ever created or its running flag is down. onPostExecute,
        // onCancelled and the code 6 branch clear that flag.
        if (downloadTask!=null && downloadTask.isRunning()) {
            return true;
        } else {
            return false;
        }
    }
  

    /**
      * JP: エラーダイアログを出す。
      */
    static void showErrorDialog(final Activity act,final String err_mes) {
        //do nothing if activity null
        if (act==null) return;
        //show message dialog
        if (err_mes.length()<10) {
            // A message shorter than 10 characters becomes the dialog title alone; a longer one
            // gets a fixed title with the text as body. Both OK and a back-key cancel finish act,
            // so closing the dialog also closes the screen. A null act, as after a detached
            // finish, shows nothing.
            new AlertDialog.Builder(act).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(err_mes).setPositiveButton("OK", 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //click OK
                act.finish();
            }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //cancel
                    act.finish();
                }
            }).show();
        } else {
            new AlertDialog.Builder(act)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(StorageHelper.getStringById(R.string.downproc_mes46))
            .setMessage(err_mes)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //click OK
                    act.finish();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //cancel
                    act.finish();
                }
            }).show();
        }
    }
	
  // saved data
    List<MyListItem> mylists = null;
    
    /**
     * Posts keyTimeoutRunnable to close the 500 ms double-tap window for prev and next.
     */
    private final Handler keyHandler=new Handler();
    //interval flag
    private static boolean keyPending=false;
    /**
     * Static like keyPending, so the double-tap state is shared by every instance of this screen.
     * It holds the first key of a pending pair and is read only when a second prev or next arrives
     * in time.
     */
    private static int lastKeyCode;

    /** Returns false when the key was handled here (prev/next double tap). */
    private boolean handleNavKey(int keyCode) {
	// Keys other than next and prev return true so onKeyDown passes them on, and stop also
	// finishes the screen. Two prev or next presses within 500 ms close the screen only if neither
	// was next: prev then prev closes, while prev then next does not. A single press only opens
	// the window.
	if (keyCode != NAV_BUTTON_NEXT && keyCode != NAV_BUTTON_PREV) {
		if (keyCode == NAV_BUTTON_STOP) {
			finish();
		}
		return true;
	}
	AppLog.log("DownProc","KeyDownInner Prev or Next KeyCode="+String.valueOf(keyCode));
	// Every prev or next press cancels the pending timeout first, so a second press inside the
	// window still finds keyPending true.
	keyHandler.removeCallbacks(keyTimeoutRunnable);
	if (keyPending == true) {
		keyPending = false;
		//close only when neither tap was next
		if (lastKeyCode != NAV_BUTTON_NEXT && keyCode != NAV_BUTTON_NEXT) {
	    		//close this activity
	    		finish();
		}
	} else {
		// could be part of a double tap
		lastKeyCode = keyCode;
		keyPending = true;
		keyHandler.postDelayed(keyTimeoutRunnable, 500);// 500ms
	}
	return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode,KeyEvent event) {
        AppLog.log("DPList:KeyUp","KeyCode="+String.valueOf(keyCode));
        // Returns true only when handleNavKey passed the key on and the default handling consumed
        // it. Prev and next therefore always report the key as unhandled.
        if ( (handleNavKey(keyCode) && super.onKeyDown(keyCode, event))) {
                	return true;
        }
        //default
        return false;
    }

    /**
     * Ends the double-tap window, so the next prev or next press starts a new pair.
     */
    private final Runnable keyTimeoutRunnable = new Runnable() {
        @Override
	    public void run() {
            //timeout
            keyPending=false;
	    }            	    
	};
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (remoteControl!=null) {
			remoteControl.unregister(this);
			remoteControl=null;
    	    }
	}

    /**
     * JP: AsyncTaskクラスでのダウンロード処理のメインクラス。
     * 
     */
    public final static class DownloadTask extends AsyncTask<DownloadRequest, ProgressInfo, DownloadResult> {
        /**
         * JP: 二段階認証イベント用リスナー。 Activityに設定し、二段階認証時にイベントが発行される。
         * 
         */
        public static class TwoStepListener {
            /**
             * The default does nothing. onCreate overrides it for the first task, and the task
             * started from the code dialog sets none.
             */
            public void onTwoStepRequired(final Activity act) {}
        }
        /**
         * Read through the synchronized isRunning. It is set true in onPreExecute and false when
         * the task ends; these callbacks run on the UI thread.
         */
        private boolean running;
        TwoStepListener twoStepListener;
        /**
         * downloadMylistItem appends each list's entries here. They are then handed to
         * MovieList.updateMovies, which picks the movies to download.
         */
        List<MovieInfo> movies=new ArrayList<MovieInfo>();
        /**
         * The screen currently showing progress, or null while detached. Every UI update in the
         * task checks it first.
         */
        Activity activity; 
        LoginClient client;
        DownLogWriter logWriter;
        /**
         * The launching intent, captured at construction. onPostExecute writes resultCode and
         * resultMes into it for showResult.
         */
        Intent resultIntent;
        /**
         * The last merged progress texts, repainted by attachActivity whenever a screen
         * reattaches.
         */
        ProgressInfo progress;

        public final synchronized boolean isRunning() {
            return running;
        }
        
        /**
         * Called on reattach. Unlike onProgressUpdate it does not check for a null activity, so
         * new_activity must be non-null.
         */
        public final void attachActivity(final Activity new_activity) {
            this.activity=new_activity;
            //set text
            final TextView text2=(TextView) this.activity.findViewById(R.id.proctext02);
            if (text2!=null) text2.setText(progress.mainText);
            final TextView text3=(TextView) this.activity.findViewById(R.id.proctext03);
            if (text3!=null) {
                // Only the sub line is HTML-unescaped, the same as in onProgressUpdate.
                final String txt3=StorageHelper.unescapeHtml(progress.subText);
                text3.setText(txt3);
            }
            final TextView text4=(TextView) this.activity.findViewById(R.id.proctext04);
            if (text4!=null) text4.setText(progress.detailText);
        }
        
        @Override
        protected final void onPreExecute() {
            // Set before doInBackground starts, so isDownloading is true as soon as execute
            // returns.
            running=true;
            
            if (this.activity!=null) {
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

		@Override
        protected final DownloadResult doInBackground(final DownloadRequest... params1) {
            // Runs on the worker thread. All list and movie work happens in runDownload.
            return runDownload(params1);
         }

        @Override
        protected final void onProgressUpdate(final ProgressInfo... values) {
            // Merges an update into the saved progress. A null text keeps the previous value, so
            // publishers send only the line they change, and an empty string clears a line.
            // percent moves only on positive values, so 0 never resets it. Example:
            // ProgressInfo(null,null,"",0) blanks only the detail line.
            if (values[0].mainText!=null) progress.mainText=values[0].mainText;
            if (values[0].subText!=null) progress.subText=values[0].subText;
            if (values[0].detailText!=null) progress.detailText=values[0].detailText;
            if (values[0].percent>0) progress.percent=values[0].percent;
            
            //now progress
            if (this.activity!=null) {
                final TextView text2=(TextView) this.activity.findViewById(R.id.proctext02);
                if (text2!=null) text2.setText(progress.mainText);
                final TextView text3=(TextView) this.activity.findViewById(R.id.proctext03);
                if (text3!=null) {
                    final String txt3=StorageHelper.unescapeHtml(progress.subText);
                    text3.setText(txt3);
                }
                final TextView text4=(TextView) this.activity.findViewById(R.id.proctext04);
                if (text4!=null) text4.setText(progress.detailText);
            }
        }

        @Override
        protected final void onPostExecute(final DownloadResult result) {
		    //terminate timeout handler
   	 		if (timeoutHandler!=null) {
   	 			// The task ended on its own, so a kill still pending from Abort or Cancel is
   	 			// dropped.
   	 			timeoutHandler.removeCallbacks(timeoutRunnable);
   	 			timeoutHandler=null;
   	 		}
            
            //onPost Error setting
            if (this.activity != null) {
                // Clears the screen-on flag that onPreExecute added, on whichever activity is
                // attached now.
                this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
                //check two step authentication (code 6: two step verification needed)
                if (result.resultCode==6
                        && twoStepListener!=null) {
                    
                    //two step authentication require display text input
                    AppLog.log("GetMListRet.onPostExecute","twostep login");
                    // this run ends here; the code dialog starts the next one
                    running=false;
                    // running is cleared before the listener runs, so isDownloading is false while
                    // the code dialog is open. The return skips the result intent and
                    // notifications, so this run's code 6 is not stored.
                    twoStepListener.onTwoStepRequired(this.activity);
                    return;
                }
       
               if (result.resultCode==0) {
                        // Success also goes through showErrorDialog, with a finished message, so
                        // closing that dialog finishes the screen.
                        showErrorDialog(this.activity, StorageHelper.getStringById(R.string.downproc_mes42));
                        //set result
                        final TextView text1=(TextView)this.activity.findViewById(R.id.proctext01);
                        if (text1!=null) text1.setText(StorageHelper.getStringById(R.string.downproc_end));
                    } else {
                        showErrorDialog(this.activity, result.resultMessage);     
                        //display message. it will go out
                        final TextView text2=(TextView)this.activity.findViewById(R.id.proctext02);
                        if (text2!=null) text2.setText(result.resultMessage);
                    }
               //hide cancel button
               final Button cancel_btn = (Button)this.activity.findViewById(R.id.cancel);
    	        if (cancel_btn!=null) cancel_btn.setVisibility(Button.INVISIBLE);
    	        //turn close button into return button
    	        final Button ok_btn = (Button)this.activity.findViewById(R.id.close_down);
    	        if (ok_btn!=null) ok_btn.setText(StorageHelper.getStringById(R.string.downproc_return));
            
                new DebugLogSender(this.activity).confirmSend();
            }//end activity not null
            if (this.resultIntent!=null) {
              // Stored even when no activity is attached, so the next onResume or onCreate shows
              // this outcome through showResult.
              AppLog.log("DownProc","put code"+result.resultCode);
                //return result by intent
                resultIntent.putExtra("resultCode", result.resultCode);
                resultIntent.putExtra("resultMes", result.resultMessage);
            }

            running=false;
            // When the screen is in the background, the progress notification is swapped for a
            // silent one carrying the success text or the error message.
            if (!isForeground) {
                //hide progress bar
                AppNotification.cancelNotification(appContext);
               if (result.resultCode==0) {
                   AppLog.log("DwonProc_OnPost","End Download cCntext="+String.valueOf(appContext));
                   AppNotification.showSilentNotification(appContext,
    		    			StorageHelper.getStringById(R.string.downproc_mes43));
               } else {
                   AppNotification.showSilentNotification(appContext,
   		    			result.resultMessage);
               }
            }
        }

        @Override
        protected final void onCancelled() {
    	    // Runs instead of onPostExecute after a cancel. It writes nothing into the intent, so
    	    // showResult later shows whatever code was stored last, or 99 if none was.
    	    AppLog.log("DownProc.OnCancelled","start");
   	 		if (timeoutHandler!=null) {
   	 			timeoutHandler.removeCallbacks(timeoutRunnable);
   	 			timeoutHandler=null;
   	 		}
            if (this.activity != null) {
            	AppLog.log("DownProc.OnCancelled","actParent not null");
                this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                showErrorDialog(this.activity, StorageHelper.getStringById(R.string.downproc_mes44));

                 //set result
                final TextView text1=(TextView)this.activity.findViewById(R.id.proctext01);
               if (text1!=null) text1.setText(StorageHelper.getStringById(R.string.downproc_mes45));

            }//end activity not null

            running=false;
            if (!isForeground) {
                //hide progress bar
                AppNotification.cancelNotification(appContext);
                AppNotification.showSilentNotification(appContext,
    		    			StorageHelper.getStringById(R.string.downproc_mes44));

            }
        }

        /**
         * activity must be non-null, because its intent is read at once. Progress starts with
         * placeholder texts, so attachActivity has something to paint before the first update.
         */
        DownloadTask(final Activity activity) {
            this.activity=activity;            
            this.resultIntent=this.activity.getIntent();
            progress=new ProgressInfo("...", "...", "...", 0);
        }
        
        /**
         * Maps a nonzero LoginClient.login code to a message and keeps the code itself. Codes 3, 4
         * and 5 have their own texts, 6 asks for two-step input, 7 reports a failed two-step
         * check, and any other nonzero code gets a generic text. Code 0 leaves resultMessage
         * unset.
         */
        private DownloadResult login(String name,String pass,boolean twostep_done) {
	        final DownloadResult result=new DownloadResult();
	        result.resultCode=0;
	        int code2= client.login(name,pass,twostep_done);
	        if (code2!=0) {
	            result.resultCode=code2;
	            int matchStrID;
	            switch(code2) {
	            case 3:
	                matchStrID=R.string.downlist_mes106;
	                break;
	            case 4:
	                matchStrID=R.string.downlist_mes107;
	                break;
	            case 5:
	                matchStrID=R.string.downlist_mes108;
	                break;
	            case 6:
	                //two step verification needed
	                matchStrID=R.string.downlist_mes124;
	                break;
	            case 7:
	                //two step verification failed
	                matchStrID=R.string.downlist_mes125;
	                break;
	            default:
	                matchStrID=R.string.downproc_mes05;
	                break;
	            }
	            result.resultMessage=StorageHelper.getStringById(matchStrID);
	        } 
            return result;      
        }
        
	    /**
	     * Sleeps sec seconds in one-second steps and returns 1 as soon as it sees a cancel before,
	     * during or after the wait, otherwise 0. A sec of 0 or less sleeps nothing, and an
	     * interrupted sleep ends the wait early without error. Example: sec 40 with a cancel at
	     * 5.5 s returns 1 after about 6 s.
	     */
	    private int waitSeconds (int sec) {
	    	if (isCancelled()) return 1;
	    	int ret=0;
	   		try {
				for (int ii=0;ii<sec;ii++) {
					Thread.sleep(1000);
					if (isCancelled()) {
						ret=1;
						break;
					}
				}
			} catch (Exception e) {
			}
			if (isCancelled()) ret=1;
			
			return ret;
	    }
 	 
        /**
         * Fills this.movies with the entries of one list, chosen by its id and color, and returns
         * 0 or a list-level error with a message. Watch-later, fixed and pickup lists add 100 to
         * the fetch code, and open lists add 700. Colors 101 and 103, and any color no branch
         * matches, return 0 with nothing fetched.
         */
        private DownloadResult downloadMylistItem(final MyListItem onemylist) {
		    final DownloadResult result=new DownloadResult();
		    result.resultCode=0;
		    final String listnum=onemylist.id;
		    AppLog.log("miku2go DownProc",
				"nicoListDown number=" + onemylist.id +
				" color=" + onemylist.color);
		    
		    // This literal id marks the watch-later list and is checked before the color. Example:
		    // fetch code 2 becomes result 102 with the second message.
		    if (listnum.equals("TTTTTTTT")) {
		    	final int err_code= client.getWatchLater(listnum,this.movies);
			if (err_code!=0) {
			    result.resultCode=err_code+100;
			    String err_str;
			    switch(err_code){
	                case 1	: err_str=StorageHelper.getStringById(R.string.downproc_mes06);break;
	                case 2	: err_str=StorageHelper.getStringById(R.string.downproc_mes07);break;
	                case 3	: err_str=StorageHelper.getStringById(R.string.downproc_mes08);break;
	                default	: err_str=StorageHelper.getStringById(R.string.downproc_mes09);break;
	                }

	                result.resultMessage=err_str;
	            }
	    } else if (onemylist.color==102) {
                //pickup
	    	if (onemylist.id.indexOf("sm")>=0) {
	    		result.resultMessage=StorageHelper.getStringById(R.string.downproc_mes10);
	    		result.resultCode=101;	    		
	    	} else {
	    		// Pickup fetch codes 2 and 3 have their own texts and any other nonzero code a
	    		// generic one, each offset by 100.
	    		final PickupFetcher fetch=new PickupFetcher();
	    		final int err_code=fetch.fetchMListPickup(listnum,this.movies);
	    		if (err_code!=0) {
	    			result.resultCode=err_code+100;
	    			String err_str;
	    			switch(err_code){
	    			case 2:err_str=StorageHelper.getStringById(R.string.downproc_mes11); break;
	    			case 3:err_str=StorageHelper.getStringById(R.string.downproc_mes12); break;
	    			default:err_str=StorageHelper.getStringById(R.string.downproc_mes13); break;
	    			}
	    			result.resultMessage=err_str;
	    		}
	    	}
	    } else if (onemylist.color==102) {
            //dayranking  color=102
            int err_code=client.getDayRank(listnum,this.movies);
            if (err_code==4) {
                //ranking not ready yet: wait and retry
                for (int waited_time=0; waited_time<6;waited_time++) {
                    final String msg2=MessageFormat.format(StorageHelper.getStringById(R.string.downproc_mes14), Integer.toString(waited_time));
                    publishProgress(new ProgressInfo(null, null, msg2,0));
                    if (waitSeconds(waited_time*120)!=0) {
                	//canceled
                	err_code=122;
                	break;
                    }
                    err_code= client.getDayRank(listnum,this.movies);
                    if (err_code!=4) {
                	break;
                    }
                }
		//reset
		publishProgress(new ProgressInfo(null,null,"",0));
            }
            if (err_code!=0) {
                result.resultCode=err_code+100;
                String err_str;
                switch (err_code) {
                case 1:err_str=StorageHelper.getStringById(R.string.downproc_mes15); break;
                case 2:err_str=StorageHelper.getStringById(R.string.downproc_mes16); break;
                case 3:err_str=StorageHelper.getStringById(R.string.downproc_mes17); break;
                case 4:err_str=StorageHelper.getStringById(R.string.downproc_mes18); break;
                case 5:err_str=StorageHelper.getStringById(R.string.downproc_mes19); break;
                default:err_str=StorageHelper.getStringById(R.string.downproc_mes20); break;
                }
                result.resultMessage=err_str;
            }
	    } else if (onemylist.isFixed()) {
            AppLog.log("miku2go DownProc", "call GetMList2011Apl number=" + onemylist.id +
            		                  	" color=" + onemylist.color);

            // Fixed lists use the same fetch as watch later but report with their own messages.
            final int err_code=client.getWatchLater(listnum,this.movies);
            if (err_code!=0) {
                result.resultCode=err_code+100;
                String err_str;
                switch (err_code) {
                case 1:err_str=StorageHelper.getStringById(R.string.downproc_mes21); break;
                case 2:err_str=StorageHelper.getStringById(R.string.downproc_mes22); break;
                case 3:err_str=StorageHelper.getStringById(R.string.downproc_mes23); break;
                default:err_str=StorageHelper.getStringById(R.string.downproc_mes26); break;
                }
                result.resultMessage=err_str;
            }
	    } else if (onemylist.color==100) {
            //open mylist
            final LoginClient.MyListResult mylist_result=client.getOpenMyList(listnum,this.movies);
            if (mylist_result.resultCode!=0) {
                // The 700 offset keeps open-list codes apart from the rest. Code 7 carries the
                // server's message and becomes 707, which runDownload treats as show-and-continue
                // rather than a stop.
                result.resultCode=mylist_result.resultCode+700;
                String err_str;
                switch(mylist_result.resultCode) {
                case 1 :err_str=StorageHelper.getStringById(R.string.downproc_mes21);break;
                case 2 :err_str=StorageHelper.getStringById(R.string.downproc_mes22)+" ''";break;
                case 3 :err_str=StorageHelper.getStringById(R.string.downproc_mes23);break;
                case 4 :err_str=StorageHelper.getStringById(R.string.downproc_mes24);break;
                case 5 :err_str=StorageHelper.getStringById(R.string.downproc_mes25);break;
                case 7 :err_str=StorageHelper.getStringById(R.string.downproc_mes58)+"("+mylist_result.message+")";break;
                default:err_str=StorageHelper.getStringById(R.string.downproc_mes26);break;
                }
                result.resultMessage=err_str;
            }
	    } else if (onemylist.color==101 || onemylist.color==103) {
            AppLog.log("DownProc", " not processing type :" + onemylist.color);
	    } //end mylist info

	    return result;
        }//end download mylist_item

        /**
         * Tries the next three numeric watch ids after movie.label; label 1000 tries 1001, 1002
         * and 1003, passing each to movie.setNames before checkWatchId. It waits 15 s before the
         * first try and after each check, so a full miss takes about a minute. Returns the display
         * name for the first id that checks out, or null. It does not check for cancellation.
         */
        private String retrySearchNumber(final MovieInfo movie) {
	        //wait
	        try {
	    	    this.publishProgress(new ProgressInfo(null, null,
			    StorageHelper.getStringById(R.string.downproc_mes54),0));
	    	    Thread.sleep(1000*15);
	        } catch (Exception e) {}
		    int wid=Integer.decode(movie.label);
		    for (int kk=0;kk<3;kk++) {
		    	wid++;
			movie.setNames(null,Integer.toString(wid));
	        	AppLog.log("nicoSearchCommunityNumber","try="+String.valueOf(wid));
	        	
	        	final boolean newSuccess= client.checkWatchId(movie);
	        	
	        	//wait 15sec
	        	try {
	    			Thread.sleep(1000*15);
	    		} catch (java.lang.Exception qq) {
	    		}
	        	
	        	if (newSuccess) {
			return movie.getDisplayName();
	        	}
		    }
	        
            return null;
       }
	   
		/**
		 * Downloads one movie into its list folder. Code 0 means go on with the next movie, even
		 * when this one was skipped; a nonzero code stops runDownload. The while repeats only when
		 * a watch-id search after code 18 finds a new id. Retryable codes fall through the switch
		 * into the relogin loop, and all others either skip after a wait or fail.
		 */
		private DownloadResult downloadMovie(final MyListItem onemylist,final MovieList finder, final MovieInfo mv,
		 											String name,String pass) {
			DownloadResult result;
			String final_filepath[];
			while (true) {
				result=new DownloadResult();
				result.resultCode=0;
				// Folder and resolution are recomputed on every pass, so a retry after code 18
				// uses the current settings.
				MovieList.makeDir(onemylist.id);
				final_filepath=new String[]{""};
				final String listHome=StorageHelper.getHomeDirSlash()+onemylist.id+"/";
				final int saveMode=MyPref.getDownResolution(appContext);
				final String ng_reason[]= {""};
				// The callback forwards progress text and value, and it returns 1 once the task is
				// cancelled, which asks the downloader to stop.
				final int err_code=client.downMovie(listHome,mv,final_filepath,
							saveMode,
                            new StringIntLookup() {
				    @Override
				    public int lookup(final String str,final int value) {
					//update progress bar
					final ProgressInfo info=new ProgressInfo(null, null,
							str,value);
					DownloadTask.this.publishProgress(info);
					
					if (DownloadTask.this.isCancelled()) {
						return 1;
					} else {
						return 0;
					}
				    }//end lookup
                        },ng_reason);
                if (err_code==0) {
                    break;
                }
                String reason="";
                // downMovie may fill ng_reason. A non-empty reason is appended after a slash in
                // the log line.
                if (ng_reason[0]!=null && !ng_reason[0].equals("")) reason="/"+ng_reason[0];
                final StringBuilder logwriterr=new StringBuilder(256);
	            logwriterr.append("error (").append(Integer.toString(err_code)).append(") ").append(mv.baseName).append(" ").append(mv.title);
	            logwriterr.append(reason);
	            final String logwriStr=logwriterr.toString();
                
	            logWriter.log(logwriStr);
	            AppLog.log("DownProc", "nicoMovieDown first try error:"+logwriStr);

	            switch (err_code) {
	            // These codes are retried with a fresh login in the loop after the switch; this
	            // break leaves only the switch.
	            case 1: case 2: case 15: case 16: case 17: case 31: case 98:
	            case 102: case 105: case 107:
	                //retry after login again (below)
	                break;
	            // Skip cases return code 0 after a 10 s pause, so the reason stays on screen. A
	            // reason from the downloader replaces the chosen text.
	            case 14: case 19: case 20: case 106: {
	                //show reason, wait and skip this movie
	                String err_str=StorageHelper.getStringById(R.string.downproc_mes28);
	                if (err_code==106 || err_code==20) err_str=StorageHelper.getStringById(R.string.downproc_mes49);
	                if (err_code==19) err_str=StorageHelper.getStringById(R.string.downproc_mes55);
	                if (ng_reason[0]!=null && !ng_reason[0].equals("")) {
	                    err_str=StorageHelper.getStringById(R.string.downproc_mes50)+ng_reason[0];
	                }
	                publishProgress(new ProgressInfo(null, null, err_str,0));
	                try {
	                    Thread.sleep(10000);
	                } catch (Exception e) {}
	                return result;
	            }
	            case 18: {
	                //search the next watch id, then try again
	                final char head=mv.getDisplayName().charAt(0);
	                if ((head=='s' || head=='n') && retrySearchNumber(mv)!=null) {
	                    continue;
	                }
	                try {
	                    publishProgress(new ProgressInfo(null, null,
	                            StorageHelper.getStringById(R.string.downproc_mes53),0));
	                    Thread.sleep(10000);
	                } catch (Exception e) {}
	                return result;
	            }
	            case 21:
	                // Codes 21, 104 and any unlisted code fail the run with err_code plus 200; for
	                // example, 21 becomes 221.
	                result.resultMessage=StorageHelper.getStringById(R.string.downproc_mes56);
	                result.resultCode=err_code+200;
	                return result;
	            case 103:
	                try {
	                    publishProgress(new ProgressInfo(null, null,
	                            StorageHelper.getStringById(R.string.downproc_mes47),0));
	                    Thread.sleep(10000);
	                } catch (Exception e) {}
	                return result;
	            case 104:
	                result.resultMessage=StorageHelper.getStringById(R.string.downproc_mes27);
	                result.resultCode=err_code+200;
	                return result;
	            // 998 and 999 skip the movie, waiting 10 s after 999 and 150 ms after 998.
	            case 998: case 999:
	                try {
	                    publishProgress(new ProgressInfo(null, null,
	                            StorageHelper.getStringById(R.string.downproc_mes29),0));
	                    if (err_code==999) {
	                        Thread.sleep(10000);
	                    } else {
	                        Thread.sleep(150);
	                    }
	                } catch (Exception e) {}
	                return result;
	            default:
	                result.resultMessage=StorageHelper.getStringById(R.string.downproc_mes34)+Integer.toString(err_code)+")";
	                result.resultCode=err_code+200;
	                return result;
	            }

	    		//reprocess to wait
                final StringBuilder msg2=new StringBuilder(512);
	    		// Codes 16 and 17 get 7 rounds and all others 5. Round mm first waits waitSec*mm
	    		// seconds, in 120 s steps for code 16 and 20 s steps for the rest, so round 0
	    		// retries at once. Example: code 16 waits 0, 120, 240 and so on up to 720 s, 42
	    		// minutes in all.
	    		final int max_repl_count;
	    		if (err_code==16 || err_code==17) {
	    			max_repl_count=7;
	    		} else {
	    			max_repl_count=5;
	    		}
	    		// lastErrCode holds the latest error code and starts as the first error. It is set to
	    		// 301 when the new login fails, and to 0 on success.
	    		int lastErrCode=err_code;
	    		for (int mm=0;mm<max_repl_count;mm++) {
	    			msg2.setLength(0);
	    			// The default text carries the latest code. Codes 16 and 17 replace it with
	    			// their own texts, 17 inserting ng_reason, and every round appends its number.
	    			msg2.append(StorageHelper.getStringById(R.string.downproc_mes30)).append(Integer.toString(lastErrCode)).append(") ");
	    			//exception check
                    if (err_code==16) {
    				    msg2.setLength(0);
    				    msg2.append(StorageHelper.getStringById(R.string.downproc_mes31));
				    } else if (err_code==17) {
    				    msg2.setLength(0);
                        msg2.append(StorageHelper.getStringById(R.string.downproc_mes51))
                                .append(ng_reason[0]).append(StorageHelper.getStringById(R.string.downproc_mes52));
				    }
                    msg2.append(" ").append(Integer.toString(mm))
                        	.append(StorageHelper.getStringById(R.string.downproc_mes32));
                    publishProgress(new ProgressInfo(null, null, msg2.toString(),0));
                    final int waitSec;
                    if (err_code==16) {
                        waitSec=120;
                    } else {
                        waitSec=20;
                    }
                    // A cancel during the wait ends the movie with 122, which stops runDownload.
                    if (waitSeconds(waitSec*mm)!=0) {
                        //canceled
                        result.resultCode=122;
                        return result;
                    }
                	//retry after login
                	this.client=new LoginClient();
                    final DownloadResult result3=this.login(name,pass,false);
                    // A failed login records 301 and moves on to the next round without
                    // downloading.
                    if (result3.resultCode!=0) {
                        //login failed
                        lastErrCode=301;
                    } else {
                        waitSeconds(1);
				    lastErrCode=client.downMovie(listHome,mv,final_filepath,
								saveMode,
					    	new StringIntLookup() {
				    		@Override
				    		public int lookup(final String str,final int val) {
                                final ProgressInfo info=new ProgressInfo(null, null,
				        			str,val);
				    			DownloadTask.this.publishProgress(info);
                                
				    			if (DownloadTask.this.isCancelled()) {
				    				return 1;
				    			} else {
                                    return 0;
								}
				    		}//end lookup
				    	},ng_reason);

				    if (lastErrCode==0) {
                        // Success records the file with the finder as the first-try path does,
                        // then leaves the loop with lastErrCode 0.
                        finder.addMovie(mv.title, final_filepath[0]);
                        logWriter.log("Movie OK (retry)  " + mv.baseName + " "
                                + mv.baseName);
					    //success
					    break;
					}
				    reason="";
                    if (ng_reason[0]!=null && !ng_reason[0].equals("")) reason="/"+ng_reason[0];
                    final StringBuilder logwriterr2=new StringBuilder(512);
                    logwriterr2.append("retry error (").append(Integer.toString(lastErrCode)).append(") ").append(mv.baseName).append(" ").append(mv.title);
                    logwriterr2.append(reason);
                    final String logwriStr2=logwriterr2.toString();
                    logWriter.log(logwriStr2);
				    AppLog.log("DownProc", "nicoMovieDown second try error:"+logwriStr2);
				    // Gives up early when the same code returns in round 2 or later, except for
				    // 102, 16 and 17, which use every round. A round that ended in 301 never
				    // matches, since 301 is not among the retryable codes.
				    if (err_code!=102 && err_code!=16 && err_code!=17
				            && err_code==lastErrCode && mm>=2) {
						DebugLogSender.writeLogFile("Down Proc : Retry same code:"+ String.valueOf(err_code));
						AppLog.log("DownProc", "nicoMovieDown : Retry same code:"+ String.valueOf(err_code));
                        break;
                    }
                    }//end login
                }//end retry loop
                // Example: a first code of 2 and a last code of 301 give code 202, with both codes
                // shown in the message.
                if (lastErrCode!=0) {
                    result.resultMessage=StorageHelper.getStringById(R.string.downproc_mes33)
					    +Integer.toString(err_code)+","+Integer.toString(lastErrCode)+")";
                    result.resultCode=err_code+200;
                }
                return result;
			}
			//first try succeeded
			finder.addMovie(mv.title, final_filepath[0]);
			// Reached only through the break after a first-try success.
			logWriter.log("Movie OK   " + mv.baseName + " " + mv.baseName);
			return result;
			
		}//end download movie

        /**
         * Rebuilds mylists in place. It fetches the configured number of daily pickups, drops
         * pickup items and color-102 entries whose id does not start with _p, and keeps the rest
         * in order. After a successful fetch it appends today's pickups in reverse order, all
         * selected, and merges them into the stored record. If the fetch fails, the old pickups
         * are still removed.
         */
        private static DownloadResult syncMylists(final List<MyListItem> mylists) {
            final DownloadResult result=new DownloadResult();
            result.resultCode=0;
            final List<MyListItem> todayPickups=new ArrayList<MyListItem>();
            final PickupFetcher pickupFetch=new PickupFetcher();
            final int numPickup=DownAtrConfig.getNumDailyPickup();
            //process daily pickup
            final int errCode2= pickupFetch.fetchPickupList(numPickup,todayPickups);
            result.resultCode=errCode2;
            String errorStr="";
            switch(errCode2) {
            case 1:errorStr=StorageHelper.getStringById(R.string.downproc_mes35);break;
            case 2:errorStr=StorageHelper.getStringById(R.string.downproc_mes36);break;
            }
            result.resultMessage=errorStr;
            
            //make old datas
            final List<MyListItem> pushbackMylist=new ArrayList<MyListItem>(mylists);
            mylists.clear();
            for(int ii=0;ii<pushbackMylist.size();ii++) {
                final MyListItem oneItem=pushbackMylist.get(ii);
                if (DailyPickup.isPickupItem(oneItem)) {
                    continue;
                }
                final boolean isMyPickup= (oneItem.color==102
                  && !oneItem.id.substring(0, 2).equals("_p")) ;
                if (!isMyPickup) {
                    mylists.add(oneItem);
                }
            }
            if (errCode2==0) {
                //do reverse and add lists
                for (int kk=todayPickups.size()-1;kk>=0;kk--) {
                    //the days stand for the requested pickup item
                    todayPickups.get(kk).selected=true;
                    mylists.add(todayPickups.get(kk));
	            }
                //reorder myPickup list and update
                MyListFile store=new MyListFile();
                //load record
                List<MyListItem> followRecord=new ArrayList<MyListItem>();
                store.loadList(followRecord);
                MyListFile.mergeLists(followRecord,todayPickups);
            }
            return result;
        }

        /**
         * Marks requested lists selected and adds unrequested stored lists as unselected. It then
         * takes a wake lock, opens a new log and logs in, and syncs pickups once if any pickup
         * entry is present. Finally it fetches and downloads each list in order, and the first
         * nonzero code other than 707 stops the list loop.
         */
        private DownloadResult runDownload(final DownloadRequest... params) {
            DownloadResult result=new DownloadResult();
            result.resultCode=0;
            List<MyListItem> request_items=params[0].mylists;
            for(MyListItem entry:request_items) {
            	entry.selected=true;
            }
            //add stored lists which were not requested, as unselected
            final MyListStore storefile=new MyListStore();
            
            final List<MyListItem> currentlist = new ArrayList<>();
            // Stored lists are merged only when the file reads with code 0. Candidates come from
            // MyListStore.existingItems, matched to requested lists by id, and pickup items are
            // never added. With sync-only set, no unrequested list is added.
            final int readResult=storefile.readList(currentlist);
            if (readResult==0) {
        	final List<MyListItem> oldItems=new ArrayList<>();
        	//check exist
        	final List<MyListItem> temp=MyListStore.existingItems();
        	for (MyListItem oneItem : temp) {
        	    if (DailyPickup.isPickupItem(oneItem)) continue;
        	    boolean isExist=false;
        	    for(MyListItem newItem : request_items) {
        		if (newItem.id.equals(oneItem.id)) {
        		    isExist=true;
        		    break;
        		}
        	    }// Loop target
        	    if (isExist==false && !DownAtrConfig.isSyncOnlyChecked()) {
                   	 //add except sync only
        	    	oneItem.selected=false;
                      // Appended to the request's own list, which is the activity's mylists, so
                      // that list grows as well.
                      request_items.add(oneItem);
                   }
        	}//loop mylist
            }//end (read old list)
            
            
            // The wake lock is taken only when an activity is attached at the start. It keeps a
            // dim screen and the CPU on until its release at the end of the run.
            PowerManager.WakeLock wl=null;
            final Activity actParent=this.activity;
            if (actParent!=null) {
                final PowerManager pm=(PowerManager)actParent.getSystemService(Context.POWER_SERVICE);
                if (pm!=null) {
                    wl=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"Miku2Go:Download Mylist");
                    AppLog.log("DownProc","WakeLock acquire");
                    wl.acquire();
                } else {
                    AppLog.log("DownProc","WakeLock failed pm==null");
                }
            } else {
                AppLog.log("DownProc","WakeLock failed actParent==null");
            }
            this.client=new LoginClient();
            
            //setup log writer
            this.logWriter=new DownLogWriter();
            try {
                // Each run deletes the previous log, starts a new file and clears the extra log.
                // Failures here are ignored.
                if (logWriter.writer==null) {
                    //start a new log file
                    final File logFile=new File(DownLogWriter.getLogPath());
                    if (logFile.exists()) {
                        logFile.delete();
                    }
                    logWriter.writer=new FileWriter(DownLogWriter.getLogPath());
                    DebugLogSender.clearExtraLog();
                }
            } catch (Exception e) {}
            logWriter.log("DownLoad Start");

            //start login -------------------------------------------
            String name=params[0].code;
            // For a first request these are the stored id and password. For a two-step request
            // they are the entered code and the device name, with twostep_done true.
            String pass=params[0].deviceName;
            final boolean twostep_done=params[0].isTwoStep;
            
            // A missing or empty value gives code 1 without contacting the server.
            if (name==null||pass==null||name.equals("")||pass.equals("")) {
                result.resultCode=1;
                result.resultMessage= StorageHelper.getStringById(R.string.downproc_mes37);
            }
            if (result.resultCode==0&&!isCancelled()) {
                publishProgress(new ProgressInfo(StorageHelper.getStringById(R.string.downproc_mes38),
                        null,null,0));
                result=login(name,pass,twostep_done);
            }

            //---------------------------------------------------------------------
            // MAIN ROUTINE
            //---------------------------------------------------------------------
            //JP: ログイン成功後にダウンロード処理を行う。
            if (result.resultCode==0&&!isCancelled()) {
                //login ok
                AppLog.log("DownProc","login ok");
                logWriter.log("Login OK");
                
                // Marks a download as in progress for the rest of the run. The kill timers reset
                // this flag before ending the process.
                LoginClient.setDownProcessing(true);
                
                // Only the first pickup entry triggers a sync. syncMylists rewrites request_items,
                // so the main loop below walks the rebuilt list.
                for (int kj=0;kj<request_items.size() && result.resultCode==0 && !isCancelled();kj++) {
                    final MyListItem tmp=request_items.get(kj);
                    if (DailyPickup.isPickupItem(tmp)) {
                        AppLog.log("DownProc","checked daily");
                        //sync my pickup
                        publishProgress(new ProgressInfo(StorageHelper.getStringById(R.string.downproc_mes39),
                                StorageHelper.getStringById(R.string.downproc_mes40),
                                "...", 0));
                        syncMylists(request_items);
                        break;
                        
                    }//end checked daily
                }
                
                for (int idx=0;idx<request_items.size()
                    && !isCancelled();idx++) {

                   //code 707: show message, wait and go on with the next list
                   if (result.resultCode==707) {
                       // A 707 from the previous list is shown for 10 s and then overwritten by
                       // the next list's result. Any other nonzero code ends the loop here.
                       try {
                           publishProgress(new ProgressInfo(null,null,
                           result.resultMessage,0));
                           Thread.sleep(10*1000);
                       } catch (Exception e) {}
                   } else if (result.resultCode!=0) {
		   //break at first error
                       break;
                   }
                   
                    //loop mylist
                   final MyListItem onemylist=request_items.get(idx);
                   final String listnum=onemylist.id;
                   final String name2=onemylist.name;
                   //idx 0 start
                   final String msgL1=name2+"("+Integer.toString(idx+1)+
                		   "/"+Integer.toString(request_items.size())+")";
               	   final String movMsg=StorageHelper.getStringById(R.string.downproc_mes41);
               	   // The main line shows the list name and its 1-based position, for example
               	   // Songs(2/5).
               	   final ProgressInfo info=new ProgressInfo(msgL1, movMsg, "...",0);         	   
               	   publishProgress(info);
                    

		   //try dwonload mylist
		   result=downloadMylistItem(onemylist);
		   
	           	// inner and deleted lists have no server list to sync their movies with
	           	if (result.resultCode==0&&!isCancelled()&&!onemylist.isDisabled()) {                       
                            // The logged count is the current size of this.movies after the fetch.
                            final StringBuilder loggerSb=new StringBuilder(512);
                            loggerSb.append("mylist ").append(request_items.get(idx).id).append(" ").append(request_items.get(idx).name).append(" get ok ").append(Integer.toString(movies.size()));
                            final String loggerStr=loggerSb.toString();
                            AppLog.log("DownProc",loggerStr);
                            logWriter.log(loggerStr);
                            
                            //getdownload list
                            final List<MovieInfo> oldmovielist=new ArrayList<MovieInfo>();
                            final MovieList finder=new MovieList();
                            
                            // Loads the movies already downloaded for this list. updateMovies then
                            // returns the ones to fetch, and its flag tells it when the list was
                            // not requested.
                            finder.loadList(listnum,name2,oldmovielist);
                            AppLog.log("DownProc","OldList size="+Integer.toString(oldmovielist.size()));
                            //make MovieNumber
                            final List<MovieInfo> actMV=finder.updateMovies(movies,onemylist.selected!=true);
                            AppLog.log("DownProc","actMV size="+Integer.toString(actMV.size()));
			    //movie
			    for (int jj=0;jj<actMV.size() && result.resultCode==0&&!isCancelled();
			    		jj++) {
				final MovieInfo mv=actMV.get(jj);
				final String msgL2=mv.baseName;
				final String movieName=mv.title;
				AppLog.log("DownProc","movie down:"+msgL2+" start");
				
	           	   	final String movMsgL2=movieName+"("+Integer.toString(jj+1)+"/"+
	           	   				actMV.size()+")";
	           	   	final ProgressInfo midInfo=new ProgressInfo( null, movMsgL2, "...",0);
	           	   	publishProgress(midInfo);
	           	   	// Each movie's result replaces result. A skip returns 0 and keeps the loop
	           	   	// going; any nonzero code ends it, and on the next list iteration ends the
	           	   	// run.
	           	   	result=this.downloadMovie(onemylist,finder,mv,name,pass);
				}//end movie loop                   
               }
               } //end loop request mylist
            }//end login ok

	    //----------------------------------------------------------------------------------           
            if (result.resultCode!=0) {
            //write end message
    		        final StringBuilder log2=new StringBuilder(256);
                    // The final log line holds the error message, or a normal-end note.
                    log2.append("end Error=").append(result.resultMessage);
                    this.logWriter.log(log2.toString());
            } else {
        		//write end message
                this.logWriter.log("end normaly");
            }

            try {
                // Closing and nulling the writer lets the next run's null check start a new log
                // file.
                logWriter.writer.close();
                logWriter.writer=null;
                AppLog.log("WriteLog","**Close**");
            } catch (Exception e) {}
            LoginClient.setDownProcessing(false);
            //wakelock off
            if (wl!=null) {
                AppLog.log("DownProc","WakeLock Release");
                wl.release();
            }
            
            return result;
        }//end runDownload
        
    }//end downloadTask

    /**
     * JP: 進捗表示用の情報。
     */
    public static final class ProgressInfo {
        /**
         * Three display lines and a percent. In an update, a null text means keep the value
         * already shown.
         */
        String mainText;
        String subText;
        String detailText;
        int percent;
        ProgressInfo(final String mainText, final String subText, final String detailText, final int percent) {
        	this.mainText=mainText;
	        this.subText=subText;
	        this.detailText=detailText;
	        this.percent=percent;
        }
    }
    
    /**
     * JP: ダウンロード要求時に引数として渡される情報。
     * 
     */
    public final static class DownloadRequest {
        /**
         * code and deviceName hold the account id and password when isTwoStep is false, and the
         * two-step code and device name when it is true.
         */
        List<MyListItem> mylists;
        String code;
        String deviceName;
        boolean isTwoStep;
        
        DownloadRequest(final List<MyListItem> lists,final String code1, final String pass, final boolean isTwoStep1) {
            this.mylists=lists;
            this.code=code1;
            this.deviceName=pass;
            this.isTwoStep=isTwoStep1;
        }
    }
    
    /**
     * JP: ダウンロード処理の結果を設定する。
     * 
     */
    public final static class DownloadResult {
        /**
         * 0 is success and 1 means missing credentials; login codes pass through unchanged. List
         * fetch errors add 100 or 700, movie errors add 200, and 122 means cancelled during a
         * wait.
         */
        int resultCode;
        String resultMessage;
    }
}//end class global
