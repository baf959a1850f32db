package landanix.core.bnd;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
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

	private static final Map<BackendStub, File> BACKENDDATA = new HashMap<BackendStub, File>();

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
		return backend("accounts.properties");
	}

	/** A membership backend on a fresh copy of its sample data, the lines added to one data file (later keys win). */
	public static BackendStub backend(String file, String... lines) throws Exception {
		File data = Files.createTempDirectory("backend").toFile();
		copy(new File("stubs/backend/data").toPath(), data.toPath());
		Files.write(new File(data, file).toPath(), Arrays.asList(lines), StandardOpenOption.APPEND);
		BackendStub backend = BackendStub.start(0, data);
		BACKENDDATA.put(backend, data);
		return backend;
	}

	/** A file of the backend's data folder, e.g. one it writes (events.txt, requests.txt). */
	public static File backendFile(BackendStub backend, String name) {
		return new File(BACKENDDATA.get(backend), name);
	}

	/**
	 * The stand-ins as a test of the demo connection starts on them: the demo bucket put back as
	 * stubs/s3/data holds it, and a membership backend on fresh data that the settings point at.
	 */
	public static BackendStub freshBucketAndBackend() throws Exception {
		resetBucket();
		BackendStub backend = backend();
		pointAt(backend);
		return backend;
	}

	/** The app's settings, where it keeps its connections. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Conf.PREFERENCESFILE, Context.MODE_PRIVATE);
	}

	/** Changes settings (the overall ones and the current connection's) and stores them as the app's screens do. */
	public static void changeSettings(Consumer<AndroidS3Conf> change) {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(prefs());
		change.accept(conf);
		conf.save(prefs());
	}

	/** Points the membership URLs and the default S3 endpoint of new connections at the stand-ins. */
	public static SharedPreferences pointAt(BackendStub backend) throws Exception {
		SharedPreferences prefs = prefs();
		prefs.edit().putString("membership_host", "http://127.0.0.1:" + backend.getPort()).putString("s3_host", s3Url()).commit();
		return prefs;
	}

	/**
	 * Stores the demo connection under the alias as the app keeps a connection installed from the
	 * catalogue, with the account signed in and the given sync type and folders.
	 */
	public static AndroidS3Conf installDemo(String alias, String syncType, File local, String remote) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = prefs();
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(prefs, alias);
		conf.setUnlockVersion(conf.getPackageVersion(app));
		conf.setAuthLoginOverall(LOGIN);
		conf.setAuthPwdOverall(PASSWORD);
		conf.setUrl(s3Url());
		conf.setBucket(BUCKET);
		conf.setKeyId(KEYID);
		conf.setKey(KEY);
		conf.setVirtualHost(S3Conf.VIRTUALHOST_DISABLED);
		conf.setExtid(UID);
		conf.setMembership("NEMRA");
		conf.setAuthLogin(LOGIN);
		conf.setAuthPwd(PASSWORD);
		conf.setSyncType(syncType);
		conf.setLocalDirectory(local.getPath());
		conf.setSyncLocalDirectory(local.getPath());
		conf.setSyncRemoteDirectory(remote);
		conf.save(prefs);
		return conf;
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
