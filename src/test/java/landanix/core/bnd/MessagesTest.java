/*
 * Exercises the message inbox, a single message, push notifications and the registration of the
 * messaging token against a stub backend, checking the rows the inbox shows, the main screen's
 * badge icon and the properties files the stub writes. setUp points the app at the backend and
 * installs one connection; statuses.properties then holds each message's status under login.id and
 * how it was opened under login.id.trigger. Screens are built with Robolectric and chained by
 * hand: the intent one activity starts is read from its shadow and used to build the next, and
 * results go back with receiveResult. rows() turns the list into text so a whole inbox state is
 * compared in one step.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import landanix.core.bnd.messaging.MessageActivity;
import landanix.core.bnd.messaging.MessagesActivity;
import landanix.core.bnd.messaging.RFFirebaseMessagingService;
import landanix.core.bnd.messaging.RFMessage;

/**
 * The backend's messages: the inbox (MessagesActivity) with its unread badge on the main screen, a
 * push message leading to its message, and the registration of the messaging token and topics.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * The application context, used to open the inbox directly and to reach the notification
	 * service.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private BackendStub backend;

	@Before
	public void setUp() throws Exception {
		backend = StandIns.backend();
		StandIns.pointAt(backend);
		StandIns.installDemo("demo", "mirrorremote", Files.createTempDirectory("messages").toFile(), "/");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The badge on the main screen's messages item tells of unread messages when the inbox closes. */
	@Test
	public void inboxOpensAMessageAndMarksAllRead() throws Exception {
		SettingsActivity main = Ui.mainScreen();
		shadowOf(main).clickMenuItem(SettingsActivity.MESSAGES_ID);
		Intent opening = shadowOf(main).getNextStartedActivity();
		RecyclerView list = inbox(opening);
		// The inbox opens with an Unread header above the two messages, message 2 above message 1.
		Ui.waitFor(() -> rows(list).equals(List.of("Unread", "New files in Demo", "Welcome to Demo")));

		// Row 1 is the first message under the header, message 2; clicking it starts
		// MessageActivity for it.
		row(list, 1).performClick();
		Intent open = Ui.nextStarted((Activity) list.getContext());
		// Building MessageActivity from that intent is what records the read status, awaited below
		// under login.2.
		Robolectric.buildActivity(MessageActivity.class, open).setup();
		Ui.waitFor(() -> String.valueOf(RFMessage.USERSTATUS_READ).equals(statuses().getProperty(StandIns.LOGIN + ".2")));
		// Closing the message hands a cancelled result to the inbox, which then reloads into
		// separate Unread and Read sections.
		shadowOf((Activity) list.getContext()).receiveResult(open, Activity.RESULT_CANCELED, null);
		Ui.waitFor(() -> rows(list).equals(List.of("Unread", "Welcome to Demo", "Read", "New files in Demo")));
		shadowOf(main).receiveResult(opening, Activity.RESULT_CANCELED, null);
		// Message 1 is still unread, so once the inbox closes the main screen shows the
		// new-messages icon.
		Ui.waitFor(() -> badge(main) == R.drawable.messagesnew_24dp);

		shadowOf(main).clickMenuItem(SettingsActivity.MESSAGES_ID);
		Intent reopening = shadowOf(main).getNextStartedActivity();
		RecyclerView again = inbox(reopening);
		Ui.waitFor(() -> rows(again).size() == 4);
		// Row 0 is the Unread header; its mark-all text marks every message read.
		row(again, 0).findViewById(R.id.messages_markall_text_view).performClick();
		// Only the Read header is left, with the messages back in the first order.
		Ui.waitFor(() -> rows(again).equals(List.of("Read", "New files in Demo", "Welcome to Demo")));
		shadowOf(main).receiveResult(reopening, Activity.RESULT_CANCELED, null);
		// With nothing unread the badge goes back to the plain messages icon.
		Ui.waitFor(() -> badge(main) == R.drawable.messages_24dp);
	}

	@Test
	public void swipeDiscardsAMessage() throws Exception {
		// The inbox is opened directly here, without the main screen.
		RecyclerView list = inbox(new Intent(app, MessagesActivity.class));
		Ui.waitFor(() -> rows(list).size() == 3);

		// Row 2 is message 1, Welcome to Demo.
		swipeLeft(list, row(list, 2));
		Ui.waitFor(() -> rows(list).equals(List.of("Unread", "New files in Demo")));
		// The swipe both drops the row and reports message 1 as discarded to the backend.
		Ui.waitFor(() -> String.valueOf(RFMessage.USERSTATUS_DISCARDED).equals(statuses().getProperty(StandIns.LOGIN + ".1")));
	}

	/** The notification of a push message opens the main screen, which opens the message it names. */
	@Test
	public void pushMessageLeadsToItsMessage() throws Exception {
		RFFirebaseMessagingService service = Robolectric.buildService(RFFirebaseMessagingService.class).create().get();
		// The data map's fcm_msgid of 2 is the message the inbox later opens; the notification's
		// text becomes the content text checked below.
		service.onMessageReceived(new RemoteMessage("backend", "m2", Collections.singletonMap("fcm_msgid", "2"),
				new RemoteMessage.Notification("Demo", "New files in Demo")));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("New files in Demo", shadowOf(notification).getContentText().toString());

		// The notification's pending intent holds the intent that opens the main screen, which
		// then forwards to the inbox.
		SettingsActivity main = Ui.mainScreen(shadowOf(notification.contentIntent).getSavedIntent());
		MessagesActivity inbox = Robolectric.buildActivity(MessagesActivity.class, Ui.nextStarted(main)).setup().get();
		Intent open = Ui.nextStarted(inbox);
		// The inbox opens the named message by itself and passes it as the serializable extra
		// rfmessage.
		RFMessage message = (RFMessage) open.getSerializableExtra("rfmessage");
		assertEquals(2, message.getMsgId());
		Robolectric.buildActivity(MessageActivity.class, open).setup();
		// Opened through a notification, the message records TRIGGER_NOTIFICATION under the
		// .trigger key instead of a plain read.
		Ui.waitFor(() -> RFMessage.TRIGGER_NOTIFICATION.equals(statuses().getProperty(StandIns.LOGIN + ".2.trigger")));
	}

	/**
	 * A token the push service hands over is registered with the backend, and turning on the
	 * notifications of all connections subscribes it to their topics.
	 */
	@Test
	public void registersTheTokenAndTopics() throws Exception {
		// Notifications of all connections start off so that ticking the box below is a real
		// change.
		StandIns.changeSettings(conf -> conf.setNotificationAll("false"));

		// The instance id is given the same token the service receives, so both sides report
		// token-1.
		FirebaseInstanceId.getInstance().setToken("token-1");
		Robolectric.buildService(RFFirebaseMessagingService.class).create().get().onNewToken("token-1");
		// tokens.properties must hold exactly one value, the new token, whatever key it sits
		// under.
		assertEquals(Collections.singletonList("token-1"), new ArrayList<Object>(load("tokens.properties").values()));

		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		((CheckBox) options.findViewById(R.id.options_notificationall_checkbox_id)).setChecked(true);
		shadowOf(options).clickMenuItem(OptionsActivity.APPLY_ID);
		// Applying the options subscribes the token, which the stub stores under the topic's key.
		Ui.waitFor(() -> "token-1".equals(load("topics.properties").getProperty("topic_DEMO0001_primary")));
	}

	private static RecyclerView inbox(Intent opening) {
		// Builds the inbox through its full lifecycle with the given intent and returns its list.
		return Robolectric.buildActivity(MessagesActivity.class, opening).setup().get().findViewById(R.id.recycler_view);
	}

	private int badge(SettingsActivity main) {
		// The badge is read as the drawable resource the messages item's icon was created from.
		return shadowOf(shadowOf(main).getOptionsMenu().findItem(SettingsActivity.MESSAGES_ID).getIcon()).getCreatedFromResId();
	}

	/** The titles of the inbox rows, as shown: a header's title or a message's subject. */
	private static List<String> rows(RecyclerView list) {
		List<String> rows = new ArrayList<String>();
		// The adapter is checked on every pass since it is null before the inbox has loaded; rows
		// then returns an empty list and waitFor keeps polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
			View row = row(list, i);
			TextView header = row.findViewById(R.id.messages_title_text_view);
			TextView subject = row.findViewById(R.id.messages_subject_text_view);
			// Header rows show the title view and message rows the subject view, so the visible
			// one gives the row's text.
			rows.add((header.getVisibility() == View.VISIBLE ? header : subject).getText().toString());
		}
		return rows;
	}

	private static View row(RecyclerView list, int position) {
		// findViewHolderForAdapterPosition returns null for a position with no bound holder, and
		// this line would then throw.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** A finger drags the row to the left edge of the list. */
	private static void swipeLeft(RecyclerView list, View row) throws Exception {
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, list.getWidth() - 5, y, 0));
		for (int step = 1; step <= 10; step++) {
			// The finger starts 5 pixels inside the right edge and moves in ten equal steps to 5
			// pixels from the left: for a 1000-pixel list x goes 995, 896, 797, and so on to 5.
			float x = list.getWidth() - 5 - step * (list.getWidth() - 10) / 10f;
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// Each move comes 10 ms after the last, and the release comes 110 ms after the press.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 5, y, 0));
	}

	private Properties statuses() {
		return load("statuses.properties");
	}

	private Properties load(String name) {
		Properties properties = new Properties();
		File file = StandIns.backendFile(backend, name);
		// A file the backend has not written yet reads as empty properties, so a waitFor keeps
		// polling instead of failing.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (Exception e) {
				// Read errors are rethrown unchecked so the helper can run inside the waitFor
				// lambdas.
				throw new IllegalStateException(e);
			}
		}
		return properties;
	}
}
