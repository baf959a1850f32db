/*
 * Drives the about page end to end under Robolectric. It starts a stub backend, signs in, picks
 * the About item on the main screen, and builds the captured intent into an AboutActivity. The
 * WebView content is compared with the asset file; the language is then switched and the same
 * intent built again to check the French asset.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

/**
 * The about page opened from the main screen's menu, in the language of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void showsTheAboutPageInTheSettingsLanguage() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			StandIns.pointAt(backend);
			Ui.signedIn();
			SettingsActivity main = Ui.mainScreen();
			shadowOf(main).clickMenuItem(SettingsActivity.ABOUT_ID);
			Intent opening = shadowOf(main).getNextStartedActivity();
			assertEquals(AboutActivity.class.getName(), opening.getComponent().getClassName());
			Activity about = Robolectric.buildActivity(AboutActivity.class, opening).setup().get();
			assertEquals(asset("about.html"), page(about));
			about.findViewById(R.id.about_button_back).performClick();
			assertTrue(about.isFinishing());

			// A new activity built from the unchanged intent shows that the language comes from
			// the settings when the page is created, not from the intent.
			StandIns.changeSettings(conf -> conf.setLanguage("fr"));
			assertEquals(asset("about_FR.html"), page(Robolectric.buildActivity(AboutActivity.class, opening).setup().get()));
		} finally {
			backend.stop();
		}
	}

	private static String page(Activity about) {
		// Reads the HTML last handed to loadDataWithBaseURL, so the comparison is on the page text
		// itself.
		return shadowOf((WebView) about.findViewById(R.id.about_help)).getLastLoadDataWithBaseURL().data;
	}

	private static String asset(String name) throws Exception {
		return Ui.read(new File("src/main/assets", name));
	}
}
