/*
 * Launches the app the way the launcher does and checks that the splash hands over to
 * SettingsActivity. A backend is started and pointed at first. It is stopped in finally, so a
 * failed assertion does not leave it running.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashHandsOverToTheMainScreen() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			StandIns.pointAt(backend);
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("landanix.core.bnd");
			ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
			Thread.sleep(300);
			// The short real sleep gives other threads time to run. Advancing the main looper's
			// clock two seconds then runs anything the splash posted with a delay.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			Intent next = shadowOf(splash.get()).getNextStartedActivity();
			assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			backend.stop();
		}
	}
}
