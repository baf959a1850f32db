package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import landanix.core.bnd.client.filechooser.FileChooserActivity;

/**
 * Search from the unified browser: SearchActivity takes the words, SearchResultActivity lists what
 * the bucket (S3Proxy) and the device folder hold under the folder searched.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void findsFilesInTheBucketAndOnTheDevice() throws Exception {
		StandIns.resetBucket();
		File local = Files.createTempDirectory("mirror").toFile();
		Browsing.installForBrowsing("mirrorlocal", local);
		Ui.write(new File(local, "photos/list-2019.csv"), "on the device only");
		UnifiedFileChooserActivity browser = Browsing.unified();

		Browsing.menu(browser, FileChooserActivity.SEARCH_ID);
		SearchActivity form = Robolectric.buildActivity(SearchActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		((EditText) form.findViewById(R.id.search_keywords_edit)).setText("list");
		form.findViewById(R.id.search_button_ok).performClick();
		assertTrue(form.isFinishing());

		SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		Browsing.assertListing(results, "list-2019.csv", "list.csv");
		// a result opens in the browser, in its folder, which offers to download it to open it
		Browsing.click(results, "list.csv");
		Intent open = shadowOf(results).getNextStartedActivity();
		assertEquals(UnifiedFileChooserActivity.class.getName(), open.getComponent().getClassName());
		UnifiedFileChooserActivity opened = Robolectric.buildActivity(UnifiedFileChooserActivity.class, open).setup().get();
		Browsing.assertListing(opened, "list-2019.csv", "list.csv");
		Ui.answer(R.string.browser_menu_no);
	}
}
