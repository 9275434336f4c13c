package jp.quanonex.miku2go;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download-list screen's jobs against the stand-in server (stubs/server), and the login and
 * list rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownListTest {
	private File home;
	private ActivityController<DownList> screen;

	@Before
	public void setUp() throws Exception {
		SiteStubRunner.start();
		home = SampleHome.install();
		MyListStore.cachedList = null;
		final Field loaded = DownAtrConfig.class.getDeclaredField("lastLoadTime");
		loaded.setAccessible(true);
		loaded.setLong(null, 0);
	}

	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
		MyListStore.cachedList = null;
	}

	private DownList open(String mail, String pass) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("id", mail).putString("pass", pass).commit();
		screen = Robolectric.buildActivity(DownList.class).setup();
		return screen.get();
	}

	private void click(int button) throws Exception {
		screen.get().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the task to end and runs its result on the screen. */
	private static void finish(AsyncTask task) throws Exception {
		task.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Enters the two-step code in the code dialog and presses OK. */
	private static void enterCode(String code) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.twostep_code)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> rows() {
		final ListAdapter adapter = ((ListView) screen.get().findViewById(R.id.m_list_view)).getAdapter();
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			final MyListItem item = (MyListItem) adapter.getItem(i);
			rows.add(item.id + ":" + item.name + ":" + item.color);
		}
		return rows;
	}

	@Test
	public void refreshLogsInAndMergesTheAccountsListsIntoTheRows() throws Exception {
		open("miku@example.jp", "39miku");
		click(R.id.reflesh);
		finish(DownList.listTask);
		assertEquals(Arrays.asList("IN000001:Inner list:101", "_p:Daily pickup (3):102", "TTTTTTTT:あとで見る:0",
				"1001001:My songs:3", "1001002:Secret list:3"), rows());
	}
}
