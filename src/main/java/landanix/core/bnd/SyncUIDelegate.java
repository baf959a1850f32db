/*
 * Turns sync events into Android dialogs, toasts, a report activity and progress panels, and
 * passes the user's choices back to the sync service through ServiceController status values.
 * processSyncOperation reads each SyncEvent and prepares strings and views on the calling thread,
 * then posts the dialog work to the handler. Only one dialog is tracked at a time, in
 * progressDialog: showWaitDialog and showTransferDialog store into it and discardWaitDialog clears
 * it. Report HTML is built by filling string-resource templates with MessageFormat, with per-list
 * item HTML from appendItems. currentSync keeps an "n of m" position across a sync-all run.
 */
package landanix.core.bnd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import landanix.core.bnd.client.core.TransferController;
import landanix.core.bnd.client.filechooser.SizeFormatter;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.sync.DiffReport;
import landanix.core.bnd.client.sync.Sync;
import landanix.core.bnd.client.sync.SyncStatus;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.remotesettings.GridViewAdapter;

/**
 * Delegate UI component to sync service components
 */
public class SyncUIDelegate {
	
	/**
	 * Log tag for LogHelper calls; it is the class's fully qualified name.
	 */
	private static final String			TAG					= SyncUIDelegate.class.getName();

	/**
	 * Used for string resources, inflating layouts, shared preferences, building dialogs and
	 * starting the report activity; processSyncOperation does nothing while it is null.
	 */
	private Context 					context 			= null;
	/**
	 * Every dialog and toast is created inside a Runnable posted here, so this handler must run on
	 * a thread that may touch views.
	 */
	private Handler 					handler				= null;
	/**
	 * The one dialog currently tracked. Only the posted runnables write it, so it is reached from
	 * the handler's thread alone; discardWaitDialog dismisses it and sets it back to null.
	 */
	private Dialog 						progressDialog 		= null;
	
	/**
	 * Position shown in the "n of m" sync-all title. updateSyncPanel increments it only when
	 * called with advance true, which happens for SYNC_STARTED. It is never reset except here in
	 * the constructor.
	 */
	private int 						currentSync 		= 0;

	
	/**
	 * Constructor
	 * @param ctx
	 * @param uiHandler
	 */
	public SyncUIDelegate(Context ctx, Handler uiHandler) {
		context = ctx;
		handler = uiHandler;
		currentSync = 0;
	}
	
	
	/**
	 * Handle an incoming SyncEvent
	 * @param se
	 */
	public void processSyncOperation(final SyncEvent se) {
	
		// A null event is ignored. Without a context no resource or dialog can be built, so the
		// event is ignored then too.
		if (se == null || context == null) {
			return;
		}
		
		// Announces the diff phase: a cancellable wait dialog that reuses the transfer layout and
		// shows the local folder name and the remote folder.
		if (se.getEventID() == SyncEvent.SYNC_STARTED) {
			
			final Sync s = se.getSynchronizer();
			
			String waitMsgTitle = context.getString(R.string.sync_process_diff_title);
			String title = s.getName();
			// A null sync name becomes empty so that MessageFormat doesn't print the text null in
			// the title.
			if (title == null) title = "";
			waitMsgTitle = MessageFormat.format(waitMsgTitle, title);
			
			String waitMsg = context.getString(R.string.sync_process_diff_label);
			// The local folder's name and the filtered remote folder fill placeholders {0} and {1}
			// of the wait label.
			Object[] args = new Object[] { String.valueOf(s.getLocalFolder().getName()), String.valueOf(filterRemoteFolder(s.getRemoteFolder()))};
			waitMsg = MessageFormat.format(waitMsg, args);
			
			final String waitMsgTitleF = waitMsgTitle;
			final String waitMsgF = waitMsg;
			final String name = title;

			// The layout is inflated on the calling thread and handed to the runnable.
			// updateSyncPanel fills its details and showWaitDialog embeds it.
			final View transfer = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.transfer, null);
			// show status bar
			handler.post(new Runnable() {
				public void run() {			
					// advance is true here, so each SYNC_STARTED moves the sync-all counter one
					// step forward before the wait dialog appears.
					updateSyncPanel(name, transfer, "", se.getOptions(), true);
					progressDialog = showWaitDialog(waitMsgTitleF, waitMsgF, s, transfer);	
				}
			});
			
		} else if (se.getEventID() == SyncEvent.SYNC_REPORT) {
			
			// The diff is complete: the wait dialog is closed and the review dialog decides the
			// controller status.
			final DiffReport diffReport = se.getReport();
			final Sync s = se.getSynchronizer();
			final ServiceController singleSyncController = se.getSyncServiceController();
			final HashMap<Object, Object> opts = se.getOptions();
			
			handler.post(new Runnable() {
				public void run() {
					discardWaitDialog();			
					// Processing with review
					showStartingReportDialog(s, diffReport, singleSyncController, opts);
				}
			});
						
		} else if (se.getEventID() == SyncEvent.SYNC_MIRROR_STARTED) {
			
			// Mirror operations use the plain spinner dialog. It gets no Sync, so its cancel
			// button flags nothing.
			final Sync s = se.getSynchronizer();
			String waitMsgTitle = context.getString(R.string.sync_process_diff_title);
			String title = s.getName();
			if (title == null) title = "";
			waitMsgTitle = MessageFormat.format(waitMsgTitle, title);
			
			// For sync types other than 1 and 0 the message stays empty and no arguments are
			// supplied.
			String waitMsg = "";
			Object[] args = new Object[] {};
			if (s.getSyncType() == 1) {
				waitMsg = context.getString(R.string.sync_process_local_operations);
				args = new Object[] { String.valueOf(s.getLocalFolder().toPATH())};
			} else if (s.getSyncType() == 0) {
				waitMsg = context.getString(R.string.sync_process_remote_operations);
				args = new Object[] { String.valueOf(filterRemoteFolder(s.getRemoteFolder()))};				
			}
			waitMsg = MessageFormat.format(waitMsg, args);
			
			final String waitMsgTitleF = waitMsgTitle;
			final String waitMsgF = waitMsg;

			handler.post(new Runnable() {
				public void run() {			
					progressDialog = showWaitDialog(waitMsgTitleF, waitMsgF, null, null);	
				}
			});			
			
		} else if (se.getEventID() == SyncEvent.SYNC_MIRROR_COMPLETED) {

			// Closes whichever dialog is tracked, normally the mirror spinner.
			handler.post(new Runnable() {
				public void run() {
					discardWaitDialog();			
				}
			});

		} else if (se.getEventID() == SyncEvent.SYNC_UPLOAD_STARTED 
				|| se.getEventID() == SyncEvent.SYNC_DOWNLOAD_STARTED) {

			// Transfers replace any wait dialog with a progress dialog whose ProgressView follows
			// the TransferController.
			final TransferController tc = se.getTransferController();
			final ServiceController singleSyncController = se.getSyncServiceController(); // could be null
			// open progress bar
			final View transfer = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.transfer, null);
			final ProgressView progressView = ((ProgressView)transfer.findViewById(R.id.progress_view));			
			final String name = se.getSynchronizer().getName();
			// Summary line for the panel, built from the report's download list: item count and
			// total size.
			final String diffTrasnsferText = generateDetailsText(se.getReport());
			// Only downloads call loadResources, with argument 0; uploads keep the view's
			// defaults.
			if (se.getEventID() == SyncEvent.SYNC_DOWNLOAD_STARTED) progressView.loadResources(0);

			// The ProgressView is registered as a listener before the dialog is posted, so it can
			// receive progress from the start. Without a controller the view shows no progress and
			// the cancel buttons do nothing to a transfer.
			if (tc != null) {
				tc.addTransferListener(progressView);
				progressView.setController(tc);
			}			
			handler.post(new Runnable() {
				public void run() {
					discardWaitDialog();			
					// show status bar
					updateSyncPanel(name, transfer, diffTrasnsferText, se.getOptions(), false);
					progressDialog = showTransferDialog(transfer, tc, singleSyncController, se.getEventID());
				}
			});

		
		} else if (se.getEventID() == SyncEvent.SYNC_UPLOAD_COMPLETED 
				|| se.getEventID() == SyncEvent.SYNC_DOWNLOAD_COMPLETED) {
			
			// When the controller carries single-sync parameters (see isSingleSyncWithReport), the
			// transfer dialog is left open here.
			final ServiceController singleSyncController = se.getSyncServiceController(); // could be null

			// some single sync are completed in browser
			if (!isSingleSyncWithReport(singleSyncController)) {
				handler.post(new Runnable() {
					public void run() {
						discardWaitDialog();			
					}
				});
			}

		} else if (se.getEventID() == SyncEvent.SYNC_SINGLE_COMPLETED 
				|| se.getEventID() == SyncEvent.SYNC_ALL_COMPLETED) {
			
			// The final report is shown only when at least one report came with the event. With no
			// reports the tracked dialog is not dismissed here either.
			final List<DiffReport> reports = se.getReports();
			final ServiceController sc = se.getSyncServiceController(); // could be null
			final HashMap<Object, Object> opts = se.getOptions();

			if (reports != null && reports.size() > 0) {
				
				handler.post(new Runnable() {
					public void run() {
						discardWaitDialog();
						showFinalReportActivity(reports, sc, opts);
					}
				});
			}
			
		} else if (se.getEventID() == SyncEvent.SYNC_DESTROY) {
			
			// Same single-sync check as for completed transfers: in that case the UI is left in
			// place.
			final ServiceController singleSyncController = se.getSyncServiceController(); // could be null

			// some single sync are completed in browser
			if (!isSingleSyncWithReport(singleSyncController)) {
				handler.post(new Runnable() {
					public void run() {
						discardUI();
					}
				});
			}
			
			// Runs on the calling thread, not through the handler, so the status is set before the
			// posted discardUI runs.
			if (singleSyncController != null) singleSyncController.setStatus(1);
			
		} else if (se.getEventID() == SyncEvent.SYNC_TOAST) {

			final String msg = se.getMsg();
			// The event flag is passed straight through as the Toast duration.
			final int flag = se.getFlag();
			
			// Empty or null messages produce no toast.
			if (msg != null && msg.length() > 0) {
				
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, msg, flag).show();
					}
				});
			}
			
		}
	}
	

	/** 
	 * Get some information from diff report to show in transfer panel
	 * @param report
	 * @return
	 */
	public String generateDetailsText(DiffReport report) {
		
		// Returns an empty string when the report is null, not initialized, or has no download
		// list.
		String ret = "";
		if (report != null && report.isInitialized() && report.getRemoteFilesToDownload() != null) {
			long totalTrafsferSize	= 0L;	
			// Sums the sizes of TFile entries that report a size above zero; entries of any other
			// type add nothing. Example: TFiles of 1500 and 500 bytes plus one String give a total
			// of 2000 bytes.
			for (Object  obj : report.getRemoteFilesToDownload()) {
				if (obj instanceof  TFile) {
					// local sync transfer size
					long lsize = ((TFile)obj).getSize();
					if (lsize > 0)  totalTrafsferSize +=  lsize;
				}		
			}
			
			// DecimalFormat "0" prints sizes without fraction digits, in the byte, KB, MB or GB
			// unit labels from resources.
			SizeFormatter sf = new SizeFormatter(
					context.getResources().getString(R.string.browser_size_b_label),
					context.getResources().getString(R.string.browser_size_kb_label),
					context.getResources().getString(R.string.browser_size_mb_label),
					context.getResources().getString(R.string.browser_size_gb_label),
					new DecimalFormat("0"));
			
			ret = context.getString(R.string.sync_infopanel_transfer);
			// The count is the full list size, non-TFile entries included. In the example above it
			// is 3, shown with the formatted 2000 bytes.
			Object[] args = new Object[] { report.getRemoteFilesToDownload().size(), sf.getUnit(totalTrafsferSize)};
			ret = MessageFormat.format(ret, args);
		}
		
		return ret;
	}

	
	/**
	 * Update Sync Panel 
	 * @param itemName
	 * @param transfer
	 * @param warn
	 * @param options
	 * @param advance
	 */
	public void updateSyncPanel(String itemName, View transfer, String warn, HashMap<Object, Object> options, boolean advance) {

		// Nothing is updated without a sync item name, because the item's settings are loaded by
		// that name.
		if (itemName != null && itemName.length() > 0) {
			
			AndroidS3Conf config = new AndroidS3Conf();
			// Loads the settings stored under itemName from the private "landanix" shared
			// preferences.
			config.load(context.getSharedPreferences("landanix", Context.MODE_PRIVATE), itemName);
	
			String extid = config.getExtid();
			String designFolder = config.getResourceDirectory();
	
			// The details block, with plugin alias, source, target, info text and icon, is filled
			// only when both the extension id and the resource directory are non-empty.
			if (extid != null && designFolder != null && extid.length() > 0 && designFolder.length() > 0) {
				
				transfer.findViewById(R.id.progress_view_details).setVisibility(View.VISIBLE);
				
				TextView plugin = ((TextView)transfer.findViewById(R.id.progress_view_details_plugin));	
				plugin.setText(config.getCurrentAlias());
				
				
				TextView source = ((TextView)transfer.findViewById(R.id.progress_view_details_source));
				String sourceVal = context.getString(R.string.sync_infopanel_source);
				sourceVal = MessageFormat.format(sourceVal, config.getSyncRemoteDirectory());
				source.setText(sourceVal);
				
				TextView target = ((TextView)transfer.findViewById(R.id.progress_view_details_target));
				
				// The target line is set only when the configured local directory resolves to a
				// TFile; otherwise it keeps its previous text.
				TFile syncDir = Conf.loadLocalDirForBrowse(config.getSyncLocalDirectory(), context, null, null, true);
				if (syncDir != null) {
					String targetVal = context.getString(R.string.sync_infopanel_target);
					targetVal = MessageFormat.format(targetVal, syncDir.toPATH());
					target.setText(targetVal);
				}

				TextView trasfer = ((TextView)transfer.findViewById(R.id.progress_view_details_info));
				trasfer.setText(warn);

				// clear progress
				((TextView)transfer.findViewById(R.id.progress_view_details_title)).setText("");	

				// The value BUILTIN selects the bundled icon72 drawable. Any other value points to
				// a cached design folder for the icon.
				if (!designFolder.equals("BUILTIN")) {

					File iconFile;
					
					// Example: a resource directory "/abc" gives the folder
					// <cacheDir>/private/abc/Android.
					String cacheDir = context.getCacheDir().getAbsolutePath() 
							+ "/private" + designFolder + "/Android";
					boolean xhdpi = false;
					
					if ((new File(cacheDir)).exists()) {
						// The 288 px icon is preferred and marks the icon as xhdpi for applyIcon;
						// the 72 px icon is the fallback. With neither file present the icon view
						// is not touched.
						iconFile = new File(cacheDir + "/icon288.png");
						if (iconFile != null && iconFile.exists()) {
							xhdpi = true;
						} else {
							iconFile = new File(cacheDir + "/icon72.png");
							if (!iconFile.exists()) iconFile = null;
						}
						if (iconFile != null) GridViewAdapter.applyIcon(iconFile.getAbsolutePath(), ((ImageView)transfer.findViewById(R.id.progress_view_details_icon)), context, null, config, xhdpi);
					}
					// For this one extension id the bundled myfiles72 drawable replaces any icon
					// applied just above.
					if (extid != null && "o1.p2".equalsIgnoreCase(extid)) {
						((ImageView)transfer.findViewById(R.id.progress_view_details_icon))
						.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.myfiles72));						
					}		
				} else {
					((ImageView)transfer.findViewById(R.id.progress_view_details_icon))
					.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon72));
				}
			}
			
			LogHelper.i(TAG, String.valueOf(options));
			// The progress title is only set when the "syncall" option is the string "true" (any
			// letter case) and more than one alias is configured. Example: the third SYNC_STARTED
			// of a run with 5 aliases shows currentSync 3 and countSync 5.
			if (options != null && options.get("syncall") != null 
					&& ((String)options.get("syncall")).equalsIgnoreCase("true")) {
				
				// config is declared inside the itemName check, so this count comes from the same
				// settings loaded above.
				int countSync =  config.getAliases().size();
				if (countSync > 1) {
					TextView title = (TextView)transfer.findViewById(R.id.progress_view_details_title);
					// next sync
					if (advance) {
						currentSync++;
					}
					String titleDetails = context.getString(R.string.sync_infopanel_title);
					titleDetails = MessageFormat.format(titleDetails, currentSync, countSync);
					title.setText(titleDetails);	
				}
			}
		}
	}
	
	
	/**
	 * Check if a single sync parameters are contained in a sync service controller
	 * @param sc
	 * @return
	 */
	private boolean isSingleSyncWithReport(ServiceController sc) {
		
		if (sc != null) {
			// check if we have parameters for single sync
			Intent si = sc.getIntent();
			// True only for mode 1 with an intent that has an "s3_url" string extra; a null
			// controller gives false.
			return (sc.getMode() == 1 && si != null && si.getStringExtra("s3_url")!=null);
		} else {
			return false;
		}
	}

	
	/**
	 * Show dialog for starting report (event SYNC_REPORT)
	 */
	protected void showStartingReportDialog(final Sync s, DiffReport diffReport, final ServiceController sc, final HashMap<Object, Object> opts) {
	
		// The pre-run review is skipped only when the option "s3.sync.report" equals
		// "reportafter". Missing options or any other value show it.
		boolean reportAfter =  opts != null && "reportafter".equals((String) opts.get("s3.sync.report")) ? false : true;
		
		// With no usable diff, status 0 is set and no dialog is shown. sc is called without a null
		// check in this method, so a non-null controller is required.
		if (diffReport == null || !diffReport.isInitialized()) {
			sc.setStatus(0);
			return;
		}
		
		if (reportAfter == true) {
		
			int diffCount = 0;
			
			// Sync type 1 counts the five lists that change the local side, type 0 the five that
			// change the remote side, and type 2 all ten. Example for type 1: 3 downloads, 2 local
			// updates and 1 local folder to create give 6. Any other type leaves the count at 0,
			// which leads to the no-difference page.
			if (s.getSyncType() ==  1) {
				
				diffCount =  diffReport.getRemoteFilesToDownload().size() + diffReport.getLocalFilesToUpdate().size() 
						+ diffReport.getLocalFoldersToCreate().size() + diffReport.getLocalFilesToDelete().size() 
						       				   + diffReport.getLocalFoldersToDelete().size();
			} else if (s.getSyncType() ==  0) {
				
				diffCount =  diffReport.getLocalFilesToUpload().size() + diffReport.getRemoteFilesToUpdate().size() 
						+ diffReport.getRemoteFoldersToCreate().size() + diffReport.getRemoteFilesToDelete().size() 
						       				   + diffReport.getRemoteFoldersToDelete().size();
			} else if (s.getSyncType() ==  2) {

				diffCount =  diffReport.getRemoteFilesToDownload().size() + diffReport.getLocalFilesToUpdate().size() 
						+ diffReport.getLocalFoldersToCreate().size() + diffReport.getLocalFilesToDelete().size() 
							   	   + diffReport.getLocalFoldersToDelete().size() + diffReport.getLocalFilesToUpload().size() 
								 + diffReport.getRemoteFilesToUpdate().size() + diffReport.getRemoteFoldersToCreate().size() 
							   	   + diffReport.getRemoteFilesToDelete().size() + diffReport.getRemoteFoldersToDelete().size();
			}
			
			String diffReportHTML = null;
			
			// The mirror template gets six arguments: the side summary HTML, the HTML-encoded
			// local path, the local item count, the filtered remote folder, the remote item count
			// and a warning.
			if (diffCount > 0) {
				// has differences
				String htmlFormat = context.getResources().getString(R.string.sync_process_review_report_mirror_template);
				if (s.getSyncType() ==  1) {
					String warnHTML = "";
					// Warns when the remote side reports no items but local deletions are planned.
					// Mirroring an empty remote would then delete local content.
					if ( diffReport.getRemoteItems() <= 0 
							&& (diffReport.getLocalFoldersToDelete().size() + diffReport.getLocalFilesToDelete().size()) > 0) {
						warnHTML = context.getResources().getString(R.string.sync_process_review_report_warn_empty_remote);
					}
					String htmlFormatRemoteSide = context.getResources().getString(R.string.sync_process_review_report_mirror_remote);
					
					Object[] remoteItemsArgs = new Object[] {
							String.valueOf(diffReport.getRemoteFilesToDownload().size()),
							String.valueOf(diffReport.getLocalFilesToUpdate().size()),
							String.valueOf(diffReport.getLocalFoldersToCreate().size()),
							String.valueOf(diffReport.getLocalFilesToDelete().size()),
							String.valueOf(diffReport.getLocalFoldersToDelete().size())				
					};
					htmlFormatRemoteSide = MessageFormat.format(htmlFormatRemoteSide, remoteItemsArgs);
					
					Object[] remoteArgs = new Object[] {
							String.valueOf(htmlFormatRemoteSide),
							TextUtils.htmlEncode(String.valueOf(diffReport.getLocalFolder().toPATH())),
							String.valueOf(diffReport.getLocalItems()),
							String.valueOf(filterRemoteFolder(diffReport.getRemoteFolder())),
							String.valueOf(diffReport.getRemoteItems()),
							warnHTML
					};
		
					diffReportHTML = MessageFormat.format(htmlFormat, remoteArgs);	
					
				} else if (s.getSyncType() ==  0) {
					String warnHTML = "";
					// The reverse case: the local side reports no items while remote deletions are
					// planned.
					if ( diffReport.getLocalItems() <= 0 
							&& (diffReport.getRemoteFoldersToDelete().size() + diffReport.getRemoteFilesToDelete().size()) > 0) {
						warnHTML = context.getResources().getString(R.string.sync_process_review_report_warn_empty_local);
					} 
					String htmlFormatLocalSide = context.getResources().getString(R.string.sync_process_review_report_mirror_local);
					
					Object[] localItemsArgs = new Object[] {
							String.valueOf(diffReport.getLocalFilesToUpload().size()),
							String.valueOf(diffReport.getRemoteFilesToUpdate().size()),
							String.valueOf(diffReport.getRemoteFoldersToCreate().size()),
							String.valueOf(diffReport.getRemoteFilesToDelete().size()),
							String.valueOf(diffReport.getRemoteFoldersToDelete().size())			
					};
					htmlFormatLocalSide = MessageFormat.format(htmlFormatLocalSide, localItemsArgs);
					
					Object[] remoteArgs = new Object[] {
							String.valueOf(htmlFormatLocalSide),
							TextUtils.htmlEncode(String.valueOf(diffReport.getLocalFolder().toPATH())),
							String.valueOf(diffReport.getLocalItems()),
							String.valueOf(filterRemoteFolder(diffReport.getRemoteFolder())),
							String.valueOf(diffReport.getRemoteItems()),
							warnHTML
					};
		
					diffReportHTML = MessageFormat.format(htmlFormat, remoteArgs);							
		
				} else if (s.getSyncType() ==  2) {

					// Two-way sync joins both side summaries into the first argument and passes no
					// warning.
					String htmlFormatRemoteSide = context.getResources().getString(R.string.sync_process_review_report_mirror_remote);
					Object[] remoteItemsArgs = new Object[] {
							String.valueOf(diffReport.getRemoteFilesToDownload().size()),
							String.valueOf(diffReport.getLocalFilesToUpdate().size()),
							String.valueOf(diffReport.getLocalFoldersToCreate().size()),
							String.valueOf(diffReport.getLocalFilesToDelete().size()),
							String.valueOf(diffReport.getLocalFoldersToDelete().size())				
					};
					htmlFormatRemoteSide = MessageFormat.format(htmlFormatRemoteSide, remoteItemsArgs);
					
					String htmlFormatLocalSide = context.getResources().getString(R.string.sync_process_review_report_mirror_local);
					Object[] localItemsArgs = new Object[] {
							String.valueOf(diffReport.getLocalFilesToUpload().size()),
							String.valueOf(diffReport.getRemoteFilesToUpdate().size()),
							String.valueOf(diffReport.getRemoteFoldersToCreate().size()),
							String.valueOf(diffReport.getRemoteFilesToDelete().size()),
							String.valueOf(diffReport.getRemoteFoldersToDelete().size())			
					};
					htmlFormatLocalSide = MessageFormat.format(htmlFormatLocalSide, localItemsArgs);
					
					Object[] remoteArgs = new Object[] {
							String.valueOf(htmlFormatRemoteSide + htmlFormatLocalSide),
							TextUtils.htmlEncode(String.valueOf(diffReport.getLocalFolder().toPATH())),
							String.valueOf(diffReport.getLocalItems()),
							String.valueOf(filterRemoteFolder(diffReport.getRemoteFolder())),
							String.valueOf(diffReport.getRemoteItems()),
							""
					};
		
					diffReportHTML = MessageFormat.format(htmlFormat, remoteArgs);							
				}
			
			} else {
				// The no-difference template takes only the encoded local path and the filtered
				// remote folder.
				String htmlFormat = context.getResources().getString(R.string.sync_process_review_report_nodiff);
				
				Object[] remoteArgs = new Object[] {
						TextUtils.htmlEncode(String.valueOf(diffReport.getLocalFolder().toPATH())),
						String.valueOf(filterRemoteFolder(diffReport.getRemoteFolder()))
				};
				diffReportHTML = MessageFormat.format(htmlFormat, remoteArgs);	
			}
			
			AlertDialog.Builder   syncReportDialog =  new AlertDialog.Builder(context);
			// The dialog can't be dismissed with back, so closing it always goes through a button,
			// and every button sets a status.
			syncReportDialog.setCancelable(false);
			String tilteSyncFormat = context.getString(R.string.sync_process_review_title);
			String name = s.getName();
			if (name == null) name = "";
			tilteSyncFormat = MessageFormat.format(tilteSyncFormat, name);
			syncReportDialog.setTitle(tilteSyncFormat);
			syncReportDialog.setInverseBackgroundForced(true);
			
			WebView webView = new WebView(context);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		    // The report HTML is loaded as data with a base URL, so the page doesn't depend on a
		    // network fetch of its own.
		    webView.loadDataWithBaseURL("http://www.docsite.example", diffReportHTML, "text/html", "UTF-8", "http://www.docsite.example");
		    webView.setClickable(true);
		    
		    syncReportDialog.setView(webView);       
			
			// With differences, "proceed" sets status 1 and "cancel" sets 0. With none, only a
			// "close" button is offered, and it sets 0.
			if (diffCount > 0) {
				syncReportDialog.setPositiveButton(R.string.sync_process_review_proceed, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sc.setStatus(1);
					}
				});
				syncReportDialog.setNegativeButton(R.string.sync_process_review_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sc.setStatus(0);
					}
				});		
			} else {
				syncReportDialog.setNegativeButton(R.string.sync_process_review_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sc.setStatus(0);
					}
				});		
			}
			syncReportDialog.show();	
		} else {
			// With the review skipped, status 1 is set at once.
			sc.setStatus(1);
		}
	}
	
	
	/**
	 * Start the activity showing the final report
	 * @param reports
	 * @param sc
	 * @param opts
	 */
	protected void showFinalReportActivity(List<DiffReport> reports, final ServiceController sc, final HashMap<Object, Object> opts) {
		
		if (reports != null && reports.size() > 0) {
			
			// The opposite option from the pre-run review: only "reportbefore" suppresses the
			// final report. Either way the controller, when present, gets status 1.
			boolean reportAfter =  opts != null && "reportbefore".equals((String) opts.get("s3.sync.report")) ? false : true;
			if (reportAfter) {
				if (sc != null) sc.setStatus(1);
				Intent intent = new Intent();
				long now = System.currentTimeMillis();
				// The action string is built from the current time in milliseconds, so each launch
				// carries its own action.
				intent.setAction("reports-" + now);
				intent.putExtra("reportsdate", 
						(new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss", Conf.getAppLocale(context))).format(new Date(now)));
				if (reports != null && reports.size() > 0) SyncService.serializeReports(intent, reports, false);
				intent.setClass(context, SyncReportActivity.class);
				context.startActivity(intent);
			} else {
				if (sc != null) sc.setStatus(1);
			}
		}
	}
	
	
	/**
	 * Show dialog with final reports
	 * @param reports
	 */
	protected void showFinalReportDialog(List<DiffReport> reports, final ServiceController sc, final HashMap<Object, Object> opts) {

		if (reports != null && reports.size() > 0) {
			
			boolean reportAfter =  opts != null && "reportbefore".equals((String) opts.get("s3.sync.report")) ? false : true;
			if (reportAfter) {
				final AlertDialog.Builder   changeDialog =  new AlertDialog.Builder(context);
				LayoutInflater li = LayoutInflater.from(context);
				final View view = li.inflate(R.layout.about, null);
			    final WebView webView = (WebView) view.findViewById(R.id.about_help);
			    Button btnBack = (Button) view.findViewById(R.id.about_button_back);
			    btnBack.setVisibility(View.GONE);
				changeDialog.setView(view);
				changeDialog.setTitle(MessageFormat.format(context.getString(R.string.sync_process_review_title), new Date().toLocaleString()));
				changeDialog.setInverseBackgroundForced(true);
	
				changeDialog.setPositiveButton(R.string.sync_process_review_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sc.setStatus(1);
					}
				});
				// The dialog is shown from onPageFinished through the handler, so it appears only
				// once the report page has rendered.
				webView.setWebViewClient(new WebViewClient() {    
				    public void onPageFinished(WebView view, String url) {
				         super.onPageFinished(webView, url);
				         LogHelper.d(TAG, "onPageFinished getContentHeight: " + webView.getContentHeight());
							handler.post(new Runnable() {
								public void run() {	
									Dialog dialog = changeDialog.create();
									LogHelper.d(TAG, "Dialog " + dialog);
									dialog.show();
								}
							});	
				    }
				});
	            webView.loadDataWithBaseURL("http://www.docsite.example", getFinalReportContent(reports), "text/html", "UTF-8", "http://www.docsite.example");
			} else {
				sc.setStatus(1);
			}
		}
	}
	
	/**
	 * Gets web content for final report
	 * @param reports
	 * @return
	 */
	public synchronized String getFinalReportContent(List<DiffReport> reports) {
		
		// The outer template and the no-difference fallback; the fallback stays in use if no
		// report adds any HTML. The method is synchronized, so two calls don't interleave.
		String webContent = context.getString(R.string.sync_process_review_report_full);
		String reportItem = context.getString(R.string.sync_process_review_report_full_item_nodiff);
		
		if (reports != null && reports.size() > 0) {
			StringBuffer allReports = new StringBuffer();
			String itemFormat = context.getString(R.string.sync_process_review_report_full_item);					
			for (DiffReport report : reports) {
				
				// Reports that were never initialized are skipped unless they carry a failure
				// message worth showing.
				if (!report.isInitialized() && report.getLastFailure() == null) continue;
				
				// If any of the ten lists is null the count is 0. A 0 count appends the
				// no-difference item, with the last failure if there is one.
				int modifications = (report.getRemoteFilesToDownload() != null && report.getLocalFilesToUpdate() != null 
						   && report.getLocalFoldersToCreate() != null && report.getLocalFilesToDelete() != null 
								   && report.getLocalFoldersToDelete() != null && report.getLocalFilesToUpload() != null
								   && report.getRemoteFilesToUpdate() != null && report.getRemoteFoldersToCreate() != null 
								   && report.getRemoteFilesToDelete() != null && report.getRemoteFoldersToDelete() != null)
							   ?  report.getRemoteFilesToDownload().size()	+ report.getLocalFilesToUpdate().size() 
						   					+ report.getLocalFoldersToCreate().size() + report.getLocalFilesToDelete().size() 
						   						+ report.getLocalFoldersToDelete().size() + report.getLocalFilesToUpload().size()
						   							+ report.getRemoteFilesToUpdate().size() + report.getRemoteFoldersToCreate().size() 
						   								+ report.getRemoteFilesToDelete().size() + report.getRemoteFoldersToDelete().size()
						   							: 0;
	
				// 25 arguments: the encoded name, then eight triples of CSS class, "done/total"
				// count and list HTML. Their order is local folders to create, remote files to
				// download, local folders to delete, local files to delete, remote folders to
				// create, local files to upload, remote folders to delete and remote files to
				// delete. Empty lists keep the "hidden" class, count "0" and a blank list.
				String[] args = new String[] { 
						report.getName() != null ? TextUtils.htmlEncode(report.getName()) : null,
						"hidden", "0", " ",
						"hidden", "0", " ",
						"hidden", "0", " ",
						"hidden", "0", " ",
						"hidden", "0", " ",
						"hidden", "0", " ",
						"hidden", "0", " ",
						"hidden", "0", " "};
				
				// Local prefix to strip from item paths: the local folder path cut after its last
				// slash. Example: "/sdcard/Sync/Photos" becomes "/sdcard/Sync/", so items read as
				// "Photos/...". A path whose only slash is at index 0 is kept whole.
				String localSP = null;
				if (report.getLocalFolder() != null) {
					String localPath = report.getLocalFolder().toPATH();
					int lastSp = localPath.lastIndexOf("/");
					if (lastSp > 0) localPath = localPath.substring(0, lastSp + 1);
					localSP = localPath;
				}
	
				// The remote prefix is the folder's absolute path, except the root "/", which is
				// not stripped.
				String remoteSP = null;
				if (report.getRemoteFolder() != null) {
					String remotePath = report.getRemoteFolder().getAbsolutePath();
					if (!remotePath.equals("/")) remoteSP = remotePath;
				}
				
				List<Object> lfc = report.getLocalFoldersToCreate();
				if (lfc != null && lfc.size() > 0) {
					StringBuffer reportList = new StringBuffer();
					int doneCount = appendItems(lfc, report, reportList, localSP);
					args[1] = "unhidden";
					args[2] = String.valueOf(doneCount) + '/' + String.valueOf(lfc.size());
					args[3] = reportList.toString();
				}
	
				List<Object> rfd = report.getRemoteFilesToDownload();
				if (rfd != null && rfd.size() > 0) {
					StringBuffer reportList = new StringBuffer();
					int doneCount = appendItems(rfd, report, reportList, remoteSP);
					args[4] = "unhidden";
					args[5] =  String.valueOf(doneCount) + '/' + String.valueOf(rfd.size()); 
					args[6] = reportList.toString();
				}
				
				List<Object> lfdl = report.getLocalFoldersToDelete();
				if (lfdl != null && lfdl.size() > 0) {
					StringBuffer reportList = new StringBuffer();
					int doneCount = appendItems(lfdl, report, reportList, localSP);
					args[7] = "unhidden";
					args[8] =  String.valueOf(doneCount) + '/' +  String.valueOf(lfdl.size());
					args[9] = reportList.toString();
				}
				
				List<Object> lfl = report.getLocalFilesToDelete();
				if (lfl != null && lfl.size() > 0) {
					StringBuffer reportList = new StringBuffer();
					int doneCount = appendItems(lfl, report, reportList, localSP);
					args[10] = "unhidden";
					args[11] =  String.valueOf(doneCount) + '/' +  String.valueOf(lfl.size());
					args[12] = reportList.toString();
				}
				
				List<Object> rfc = report.getRemoteFoldersToCreate();
				if (rfc != null && rfc.size() > 0) {
					StringBuffer reportList = new StringBuffer();
					int doneCount = appendItems(rfc, report, reportList, remoteSP);
					args[13] = "unhidden";
					args[14] =  String.valueOf(doneCount) + '/' + String.valueOf(rfc.size());  
					args[15] = reportList.toString();
				}
				
				List<Object> lfu = report.getLocalFilesToUpload();
				if (lfu != null && lfu.size() > 0) {
					StringBuffer reportList = new StringBuffer();
					int doneCount = appendItems(lfu, report,reportList, localSP);
					args[16] = "unhidden";
					args[17] =  String.valueOf(doneCount) + '/' + String.valueOf(lfu.size()); 
					args[18] = reportList.toString();
				}
				
				List<Object> rfdl = report.getRemoteFoldersToDelete();
				if (rfdl != null && rfdl.size() > 0) {
					StringBuffer reportList = new StringBuffer();
					int doneCount = appendItems(rfdl, report,reportList, remoteSP);
					args[19] = "unhidden";
					args[20] =  String.valueOf(doneCount) + '/' + String.valueOf(rfdl.size()); 
					args[21] = reportList.toString();
				}
				
				List<Object> rfl = report.getRemoteFilesToDelete();
				if (rfl != null && rfl.size() > 0) {
					StringBuffer reportList = new StringBuffer();
					int doneCount = appendItems(rfl, report,reportList, remoteSP);
					args[22] = "unhidden";
					args[23] =  String.valueOf(doneCount) + '/' + String.valueOf(rfl.size());
					args[24] = reportList.toString();
				}

				String result;
				try {
					// MessageFormat can fail on the template, for example on an unbalanced brace.
					result = MessageFormat.format(itemFormat, (Object[])args);
				} catch (Exception ex) {
					LogHelper.e(TAG, ex.getMessage(), ex);
					result = itemFormat;
					// Fallback: each "{i}" is spliced in by hand. The cut skips the two braces
					// plus the digits, so "{12}" removes 4 characters. Every placeholder up to
					// {24} must appear in the template, since indexOf returning -1 would make
					// substring throw.
					for (int i = 0; i < args.length; i++) {
						int pi = result.indexOf("{" + i + "}");
						result = result.substring(0, pi) + args[i] + result.substring(pi + 2 + String.valueOf(i).length());
					}
				}
				allReports.append(result);
				
				if (modifications == 0) {
					String noDiffItem = context.getString(R.string.sync_process_review_report_full_item_nodiff);
					String lastError = report.getLastFailure();
					if (lastError != null && lastError.length() > 0) {
						// The failure text is HTML-encoded before being wrapped in italics.
						noDiffItem = noDiffItem + "<i>" + TextUtils.htmlEncode(lastError) + "</i><br><br>";
					}
					allReports.append(noDiffItem);
				}
			}
			if (allReports != null && allReports.length() > 0) reportItem = allReports.toString();
		}
		// The outer template is filled by splicing at its first "{0}" rather than by
		// MessageFormat, so the rest of the template is not parsed as a pattern. The template must
		// contain "{0}", or substring throws.
		int pcont = webContent.indexOf("{0}");
		return webContent.substring(0, pcont) + reportItem + webContent.substring(pcont + 3);
	}
	
	
	/**
	 * Append items of the report
	 * @param items
	 * @param report
	 * @param buffer
	 * @param baseSP
	 */
	private int appendItems(List<Object> items, DiffReport report, StringBuffer buffer, String baseSP) {
		
		// Returns the number of items whose recorded SyncStatus is 0. Items without a status, and
		// all items when report is null, are not counted as done.
		int doneCount = 0;
		if (items != null && items.size() > 0) {
			
			buffer.append("<ul>");
			String status = "";
			int idx = 0;
			for (Object item : items) {
				idx++;
				String name = "";
				// Items may be path strings or TFiles; anything else is listed with an empty name.
				if (item instanceof String) name = (String)item;
				if (item instanceof TFile) name = ((TFile)item).toPATH();
				
				if (baseSP != null && baseSP.length() > 0) {
					// The first occurrence of the prefix is removed, compared without regard to
					// letter case. Example: "/SDCARD/Sync/a.txt" with prefix "/sdcard/Sync/"
					// becomes "a.txt".
					int pi = name.toLowerCase().indexOf(baseSP.toLowerCase());
					if (pi != -1) {
						name = name.substring(0, pi) + name.substring(pi + baseSP.length());
					}
				}
				if (report != null) {
					SyncStatus itemStatus = report.getStatus(item);
					if (itemStatus != null) {
						if (itemStatus.getStatus() != 0) {
							status = " class='error'";
						} else {
							// Items with a non-zero status get the error class instead. The count
							// is shown as "count/total" in the report.
							doneCount++;
							status = "";
						}
					} else {
						status = "";
					}
				} else {
					status = "";
				}
				
				// Only the first 16 items are written. Every item is still visited, so doneCount
				// covers the whole list. Example: 20 items give 16 entries and then one "..."
				// entry.
				if (idx <= 16) {
					buffer.append("<li");
					buffer.append(status);
					buffer.append(">");
					buffer.append(TextUtils.htmlEncode(name));
					buffer.append("</li>");
				}
			}
			// The trailing "..." entry takes the class of the last item visited, so it shows as an
			// error if that item failed.
			if (idx > 16) {
				buffer.append("<li");
				buffer.append(status);
				buffer.append(">");
				buffer.append("...");
				buffer.append("</li>");				
			}
			buffer.append("</ul>");		
		}
		return doneCount;
	}
	

	/**
	 * Show WaitDialog
	 * @return
	 */
	protected Dialog showWaitDialog(final String title, String waitMesage, final Sync sync, View progress) {
		
		// Two forms. With a progress view, a plain Dialog embeds the transfer layout and shows the
		// message in its mirror panel. Without one, a spinner ProgressDialog is built. Either way,
		// cancelling only sets the Sync's cancelled flag and does nothing when sync is null.
		Dialog pd = null;
		
		if (progress != null) {
			pd = new Dialog(context);
			((ProgressView)progress.findViewById(R.id.progress_view)).setVisibility(View.GONE);
			progress.findViewById(R.id.progress_view_details_mirrorpanel).setVisibility(View.VISIBLE);
			((TextView)progress.findViewById(R.id.progress_view_details_mirrortext)).setText(waitMesage);
			
			View btnCancel = progress.findViewById(R.id.progress_cancel_mirror);
			progress.findViewById(R.id.progress_view_details).setVisibility(View.VISIBLE);
	
			
			pd.setTitle(title);
			// Back cancels through the OnCancelListener below, but a touch outside the dialog
			// doesn't cancel it.
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);			
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (sync != null) {
						sync.setCancelled(true);
					}
				}
			});
			pd.setContentView(progress);
			btnCancel.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					if (sync != null) {
						sync.setCancelled(true);
					}
				} 
			});
			btnCancel.setEnabled(true);
			
		} else {
			
			ProgressDialog progressDialog = new ProgressDialog(context);
			pd = progressDialog;
			// The spinner can't be dismissed with back; its cancel button is the only way out.
			progressDialog.setCancelable(false);
			progressDialog.setTitle(title);
			progressDialog.setMessage(waitMesage);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setButton(
					context.getString(R.string.s3_settings_alert_cancel), 
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (sync != null) {
						sync.setCancelled(true);
					}
				}
				
			});	
		}
		
		// The dialog is shown here and returned, and the caller stores it in progressDialog so
		// discardWaitDialog can close it later.
		pd.show();

		return pd;
	}
	
	
	/**
	 * Show Transfer Dialog
	 * @param progress
	 * @param tc
	 * @param sc
	 * @param event
	 * @return
	 */
	protected Dialog showTransferDialog(View progress, final TransferController tc, final ServiceController sc, int event) {
		
		// The transfer progress dialog. Cancelling it with back sets controller status 1 and
		// cancels the transfer; either may be null and is then skipped.
		Dialog pd = new Dialog(context);
		
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (sc != null) {
					sc.setStatus(1);
				}
				if (tc != null) {
					tc.cancel();
				}
			}
		});

		// The content view must be set before the findViewById calls below, which look up the
		// buttons inside the dialog.
		pd.setContentView(progress);
		
		// Any event other than an upload start gets the download title.
		if (event == SyncEvent.SYNC_UPLOAD_STARTED) {
			pd.setTitle(context.getString(R.string.progress_bar_upload_title_label));
		} else {
			pd.setTitle(context.getString(R.string.progress_bar_download_title_label));	
		}

		// The cancel button only cancels the transfer and leaves the controller status alone. The
		// dialog stays open until a completion or destroy event closes it.
		View btn = pd.findViewById(R.id.progress_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (tc != null) {
					tc.cancel();
				}
			}
		});
		btn.setEnabled(true);
		
		// The select button starts disabled. When enabled, it closes the tracked dialog and sets
		// controller status 1 without cancelling the transfer.
		btn = pd.findViewById(R.id.progress_select);
		btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				discardWaitDialog();
				if (sc != null) {
					sc.setStatus(1);
				}
			}
		});
		btn.setEnabled(false);
		
		pd.show();
		
		return pd;
	}
	
	
	/**
	 * Discard Wait Dialog
	 */
	protected void discardWaitDialog() {
		// Setting the field to null after dismissing makes a repeated call do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	/**
	 * Returns "/" for any non-null folder and null for a null one. Callers wrap the result in
	 * String.valueOf, so a null folder appears as the text null in the HTML.
	 */
	protected String filterRemoteFolder(TFile remoteFolder) {
		String ret = null;
		if (remoteFolder != null) {
			String path = remoteFolder.getAbsolutePath();
			ret = "/";
		}
		return ret;
	}
	
	
	/**
	 * Discard UI
	 */
	protected void discardUI() {
		// Tearing down the UI consists only of closing the tracked dialog.
		discardWaitDialog();
	}
}
