package jp.quanonex.miku2go;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): launches the launcher activity through its launcher intent on the
 * sample home and prints what the main screen shows. Not part of the test run (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		SampleHome.install();
		final Context app = RuntimeEnvironment.getApplication();
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final ListActivity main = (ListActivity) Robolectric.buildActivity(cls, launch).setup().get();
		System.out.println("== " + main.getTitle());
		final ListView list = main.getListView();
		final ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final TextView name = adapter.getView(i, null, list).findViewById(R.id.mml_name);
			System.out.println(" " + (i + 1) + ". " + name.getText());
		}
	}
}
