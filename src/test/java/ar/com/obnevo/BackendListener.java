package ar.com.obnevo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener: before the first test, starts the backend stand-in (stubs/backend/Backend.java)
 * when nothing listens on 127.0.0.1:443, and reuses the one that does otherwise. A stand-in it
 * started is stopped when the test JVM ends.
 */
public class BackendListener extends RunListener {

	/**
	 * Only the first test start checks. synchronized keeps two starts from both launching a
	 * process.
	 */
	private static boolean checked;

	static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public synchronized void testStarted(Description description) throws Exception {
		if (checked) {
			return;
		}
		checked = true;
		if (listening()) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process backend = new ProcessBuilder(java, "stubs/backend/Backend.java")
				.redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				backend.destroy();
			}
		});
		// Waits about 30 s, or longer when connects time out, and fails early if the process has
		// already exited.
		for (int i = 0; i < 300 && !listening(); i++) {
			if (!backend.isAlive()) {
				throw new IllegalStateException("backend stand-in did not start, see target/backend.log");
			}
			Thread.sleep(100);
		}
	}
}
