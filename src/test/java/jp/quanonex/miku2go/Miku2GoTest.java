package jp.quanonex.miku2go;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Miku2GoTest {
	static List<String> rows(Miku2Go main) {
		final ListAdapter adapter = main.getListAdapter();
		final List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			final MyListItem item = (MyListItem) adapter.getItem(i);
			ids.add(item.id + ":" + item.name);
		}
		return ids;
	}

	@Test
	public void mainScreenListsTheStoredListsWhoseFoldersExistInFileOrder() throws Exception {
		SampleHome.install();
		final ActivityController<Miku2Go> screen = Robolectric.buildActivity(Miku2Go.class).setup();
		assertEquals(Arrays.asList("TTTTTTTT:あとで見る", "12345678:My songs", "IN000001:Inner list",
				"_p:Daily pickup (3)"), rows(screen.get()));
		screen.pause().stop().destroy();
	}

	@Test
	public void mainScreenShowsThePlaceholderRowWhenNoListIsStored() throws Exception {
		new File(SampleHome.install(), "mylist.lst").delete();
		final ActivityController<Miku2Go> screen = Robolectric.buildActivity(Miku2Go.class).setup();
		assertEquals(Arrays.asList(":" + screen.get().getString(R.string.miku2go_init1)), rows(screen.get()));
		screen.pause().stop().destroy();
	}
}
