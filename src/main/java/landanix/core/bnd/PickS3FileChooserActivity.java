/*
 * Runs the S3 file chooser as a picker launched for a result, configured entirely in onCreate().
 * The intent's data URI becomes the s3_url extra, remote_folder becomes initfolder, and the shared
 * FileChooserHelper state is hard-reset before the base onCreate() runs, so that call starts from
 * these values. Afterwards the screen is restyled from intent extras. For the PICK action only, OK
 * and Cancel buttons return the first selection, the current folder or a cancel. An intent with no
 * data finishes at once.
 */
package landanix.core.bnd;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.util.Conf;

/**
 * Pick file activity.
 */
public class PickS3FileChooserActivity extends S3FileChooserActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        Intent it = getIntent();
        Uri regUri = it.getData();
        String action = it.getAction();
        
        if (regUri != null) {
            it.putExtra("s3_url", regUri.toString());

            String remoteFolderValue = it.getStringExtra("remote_folder");
            if (remoteFolderValue != null && remoteFolderValue.length() > 0) {
                it.putExtra("initfolder", remoteFolderValue);
            }

            // Default/reset
            FileChooserHelper.getInstance().hardReset();

            // The action is compared ignoring case, and these flags come before super.onCreate()
            // so the base setup sees them.
            if (action != null && action.equalsIgnoreCase("android.intent.action.PICK")) {
                useWaitSpinner = false;
                largeProgressRequest = true;
            }

            // No ads
            displayAds = false;

            // Launch.
            super.onCreate(savedInstanceState);

            // Customize explorer title
            String extraStringTitle = it.getStringExtra("explorer_title");
            if (extraStringTitle != null) {
                setTitle(extraStringTitle);
            }
            it.getIntExtra("explorer_icon", Conf.ICON32);

            // Customize title colors.
            String browserTitleColor = it.getStringExtra("browser_title_background_color");
            // Parsing is the same hex ARGB scheme as the local picker: "FF0000FF" gives opaque
            // blue, and a bad string gives -1, opaque white.
            if (browserTitleColor != null) {
                ((TextView) findViewById(R.id.browser_title)).setBackgroundColor((int) getLong(browserTitleColor));
            }
            String browserForegroundTitleColor = it.getStringExtra("browser_title_foreground_color");
            if (browserForegroundTitleColor != null) {
                ((TextView) findViewById(R.id.browser_title)).setTextColor((int) getLong(browserForegroundTitleColor));
            }

            // Customize background color.
            String browserBackgroundColor = it.getStringExtra("browser_list_background_color");
            if (browserBackgroundColor != null) {
                ((ListView) findViewById(R.id.browser_list)).setBackgroundColor((int) getLong(browserBackgroundColor));
            }

            // Hide switch and transfer toggles
            Button urlToggle = (Button) findViewById(R.id.toolbar_switch_label_id);
            urlToggle.setVisibility(View.GONE);
            Button transferToggle = (Button) findViewById(R.id.toolbar_transfer_label_id);
            transferToggle.setVisibility(View.GONE);

            // Without the PICK action, no OK/Cancel bar is shown and no result is set here.
            if (action != null && action.equalsIgnoreCase("android.intent.action.PICK")) {
                // Show bottom bar
                TableLayout toolbar = (TableLayout) findViewById(R.id.browser_bottombar);
                toolbar.setVisibility(View.VISIBLE);

                Button buttonok = (Button) findViewById(R.id.bottombar_open_button_id);
                buttonok.setText(R.string.browser_menu_ok);
                buttonok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        Intent it = new Intent();

                        // The selection's absolute path is parsed directly as the URI, with no
                        // file: scheme added. Only the first selected entry is returned.
                        if (selection != null && selection.size() >= 1) {
                            // Get file selection
                            TFile f = selection.get(0);
                            String uriType = f.getMimeType();
                            Uri uri;
                            if (f.isExternalForm()) {
                                uri = Uri.parse(f.getAbsolutePath());
                            } else {
                                uri = Uri.parse(f.getAbsolutePath());
                            }
                            if (uri != null) {
                                it.setData(uri);
                            }
                            // The type is kept only through setDataAndType, because setData clears
                            // it.
                            if (uri != null && uriType != null) {
                                it.setDataAndType(uri, uriType);
                            }
                        } else {
                            // Nothing selected : select current folder if filter is "folders_only"
                            Intent wit = getIntent();
                            // Folder requests are detected here by the typefilter extra ending in
                            // "folders_only", not by MIME type. Without it, RESULT_OK carries an
                            // intent with no data.
                            String typeFilter = wit.getStringExtra("typefilter");
                            if (current != null && typeFilter != null && typeFilter.endsWith("folders_only")) {
                                // Return current folder
                                Uri uri = Uri.parse(current.getAbsolutePath());
                                if (uri != null) {
                                    it.setData(uri);
                                }
                            }
                        }

                        setResult(android.app.Activity.RESULT_OK, it);
                        finish();
                    }
                });
                Button buttonko = (Button) findViewById(R.id.bottombar_cancel_button_id);
                buttonko.setText(R.string.browser_menu_cancel);
                buttonko.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {

                        setResult(android.app.Activity.RESULT_CANCELED);
                        finish();
                    }
                });
                buttonok.setTextColor(this.getResources().getColor(R.color.white));
                buttonko.setTextColor(this.getResources().getColor(R.color.white));

                Button exitbutton = (Button) findViewById(R.id.toolbar_exit_label_id);
                // The exit button is hidden, so the toolbar offers no separate exit in picker
                // mode.
                exitbutton.setVisibility(View.GONE);

                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                getWindow().setAttributes(layoutParams);
            }
        } else {
            // Nothing to do
            super.onCreate(savedInstanceState);
            // super.onCreate() must still run before finish(), because Android throws for an
            // activity whose onCreate does not call through to super.
            finish();
        }
    }

    /**
     * Parse hex Long value.
     * 
     * @param hexString hex
     * @return hex value
     */
    protected long getLong(final String hexString) {
        // Parse failures are swallowed here without logging and return -1. For example, "0x FF"
        // fails to parse.
        if (hexString != null) {
            try {
                return Long.parseLong(hexString, 16);
            } catch (NumberFormatException nfe) {
            }
        }
        return -1;
    }

}
