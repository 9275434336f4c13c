/*
 * Restarts the app. The caller's process id travels in the intent; this activity kills that
 * process, waits a second, starts Miku2Go in a new task, then finishes and kills its own process.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class RestartActivity extends Activity {
	public static Intent createRestartIntent(Context context){
		// Parameter
		Intent mainIntent=new Intent();
		mainIntent.setClassName(context.getPackageName(),RestartActivity.class.getName());
		// NEW_TASK lets a non-Activity context start this activity.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainIntent.putExtra("RestartActivity.main_pid",android.os.Process.myPid());
		return mainIntent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		// The pid is -1 when the extra is missing.
		int pid=intent.getIntExtra("RestartActivity.main_pid",-1);
		android.os.Process.killProcess(pid);
		try {
			Thread.sleep(1000);
		} catch(InterruptedException e){
		}
		Context context=getApplicationContext();
		Intent mainIntent=new Intent(Intent.ACTION_MAIN);
		mainIntent.setClassName(context.getPackageName(),Miku2Go.class.getName());
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mainIntent);
		
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
