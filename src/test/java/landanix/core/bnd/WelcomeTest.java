package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import backend.BackendStub;

/**
 * First run: the main screen hands over to WelcomeActivity, whose sign-in checks the overall account
 * on the backend and whose location panel (shown on a device with a removable card) sets the home
 * folder.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/** A device with a removable card: a second external files folder, as the system lists it. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ShadowCardContext extends ShadowContextImpl {
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			File card = new File(System.getProperty("java.io.tmpdir"), "card/Android/data/landanix.core.bnd/files");
			card.mkdirs();
			return new File[] { getExternalFilesDir(type), card };
		}
	}

	@Test
	@Config(shadows = ShadowCardContext.class)
	public void firstRunSignsInAndChoosesTheHomeFolder() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			Activity main = Ui.mainScreen(new Intent().putExtra("action_id", "none-1"));
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
			TextView info = welcome.findViewById(R.id.options_signin_overall_info_id);
			signIn(welcome, StandIns.LOGIN, "wrong");
			Ui.waitFor(() -> info.getText().length() > 0);
			assertEquals(Ui.text(welcome, R.string.options_signin_overall_failure_short, ""), info.getText().toString());
			assertEquals("", prefs.getString("s3.auth.login.overall", ""));

			signIn(welcome, StandIns.LOGIN, StandIns.PASSWORD);
			ViewFlipper flipper = welcome.findViewById(R.id.welcome_viewflipper_id);
			Ui.waitFor(() -> flipper.getCurrentView().getId() == R.id.welcome_viewflipper_location_id);
			assertEquals(StandIns.LOGIN, prefs.getString("s3.auth.login.overall", ""));

			File home = Files.createTempDirectory("home").toFile();
			welcome.findViewById(R.id.welcome_home_browserinternal_button_id).performClick();
			Intent pick = shadowOf(welcome).getNextStartedActivity();
			assertEquals(PickFileChooserActivity.class.getName(), pick.getComponent().getClassName());
			shadowOf(welcome).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(home)));
			welcome.findViewById(R.id.welcome_home_apply_button_id).performClick();

			assertEquals(home.getAbsolutePath(), prefs.getString("s3.homedir", ""));
			assertEquals(SettingsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
			assertTrue(welcome.isFinishing());
		} finally {
			backend.stop();
		}
	}

	private static void signIn(WelcomeActivity welcome, String login, String password) {
		((EditText) welcome.findViewById(R.id.welcome_login_overall_value_id)).setText(login);
		((EditText) welcome.findViewById(R.id.welcome_password_overall_value_id)).setText(password);
		welcome.findViewById(R.id.welcome_signin_overall_button_id).performClick();
	}
}
