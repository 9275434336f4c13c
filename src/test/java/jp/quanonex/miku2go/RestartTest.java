/*
 * Tests of the app's relaunch paths. Granting storage permission to Miku2Go starts
 * RestartActivity, which starts Miku2Go again with ACTION_MAIN, kills the process and finishes.
 * The SdCardMover dialog listeners skip, cancel or move the old external miku2go folder into the
 * home folder and report the result in a dialog. That dialog's OK schedules an alarm and kills the
 * process. ShadowProcess only records kills, so the test JVM keeps running.
 */
package jp.quanonex.miku2go;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
	/**
	 * The application context, used later to reach the AlarmManager.
	 */
	final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void grantingStorageRestartsTheAppThroughRestartActivity() {
		final ActivityController<Miku2Go> main = Robolectric.buildActivity(Miku2Go.class).setup();
		final String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		// On first launch the main screen asks for write access to external storage only.
		assertArrayEquals(storage, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
		// The result is delivered by hand with request code 1, as the system would after the
		// grant.
		main.get().onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("OK, restart", ShadowToast.getTextOfLatestToast());
		final Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
		main.pause().stop().destroy();

		// create() alone is enough, because RestartActivity starts the relaunch, kills the process
		// and finishes there.
		final RestartActivity restarter = Robolectric.buildActivity(RestartActivity.class, restart).create().get();
		final Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
		assertEquals(Miku2Go.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(restarter.isFinishing());
	}

	@Test
	public void migrationDialogListenersMoveTheOldFolderIntoTheAppFolderOnOk() throws Exception {
		final File home = SampleHome.install();
		final File old = new File(Environment.getExternalStorageDirectory(), "miku2go");
		// An old folder in external storage holding a list folder and a .lst file, which the move
		// must carry over.
		new File(old, "OLD00001").mkdirs();
		new File(old, "old.lst").createNewFile();
		final ActivityController<Miku2Go> main = Robolectric.buildActivity(Miku2Go.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the migration is offered on API 29 only
		final SdCardMover mover = new SdCardMover();
		// Skip and cancel must leave the old folder in place, which the next assertion checks.
		new SdCardMover.MigrateSkipListener(mover).onClick(null, AlertDialog.BUTTON_NEUTRAL);
		new SdCardMover.MigrateCancelListener(mover).onCancel(null);
		assertTrue(new File(old, "old.lst").exists());

		// AsyncTask work runs on the calling thread. Its results are still posted to the main
		// looper, hence the idle() after the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new SdCardMover.MigrateOkListener(mover, main.get()).onClick(null, AlertDialog.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(old.exists());
		assertTrue(new File(home, "OLD00001").isDirectory());
		assertTrue(new File(home, "old.lst").exists());
		// The static moving flag must be cleared once the move ends.
		assertFalse(SdCardMover.moving);
		final AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正常に移行しました。一度、miku2goを停止するので再起動してください。", shadowOf(done).getMessage());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Resets a static flag so that later tests in the same JVM start with it false.
		DownList.busy = false;
		main.pause().stop().destroy();
	}

	@Test
	public void migrationWithoutTheOldFolderReportsFailure() throws Exception {
		SampleHome.install();
		final ActivityController<Miku2Go> main = Robolectric.buildActivity(Miku2Go.class).setup();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new SdCardMover.MigrateOkListener(new SdCardMover(), main.get()).onClick(null, AlertDialog.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("失敗しました。一度、miku2goを停止するので再起動してください。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		DownList.busy = false;
		main.pause().stop().destroy();
	}
}
