/*
 * Test helpers that act on the browser screens as a user would, and wait for them, since listings
 * load off the main thread. The listing is read through the TFileAdapter behind the ViewFlipper's
 * current list or grid. Clicks and long clicks go to positions found in that same adapter. Menus
 * are built by calling the screen's own create and prepare callbacks on a RoboMenu. A transfer
 * started for a result is run as its own activity and left once done; its result code and intent
 * are then delivered back to the caller.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ViewFlipper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileAdapter;
import landanix.core.bnd.client.s3design.AndroidS3Conf;

/**
 * What a user does on the browser screens (FileChooserActivity and its subclasses): open them on
 * the demo connection, read the listing, click and long-click entries, pick menu items; and the
 * transfers they start (S3TransferActivity), run and left.
 */
final class Browsing {

	/** The root of the demo bucket as the browsers list it. */
	static final String[] ROOT = { "photos", "readme.txt", "tipofday.txt" };

	private Browsing() {
	}

	/**
	 * Installs the demo connection on the bucket's root with this device folder, as the browsers
	 * start on it: their state reset, the storage allowed.
	 */
	static AndroidS3Conf installForBrowsing(String syncType, File local) throws Exception {
		AndroidS3Conf conf = StandIns.installDemo("demo", syncType, local, "/");
		// FileChooserHelper is reached through getInstance and shared across tests in the same
		// run, so its state is reset before each install.
		FileChooserHelper.getInstance().hardReset();
		Ui.grantStorage();
		return conf;
	}

	/**
	 * The unified browser as the main screen starts it (SettingsActivity._processConnect), once it
	 * lists these names (the root by default).
	 */
	static UnifiedFileChooserActivity unified(String... listing) throws Exception {
		// Points the shared helper at the unified file system's root, so a new browser opens there
		// rather than on a folder left open earlier.
		FileChooserHelper.getInstance().setCurrentFolder(FileChooserHelper.FILESYSTEMIMPL_UNIFIED, RuntimeEnvironment.getApplication(), "/");
		return unifiedAgain(listing);
	}

	/** The unified browser started again on the folder it was left in, once it lists these names (the root by default). */
	static UnifiedFileChooserActivity unifiedAgain(String... listing) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UnifiedFileChooserActivity browser = Robolectric.buildActivity(UnifiedFileChooserActivity.class, new Intent(app, UnifiedFileChooserActivity.class)).setup().get();
		// With no names given the root listing is expected, so unified() alone waits for the demo
		// bucket's root.
		assertListing(browser, listing.length > 0 ? listing : ROOT);
		return browser;
	}

	/** The list or grid the browser shows. */
	static AbsListView view(Activity browser) {
		ViewFlipper flipper = browser.findViewById(R.id.browser_viewflipper_id);
		// The flipper holds both layouts; its current child is whichever the settings chose, a
		// ListView or a GridView.
		return (AbsListView) flipper.getCurrentView();
	}

	static List<String> names(Activity browser) {
		List<String> names = new ArrayList<String>();
		List<TFile> items = ((TFileAdapter) view(browser).getAdapter()).getItems();
		// The adapter has no items before the first listing arrives; the empty result keeps
		// waitFor polling.
		if (items != null) {
			for (TFile item : items) {
				names.add(item.getName());
			}
		}
		return names;
	}

	/** Waits until the browser lists these names, in this order. */
	static void assertListing(Activity browser, String... expected) throws InterruptedException {
		List<String> wanted = Arrays.asList(expected);
		// The listing counts only once the view is enabled again and no progress dialog is
		// showing, so a test never acts during a reload; the message gives the names seen last.
		Ui.waitFor(() -> wanted.equals(names(browser)) && view(browser).isEnabled() && noDialog(ProgressDialog.class), () -> "listing " + names(browser));
	}

	static TFile item(Activity browser, String name) {
		for (TFile item : ((TFileAdapter) view(browser).getAdapter()).getItems()) {
			if (item.getName().equals(name)) {
				return item;
			}
		}
		throw new AssertionError("no " + name + " in " + names(browser));
	}

	static void click(Activity browser, String name) {
		AbsListView view = view(browser);
		// The position is the item's index in the adapter, so a click follows the current sort
		// order.
		int position = ((TFileAdapter) view.getAdapter()).getItems().indexOf(item(browser, name));
		// The row view is taken from the adapter so the listener gets a real view, and the
		// position is passed as the id too.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	static void longClick(Activity browser, String name) {
		AbsListView view = view(browser);
		int position = ((TFileAdapter) view.getAdapter()).getItems().indexOf(item(browser, name));
		// Goes straight to the long-click listener, with the same view and position as click.
		view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(position, null, view), position, position);
	}

	/** The options menu as the screen builds and prepares it. */
	static Menu menu(Activity browser) {
		RoboMenu menu = new RoboMenu(browser);
		// Both callbacks run, so items hidden or disabled in onPrepareOptionsMenu are seen as the
		// user sees them.
		browser.onCreateOptionsMenu(menu);
		browser.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks the menu item as offered by the screen's options menu; it must be there and enabled. */
	static void menu(Activity browser, int id) {
		MenuItem item = find(menu(browser), id);
		assertNotNull("menu item " + id, item);
		assertTrue("menu item " + id + " enabled", item.isEnabled());
		browser.onOptionsItemSelected(item);
	}

	/** The item of the menu or of its sub menus. */
	static MenuItem find(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Depth first: a matching item wins, otherwise its sub menu is searched; null means
			// the id is nowhere in the tree.
			MenuItem found = item.getItemId() == id ? item : item.hasSubMenu() ? find(item.getSubMenu(), id) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static boolean noDialog(Class<?> kind) {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also lists dialogs shown earlier, so isShowing filters out those
			// closed since.
			if (kind.isInstance(dialog) && dialog.isShowing()) {
				return false;
			}
		}
		return true;
	}

	/** Runs the transfer the screen started for a result and hands the result back to the screen. */
	static S3TransferActivity transfer(Activity caller, IntentForResult started) throws Exception {
		S3TransferActivity screen = transfer(started.intent);
		// Delivers the transfer's result as onActivityResult would, then idles the main looper so
		// the caller's follow-up work runs before the test goes on.
		shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Runs S3TransferActivity on the intent until the transfer is done and the screen left. */
	static S3TransferActivity transfer(Intent intent) throws Exception {
		S3TransferActivity screen = Ui.transfer(S3TransferActivity.class, intent);
		leave(screen);
		return screen;
	}

	/** Leaves the transfer screen the service has let go (it leaves by itself or with its exit button). */
	static void leave(S3TransferActivity screen) {
		// Clicks the exit button only if the screen has not finished by itself.
		if (!screen.isFinishing()) {
			screen.findViewById(R.id.progress_select).performClick();
		}
	}
}
