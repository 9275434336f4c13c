/*
 * Checks two start-up notices under Robolectric: the dialog that turns both sync-delete settings
 * on when one is off and then never returns, and the download list's notice of the hidden debug
 * menu, which depends on the pickup settings and a counter kept in MyPref. Each test first seeds
 * the files with SampleHome.install(), and the fields read and write the app's default
 * preferences.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
	final Context app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void syncDeleteOffAlertAtStartTurnsBothOnAndIsNotShownAgain() throws Exception {
		SampleHome.install();
		prefs.edit().putBoolean("set_sync_delete_mylist", false).commit();
		ActivityController<Miku2Go> main = Robolectric.buildActivity(Miku2Go.class).setup();
		// getLatestAlertDialog returns the newest dialog of the whole test, so holding this one
		// lets the second start prove that no new dialog was made.
		final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("サーバで削除された動画やマイリスト"));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, so both settings are written before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("set_sync_delete_mylist", false));
		assertTrue(prefs.getBoolean("set_sync_delete_movie", false));
		main.pause().stop().destroy();

		main = Robolectric.buildActivity(Miku2Go.class).setup();
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		main.pause().stop().destroy();
	}

	@Test
	public void downListAnnouncesTheDebugMenuOnceTheCountIsReached() throws Exception {
		SampleHome.install();
		DownAtrConfig.setPickupSettings(3, true);
		MyPref.setNumDebug(app, 40);
		AlertDialog alert = null;
		// one start in ten announces, at random
		for (int i = 0; i < 200 && alert == null; i++) {
			final ActivityController<DownList> downList = Robolectric.buildActivity(DownList.class).create();
			alert = ShadowAlertDialog.getLatestAlertDialog();
			downList.destroy();
		}
		assertEquals("お知らせ：同期の動作を細かく変えられる隠し設定があります。設定画面の「miku2go 1.0.0 Copyright…」の行を7回以上タップすると表示されます。",
				shadowOf(alert).getMessage());
		// Showing the notice moves the counter to 1000, a count that the next test shows gets no
		// notice.
		assertEquals(1000, MyPref.getNumDebug(app));
	}

	@Test
	public void debugMenuAnnouncementNeedsPickupsAndACountInRange() throws Exception {
		SampleHome.install();
		final Activity activity = Robolectric.setupActivity(Activity.class);
		DownAtrConfig.setPickupSettings(0, true);
		MyPref.setNumDebug(app, 40);
		// With no pickups the call returns 1, even at the count of 40 that announces once pickups
		// are set.
		assertEquals(1, EtcMisc.announceDebugMenu(activity));
		DownAtrConfig.setPickupSettings(3, true);
		for (int count : new int[] { 39, 1000, 1199, 2000 }) {
			MyPref.setNumDebug(app, count);
			assertEquals(0, EtcMisc.announceDebugMenu(activity));
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// plays and pickups raise the count: 7 for type 1, 1 otherwise, up to 3000
		MyPref.setNumDebug(app, 2992);
		// 2992 plus 7 gives 2999, the next call adds 1 to reach 3000, and the third call stays at
		// the cap.
		EtcMisc.countUpNumDebug(1);
		EtcMisc.countUpNumDebug(2);
		assertEquals(3000, MyPref.getNumDebug(app));
		EtcMisc.countUpNumDebug(2);
		assertEquals(3000, MyPref.getNumDebug(app));
	}
}
