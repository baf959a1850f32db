/*
 * Configuration screen for a newly placed sync widget, which lets the user pick one configured
 * alias and binds the widget id to it. loadUI sets a cancelled result, reads the widget id from
 * the launching intent and, on the pro edition, shows a single-choice dialog of aliases sorted
 * ignoring case with the current alias preselected. The dialog buttons lead to closeUI or finish,
 * and closeUI, given a selected alias and a valid id, stores the id in that alias's configuration,
 * draws the widget through SyncMediumAppWidgetProvider.updateUI and returns RESULT_OK with the id.
 * Every other close finishes with RESULT_CANCELED.
 */
package landanix.core.bnd.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import landanix.core.bnd.R;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * The activity that displays the configuration for some widget provider.
 */
public class SyncSettingsActivity extends Activity {
    private static final String  TAG = SyncSettingsActivity.class.getName();

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent lacks the id extra, in which case
     * closeUI binds nothing.
     */
    private int                 currentAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Null means nothing is chosen; OK pressed while this is null closes the activity without binding.
     */
    private String              selectedAlias      = null;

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
        LogHelper.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Load the initial UI on this activity.
     */
    public void loadUI() {
        // By store a RESULT_CANCELED, the Launcher will be notified that the activity has been cancelled. This behaviour allows the
        // Launcher to cancel the installation procedure.
        setResult(RESULT_CANCELED);

        // Associate an empty view to this activity; it stays visible while the selector dialog is shown.
        setContentView(R.layout.empty);

        // Retrieve the AppWidgetId from the intent and store it locally.
        currentAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Outside the pro edition only a notice is shown: no selector dialog is built and no alias
        // is bound.
        if(!Conf.isPro()) {
            Conf conf = new Conf(null);
            conf.displayFeatureNotAvailable(this);
        }
        else {
            AndroidS3Conf conf = new AndroidS3Conf();
            SharedPreferences prefs = getSharedPreferences("landanix", 0);
            conf.load(prefs);

            // Retrieve aliases and display a selector.
            List<String> aliasesList = conf.getAliases();

            // Sorts the list returned by getAliases in place, ignoring case, e.g. "beta", "Alpha"
            // becomes "Alpha", "beta".
            Collections.sort(aliasesList, new Comparator<String>() {

                /**
                 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
                 */
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            // The dialog API takes an array, and indices into this array are the ids the click
            // listener receives.
            final CharSequence[] aliases = new CharSequence[aliasesList.size()];
            for(int i = 0; i < aliasesList.size(); i++) {
                aliases[i] = aliasesList.get(i);
            }

            // -1 means no preselected item; selectedAlias stays null unless the current alias
            // appears in the list.
            int defaultSelection = -1;
            boolean displayOK = false;
            if(aliasesList.size() != 0) {
                // Preselect the current alias, if present
                String currentAlias = conf.getCurrentAlias();

                for(int i = 0; i < aliases.length; i++) {
                    // The comparison is case-sensitive, so a current alias differing only in case
                    // is not preselected.
                    if(aliases[i].toString().equals(currentAlias)) {
                        defaultSelection = i;
                        selectedAlias = aliases[i].toString();
                        break;
                    }
                }
                // OK is offered whenever at least one alias exists; with an empty list the dialog
                // shows only Cancel.
                displayOK = true;
            }

            AlertDialog.Builder ad  = new AlertDialog.Builder(this);
            ad.setIcon(R.drawable.icon32);
            ad.setTitle(getString(R.string.settings_server_list_prompt));
            ad.setSingleChoiceItems(aliases, defaultSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Only records the choice; nothing is bound until OK leads to closeUI.
                    selectedAlias = aliases[id].toString();
                }
            });
            if(displayOK) {
                ad.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(selectedAlias != null) {
                            closeUI();
                        } else {
                            finish();
                        }
                    } });
            }
            ad.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel, clear the selection.
                    selectedAlias = null;
                    // With selectedAlias cleared first, closeUI skips the binding and just
                    // finishes with the cancelled result.
                    closeUI();
                } });
            ad.show();
        }
    }

    /**
     * Simply close the activity UI and finish the execution.
     */
    public void closeUI() {
        if(selectedAlias != null) {
            if(currentAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                LogHelper.d(TAG, "AppWidgetID installation: " + currentAppWidgetId);
                try {
                    AndroidS3Conf conf = new AndroidS3Conf();

                    SharedPreferences prefs = getSharedPreferences("landanix", 0);
                    // The chosen alias is loaded first so the widget id is set on its
                    // configuration before saving.
                    conf.load(prefs, selectedAlias);
                    // Stored as decimal text, the form SyncMediumAppWidgetProvider searches by in
                    // getAliasesByWidgetId and parses back with getLong.
                    conf.setWidgetid(String.valueOf(currentAppWidgetId));
                    conf.save(prefs);

                    int[] appid = new int[1];
                    appid[0] = currentAppWidgetId;

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SyncSettingsActivity.this);
                    // Draws the widget right away from the new binding, as a configuration
                    // activity is responsible for the first update of its widget.
                    SyncMediumAppWidgetProvider.updateUI(SyncSettingsActivity.this, appWidgetManager, appid);

                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentAppWidgetId);
                    // The host keeps the widget only if the OK result carries the same widget id.
                    setResult(RESULT_OK, resultValue);
                    LogHelper.d(TAG, "AppWidgetID installed: " + currentAppWidgetId);
                }
                catch (Exception error) {
                    LogHelper.d(TAG, "AppWidgetID installation error: " + currentAppWidgetId, error);
                    displayError(getString(R.string.sync_widget_create_error_label), error.getMessage());
                    // On failure the result goes back to cancelled, so the host discards the
                    // widget.
                    setResult(RESULT_CANCELED);
                }
            }
        }
        // Reached on every path, including cancel, no selection, an invalid id and a failed
        // binding.
        finish();
    }

    private void displayError(String label, String message) {
        AlertDialog.Builder ad  = new AlertDialog.Builder(SyncSettingsActivity.this);
        ad.setIcon(R.drawable.alert32);
        ad.setTitle(label);
        // A null message leaves the dialog with just its title; the close button only dismisses
        // it.
        if(message != null) {
            ad.setMessage(message);
        }
        ad.setPositiveButton(R.string.sync_process_review_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            } });
        ad.show();
    }
}
