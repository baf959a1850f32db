/*
 * Drives a home-screen sync widget whose instances are each bound to a sync alias: the binding is
 * the widget id stored as text in that alias's configuration in the "landanix" shared preferences.
 * Platform update requests go through updateUI with an id array, which looks up the first alias
 * bound to each id and fills a SyncWidgetData from its settings. Sync status broadcasts list
 * affected aliases in a "reports" extra, and each alias bound to a positive widget id is redrawn
 * with a status taken from the broadcast action. Both paths end in updateMediumWidget, which maps
 * the data onto RemoteViews and click intents. Deletion and disabling clear the stored widget id
 * of the affected aliases.
 */
package landanix.core.bnd.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.StringTokenizer;

import landanix.core.bnd.R;
import landanix.core.bnd.SettingsActivity;
import landanix.core.bnd.SyncService;
import landanix.core.bnd.SyncServiceBroadcastReceiver;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Sync Medium-size App Widget
 *
 * @see AppWidgetProvider
 */
public class SyncMediumAppWidgetProvider extends AppWidgetProvider {
    private static final String  TAG                    = SyncMediumAppWidgetProvider.class.getName();

    public static final String APPWIDGETID = SyncMediumAppWidgetProvider.class.getName() + ".APPWIDGETID";
    public static final String APPWIDGETIDS = SyncMediumAppWidgetProvider.class.getName() + ".APPWIDGETIDS";

    public SyncMediumAppWidgetProvider() {
        super();

    }

    /**
     * Called to update the App Widgets; refreshes the UI of each given widget.
     *
     * @param context
     *            The Context in which this receiver is running.
     * @param appWidgetManager
     *            A {@link AppWidgetManager} object you can call {@link AppWidgetManager#updateAppWidget} on.
     * @param appWidgetIds
     *            The appWidgetIds for which an update is needed. Note that this may be all of the App Widget instances for this
     *            provider, or just a subset of them.
     * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        LogHelper.d(TAG, "onUpdate: " + dumpIdentifiers(appWidgetIds));
        // This is the same static entry point SyncSettingsActivity calls after binding an alias,
        // so both paths render a widget the same way.
        updateUI(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Called in response to the ACTION_APPWIDGET_DELETED broadcast when one or more AppWidget instances have been deleted. Unbinds
     * the aliases bound to the deleted widgets.
     *
     * @param context
     *            The Context in which this receiver is running.
     * @param appWidgetIds
     *            The appWidgetIds that have been deleted from their host.
     * @see android.appwidget.AppWidgetProvider#onDeleted(android.content.Context, int[])
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        LogHelper.d(TAG, "onDeleted: " + dumpIdentifiers(appWidgetIds));
        super.onDeleted(context, appWidgetIds);

        if(appWidgetIds != null && appWidgetIds.length > 0) {
            for(int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];

                AndroidS3Conf s3conf = new AndroidS3Conf();
                SharedPreferences prefs = context.getSharedPreferences("landanix", 0);
                // Reverse lookup from widget id to aliases; the id is compared in its decimal text
                // form, and every alias returned is unbound by the loop.
                List<String> aliases = s3conf.getAliasesByWidgetId(prefs, String.valueOf(appWidgetId));
                String aliasesDump = "";
                if(aliases != null && aliases.size() > 0) {
                    String aliasesAdd = "";
                    for(String alias : aliases) {
                        // The shared s3conf is reloaded for each alias before the widget id is
                        // changed and saved, so each save applies to the alias just loaded.
                        s3conf.load(prefs, alias);
                        // After this, getWidgetid yields "", which getLong turns into -1, so
                        // onReceive no longer redraws any widget for this alias.
                        s3conf.setWidgetid("");
                        s3conf.save(prefs);
                        aliasesAdd += alias + ",";
                    }

                    // Drops the trailing comma for the log, e.g. aliases a and b build "a,b,"
                    // which becomes " (a,b)".
                    if(aliasesAdd.endsWith(",")) {
                        aliasesAdd = aliasesAdd.substring(0, aliasesAdd.length() - 1);
                        aliasesDump = " (" + aliasesAdd + ")";
                    }
                    else {
                        aliasesDump = aliasesAdd;
                    }
                }
                LogHelper.d(TAG, "Deleted widget with id: " + appWidgetId + " " + aliasesDump);
            }
        }
    }

    /**
     * Called in response to the ACTION_APPWIDGET_DISABLED broadcast, which is sent when the last widget instance is removed. Resets
     * the widget binding of all aliases.
     *
     * @param context
     *            The Context in which this receiver is running.
     * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
     */
    @Override
    public void onDisabled(Context context) {
        LogHelper.d(TAG, "onDisabled");
        super.onDisabled(context);

        // Unlike onDeleted, this clears the binding of every alias getAliases returns rather than
        // searching by id, since the platform calls onDisabled only after the last instance of
        // this provider is gone.
        AndroidS3Conf s3conf = new AndroidS3Conf();
        SharedPreferences prefs = context.getSharedPreferences("landanix", 0);
        List<String> aliases = s3conf.getAliases();
        String aliasesDump = "";
        if(aliases != null && aliases.size() > 0) {
            String aliasesAdd = "";
            for(String alias : aliases) {
                s3conf.load(prefs, alias);
                s3conf.setWidgetid("");
                s3conf.save(prefs);
                aliasesAdd += alias + ",";
            }

            if(aliasesAdd.endsWith(",")) {
                aliasesAdd = aliasesAdd.substring(0, aliasesAdd.length() - 1);
                aliasesDump = " (" + aliasesAdd + ")";
            }
            else {
                aliasesDump = aliasesAdd;
            }
        }
        LogHelper.d(TAG, "Reset widget for: " + aliasesDump);
    }

    /**
     * Called in response to the ACTION_APPWIDGET_ENABLED broadcast when the a AppWidget for this provider is instantiated.
     *
     * @param context
     *            The Context in which this receiver is running.
     * @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
     */
    @Override
    public void onEnabled(Context context) {
        LogHelper.d(TAG, "onEnabled");
        super.onEnabled(context);
    }

    /**
     * Handles widget deletion and the sync status broadcasts.
     *
     * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled before the checks below run.
        super.onReceive(context, intent);

        String action = intent.getAction();
        LogHelper.d(TAG, "onReceive: " + action + " Extra AppWidgetId: " + dumpExtraAppWdigetId(intent));
        // Extracts the single id a deletion broadcast carries and runs the same unbinding as
        // onDeleted; an intent without that extra yields INVALID_APPWIDGET_ID and is ignored.
        if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        }

        // The configuration action redraws widgets without setting a status, so they keep
        // STATUS_UNKNOWN, the SyncWidgetData default, and show blank status text.
        if(SyncService.SYNCACTION_STARTED.equals(action) || 
                SyncService.SYNCACTION_STOPPED.equals(action) || 
                    SyncService.SYNCACTION_FAILED.equals(action) || 
                        SyncService.SYNCACTION_CONFIGURATION.equals(action)) {
            // The extra holds alias names separated by commas, e.g. "home,work"; StringTokenizer
            // skips empty tokens, so "home,,work" still gives two aliases, and a missing or empty
            // extra redraws nothing.
            String reports = intent.getStringExtra("reports");
            if(reports != null && reports.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("landanix", 0);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                StringTokenizer sTok = new StringTokenizer(reports, ",");
                while(sTok.hasMoreTokens()) {
                    String alias = sTok.nextToken();

                    AndroidS3Conf s3conf = new AndroidS3Conf();
                    s3conf.load(prefs, alias);

                    // The widget id is stored as text; getLong returns -1 for null, empty or
                    // non-numeric text, so only aliases bound to a positive id are redrawn.
                    // Narrowing to int is exact for ids written by SyncSettingsActivity, which
                    // stores them from an int.
                    int appWidgetId = (int) getLong(s3conf.getWidgetid());
                    if(appWidgetId > 0) {
                        SyncWidgetData swData = new SyncWidgetData();
                        swData.setWidgetId(appWidgetId);
                        swData.setAlias(s3conf.getCurrentAlias());
                        swData.setExtId(s3conf.getExtid());

                        // Read the same way as the id; a missing or malformed date becomes -1,
                        // which updateMediumWidget shows as blank date text.
                        swData.setLastUpdate(getLong(s3conf.getSyncLastDate()));
                        swData.setLocalFolder(s3conf.getSyncLocalDirectory());
                        swData.setRemoteFolder(s3conf.getSyncRemoteDirectory());
                        swData.setResourceDir(s3conf.getResourceDirectory());

                        // Maps the broadcast action onto the widget status; only these three
                        // actions set one.
                        if(SyncService.SYNCACTION_STARTED.equals(action)) {
                            swData.setLastStatus(SyncWidgetData.STATUS_INPROGRESS);
                        }
                        else if(SyncService.SYNCACTION_STOPPED.equals(action)) {
                            swData.setLastStatus(SyncWidgetData.STATUS_COMPLETED);
                        }
                        else if(SyncService.SYNCACTION_FAILED.equals(action)) {
                            swData.setLastStatus(SyncWidgetData.STATUS_FAILED);
                        }

                        updateUI(context, appWidgetManager, swData);
                    }
                }
            }
        }
    }

    /**
     * Update UIs of the specified widgets.
     *
     * @param context
     *            The Context in which this receiver is running.
     * @param appWidgetManager
     *            A {@link AppWidgetManager} object you can call {@link AppWidgetManager#updateAppWidget} on.
     * @param appWidgetIds
     *            The appWidgetIds for which an update is needed. Note that this may be all of the App Widget instances for this
     *            provider, or just a subset of them.
     * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
     */
    synchronized static void updateUI(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Both updateUI overloads are static synchronized and so share the class lock, which keeps
        // renders from platform updates, status broadcasts and the configuration activity from
        // interleaving; a null manager or id array renders nothing.
        if(appWidgetManager != null && appWidgetIds != null) {
            for(int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];
                AndroidS3Conf s3conf = new AndroidS3Conf();
                SyncWidgetData swc = new SyncWidgetData();
                swc.setWidgetId(appWidgetId);
                SharedPreferences prefs = context.getSharedPreferences("landanix", 0);
                // Only the first bound alias feeds the widget; an id with no bound alias is still
                // redrawn from a SyncWidgetData holding just the id, which yields a blank alias,
                // blank date and status, and the default icon.
                List<String> aliases = s3conf.getAliasesByWidgetId(prefs, String.valueOf(appWidgetId));
                if(aliases != null && aliases.size() > 0) {
                    s3conf.load(prefs, aliases.get(0));
                    swc.setLastUpdate(getLong(s3conf.getSyncLastDate()));
                    // This path reads only stored configuration, not a live sync event, so the
                    // status is unknown until the next status broadcast redraws the widget.
                    swc.setLastStatus(SyncWidgetData.STATUS_UNKNOWN);
                    swc.setAlias(s3conf.getCurrentAlias());
                    swc.setExtId(s3conf.getExtid());
                    swc.setLocalFolder(s3conf.getSyncLocalDirectory());
                    swc.setRemoteFolder(s3conf.getSyncRemoteDirectory());
                    swc.setResourceDir(s3conf.getResourceDirectory());
                }
                updateUI(context, appWidgetManager, swc);
            }
        }
    }

    /**
     * Update UI of the specified widget.
     *
     * @param context
     *            The Context in which this receiver is running.
     * @param appWidgetManager
     *            A {@link AppWidgetManager} object you can call {@link AppWidgetManager#updateAppWidget} on.
     * @param swData
     *            The data of the widget to update.
     * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
     */
    synchronized static void updateUI(Context context, AppWidgetManager appWidgetManager, SyncWidgetData swData) {
        // A null swData is skipped, but appWidgetManager is not checked here, so callers must pass
        // a non-null one.
        if(swData != null) {
            RemoteViews updateViews = updateMediumWidget(context, swData);
            // updateAppWidget replaces the widget's whole view set, which is why
            // updateMediumWidget rebuilds every text, image and click target each time instead of
            // patching.
            appWidgetManager.updateAppWidget(swData.getWidgetId(), updateViews);

            LogHelper.d(TAG, "Updating widget with id: " + swData.getWidgetId() + "(" + swData.getAlias() + ")");
        }
    }

    /**
     * Update UI of the specified widget.
     *
     * @param context
     *            The Context in which this receiver is running.
     * @param swData
     *            The data to map in GUI components of the medium widget.
     * @return The views of the widget, or null if no data is given.
     * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
     */
    private static RemoteViews updateMediumWidget(Context context, SyncWidgetData swData) {
        RemoteViews views = null;

        if(swData != null) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_sync_medium);

            String alias = swData.getAlias();
            // The sync button gets a click action only when an alias is set: with both folders
            // configured it broadcasts a sync request, otherwise it opens settings to configure
            // sync for that alias.
            if(alias != null && alias.length() > 0) {
                String localFolder = swData.getLocalFolder();
                String remoteFolder = swData.getRemoteFolder();
                if(localFolder != null && localFolder.length() > 0
                        && remoteFolder != null && remoteFolder.length() > 0) {
                    Intent commandIntent = new Intent();
                    // The time-stamped action makes each intent distinct under
                    // Intent.filterEquals, which ignores extras; since every widget uses request
                    // code 0 here, an identical action would let FLAG_UPDATE_CURRENT overwrite
                    // another widget's pending extras.
                    commandIntent.setAction("syncwidget-" + System.currentTimeMillis());
                    commandIntent.putExtra("s3_url", "alias://" + alias);
                    commandIntent.putExtra("syncnotificationreport", "true");
                    commandIntent.setClass(context, SyncServiceBroadcastReceiver.class);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, commandIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    views.setOnClickPendingIntent(R.id.widget_sync_medium_button_id, pendingIntent);
                }
                else {
                    Intent configIntent = new Intent(context, SettingsActivity.class);
                    configIntent.setAction("syncwidget-" + System.currentTimeMillis());
                    configIntent.putExtra("action_id", SettingsActivity.ACTION_CONFIGURE_SYNC);
                    configIntent.putExtra("close_after_action_id", "true");
                    if(alias != null && alias.length() > 0) {
                        configIntent.putExtra("s3_url", "alias://" + alias);
                    }
                    PendingIntent configurePendingIntent = PendingIntent
                        .getActivity(context, swData.getWidgetId(), configIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    views.setOnClickPendingIntent(R.id.widget_sync_medium_button_id, configurePendingIntent);
                }
            }

            // Create an Intent to browse the local folder
            Intent configIntent = new Intent(context, SettingsActivity.class);
            // The configure icon always opens local-folder browsing, even with no alias, in which
            // case no s3_url extra is added.
            configIntent.setAction("syncwidget-browse-" + System.currentTimeMillis());
            configIntent.putExtra("action_id", SettingsActivity.ACTION_BROWSE_LOCAL);
            configIntent.putExtra("close_after_action_id", "true");
            if(alias != null && alias.length() > 0) {
                configIntent.putExtra("s3_url", "alias://" + alias);
            }
            PendingIntent configurePendingIntent = PendingIntent
                .getActivity(context, swData.getWidgetId(), configIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_sync_medium_configure_id, configurePendingIntent);

            // Update the status of the interface.
            String aliasName = alias == null ? "" : alias;

            views.setTextViewText(R.id.widget_sync_medium_alias_id, aliasName);

            String lastDateFormat = null;

            long lastUpdate = swData.getLastUpdate();
            // Dates are epoch milliseconds formatted as short date and short time in the default
            // locale, joined by ", "; any value of 0 or below, including getLong's -1, shows a run
            // of spaces instead.
            if(lastUpdate > 0) {
                DateFormat dFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                DateFormat tFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                lastDateFormat = dFormat.format(lastUpdate) + ", " + tFormat.format(lastUpdate);
            }
            else {
                lastDateFormat = "                              ";
            }
            // The formatted date is passed as argument 0 to MessageFormat over the localized
            // sync_widget_lastdate template.
            views.setTextViewText(R.id.widget_sync_medium_lastdate_id, MessageFormat.format(context
                .getString(R.string.sync_widget_lastdate), lastDateFormat));

            // Sets the idle button image on every render so a widget leaves the in-progress image
            // as soon as any other status arrives; only STATUS_INPROGRESS replaces it below.
            views.setImageViewResource(R.id.widget_sync_medium_button_id, R.drawable.syncbutton);

            String lastStatus = null;
            if(swData.getLastStatus() == SyncWidgetData.STATUS_INPROGRESS) {
                lastStatus = context.getString(R.string.sync_widget_status_inprogress);
                views.setImageViewResource(R.id.widget_sync_medium_button_id, R.drawable.syncbutton_inprogress);
            }
            else if(swData.getLastStatus() == SyncWidgetData.STATUS_COMPLETED) {
                lastStatus = context.getString(R.string.sync_widget_status_completed);
            }
            else if(swData.getLastStatus() == SyncWidgetData.STATUS_FAILED) {
                lastStatus = context.getString(R.string.sync_widget_status_failed);
            }

            // STATUS_UNKNOWN, or a status whose localized string is empty, falls through to
            // spaces.
            if(lastStatus == null || lastStatus.length() == 0) {
                lastStatus = "                       ";
            }

            views.setTextViewText(R.id.widget_sync_medium_laststatus_id, MessageFormat.format(context
                .getString(R.string.sync_widget_laststatus), lastStatus));

            // Retrieve the icon from a particular resource dir.
            String extid = swData.getExtId();
            // A custom icon is tried only when an ext id is present; every failure below,
            // including a missing resource dir, a missing or undecodable file, or an exception,
            // falls back to widgeticon32.
            if(extid != null && extid.length() > 0) {
                try {
                    String resourcesDir = swData.getResourceDir();
                    String cacheDirPath = context.getCacheDir().getAbsolutePath();

                    if(cacheDirPath != null && resourcesDir != null && resourcesDir.length() > 0) {
                        // Builds <cache dir>/private<resourceDir>/Android/icon32.png, e.g.
                        // resourceDir "/res" under cache dir "/c" gives
                        // "/c/private/res/Android/icon32.png".
                        String remoteAndroidFolder = resourcesDir + "/Android";
                        String localAndroidFolder = cacheDirPath + "/private" + remoteAndroidFolder;
                        String pathToIcon = localAndroidFolder + "/icon32.png";
                        File iconFile = new File(pathToIcon);
                        if(iconFile.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                            if(bitmap != null) {
                                views.setImageViewBitmap(R.id.widget_sync_medium_configure_id, bitmap);
                            }
                            else {
                                views.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);
                            }
                        }
                        else {
                            views.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);
                        }
                    }
                    else {
                        views.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);
                    }
                }
                catch(Exception error) {
                    LogHelper.d(TAG, error.getMessage(), error);
                    views.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);
                }
            }
            else {
                views.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);
            }
        }

        // Null only when swData is null.
        return views;
    }

    /**
     * Parses decimal text into a long, with -1 for null, empty or malformed input, e.g. "42" gives
     * 42 while "" or "abc" gives -1; callers treat values of 0 or below as absent.
     */
    private static long getLong(String value) {
        long result = -1;

        if(value != null) {
            try {
                result = Long.parseLong(value);
            }
            catch(NumberFormatException error) {
                // ignore;
            }
        }

        return result;
    }

    /**
     * Formats ids for logging, e.g. {3, 7} gives "[3 7]" and an empty array "[]"; a null array
     * gives null, which the concatenating caller logs as "null".
     */
    private String dumpIdentifiers(int[] appWidgetIds) {
        String msg = null;

        if(appWidgetIds != null) {
            msg = "[";

            for(int i = 0; i < appWidgetIds.length; i++) {
                msg += String.valueOf(appWidgetIds[i]) + " ";
            }

            if(msg.endsWith(" ")) {
                msg = msg.substring(0, msg.length() - 1);
            }
            msg += "]";
        }

        return msg;
    }

    private String dumpExtraAppWdigetId(Intent intent) {
        // Reports the single-id extra, or INVALID_APPWIDGET_ID when the intent lacks it.
        return String.valueOf(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID));
    }
}
