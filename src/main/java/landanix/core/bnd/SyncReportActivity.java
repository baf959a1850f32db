/*
 * Displays a sync report in a full-screen WebView. loadUI reads a report date and a
 * comma-separated list of keys from the starting intent, then fetches the serialized DiffReport
 * stored under each key. SyncUIDelegate renders those reports as HTML, and the result is spliced
 * into a template string resource in place of its {0} placeholder. The back button only finishes
 * the activity, and the other lifecycle callbacks only log.
 */
package landanix.core.bnd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import landanix.core.bnd.client.sync.DiffReport;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class SyncReportActivity extends Activity {

    private static final String TAG = SyncReportActivity.class.getName();

    /**
     * Extra holding comma-separated keys; each key is itself the name of another extra that holds
     * a serialized DiffReport.
     */
    public static final String SYNCREPORTS = "reports";
    /**
     * Extra holding the date shown in the title; when it is missing, an in-progress label is used
     * instead.
     */
    public static final String SYNCREPORTSDATE = "reportsdate";

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        loadUI();
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        LogHelper.d(TAG, "onStart");
    }


    /**
     * @see android.app.Activity#onRestart()
     */
    @Override
    public void onRestart() {
        super.onRestart();
        LogHelper.d(TAG, "onRestart");
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");

    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");

    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        LogHelper.d(TAG, "onStop");
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    /**
     * Loads up the UI.
     */
    public void loadUI() {

        // Window flags are set before setContentView so they apply to the new content.
        if (Conf.FLAG_BLUR_BEHIND_ENABLED) {
            //Blur the background
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }

        setContentView(R.layout.about);

        // Stretches the window to fill the screen in both width and height.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        final View forward = findViewById(R.id.about);

        // The shared about layout is reused, with its back button relabelled as the close action
        // for the review.
        final Button btnBack = (Button) forward.findViewById(R.id.about_button_back);
        btnBack.setText(R.string.sync_process_review_close);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeUI();
            }
        });

        final Intent data = getIntent();

        //Capture all reports from broadcast intent
        String reportsDate = data.getStringExtra(SYNCREPORTSDATE);
        if (reportsDate == null) {
            reportsDate = getString(R.string.sync_process_review_report_full_inprogress);
        }

        String htmlReport = getString(R.string.sync_process_review_report_full);//Updates (report date) placeholder
        // The template must contain {0}. Splicing by substring rather than MessageFormat inserts
        // the generated HTML literally, so apostrophes and braces in it are not treated as format
        // syntax.
        int idx = htmlReport.indexOf("{0}");

        final String htmlTitle = "<p>" + MessageFormat.format(getString(R.string.sync_process_review_title), reportsDate) + "</p>";
        String htmlContent = "";

        String keysReport = data.getStringExtra(SYNCREPORTS);
        // A missing or empty key list falls through to the no-differences message.
        if (keysReport != null && keysReport.length() > 0) {
            List<DiffReport> diffReports = new ArrayList<>();
            // For example, "a,b" yields keys a and b; StringTokenizer skips empty tokens, so
            // "a,,b" also yields just two.
            final StringTokenizer tokens = new StringTokenizer(keysReport, ",");
            while (tokens.hasMoreTokens()) {
                final String key = tokens.nextToken();
                final Object report = data.getSerializableExtra(key);
                // Keys with no matching extra are skipped silently.
                if (report != null) {
                    DiffReport diffr = (DiffReport) report;
                    // The extra key is stamped onto the report as its name, so the rendered output
                    // can label each entry.
                    diffr.setName(key);
                    diffReports.add(diffr);
                }
            }

            final Handler handler = new Handler();
            // The delegate is given this activity and a handler bound to the UI thread.
            final SyncUIDelegate uiDelegate = new SyncUIDelegate(this, handler);
            htmlContent = htmlTitle + uiDelegate.getFinalReportContent(diffReports);

        } else {
            htmlContent = htmlTitle + getString(R.string.sync_process_review_report_full_item_nodiff);
        }
        //Put all together
        htmlReport = htmlReport.substring(0, idx) + htmlContent + htmlReport.substring(idx + "{0}".length());

        final WebView help = (WebView) forward.findViewById(R.id.about_help);
        help.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Passing a base URL lets relative links in the report resolve against it, and the HTML is
        // decoded as UTF-8.
        help.loadDataWithBaseURL("http://www.sync-portal.example", htmlReport, "text/html", "UTF-8", "http://www.sync-portal.example");
        help.setClickable(true);
        help.requestFocus();
    }

    /**
     * Close ui.
     */
    public void closeUI() {
        // Returns to whichever activity launched the report.
        finish();
    }
}
