package jp.quanonex.miku2go;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Test helper: starts the stand-in server stubs/server/SiteStub.java once per test JVM, unless one
 * already listens on 127.0.0.1:443, and waits until it listens. */
final class SiteStubRunner {
	private SiteStubRunner() {}

	static void start() throws Exception {
		if (listening()) return;
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/SiteStub.java")
				.redirectErrorStream(true).redirectOutput(new File("target/site-stub.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
	}

	private static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
