package landanix.core.bnd;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import landanix.core.bnd.client.util.Conf;

/**
 * Starts the stand-ins the tests talk to: S3Proxy (stubs/s3, one process for the whole test run,
 * found again by every Robolectric sandbox through system properties) and the membership backend
 * (stubs/backend, in-process, on a fresh copy of its data), and points the app's settings at them.
 */
public final class StandIns {

	public static final String BUCKET = "demo-bucket";
	public static final String KEYID = "demoKeyId";
	public static final String KEY = "demoSecretKey";
	public static final String LOGIN = "demo@example.com";
	public static final String PASSWORD = "demoPassword";
	public static final String UID = "DEMO0001";

	private StandIns() {
	}

	/** Port of S3Proxy, started on first use and stopped when the test JVM ends. */
	public static synchronized int s3Port() throws Exception {
		String port = System.getProperty("standins.s3.port");
		if (port != null) {
			return Integer.parseInt(port);
		}
		int free;
		try (ServerSocket socket = new ServerSocket(0)) {
			free = socket.getLocalPort();
		}
		File base = Files.createTempDirectory("s3proxy").toFile();
		copy(new File("stubs/s3/data").toPath(), base.toPath());
		final Process process = new ProcessBuilder("bash", "stubs/s3/run.sh", String.valueOf(free), base.getPath())
				.redirectErrorStream(true).redirectOutput(new File(base.getParentFile(), "s3proxy-" + free + ".log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		long deadline = System.currentTimeMillis() + 120000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", free)) {
				break;
			} catch (IOException notYet) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("S3Proxy did not start");
				}
				Thread.sleep(200);
			}
		}
		System.setProperty("standins.s3.base", base.getPath());
		System.setProperty("standins.s3.port", String.valueOf(free));
		return free;
	}

	public static String s3Url() throws Exception {
		return "http://127.0.0.1:" + s3Port();
	}

	/** The folder of an object of the demo bucket, as S3Proxy keeps it. */
	public static File s3Object(String key) throws Exception {
		s3Port();
		return new File(new File(System.getProperty("standins.s3.base"), BUCKET), key);
	}

	/** Puts the demo bucket back as stubs/s3/data holds it. */
	public static void resetBucket() throws Exception {
		File bucket = s3Object("");
		delete(bucket.toPath());
		copy(new File("stubs/s3/data/" + BUCKET).toPath(), bucket.toPath());
	}

	/** A membership backend on a fresh copy of its sample data. */
	public static BackendStub backend() throws Exception {
		File data = Files.createTempDirectory("backend").toFile();
		copy(new File("stubs/backend/data").toPath(), data.toPath());
		return BackendStub.start(0, data);
	}

	/** Points the membership URLs and the default S3 endpoint of new connections at the stand-ins. */
	public static SharedPreferences pointAt(BackendStub backend) throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Conf.PREFERENCESFILE, Context.MODE_PRIVATE);
		prefs.edit().putString("membership_host", "http://127.0.0.1:" + backend.getPort()).putString("s3_host", s3Url()).commit();
		return prefs;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void delete(Path root) throws IOException {
		if (Files.exists(root)) {
			try (Stream<Path> paths = Files.walk(root)) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}
}
