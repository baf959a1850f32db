package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ViewFlipper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileAdapter;

/**
 * What a user does on the browser screens (FileChooserActivity and its subclasses): read the
 * listing, click and long-click entries, pick menu items, answer dialogs; and the system's part
 * when a screen starts S3TransferActivity (S3TransferService bound and started).
 */
final class Browsing {

	private Browsing() {
	}

	/** The list or grid the browser shows. */
	static AbsListView view(Activity browser) {
		ViewFlipper flipper = browser.findViewById(R.id.browser_viewflipper_id);
		return (AbsListView) flipper.getCurrentView();
	}

	static List<String> names(Activity browser) {
		List<String> names = new ArrayList<String>();
		List<TFile> items = ((TFileAdapter) view(browser).getAdapter()).getItems();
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
		waitFor(() -> wanted.equals(names(browser)) && view(browser).isEnabled() && noDialog(ProgressDialog.class), () -> "listing " + names(browser));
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
		int position = ((TFileAdapter) view.getAdapter()).getItems().indexOf(item(browser, name));
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	static void longClick(Activity browser, String name) {
		AbsListView view = view(browser);
		int position = ((TFileAdapter) view.getAdapter()).getItems().indexOf(item(browser, name));
		view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(position, null, view), position, position);
	}

	/** The options menu as the screen builds and prepares it. */
	static Menu menu(Activity browser) {
		RoboMenu menu = new RoboMenu(browser);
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
			MenuItem found = item.getItemId() == id ? item : item.hasSubMenu() ? find(item.getSubMenu(), id) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for the question with a button of this label (not a wait dialog) and clicks that button. */
	static void answer(int label) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(label);
		waitFor(() -> button(question(), text) != null, () -> "no question with " + text);
		button(question(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button button(AlertDialog dialog, String text) {
		if (dialog != null) {
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) {
					return button;
				}
			}
		}
		return null;
	}

	/** The last question shown and still showing. */
	static AlertDialog question() {
		AlertDialog question = null;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				question = (AlertDialog) dialog;
			}
		}
		return question;
	}

	private static boolean noDialog(Class<?> kind) {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (kind.isInstance(dialog) && dialog.isShowing()) {
				return false;
			}
		}
		return true;
	}

	/** The activity the screen started for a result, checked to be of the class when one is given. */
	static IntentForResult started(Activity screen, Class<?> kind) throws InterruptedException {
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, () -> "nothing started");
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		if (kind != null) {
			assertEquals(kind.getName(), started.intent.getComponent().getClassName());
		}
		return started;
	}

	/** Runs the transfer the screen started for a result and hands the result back to the screen. */
	static S3TransferActivity transfer(Activity caller, IntentForResult started) throws Exception {
		S3TransferActivity screen = transfer(started.intent);
		shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Runs S3TransferActivity on the intent until the transfer is done and the screen left. */
	static S3TransferActivity transfer(Intent intent) throws Exception {
		ServiceController<S3TransferService> service = transferService();
		S3TransferActivity screen = Robolectric.buildActivity(S3TransferActivity.class, intent).setup().get();
		awaitTransfer(service, screen);
		return screen;
	}

	/** S3TransferService, ready to be bound (Robolectric binds a service only to a binder it is given). */
	static ServiceController<S3TransferService> transferService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<S3TransferService> service = Robolectric.buildService(S3TransferService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, S3TransferService.class), service.get().onBind(null));
		shadowOf(app).clearStartedServices();
		return service;
	}

	/**
	 * Starts the service as the screen asks, waits until it is done and has let the screen go, and
	 * leaves the screen (by itself or with its exit button).
	 */
	static void awaitTransfer(ServiceController<S3TransferService> service, S3TransferActivity screen) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null, () -> "service not started");
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty(), () -> "transfer not done");
		shadowOf(app).getUnboundServiceConnections().clear();
		shadowOf(Looper.getMainLooper()).idle();
		if (!screen.isFinishing()) {
			screen.findViewById(R.id.progress_select).performClick();
		}
		service.destroy();
	}

	/** Runs the main looper (its clock 50 ms a step) until the condition holds, for at most 30 s. */
	static void waitFor(BooleanSupplier condition, Supplier<String> state) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out: " + state.get());
			}
			Thread.sleep(20);
		}
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
