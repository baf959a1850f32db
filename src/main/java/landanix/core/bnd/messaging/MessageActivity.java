/*
 * Builds an HTML page from a deserialized message and shows it in a WebView. For an unread message
 * only, it then starts a background thread that loads the stored settings and reports the read
 * status. setMessageUserStatus is static and needs only loaded settings and a context, so it does
 * not depend on this screen. The back button and the action bar's up arrow both lead to closeUI,
 * which only finishes the activity.
 */
package landanix.core.bnd.messaging;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import landanix.core.bnd.R;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Shows one message (the RFMessage in the extra "rfmessage"): subject, date, body and links, in
 * the page layout shared with the about screen. Opening an unread message marks it read on the
 * backend, with the trigger it came with ("NOT" when opened from a notification). MessagesActivity
 * reloads its list when this screen closes.
 */
public class MessageActivity extends Activity {

    private static final String TAG = MessageActivity.class.getCanonicalName();

    /**
     * Null when the intent lacks the extra; the page is then empty and no status is sent.
     */
    private RFMessage message = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        loadUI();
    }

    public void loadUI() {
        // The about layout supplies the back button and WebView ids used below.
        setContentView(R.layout.about);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setTitle(getString(R.string.messages_title));
        }

        message = (RFMessage) getIntent().getSerializableExtra("rfmessage");

        final View page = findViewById(R.id.about);
        final Button btnBack = (Button) page.findViewById(R.id.about_button_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeUI();
            }
        });

        final WebView webView = (WebView) page.findViewById(R.id.about_help);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The page is built entirely in getMessageContent, where every dynamic part is escaped,
        // and is loaded with a null base URL.
        webView.loadDataWithBaseURL(null, getMessageContent(message), "text/html", "UTF-8", null);
        webView.setClickable(true);

        if (message != null && message.getUserStatus() == RFMessage.USERSTATUS_UNREAD) {
            // The anonymous thread needs a final local, which also fixes which message it reports.
            final RFMessage readMessage = message;
            new Thread() {
                @Override
                public void run() {
                    AndroidS3Conf s3Conf = new AndroidS3Conf();
                    // Settings are loaded fresh from the private preferences file on the
                    // background thread, right before the network call.
                    s3Conf.load(MessageActivity.this.getSharedPreferences(Conf.PREFERENCESFILE, Activity.MODE_PRIVATE));
                    // The trigger stored in the message is passed on; the thread is not tied to
                    // the activity, so the report goes on after the screen closes.
                    setMessageUserStatus(s3Conf, readMessage, RFMessage.USERSTATUS_READ, readMessage.getTrigger(), MessageActivity.this);
                }
            }.start();
        }
    }

    /**
     * The message as an HTML page. Subject and body are text (escaped, body line breaks kept);
     * each link is shown as an anchor on its own line.
     */
    private String getMessageContent(RFMessage msg) {
        StringBuilder html = new StringBuilder("<html><body>");

        if (msg != null) {
            if (msg.getSubject() != null) {
                html.append("<h3>").append(TextUtils.htmlEncode(msg.getSubject())).append("</h3>");
            }
            if (msg.getDateTime() != null) {
                // hh is the 12-hour clock and a is the AM/PM marker, so 14:05 shows as 02:05 PM;
                // the marker text follows the device's default locale.
                final SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy @ hh:mm a");
                // The formatted date is the first argument to the messages_date pattern, and the
                // whole result is escaped.
                html.append("<p><small>")
                        .append(TextUtils.htmlEncode(MessageFormat.format(getString(R.string.messages_date), sf.format(msg.getDateTime()))))
                        .append("</small></p>");
            }
            if (msg.getBody() != null) {
                // Escaping comes before the line-break replacement, so the inserted br tags stay
                // markup: "a<b\r\nc" becomes "a&lt;b<br/>c".
                html.append("<p>").append(TextUtils.htmlEncode(msg.getBody()).replaceAll("\r?\n", "<br/>")).append("</p>");
            }
            // getLinks is iterated without a null check, so it must return a list; null and empty
            // entries are skipped.
            for (String link : msg.getLinks()) {
                if (link != null && link.length() > 0) {
                    String escaped = TextUtils.htmlEncode(link);
                    // The same escaped link serves as both the href and the visible text.
                    html.append("<p><a href=\"").append(escaped).append("\">").append(escaped).append("</a></p>");
                }
            }
        }

        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Sets the user status of one message on the backend (membership "NEMRA"). It makes a network
     * call, so it runs off the UI thread.
     *
     * @param s3Conf loaded settings
     * @param msg the message
     * @param userStatus one of RFMessage.USERSTATUS_*
     * @param trigger RFMessage.TRIGGER_APPLICATION or RFMessage.TRIGGER_NOTIFICATION
     * @param context the calling context
     */
    public static void setMessageUserStatus(AndroidS3Conf s3Conf, RFMessage msg, int userStatus, String trigger, Context context) {
        try {
            if (s3Conf != null && msg != null) {
                List<String> mids = new ArrayList<String>();
                // The backend call takes a list of ids, so the single id is wrapped as a
                // one-element list holding its decimal string.
                mids.add(String.valueOf(msg.getMsgId()));
                s3Conf.setMessagesStatus("NEMRA", mids, userStatus, trigger, context, null);
                LogHelper.d(TAG, "Message " + msg.getMsgId() + " status set to " + userStatus + " (" + trigger + ")");
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen the same way as the back button.
        if (item.getItemId() == android.R.id.home) {
            closeUI();
        }
        return super.onOptionsItemSelected(item);
    }

    public void closeUI() {
        finish();
    }
}
