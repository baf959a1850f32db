package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;
import landanix.core.bnd.widget.SyncMediumAppWidgetProvider;
import landanix.core.bnd.widget.SyncSettingsActivity;

/**
 * The home-screen widget: configured for a connection by widget.SyncSettingsActivity, it shows
 * the connection's last sync, and its button runs the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private Application app;
	private BackendStub backend;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		backend = StandIns.freshBucketAndBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void configuredWidgetSyncsItsConnection() throws Exception {
		File local = Files.createTempDirectory("widget").toFile();
		Ui.write(new File(local, "a.txt"), "local a");
		StandIns.installDemo("demo", "mirrorlocal", local, "/sync");

		// the launcher places the widget and opens its configuration screen
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(SyncMediumAppWidgetProvider.class, R.layout.widget_sync_medium);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity settings = Robolectric.buildActivity(SyncSettingsActivity.class, configure).setup().get();
		Ui.click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals("demo", text(widgets.getViewFor(id), R.id.widget_sync_medium_alias_id));

		widgets.getViewFor(id).findViewById(R.id.widget_sync_medium_button_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent work = sent.get(sent.size() - 1);
		assertEquals(SyncServiceBackground.class.getName(), work.getComponent().getClassName());
		Ui.runJob(work);

		assertTrue(StandIns.s3Object("sync/a.txt").exists());
		assertEquals("Status: completed", text(widgets.getViewFor(id), R.id.widget_sync_medium_laststatus_id));
		assertTrue(text(widgets.getViewFor(id), R.id.widget_sync_medium_lastdate_id).matches("Last sync: \\S.*"));
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}
}
