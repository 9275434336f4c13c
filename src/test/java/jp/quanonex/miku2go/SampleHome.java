package jp.quanonex.miku2go;

import android.Manifest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: grants storage access and lays the sample home of src/test/resources/home
 * in the app's home folder. */
final class SampleHome {
	private SampleHome() {}

	/** Copies the sample home to the app's home folder (as StorageHelper finds it) and returns that folder. */
	static File install() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StorageHelper.initialize(RuntimeEnvironment.getApplication());
		// Drop what the app keeps of an earlier test's home: its lists and its down.atr.
		MyListStore.cachedList = null;
		MyListFile.cachedList = null;
		final Field loaded = DownAtrConfig.class.getDeclaredField("lastLoadTime");
		loaded.setAccessible(true);
		loaded.setLong(null, 0);
		final Path from = new File(SampleHome.class.getResource("/home").toURI()).toPath();
		final Path to = new File(StorageHelper.getHomeDir()).toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				final Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return to.toFile();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The platform hands SongList's bind of PlayService2 the service's binder; Robolectric hands null unless told. */
	static void bindablePlayService2() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null,
				Robolectric.buildService(PlayService2.class).create().get().onBind(null));
	}
}
