/*
 * Runs the local file chooser as a picker that another app starts for a result. loadUI() reads the
 * launching intent, copies its extras under the keys the chooser reads, calls the base loadUI(),
 * then restyles the screen and wires up the OK and Cancel buttons. OK builds a result intent from
 * the typed line, then the first selected file, then the current folder, in that order of
 * precedence. Cancel returns RESULT_CANCELED, and both buttons end through closeUI(). onDestroy()
 * clears the shared selection list held by FileChooserHelper so it does not carry over to the next
 * chooser.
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

import java.io.File;
import java.util.List;

import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Pick file activity.
 */
public class PickFileChooserActivity extends LocalFileChooserActivity {

    /** Log tag. */
    private static final String TAG = PickFileChooserActivity.class.getName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The selection list lives in the FileChooserHelper singleton keyed by CURRENTFS, so it
        // outlives this activity. Clearing it after super.onDestroy() keeps old picks out of the
        // next session. A null list is simply skipped.
        List<TFile> sl = FileChooserHelper.getInstance().getSelectedFiles(CURRENTFS);
        if (sl != null) {
            sl.clear();
        }
    }

    @Override
    public void loadUI() {

        // These flags are set before super.loadUI() runs, so the base UI is built in picker mode.
        useWaitSpinner = false;
        openOnClick = false;
        intentOnly = true;

        // No ads
        displayAds = false;

        if (Conf.FLAG_BLUR_BEHIND_ENABLED) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }

        Intent it = getIntent();
        String type = it.getType();
        Uri initFolder = it.getData();

        // With no folder in the intent, the picker starts in default external storage, or in "/"
        // if there is none. So initFolder is never null past this block, and only a missing MIME
        // type sends control to the else branch.
        if (initFolder == null) {
            File f = Conf.getDefaultExternalStorage();
            if (f != null) {
                initFolder = Uri.fromFile(f);
            } else {
                initFolder = Uri.fromFile(new File("/"));
            }
        }

        // For example, an intent with no type reaches the else branch, and the activity finishes
        // without calling setResult.
        if (initFolder != null && type != null) {

            String extraStringTitle = it.getStringExtra("explorer_title");
            it.getIntExtra("explorer_icon", Conf.ICON32);

            if (extraStringTitle != null) {
                setTitle(extraStringTitle);
            }

            // The caller's extras are copied under the chooser's own keys (initfolder, typefilter,
            // extensionfilterwl, extensionfilterbl) before super.loadUI(). Moving these lines
            // below that call would leave the keys unset while it runs.
            it.putExtra("initfolder", initFolder.toString());

            // A MIME type ending in the directory suffix asks for a folder, so the listing is
            // limited to folders. The OK handler repeats the same check to return the current
            // folder when nothing is selected.
            if (type != null && type.endsWith("lysesoft.andexplorer.directory")) {
                it.putExtra("typefilter", "folders_only");            
            }

            String extraStringExtensionFilterWl = it.getStringExtra("browser_filter_extension_whitelist");
            // An empty list is skipped just like a missing one.
            if (extraStringExtensionFilterWl != null && extraStringExtensionFilterWl.length() > 0) {
                it.putExtra("extensionfilterwl", extraStringExtensionFilterWl);
            }

            String extraStringExtensionFilterBl = it.getStringExtra("browser_filter_extension_blacklist");
            if (extraStringExtensionFilterBl != null && extraStringExtensionFilterBl.length() > 0) {
                it.putExtra("extensionfilterbl", extraStringExtensionFilterBl);
            }
            
            // Everything after this call looks up views by id, so it must follow the base UI
            // setup.
            super.loadUI();
      
            // Customize title colors.
            String browserTitleColor = it.getStringExtra("browser_title_background_color");
            // Colors are hex ARGB strings parsed by getLong and narrowed to int. For example,
            // "FF000000" gives 4278190080, which casts to -16777216, opaque black.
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

            // Hide top bar.
            TableLayout toolbar = (TableLayout) findViewById(R.id.browser_toolbar);
            toolbar.setVisibility(View.GONE);

            // The mere presence of browser_line turns on the name field, whatever its value. The
            // caller can prefill the field through browser_line_textfield, and the OK handler then
            // returns the current folder plus the typed name.
            String lineExtra = it.getStringExtra("browser_line");            
            if (lineExtra != null) {
                lineTextField = true;
                String defaultValue = it.getStringExtra("browser_line_textfield");
                if (defaultValue != null && this.lineTextFieldView != null) {
                    lineTextFieldView.setText(defaultValue);
                }
                // Show line bar
                toolbar = (TableLayout) findViewById(R.id.browser_bottomlinebar);
                toolbar.setVisibility(View.VISIBLE);            
            }

            // Show bottom bar
            toolbar = (TableLayout) findViewById(R.id.browser_bottombar);
            toolbar.setVisibility(View.VISIBLE);

            Button button = (Button) findViewById(R.id.bottombar_open_button_id);
            button.setText(R.string.browser_menu_ok);
            button.setTextColor(this.getResources().getColor(R.color.white));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    Intent it = new Intent();

                    if (lineTextField && lineTextFieldView != null) {

                        TFile iuriCurrent = current;
                        String lineValue = lineTextFieldView.getText().toString();
                        if (lineValue != null && iuriCurrent != null && lineValue.length() > 0) {
                            Uri uri;
                            if (iuriCurrent.isExternalForm()) {
                                uri = Uri.parse(iuriCurrent.getAbsolutePath() + "/" + lineValue);
                            } else {
                                uri = Uri.fromFile(new File(iuriCurrent.getAbsolutePath() + "/" + lineValue));
                            }
                            if (uri != null) {
                                it.setData(uri);
                            }
                        }

                    } else if (selection != null && selection.size() >= 1) {
                        // Get file selection
                        TFile f = selection.get(0);
                        // Only the first selected entry is returned, even when several are
                        // selected.
                        String uriType = f.getMimeType();
                        Uri uri = Uri.parse(f.toURI());
                        if (uri != null) {
                            it.setData(uri);
                        }
                        if (uri != null && uriType != null) {
                            // setDataAndType is needed to keep the type, because Intent.setData
                            // clears any type already set.
                            it.setDataAndType(uri, uriType);
                        }
                    } else {
                        // Nothing selected : select current if a directory was requested
                        Intent wit = getIntent();
                        String witType = wit.getType();
                        // With nothing selected and no line field, a directory request returns the
                        // current folder. Any other request gets RESULT_OK with an intent that
                        // carries no data.
                        if (current != null && witType != null && witType.endsWith("lysesoft.andexplorer.directory")) {
                            // Return current folder
                            Uri uri = Uri.parse(current.toURI());
                            if (uri != null) {
                                it.setData(uri);
                            }
                        }
                    }

                    setResult(android.app.Activity.RESULT_OK, it);
                    closeUI();
                }
            });

            button = (Button) findViewById(R.id.bottombar_cancel_button_id);
            button.setText(R.string.browser_menu_cancel);
            button.setTextColor(this.getResources().getColor(R.color.white));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {

                    setResult(android.app.Activity.RESULT_CANCELED);
                    closeUI();
                }
            });

            // The window is forced to fill both dimensions once the layout has been set up.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(layoutParams);

        } else {
            // Nothing to do
            closeUI();
        }

    }

    /**
     * Parse hex Long value.
     * 
     * @param hexString hex
     * @return hex value
     */
    protected long getLong(final String hexString) {
        // A null or unparsable string, such as "#FF0000" ('#' is not a hex digit), yields -1. As
        // an int that is 0xFFFFFFFF, opaque white.
        if (hexString != null) {
            try {
                return Long.parseLong(hexString, 16);
            } catch (NumberFormatException nfe) {
                LogHelper.e(TAG, nfe.getMessage(), nfe);
            }
        }
        return -1;
    }

    public void closeUI() {
        // Both buttons set their result before calling this method, so the result is already in
        // place when the activity finishes.
        this.finish();
    }
}
