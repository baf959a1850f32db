package landanix.core.bnd;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

/**
 * The app's start in its host: `mvn -B -q test -Dtest=RunApp` starts the stand-ins (S3Proxy and the
 * membership backend on their sample data), launches the manifest's launcher activity, runs the main
 * looper past the splash to the screen that follows and prints that screen with its visible texts.
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			StandIns.pointAt(backend);
			PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
			Intent intent = packages.getLaunchIntentForPackage("landanix.core.bnd");
			Activity screen = null;
			// follow the screens the app starts itself, as the system would, until one stays up
			while (intent != null) {
				Class<? extends Activity> next = Class.forName(intent.resolveActivity(packages).getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(next, intent).setup().get();
				long until = System.currentTimeMillis() + 3000;
				do {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
					// the system's own screens (the permission request) are passed over
					do {
						intent = shadowOf(screen).getNextStartedActivity();
					} while (intent != null && intent.resolveActivity(packages) == null);
				} while (intent == null && System.currentTimeMillis() < until);
			}
			System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
			print(screen.getWindow().getDecorView());
		} finally {
			backend.stop();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
