/*
 * Synchronizes a local folder with a remote S3 folder inside a wakeful background service, either
 * for one alias named in the intent or for a list of aliases. processWakefulWork reads the intent
 * flags and picks the aliases. For each alias, initSync loads that alias's saved settings, checks
 * folders, network, power and schedule, then builds filters and passes them to startSync.
 * startSync authenticates, builds a DiffReport, can wait for a controller decision, and calls
 * processSync to mirror and transfer files. Results reach SyncListeners as SyncEvents and the
 * home-screen widget as broadcasts. One ReportSyncStatusTracker per run records per-item status in
 * whichever report is current.
 */
package landanix.core.bnd;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.core.IWakefulService;
import landanix.core.bnd.client.core.TransferController;
import landanix.core.bnd.client.core.TransferListenerAdapter;
import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.TFileSystemEvent;
import landanix.core.bnd.client.filechooser.TFileSystemListener;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
import landanix.core.bnd.client.s3.S3UploadTransfer;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.AuthStatus;
import landanix.core.bnd.client.sync.DiffReport;
import landanix.core.bnd.client.sync.ExcludeFilter;
import landanix.core.bnd.client.sync.MirrorStatus;
import landanix.core.bnd.client.sync.Sync;
import landanix.core.bnd.client.sync.SyncImpl;
import landanix.core.bnd.client.sync.SyncStatus;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.widget.SyncMediumAppWidgetProvider;

/**
 * Sync-specific layer over the S3 transfer delegate. It keeps per-run state in instance fields, so
 * one run must finish before the next one starts.
 */
public class SyncServiceDelegate extends S3TransferServiceDelegate {



	/**
	 * Intent extra key. The value "true", in any letter case, makes processWakefulWork sync every
	 * alias from getAliases and copies the flag into syncOptions.
	 */
	public static final String SYNCALL = "syncall";

	/**
	 * Intent extra key. "true" selects only the scheduled aliases, turns off the start
	 * notification in onStartCommand, and makes initSync apply the time-slot check.
	 */
	public static final String SYNCSCHEDULE = "syncschedule";

	/**
	 * Intent extra key. "true" sets syncForced, which skips only the power-connected check in
	 * initSync. The Wi-Fi check still applies.
	 */
	public static final String SYNCFORCED = "syncforced";
	

	/**
	 * Intent extra key. "true" sends the report notification to SyncReportActivity. For a
	 * single-alias run it also keeps that run's reports so showNotification can attach them.
	 */
	public static final String SYNCNOTIFICATIONREPORT = "syncnotificationreport";


	private static final String TAG = SyncServiceDelegate.class.getName().toString();

	/**
	 * Copy-on-write, so a listener can add or remove itself during notifyListeners. Each iteration
	 * sees a snapshot of the list.
	 */
	private List<SyncListener> listeners = new CopyOnWriteArrayList<SyncListener>();


	/**
	 * Set only when a scheduled alias actually starts before any report has been collected.
	 * onDestroy then posts the stop notification.
	 */
	private boolean destroyNotification = false;

	/**
	 * The raw SYNCNOTIFICATIONREPORT text, which may be null. It is compared with "true" each time
	 * it is used.
	 */
	private String forceNotificationReport = null;

	/**
	 * The intent of the current run, kept so initSync can build each alias's remote file system
	 * from it.
	 */
	private Intent serviceIntent = null;

	/**
	 * Reports collected during the run. It is null until the multi-alias loop starts or a forced
	 * single-alias report is kept. showNotification builds the report form only when this list is
	 * non-empty.
	 */
	private List<DiffReport> reports = null;


	private boolean syncSchedule = false;

	/**
	 * Options attached to every SyncEvent. It is created only when a report template is configured
	 * or SYNCALL is "true", so listeners can receive null.
	 */
	private HashMap<Object, Object> syncOptions = null;


	/**
	 * Replaced at the start of each run, registered on the local file system, and reused for each
	 * alias's remote file system and transfer controllers.
	 */
	private ReportSyncStatusTracker tracker = null; 


	public SyncServiceDelegate(IWakefulService parent) {
		super(parent);
	}

	/**
	 * Replaces the inherited notification label, start text and stop text with sync-specific
	 * strings.
	 */
	public void onCreate() {
		super.onCreate();
		this.notificationServiceResId = R.string.sync_service_label;
		this.notificationStartResId = R.string.sync_service_started;
		this.notificationDestroyResId = R.string.sync_service_stopped;
	}

	/**
	 * The notifier fields are set before delegating, so they are already in place when the parent
	 * handles the start.
	 */
	public void onStartCommand(Intent intent, int flags, int startId) {
		String syncscheduletext = intent.getStringExtra(SYNCSCHEDULE);
		if (syncscheduletext != null && syncscheduletext.equalsIgnoreCase("true")) {
			this.notifierActivity = SyncReportActivity.class;
			// Scheduled runs post no start notification here. initSync posts one only when a
			// scheduled alias is actually due.
			this.notificationEnabled = false;
		}
		String syncnotificationreporttext = intent.getStringExtra(SYNCNOTIFICATIONREPORT);
		this.forceNotificationReport = syncnotificationreporttext;
		if (syncnotificationreporttext != null && syncnotificationreporttext.equalsIgnoreCase("true")) {
			this.notifierActivity = SyncReportActivity.class;
		}

		super.onStartCommand(intent, flags, startId);
	}

	/**
	 * destroyNotification is only true after a scheduled alias started, so manual runs post no
	 * extra stop notification here.
	 */
	public void onDestroy() {
		if (this.destroyNotification) {
			showNotification(this.notificationDestroyResId, true);
		}
		super.onDestroy();
	}


	/**
	 * Null and duplicate listeners are ignored. Equality follows the listener's equals method.
	 */
	public void addListener(SyncListener listener) {
		if (listener != null && !this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(SyncListener listener) {
		if (listener != null && this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}



	/**
	 * Synchronized on the delegate, the same monitor as startSync and processSync. Reentrant
	 * locking lets those methods call this one while they hold the monitor. An exception from a
	 * listener reaches the caller and skips the remaining listeners.
	 */
	private synchronized void notifyListeners(SyncEvent event) {
		Iterator<SyncListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			SyncListener listener = it.next();
			listener.syncOperation(event);
		}
	}



	/**
	 * Runs one complete service pass. The finally block always calls closeSyncService, which sends
	 * SYNC_DESTROY and stops the service, even when setup throws.
	 */
	@Override
	public void processWakefulWork(Intent intent) {
		String alias = null;
		List<String> aliases = null;
		String aliasinintent = null;
		try {
			LogHelper.i(TAG, "processWakefulWork started on (" + this + ")");

			// Kept for the getRemoteFS call in initSync.
			this.serviceIntent = intent;
			super.loadSettings(intent);
			// A positive preventSleep is handed to the parent to hold a wake lock for the run.
			// Zero or a negative value takes no lock.
			if (this.preventSleep > 0) {
				this.parent.acquireStaticLock(this.parentService, this.preventSleep);
			}

			this.localFS = getLocalFS(intent);


			// A new tracker for each run, so events never touch an older run's report. Registering
			// it on the local file system lets local mkdir and delete events update the current
			// report.
			this.tracker = new ReportSyncStatusTracker();
			this.localFS.addListener(this.tracker);

			// These fields would otherwise keep the previous run's values, because the same
			// delegate can serve several runs.
			this.syncSchedule = false;
			this.syncForced = false;
			this.destroyNotification = false;
			this.reports = null;


			// A non-empty report template reaches listeners under the key "s3.sync.report".
			String syncreporthtmlsource = s3Conf.getSyncReport();
			if (syncreporthtmlsource != null && syncreporthtmlsource.length() > 0) {
				this.syncOptions = new HashMap<Object, Object>();
				this.syncOptions.put("s3.sync.report", syncreporthtmlsource);
			}

			String syncalltext = intent.getStringExtra(SYNCALL);
			String syncscheduletext = intent.getStringExtra(SYNCSCHEDULE);
			String syncforcedtext = intent.getStringExtra(SYNCFORCED);
			aliasinintent = intent.getStringExtra("s3_url");

			// Check flags
			if (syncalltext != null && syncalltext.equalsIgnoreCase("true")) {
				// get all aliases for sync
				aliases = this.s3Conf.getAliases();
				if (this.syncOptions == null) {
					this.syncOptions = new HashMap<Object, Object>();
				}
				this.syncOptions.put(SYNCALL, syncalltext);
			}

			// get aliases scheduled for sync
			if (syncscheduletext != null && syncscheduletext.equalsIgnoreCase("true")) {
				this.syncSchedule = true;
				// This runs after the SYNCALL branch, so when both flags are "true" the scheduled
				// list replaces the full list. The SYNCALL option stays in syncOptions.
				aliases = this.s3Conf.getScheduledAliases(parentService.getSharedPreferences("landanix", Context.MODE_PRIVATE), parentService, false);
			}

			if (syncforcedtext != null && syncforcedtext.equalsIgnoreCase("true")) {
				this.syncForced = true;
			}

			if (aliasinintent != null && aliasinintent.startsWith("alias://")) {
				aliasinintent = aliasinintent.substring("alias://".length(), aliasinintent.length());
				alias = aliasinintent;
			}

			// -------- this is for multiple sync operations:

			if (aliases != null) {
				// An empty list runs no alias and sends no SYNC_ALL_COMPLETED. completeSync with
				// true saves nothing.
				if (aliases.size() > 0) {
					ListIterator<String> it = aliases.listIterator();
					// Starting with an empty list lets initSync post the start notification only
					// while no report has been collected yet.
					this.reports = new ArrayList<DiffReport>();
					while (it.hasNext()) {
						String currentalias = null;
						try {
							currentalias = it.next();
							// notify sync started for the alias
							if (!this.syncSchedule) {
								// Scheduled runs skip this broadcast. initSync sends STARTED
								// itself only for aliases that are due.
								internalNotification(this.parentService, SyncService.SYNCACTION_STARTED, null, currentalias);
							}

							// Stays FAILED unless a report comes back with no last failure.
							String notificationresult = SyncService.SYNCACTION_FAILED;

							DiffReport report = initSync(currentalias, this.syncSchedule);
							if (report != null) {
								this.reports.add(report);
								// Each broadcast carries only this alias's report, while
								// this.reports collects every alias's report.
								List<DiffReport> reports = new ArrayList<DiffReport>();
								reports.add(report);
								if (report.getLastFailure() == null) {
									notificationresult = SyncService.SYNCACTION_STOPPED;
								}
								internalNotification(this.parentService, notificationresult, reports, currentalias);

								// check for cancellation on this sync. Completely exit if needed.
								if (report.isCancelled()) {
									// A cancelled alias ends the loop, so the remaining aliases
									// are not synced. SYNC_ALL_COMPLETED is still sent with the
									// reports gathered so far.
									break;
								}
							} else {
								// notify sync failed for the alias
								if (!this.syncSchedule) {							
									// A null report means the alias was skipped or a precondition
									// failed. In scheduled mode nothing is broadcast, so an alias
									// that is not yet due does not show as failed.
									internalNotification(this.parentService, notificationresult, null, currentalias);
								}
							}
						} catch (Exception ex) {
							// A failure in one alias is logged, shown and broadcast, and then the
							// loop continues with the next alias.
							LogHelper.e(TAG, ex.getMessage(), ex);
							notifyListeners(new SyncEvent(SyncEvent.SYNC_TOAST, ex.toString(), Toast.LENGTH_LONG));
							showNotification(R.string.local_service_failed, currentalias + ": " + ex.getMessage(), false);
							// notify sync failed for the alias
							internalNotification(this.parentService, SyncService.SYNCACTION_FAILED, null, currentalias);
						}
					}
					// Sent once after the loop, including after a cancellation break.
					notifyListeners(new SyncEvent(SyncEvent.SYNC_ALL_COMPLETED, this.reports, this.serviceController, this.syncOptions));
				} else {
					// Nothing to sync. The exception flag means no sync time is recorded.
					completeSync(null, true);
				}
			} else {
				// The single-alias path sends STARTED even when alias is null.
				try {
					// -------- this is for individual alias sync operation:
					// notify sync started for the alias
					internalNotification(this.parentService, SyncService.SYNCACTION_STARTED, null, alias);

					String currentalias = alias;
					String notificationresult = SyncService.SYNCACTION_FAILED;
					DiffReport report = initSync(currentalias, this.syncSchedule);
					List<DiffReport> reports = new ArrayList<DiffReport>();
					if (report != null) {
						reports.add(report);
						if (report.getLastFailure() == null) {
							notificationresult = SyncService.SYNCACTION_STOPPED;
						}
					}
					// Always sent. The list is empty when initSync returned null.
					notifyListeners(new SyncEvent(SyncEvent.SYNC_SINGLE_COMPLETED, reports, this.serviceController, this.syncOptions));
					// Only a forced report keeps the reports, because showNotification uses them
					// only when this.reports is non-empty.
					if (this.forceNotificationReport != null && this.forceNotificationReport.equalsIgnoreCase("true")) {
						this.reports = reports;
					}
					internalNotification(this.parentService, notificationresult, reports, currentalias);
				} catch (Exception ex) {
					LogHelper.e(TAG, ex.getMessage(), ex);
					notifyListeners(new SyncEvent(SyncEvent.SYNC_TOAST, ex.toString(), Toast.LENGTH_LONG));
					showNotification(R.string.local_service_failed, alias + ": " + ex.getMessage(), false);
					// notify sync failed for the alias
					internalNotification(this.parentService, SyncService.SYNCACTION_FAILED, null, alias);
				}
			}} finally {
		// release and reset things.
		closeSyncService();

	}
	// Reached only when nothing escaped the try block. An exception from setup skips this log line
	// after closeSyncService has run.
	LogHelper.i(TAG, "processWakefulWork completed on (" + this + ")");
}


/**
 * Returns a report when a sync ran or authentication produced a failure report. Otherwise it
 * returns null. The null cases are no alias, unset folders, a missing local folder, a failed Wi-Fi
 * or power check, an empty, "none" or invalid schedule, or a slot that is not yet due. Each null
 * case except a missing alias calls completeSync with true, so the last sync date stays unchanged
 * and a scheduled alias stays due.
 */
private DiffReport initSync(String currentalias, boolean syncscheduled) throws Exception {
	AndroidS3Conf syncS3Conf = new AndroidS3Conf();

	if (currentalias != null && currentalias.length() > 0) {
		// A fresh AndroidS3Conf holds this alias's settings, separate from the run-wide s3Conf.
		syncS3Conf.load(this.parentService.getSharedPreferences("landanix", Context.MODE_PRIVATE), currentalias);

		String localfoldername = syncS3Conf.getSyncLocalDirectory();
		String remotefoldername = syncS3Conf.getSyncRemoteDirectory();
		// Both folders must be non-empty. Otherwise the alias counts as having no sync configured.
		if (localfoldername != null && localfoldername.length() > 0 && remotefoldername != null && remotefoldername.length() > 0) {

			LogHelper.i(TAG, "Init sync for " + syncS3Conf.getCurrentAlias() + " (" + syncS3Conf.getSyncType() + ")" + (syncscheduled ? " [scheduler]" : ""));
			// The cast assumes the absolute local path converts to a LocalTFile.
			LocalTFile localfolder = (LocalTFile)LocalTFileSystem.convertAbsolutePathToTFile(localfoldername, this.parentService, null, null);
			if (localfolder.exists()) {
				// The remote folder is described by its path only, with -1 for size and time.
				S3RemoteTFile remotefolder = new S3RemoteTFile(remotefoldername, remotefoldername, -1L, -1L, TFile.FOLDER);


				String syncnetworkoverall = syncS3Conf.getSyncNetworkOverall();
				String syncpoweroverall = syncS3Conf.getSyncPowerOverall();

				// The Wi-Fi requirement applies even when the run is forced.
				if ("wifi".equals(syncnetworkoverall) && !Conf.isWifiDataConnectionAvailable(this.parentService)) {
					LogHelper.e(TAG, "Init sync failed for " + syncS3Conf.getCurrentAlias() + " (" + syncS3Conf.getSyncType() + ") " + syncnetworkoverall + " network not available");
					notifyListeners(new SyncEvent(SyncEvent.SYNC_TOAST, this.parentService.getString(R.string.sync_settings_wifi_error), Toast.LENGTH_LONG));
					completeSync(syncS3Conf, true);
					return null;
				}

				if (!this.syncForced) {
					if ("powerconnected".equals(syncpoweroverall) && !Conf.isPowerConnected(this.parentService)) {
						LogHelper.e(TAG, "Init sync failed for " + syncS3Conf.getCurrentAlias() + " (" + syncS3Conf.getSyncType() + ") " + syncpoweroverall + " power not connected");
						notifyListeners(new SyncEvent(SyncEvent.SYNC_TOAST, this.parentService.getString(R.string.sync_settings_charging_error), Toast.LENGTH_LONG));
						completeSync(syncS3Conf, true);
						return null;
					}
				}

				if (syncscheduled) {
					String syncscheduleoverall = syncS3Conf.getSyncScheduleOverall();
					// An empty value or "none" means no schedule. Any other value is read as a
					// number of hours.
					if (syncscheduleoverall != null && syncscheduleoverall.length() > 0 && !syncscheduleoverall.equals("none")) {
						String lastsyncdatetext = syncS3Conf.getSyncLastDate();
						long lastsyncdatetime = this.getLong(lastsyncdatetext);
						// A negative last date is treated as 0, which is earlier than any slot, so
						// the alias counts as due.
						if (lastsyncdatetime < 0) {
							lastsyncdatetime = 0;
						}
						long schedulehours = this.getLong(syncscheduleoverall);
						// Zero or a negative number of hours is rejected without syncing.
						if (schedulehours <= 0) {
							// invalid schedule
							LogHelper.i(TAG, "Invalid sync schedule (" + syncscheduleoverall + ") for " + syncS3Conf.getCurrentAlias());
							completeSync(syncS3Conf, true);
							return null;
						} else {
							// Converts hours to milliseconds. For example, 6 hours becomes 6 * 60
							// * 60000 = 21,600,000 ms.
							long scheduletimems = schedulehours * 60 * 60000;
							long newsynctime = System.currentTimeMillis();
							boolean start = false;

							SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss Z", Locale.US);
							String timeoffset = syncS3Conf.getSyncScheduleOffsetOverall();
							long schedulehoursoffset = this.getLong(timeoffset);
							// A negative offset is treated as 0.
							if (schedulehoursoffset < 0) {
								schedulehoursoffset = 0;
							}

							if (schedulehoursoffset >= 0) {
								long scheduletimemsoffset = schedulehoursoffset * 60 * 60000;
								// Rounds the current time down to a multiple of the interval since
								// the epoch, then adds the offset. Example: interval 6 h, offset 2
								// h, now 14:30 UTC. The remainder is 2 h 30 min, so now rounds
								// down to 12:00, and adding the offset gives a slot of 14:00.
								long closeststrategydate = newsynctime - (newsynctime % scheduletimems) + scheduletimemsoffset;

								// shift the slot by the local time zone and daylight saving offset
								Calendar calendar = Calendar.getInstance();
								long offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
								// Example continued: at UTC+1 with no daylight saving, 3,600,000
								// ms is subtracted, which moves the slot to 13:00 UTC.
								closeststrategydate = closeststrategydate - offset;

								LogHelper.i(TAG, "Sync#2 previous slot: " + df.format(closeststrategydate));

								// The slot must already have passed and the last sync must be
								// older than it. If the offset pushes the slot past the current
								// time, for example now 12:30 giving a slot of 14:00, this run
								// does not start.
								if (closeststrategydate < newsynctime && lastsyncdatetime < closeststrategydate) {
									start = true;
								}
							} else {
								long diff = newsynctime - lastsyncdatetime;
								LogHelper.i(TAG, "Sync#1 time elapsed: " + (diff / 1000) + " seconds");
								if (diff >= scheduletimems) {
									start = true;
								}
							}

							if (start) {
								LogHelper.i(TAG, "Trigger sync schedule (" + syncscheduleoverall + "h with offset " + schedulehoursoffset + "h) for " + syncS3Conf.getCurrentAlias() + ". Previous was on " + df.format(new Date(lastsyncdatetime)));
								// trigger notification
								if (this.reports != null && this.reports.size() == 0) {
									showNotification(this.notificationStartResId, false);
									this.destroyNotification = true;
								}
								internalNotification(this.parentService, SyncService.SYNCACTION_STARTED, null, currentalias);
								// The alias is due, so it gets a STARTED broadcast here because
								// the caller suppressed it.
								return initSync(localfolder, remotefolder, syncS3Conf);
							} else {
								LogHelper.i(TAG, "Skip sync schedule (" + syncscheduleoverall + "h with offset " + schedulehoursoffset + "h) for " + syncS3Conf.getCurrentAlias() + ". Previous was on " + df.format(new Date(lastsyncdatetime)));
								completeSync(syncS3Conf, true);
								return null;
							}
						}
					} else {
						LogHelper.i(TAG, "No sync schedule for " + syncS3Conf.getCurrentAlias());
						completeSync(syncS3Conf, true);
						return null;
					}
				} else {
					// Manual runs skip the schedule check entirely.
					return initSync(localfolder, remotefolder, syncS3Conf);
				}
			} else {
				LogHelper.e(TAG, "Init sync failed for " + syncS3Conf.getCurrentAlias() + " (" + syncS3Conf.getSyncType() + ") " + localfolder.getAbsolutePath() + " not found");
				completeSync(syncS3Conf, true);
			}
		} else {
			// sync is not enabled. do nothing.
			LogHelper.i(TAG, "No sync for " + syncS3Conf.getCurrentAlias());
			completeSync(syncS3Conf, true);
		}
	} else {
		// no alias: do nothing
		LogHelper.i(TAG, "No sync alias");
	}
	return null;
}

/**
 * Turns the alias's text settings into a sync type, a compare criterion and exclude filters, then
 * runs startSync. The remote file system is released in the finally block, even if the sync
 * throws.
 */
private DiffReport initSync(LocalTFile localfolder, S3RemoteTFile remotefolder, AndroidS3Conf syncS3Conf) throws Exception {
	String syncincludedirectories = null;
	String syncdeletediscrepancies = null;
	boolean includedirectories = false;
	boolean deletediscrepancies = false;
	// Defaults used when a setting is missing or unknown: type 1 ("mirrorremote") and criterion 3
	// ("namesizedatenewest").
	int synctype = 1;
	int synccriteria = 3;

	TFileSystem remotefs = null;

	try {

		syncincludedirectories = syncS3Conf.getSyncIncludeDirectories();
		syncdeletediscrepancies = syncS3Conf.getSyncDeleteDiscrepancies();
		includedirectories = syncincludedirectories != null && syncincludedirectories.equalsIgnoreCase("true");
		deletediscrepancies = syncdeletediscrepancies != null && syncdeletediscrepancies.equalsIgnoreCase("true");

		String synctypedesc = syncS3Conf.getSyncType();
		if (synctypedesc != null) {
			if (synctypedesc.equals("mirrorlocal")) {
				synctype = 0;
			} else if (synctypedesc.equals("mirrorremote")) {
				synctype = 1;
			} else if (synctypedesc.equals("mirrorboth")) {
				synctype = 2;
			}
		}

		String synccriteriam = syncS3Conf.getSyncCriteria();
		if (synccriteriam != null) {
			if (synccriteriam.equals("namesize")) {
				synccriteria = 1;
			} else if (synccriteriam.equals("namesizedate")) {
				synccriteria = 2;
			} else if (synccriteriam.equals("namesizedatenewest")) {
				synccriteria = 3;
			}
		}

		remotefs = getRemoteFS(this.serviceIntent, syncS3Conf);

		ExcludeFilter excludeLocal = null;
		ExcludeFilter excludeRemote = null;

		// Type 0 applies the user's local exclude list. Types 1 and 2 apply the remote list. The
		// other side only filters the named system files.
		if (synctype == 0)  {
			excludeLocal = new ExcludeFilter();
			List<String> excludefoldersmirrorlocal = new ArrayList<String>();
			excludefoldersmirrorlocal.addAll(syncS3Conf.getSyncExcludeLocalDirectory());
			excludeLocal.setFiles(excludefoldersmirrorlocal);
			// System file names are passed as one comma-separated string.
			excludeLocal.setSystemFiles("thumbs.db,desktop.ini");

			excludeRemote = new ExcludeFilter();
			excludeRemote.setSystemFiles("thumbs.db,desktop.ini");
		} else if (synctype == 1)  {
			excludeRemote = new ExcludeFilter();
			List<String> excludefoldersmirrorremote = new ArrayList<String>();
			excludefoldersmirrorremote.addAll(syncS3Conf.getSyncExcludeRemoteDirectory());
			excludeRemote.setFiles(excludefoldersmirrorremote);
			excludeRemote.setSystemFiles("thumbs.db,desktop.ini");

			excludeLocal = new ExcludeFilter();
			excludeLocal.setSystemFiles("thumbs.db,desktop.ini");
		} else if (synctype == 2)  {
			excludeRemote = new ExcludeFilter();
			List<String> excludefoldersmirrorremote = new ArrayList<String>();
			excludefoldersmirrorremote.addAll(syncS3Conf.getSyncExcludeRemoteDirectory());
			excludeRemote.setFiles(excludefoldersmirrorremote);
			excludeRemote.setSystemFiles("thumbs.db,desktop.ini");

			excludeLocal = new ExcludeFilter();
			excludeLocal.setSystemFiles("thumbs.db,desktop.ini");
		}

		return startSync(
				super.localFS, 
				localfolder, 
				remotefs, 
				remotefolder, 
				synctype, 
				includedirectories,
				deletediscrepancies,
				synccriteria,
				excludeLocal,
				excludeRemote,
				syncS3Conf.getCurrentAlias(),
				syncS3Conf);
	} finally {
		releaseFS(remotefs);
	}
}

/**
 * Synchronized on the delegate, so only one alias runs this at a time. It configures the sync,
 * authenticates, computes the mirror status and report, and then transfers files, possibly after
 * waiting for the controller.
 */
private synchronized DiffReport startSync(
		final TFileSystem localFS, 
		final TFile localfolder, 
		final TFileSystem remoteFS, 
		final TFile remotefolder, 
		final int synctype,
		final boolean includedirectories, 
		final boolean deletediscrepancies, 
		final int synccriteria,
		final ExcludeFilter excludeLocal, 
		final ExcludeFilter excludeRemote,
		final String alias,
		final AndroidS3Conf syncS3Conf) throws Exception {

	// The casts below require getting a SyncImpl.
	Sync sync = new SyncImpl(localFS, localfolder, remoteFS, remotefolder, synctype);

	((SyncImpl)sync).setDeleteDiscrepancies(deletediscrepancies);
	((SyncImpl)sync).setIncludeDirectories(includedirectories);

	((SyncImpl)sync).setSyncCriteria(synccriteria);
	((SyncImpl)sync).setExcludeLocal(excludeLocal);
	((SyncImpl)sync).setExcludeRemote(excludeRemote);
	((SyncImpl)sync).setContext(this.parentService);
	((SyncImpl)sync).setName(alias);


	String connectmode = syncS3Conf.getSyncConnectMode();
	// Only the connect mode "online" changes this. Any other value or null keeps the SyncImpl
	// default.
	if ("online".equals(connectmode)) {
		((SyncImpl)sync).setUpdateSyncedFilesOnly(true);
	}

	DiffReport report = new DiffReport();
	report.setName(sync.getName());

	// Points the shared tracker at this alias's report and sync. Registering it on the remote file
	// system lets a failed remote command cancel the sync.
	this.tracker.setReport(report);
	this.tracker.setSync(sync);
	if (remoteFS != null) {
		remoteFS.addListener(this.tracker);
	}

	// manage last failure
	AuthStatus authstatus = null;
	HashMap<String, Object> params = new HashMap<String, Object>();
	params.put("package", this.parentService.getPackageName());
	params.put("authurl", syncS3Conf.getMembershipUrl("CUSTOM").toString());
	params.put("uid", syncS3Conf.getExtid());
	authstatus = syncS3Conf.processAuthentication(params, true);
	// For codes 3, 4 or 6, removing the alias's settings depends on action 1 and on the run-wide
	// s3Conf extid, not the alias's own extid. In that case the message names the alias, and code
	// 6 uses the plugin message, which names it twice. Otherwise the generic sign-in failure text
	// is used.
	if (authstatus.getAuthCode() == 3 ||
			authstatus.getAuthCode() == 4 ||
			authstatus.getAuthCode() == 6) {


		if (authstatus.getAuthAction() == 1 && 
				!"o11.p0".equalsIgnoreCase(this.s3Conf.getExtid()) &&
				!"o1.p2".equalsIgnoreCase(this.s3Conf.getExtid())) {

			// remove all settings of the alias in shared prefs
			removeSettings(syncS3Conf.getCurrentAlias(), syncS3Conf);

			// generate error message for parent
			String lastfailure = MessageFormat.format(this.parentService.getString(R.string.login_account_removed_warning) , syncS3Conf.getCurrentAlias());
			if (authstatus.getAuthCode() == 6) {
				lastfailure = MessageFormat.format(this.parentService.getString(R.string.login_plugin_removed_warning) , syncS3Conf.getCurrentAlias(), syncS3Conf.getCurrentAlias());
			}
			lastfailure += " (" + authstatus.asDump() + ")";
			report.setLastFailure(lastfailure);
		} else {
			report.setLastFailure(MessageFormat.format(this.parentService.getString(R.string.options_signin_overall_failure_short), ""));
		}
	}
	// Codes 2 and 5 never overlap with 3, 4 or 6, so at most one failure message is set.
	if (authstatus.getAuthCode() == 2) {
		report.setLastFailure(this.parentService.getString(R.string.login_auth_network_error));
	} else if (authstatus.getAuthCode() == 5) {
		report.setLastFailure(this.parentService.getString(R.string.login_auth_server_error));
	}

	// Any authentication failure returns early. SYNC_STARTED is not sent and no sync time is
	// saved, but the caller still collects the report and broadcasts FAILED.
	if (report.getLastFailure() != null) {
		return report;
	}


	notifyListeners(new SyncEvent(SyncEvent.SYNC_STARTED, sync, null, null, null, this.syncOptions));

	// Compares both sides. The tracker can set cancellation while this runs.
	MirrorStatus mirrorstatus = sync.processMirrorStatus();

	report.setCancelled(sync.isCancelled());
	if (!sync.isCancelled()) {
		List diffstatus = mirrorstatus.getDiffStatus();
		report.init(
				localfolder, 
				remotefolder, 
				mirrorstatus.getLocalItems(), 
				mirrorstatus.getRemoteItems()
				);
		report.generate(diffstatus, synctype);
		// The status is reset to -1 before listeners see the report, so waitForAction blocks until
		// a listener sets a new status.
		this.serviceController.setStatus(-1);

		// notify sync report
		notifyListeners(new SyncEvent(SyncEvent.SYNC_REPORT, sync, report, this.serviceController, null, this.syncOptions));

		// Modes 0 and 1 wait for a decision. Only status 1 transfers files, but every outcome
		// saves the sync time. Other modes transfer files without waiting.
		if (this.serviceController.getMode() == 0 ||
				this.serviceController.getMode() == 1) {
			// wait for status to change
			waitForAction(this.serviceController);
			if (this.serviceController.getStatus() == 1) {
				processSync(sync, report);
				completeSync(syncS3Conf, false);
			} else if (this.serviceController.getStatus() == 0) {
				completeSync(syncS3Conf, false);
			} else {
				completeSync(syncS3Conf, false);
			}
		} else {
			processSync(sync, report);
			completeSync(syncS3Conf, false);
		}

	}

	// A cancelled report is also returned. The loop in processWakefulWork stops when it sees one.
	return report;
}



/**
 * Runs the mirror step for the sync type, then the transfers. Type 1 uses processLocalMirror and
 * downloads, type 0 uses processRemoteMirror and uploads, and type 2 does both.
 */
private synchronized void processSync(Sync sync, DiffReport report) {

	notifyListeners(new SyncEvent(SyncEvent.SYNC_MIRROR_STARTED, sync, report));


	if (sync.getSyncType() == 1) {
		sync.processLocalMirror(report);
	} else if (sync.getSyncType() == 0) {
		sync.processRemoteMirror(report);

	} else if (sync.getSyncType() == 2) {
		sync.processBothMirror(report);
	}

	notifyListeners(new SyncEvent(SyncEvent.SYNC_MIRROR_COMPLETED, sync, report));

	// Transfers are skipped once the mirror step has cancelled the sync.
	report.setCancelled(sync.isCancelled());

	if (!sync.isCancelled()) {
		int synctypedesc = sync.getSyncType();
		// Reset so the later waitForAction waits for a fresh status.
		this.serviceController.setStatus(-1);
		TransferController transferController = null;

		if (synctypedesc == 1) {
			// download
			if (report.getRemoteFilesToDownload().size() > 0) {
				// The remote file system must be an S3UploadTransfer. Its per-alias configuration
				// is used to build the controller.
				AndroidS3Conf syncS3Conf = (AndroidS3Conf)((S3UploadTransfer)sync.getRemoteFileSystem()).getS3Conf();
				transferController = getTransferController(FileChooserHelper.TRANSFERCONTROLLERIMPL_DOWNLOAD, syncS3Conf);
				// Lets the tracker mark each transferred file's status in the report.
				transferController.addTransferListener(this.tracker);
				notifyListeners(new SyncEvent(SyncEvent.SYNC_DOWNLOAD_STARTED, sync, report, this.serviceController, transferController, this.syncOptions));
				performDownload(transferController, sync.getLocalFileSystem(), sync.getRemoteFileSystem(), sync.getRemoteFolder(), sync.getLocalFolder(), report.getRemoteFilesToDownload(), "sync", null);
				// This overwrites the cancellation flag with the transfer's own cancellation
				// state.
				report.setCancelled(transferController.isTransferCancelled());

				// After a transfer only mode 0 waits, whereas startSync waits in modes 0 and 1.
				if (this.serviceController.getMode() == 0) {
					// wait for status to change
					waitForAction(this.serviceController);
				}
				notifyListeners(new SyncEvent(SyncEvent.SYNC_DOWNLOAD_COMPLETED, sync, report, this.serviceController, transferController, this.syncOptions));
			}
		} else if (synctypedesc == 0) {
			// upload
			if (report.getLocalFilesToUpload().size() > 0) {
				AndroidS3Conf syncS3Conf = (AndroidS3Conf)((S3UploadTransfer)sync.getRemoteFileSystem()).getS3Conf();
				transferController = getTransferController(FileChooserHelper.TRANSFERCONTROLLERIMPL_UPLOAD, syncS3Conf);
				transferController.addTransferListener(this.tracker);
				notifyListeners(new SyncEvent(SyncEvent.SYNC_UPLOAD_STARTED, sync, report, this.serviceController, transferController, this.syncOptions));
				performUpload(transferController, sync.getLocalFileSystem(), sync.getRemoteFileSystem(), sync.getRemoteFolder(), sync.getLocalFolder(), report.getLocalFilesToUpload(), "sync", null);
				report.setCancelled(transferController.isTransferCancelled());

				if (this.serviceController.getMode() == 0) {
					// wait for status to change
					waitForAction(this.serviceController);
				}

				notifyListeners(new SyncEvent(SyncEvent.SYNC_UPLOAD_COMPLETED, sync, report, this.serviceController, transferController, this.syncOptions));
			}
		} else if (synctypedesc == 2) {


			// Type 2 downloads first and then uploads, each with its own controller. The upload
			// runs even if the download was cancelled, and its state then replaces the report's
			// flag.
			if (report.getRemoteFilesToDownload().size() > 0) {
				AndroidS3Conf syncS3Conf = (AndroidS3Conf)((S3UploadTransfer)sync.getRemoteFileSystem()).getS3Conf();
				transferController = getTransferController(FileChooserHelper.TRANSFERCONTROLLERIMPL_DOWNLOAD, syncS3Conf);
				transferController.addTransferListener(this.tracker);

				// download
				notifyListeners(new SyncEvent(SyncEvent.SYNC_DOWNLOAD_STARTED, sync, report, this.serviceController, transferController, this.syncOptions));
				performDownload(transferController, sync.getLocalFileSystem(), sync.getRemoteFileSystem(), sync.getRemoteFolder(), sync.getLocalFolder(), report.getRemoteFilesToDownload(), "sync", null);
				report.setCancelled(transferController.isTransferCancelled());

				if (this.serviceController.getMode() == 0) {
					// wait for status to change
					waitForAction(this.serviceController);
				}

				notifyListeners(new SyncEvent(SyncEvent.SYNC_DOWNLOAD_COMPLETED, sync, report, this.serviceController, transferController, this.syncOptions));
			}

			if (report.getLocalFilesToUpload().size() > 0) {
				AndroidS3Conf syncS3Conf = (AndroidS3Conf)((S3UploadTransfer)sync.getRemoteFileSystem()).getS3Conf();
				transferController = getTransferController(FileChooserHelper.TRANSFERCONTROLLERIMPL_UPLOAD, syncS3Conf);
				transferController.addTransferListener(this.tracker);
				this.serviceController.setStatus(-1);
				// upload
				notifyListeners(new SyncEvent(SyncEvent.SYNC_UPLOAD_STARTED, sync, report, this.serviceController, transferController, this.syncOptions));
				performUpload(transferController, sync.getLocalFileSystem(), sync.getRemoteFileSystem(), sync.getRemoteFolder(), sync.getLocalFolder(), report.getLocalFilesToUpload(), "sync", null);
				report.setCancelled(transferController.isTransferCancelled());

				if (this.serviceController.getMode() == 0) {
					// wait for status to change
					waitForAction(this.serviceController);
				}

				notifyListeners(new SyncEvent(SyncEvent.SYNC_UPLOAD_COMPLETED, sync, report, this.serviceController, transferController, this.syncOptions));
			}
		}



	}
}


/**
 * A null alias does nothing. Otherwise the alias is loaded into the given configuration and
 * removed from the shared preferences.
 */
protected void removeSettings(String alias, AndroidS3Conf syncS3Conf) {
	// remove all settings of the alias in shared prefs
	if (alias != null) {
		SharedPreferences syncsettings = this.parentService.getSharedPreferences("landanix", Context.MODE_PRIVATE);

		syncS3Conf.load(syncsettings, alias);
		syncS3Conf.setCurrentAlias(alias);

		syncS3Conf.remove(syncsettings, false, this.parentService);

	}
}

/**
 * Passing true skips saving, so preconditions that fail keep the old last date.
 */
private void completeSync(AndroidS3Conf syncS3Conf, boolean exception) {
	if (!exception) {
		saveLastSyncTime(syncS3Conf);
	}
}

/**
 * Reloads the alias from preferences before setting the date. The saved fields other than the date
 * therefore come from storage, not from the in-memory configuration.
 */
private synchronized void saveLastSyncTime(AndroidS3Conf syncS3Conf) {
	if (syncS3Conf != null) {
		long newsynctime = System.currentTimeMillis();
		String currentalias = syncS3Conf.getCurrentAlias();
		SharedPreferences syncsettings = this.parentService.getSharedPreferences("landanix", Context.MODE_PRIVATE);


		syncS3Conf.load(syncsettings, currentalias);
		syncS3Conf.setSyncLastDate(String.valueOf(newsynctime));							// update the last sync date
		syncS3Conf.save(syncsettings);	

		LogHelper.i(TAG, "Last sync saved on: " + new Date(newsynctime) + " for " + syncS3Conf.getCurrentAlias() + " (" + syncS3Conf.getSyncType() + ")");
	}
}


/**
 * Always called from the finally block in processWakefulWork, so listeners get SYNC_DESTROY once
 * per run.
 */
private void closeSyncService() {
	// destroy service
	notifyListeners(new SyncEvent(SyncEvent.SYNC_DESTROY, null, null, this.serviceController, null, this.syncOptions));
	this.parentService.stopSelf();
}

/**
 * Sends an explicit broadcast to the widget provider, using the operation string as the action.
 * "reports" holds comma-separated report names, or the alias when there are no reports. For
 * example, reports "home" and "work" give "home,work".
 */
private void internalNotification(final Context context, final String operation, final List<DiffReport> reports, final String alias) {
	LogHelper.d(TAG, "Send broadcast: " + operation);
	Intent intent = new Intent(operation);
	intent.setClass(context, SyncMediumAppWidgetProvider.class);
	long reportid = System.currentTimeMillis();
	intent.putExtra("reportsdate", new Date(reportid).toLocaleString());
	if (reports != null && reports.size() > 0) {
		serializeReports(intent, reports, true);
	} else if (alias != null) {
		intent.putExtra("reports", alias);
	}
	context.sendBroadcast(intent);
}




/**
 * Builds a custom notification only when reports exist, the run is scheduled or a report is
 * forced, the call is a finished one, and a notifier exists. Every other case uses the parent's
 * notification.
 */
protected void showNotification(int resid, boolean finished) {
	if (this.reports != null && this.reports.size() > 0) {
		if (this.syncSchedule || (this.forceNotificationReport != null && this.forceNotificationReport.equalsIgnoreCase("true"))) {
			if (finished && notifier != null) {
				CharSequence text = this.parentService.getText(resid);
				Notification notification = null;
				PendingIntent contentIntent = null;

				if (this.parent.getServiceActivity() != null) {
					Intent repIntent = new Intent(this.parentService, this.parent.getServiceActivity());
					long reportid = System.currentTimeMillis();
					// The action contains the current milliseconds. PendingIntent matching
					// compares actions, so each report notification gets its own intent and
					// extras.
					repIntent.setAction("reports-"+reportid);
					repIntent.putExtra("reportsdate", new Date(reportid).toLocaleString());
					serializeReports(repIntent, this.reports, false);
					contentIntent = PendingIntent.getActivity(this.parentService, 0, repIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				}

				String channelId = "transfer_notification_channel";

				notification = new NotificationCompat.Builder(this.parentService, channelId)
						.setSmallIcon(Conf.ICON32)
						.setContentTitle(this.parentService.getText(this.notificationServiceResId))
						.setContentText(text)
						.setContentIntent(contentIntent)
						.build();
				// The notification is dismissed when tapped and uses white lights, 800 ms on and
				// 800 ms off.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = 0xffffffff;  //Color.WHITE;
				notification.ledOffMS = 800;
				notification.ledOnMS = 800;

				// Send the notification.
				notifier.notify(this.notificationServiceResId, notification); 
			} else {
				super.showNotification(resid, finished);
			}
		} else {
			super.showNotification(resid, finished);
		}
	} else {
		super.showNotification(resid, finished);
	}
}


/**
 * Adds the names of named reports to "reports" and skips reports with a null or empty name. For
 * example, names "home", "" and "work" give "home,work". When onlynames is false, each report is
 * also put under its own name, so a duplicate name overwrites the earlier extra. If no report is
 * named, no "reports" extra is added.
 */
public static synchronized void serializeReports(Intent intent, List<DiffReport> reports, boolean onlynames) {
	if (reports != null && intent != null) {
		String reportnames = "";
		Iterator<DiffReport> it = reports.iterator();
		while (it.hasNext()) {
			DiffReport ireport = it.next();
			String ireportname = ireport.getName();
			if (ireportname != null && ireportname.length() > 0) {
				if (!onlynames) {
					intent.putExtra(ireport.getName(), ireport);
				}
				reportnames = reportnames + ireportname + ",";
			}
		}
		if (reportnames.endsWith(",")) {
			reportnames = reportnames.substring(0, reportnames.length() - 1);
		}

		if (reportnames.length() > 0) {
			intent.putExtra("reports", reportnames);
		}

	}
}



/**
 * An inner class, so it can call the delegate's notifyListeners. current holds the source of the
 * transfer in progress. report and sync must be set before events arrive.
 */
class ReportSyncStatusTracker extends TransferListenerAdapter implements TFileSystemListener {

	DiffReport report = null;
	Sync sync = null;
	Object current = null;

	void setReport(DiffReport report) {
		this.report = report;
	}

	void setSync(Sync sync) {
		this.sync = sync;
	}

	public void commandPerformed(TFileSystemEvent e) {
		checkCommandStatus(e);
	}

	public void commandStarted(TFileSystemEvent e) {
		checkCommandStatus(e);	
	}

	/**
	 * For mkdir and delete events on a TFile in an initialized report, it sets 0 on success and 2
	 * on failure. Any failed event, whatever its action, cancels the sync, stores the event status
	 * as the last failure and sends a toast.
	 */
	public void checkCommandStatus(TFileSystemEvent e) {
		if (e != null) {
			if (this.report != null && report.isInitialized()) {
				if (e.getAction() == TFileSystemEvent.MKDIR || e.getAction() == TFileSystemEvent.DELETE) {
					Object item = e.getItem();
					if (item != null && item instanceof TFile) {
						SyncStatus syncstatus = this.report.getStatus(e.getItem());
						if (syncstatus != null) {
							if (!e.isSuccess()) {
								syncstatus.setStatus(2);
							} else {
								syncstatus.setStatus(0);
							}
						}
					}
				}
			}
			if (!e.isSuccess()) {
				if (this.sync != null) {
					this.sync.setCancelled(true);
				}
				if (report != null) {
					report.setLastFailure(e.getStatus());
				}
				notifyListeners(new SyncEvent(SyncEvent.SYNC_TOAST, e.getStatus(), Toast.LENGTH_LONG));
			}
		}
	}

	/**
	 * Marks the current item 1 and leaves current set.
	 */
	public void transferCancelled() {
		if (this.current != null) {
			SyncStatus syncstatus = this.report.getStatus(this.current);
			if (syncstatus != null) {
				syncstatus.setStatus(1);
			}
		}
	}

	/**
	 * Requires a report to have been set. It marks the source 0 and clears current.
	 */
	public void transferCompleted(Object source, byte[] digest) {
		SyncStatus syncstatus = this.report.getStatus(source);
		if (syncstatus != null) {
			syncstatus.setStatus(0);
		}
		this.current = null;
	}

	public void transferStarted(Object source, long size) {
		this.current = source;
	}

	/**
	 * Marks the current item 2. current stays set until the next transfer starts.
	 */
	public void transferFailed(ClientException e) {
		if (this.current != null) {
			SyncStatus syncstatus = this.report.getStatus(this.current);
			if (syncstatus != null) {
				syncstatus.setStatus(2);
			}
		}
	}


}

}
