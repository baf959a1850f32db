/*
 * Shows a full-window about screen. onCreate only logs and calls loadUI. loadUI sets the layout,
 * stretches the window to the whole screen and wires the back button to finish. It then reads the
 * language from the saved settings and loads the matching about content into the WebView.
 */
package landanix.core.bnd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * The about page: the about.html asset (in the language of the settings when there is one) shown
 * in a WebView, with a button back.
 */
public class AboutActivity extends Activity {

    private static final String TAG = AboutActivity.class.getName();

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
     * Loads up the UI.
     */
    public void loadUI() {

        if (Conf.FLAG_BLUR_BEHIND_ENABLED) {
            //Blur the background
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }

        setContentView(R.layout.about);

        // Both dimensions are forced to MATCH_PARENT after the layout is set, whatever size the
        // theme gives the window.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        final View about = findViewById(R.id.about);

        final Button btnBack = (Button) about.findViewById(R.id.about_button_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeUI();
            }
        });

        AndroidS3Conf s3Conf = new AndroidS3Conf();
        // The settings are loaded here only for their language.
        s3Conf.load(getSharedPreferences(Conf.PREFERENCESFILE, MODE_PRIVATE));

        String aboutContent = Conf.getAboutPageContent(getAssets(), s3Conf.getLanguage());
        // A null content becomes an empty string, so the WebView is still loaded and just stays
        // blank.
        if (aboutContent == null) {
            aboutContent = "";
        }

        final WebView help = (WebView) about.findViewById(R.id.about_help);
        help.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The asset folder is the base URL, so relative links and images in the page resolve
        // against the app's assets. No history URL is kept.
        help.loadDataWithBaseURL("file:///android_asset/", aboutContent, "text/html", "UTF-8", null);
        help.setClickable(true);
        help.requestFocus();
    }

    /**
     * Close ui.
     */
    public void closeUI() {
        finish();
    }
}
