/*
 * Runs the work of a background transfer service that copies files between the device and an
 * S3-style remote store. It builds the settings from saved preferences, then lets intent extras
 * override them. It decides between upload and download, and it collects source files and a target
 * folder either from numbered intent extras or from the file chooser's current selection. Then it
 * drives a transfer controller and reports progress as S3TransferEvent values to registered
 * listeners. The owning service calls onCreate first, then processWakefulWork for each job. The
 * finally block of that method disconnects the remote file system and stops the service.
 */
package landanix.core.bnd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import landanix.core.bnd.client.core.AbstractTransferController;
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
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
import landanix.core.bnd.client.http.HTTPTransfer;
import landanix.core.bnd.client.s3.S3UploadTransfer;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Delegate for a transfer service: maintains the state of a wake lock and provides various functions
 * for invoking the service modules.
 */
public class S3TransferServiceDelegate {
	/**
	 * Log tag, which is the fully qualified class name.
	 */
	private static final String TAG = S3TransferServiceDelegate.class.getName();

	/**
	 * Keys for intent extras, read by loadSettings and processWakefulWork. S3ANY_ALIAS is not a
	 * key: it is a prefix checked on the url extra to select a saved alias.
	 */
	public static final String S3ANY_URL = "s3_url";
	public static final String S3ANY_ALIAS = "alias://";
	public static final String S3ANY_BUCKET = "s3_bucket";
	public static final String S3ANY_AWSKEYID = "s3_keyid";
	public static final String S3ANY_AWSKEY = "s3_key";
	/**
	 * The file keys are prefixes, so extras are named local_file1, local_file2 and so on, and
	 * reading stops at the first missing number.
	 */
	final static public String S3ANY_LOCAL_FILE = "local_file";
	final static public String S3ANY_LOCAL_FOLDER = "local_folder";
	final static public String S3ANY_REMOTE_FILE = "remote_file";
	final static public String S3ANY_REMOTE_FOLDER = "remote_folder";
	/**
	 * The command value is compared without regard to case. Only the upload and download values
	 * change the transfer direction in processWakefulWork.
	 */
	final static public String S3ANY_COMMAND = "command_type";
	final static public String S3ANY_COMMAND_INFO = "command_info";
	final static public String S3ANY_COMMAND_UPLOAD = "upload";
	final static public String S3ANY_COMMAND_DOWNLOAD = "download";
	final static public String S3ANY_COMMAND_SYNC = "sync";
	public static final String S3ANY_ACL = "s3_acl";
	public static final String S3ANY_SESSION = "s3_session";
	public static final String S3ANY_RETRY = "s3_retry";
	public static final String S3ANY_CPEXTENSION = "s3_cpextension";
	/**
	 * When the transfer type extra equals the serialized value, folder and file extras go through
	 * Conf.deserializeTFile. Otherwise they are used as plain paths.
	 */
	public static final String S3ANY_COMMAND_TRANSFER_TYPE = "command_transfer_type";
	public static final String S3ANY_COMMAND_TRANSFER_TYPE_SERIALIZED = "command_transfer_type_serialized";
	/**
	 * Read only on download and copied into the controller's dynamic parameters.
	 */
	public static final String S3ANY_MEDIASCANNER = "mediascanner";
	
	/**
	 * File system identifiers. They are compared with the source and target types and are also
	 * passed to FileChooserHelper to get the file system instances.
	 */
	private final String LOCALFS = FileChooserHelper.FILESYSTEMIMPL_LOCAL;
	private final String REMOTEFS = FileChooserHelper.FILESYSTEMIMPL_REMOTE;

	/**
	 * Wake lock level passed to acquireStaticLock. Any value of zero or less means no lock is
	 * taken or released. loadSettings sets it again for every job, and -1 is its "no lock" value.
	 */
	protected int           preventSleep = PowerManager.PARTIAL_WAKE_LOCK;
	/**
	 * Stays null until onCreate runs, and showNotification does nothing while it is null.
	 */
	protected NotificationManager notifier = null;
	protected boolean notificationEnabled = true;
	/**
	 * Adds forcesync=true, but only on the sync branch of performUpload or performDownload.
	 */
	protected boolean syncForced = false;
	
	/**
	 * Resource related to service notifications
	 */
	protected int notificationServiceResId = R.string.local_service_label;
	/**
	 * The start text is shown by onStartCommand. The stop text is shown and then cancelled at once
	 * by onDestroy.
	 */
	protected int notificationStartResId = R.string.local_service_started;
	protected int notificationDestroyResId = R.string.local_service_stopped;
	
	/**
	 * Service controller
	 */
	protected ServiceController serviceController = new ServiceController(2);
	
	/**
	 * List of listeners
	 */
	private List<S3TransferListener> listeners = new ArrayList<S3TransferListener>();
	
	/**
	 * Replaced at the start of every processWakefulWork call by getLocalFS.
	 */
	protected TFileSystem localFS = null;
	/**
	 * Rebuilt by loadSettings for every job, and then shared with the remote file system and the
	 * controllers.
	 */
	protected AndroidS3Conf s3Conf = null;
	
	/**
	 * Activity to be called with the notification
	 */
	protected Class<?> notifierActivity = null;
	
	/**
	 * Reference to the caller
	 */
	protected IWakefulService parent = null;	
	
	/**
	 * Used as the Context for system services, preferences, strings and notifications, and as the
	 * service that stopSelf ends.
	 */
	protected Service parentService = null;	
	
	/**
	 * The name of the NotificationChannel for notifications. This is required for Android 8.0 and above.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "transfer_notification_channel";
	
	/**
	 * Reads the service from the parent once, so parent.getService() must already return it when
	 * this constructor runs.
	 */
	public S3TransferServiceDelegate(IWakefulService parent) {
		this.parent = parent;
		this.parentService = parent.getService();
	}
	
	/**
	 * Assigns notifier here, so onCreate must run before anything that shows a notification.
	 */
	public void onCreate() {		
		LogHelper.d(TAG, "onCreate: " + this);
		FileChooserHelper.getInstance().setServiceRunning(true);
		
		notifier = (NotificationManager) parentService.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 requires we define a NotificationChannel before showing notifications
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is created only if it does not yet exist. It uses low importance, so
			// transfer notifications do not make a sound.
			if (notifier.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
				CharSequence name = "Transfer";
				String description = "Transfer Notifications";
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
				mChannel.setDescription(description);
				
				notifier.createNotificationChannel(mChannel);
			}		
		}
	}	
	
	/**
	 * Only shows the started notification. The transfer itself begins only when the parent calls
	 * processWakefulWork.
	 */
	public void onStartCommand(Intent intent, int flags, int startId) {
		LogHelper.d(TAG, "onStart: " + this);
		if (notificationEnabled) {
			// Display a notification about us starting.  We put an icon in the status bar.
			showNotification(notificationStartResId, false);
		}
	}
	
	/**
	 * Releases the lock under the same preventSleep>0 test that processWakefulWork uses to acquire
	 * it, so the two calls match when preventSleep has not changed in between.
	 */
	public void onUnbind(Intent intent) {
		LogHelper.d(TAG, "onUnbind: " + this);
		if (preventSleep>0)
			parent.releaseStaticLock(parentService);
		FileChooserHelper.getInstance().setServiceRunning(false);
	}
	
	/**
	 * Shows and cancels the stop notification, then clears the chooser's running flag, just as
	 * onUnbind does.
	 */
	public void onDestroy() {
		LogHelper.d(TAG, "onDestroy: " + this);
		if (notificationEnabled) {
			// Show the stopped notification and cancel it right away
			showNotification(notificationDestroyResId, true);
		}
		FileChooserHelper.getInstance().setServiceRunning(false);
	}
	
	public ServiceController getServiceController() {
		return this.serviceController;
	}	
	
	/**
	 * Add a listener to coordinate with the service
	 * @param listener
	 */
	protected void addListener(S3TransferListener listener) {
		// Ignores null, and ignores a listener already present by equals, so one listener is never
		// called twice for one event.
		if (listener!=null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Remove a listener from the service
	 * @param listener
	 */
	protected void removeListener(S3TransferListener listener) {
		if (listener!=null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Notify all listeners for the event
	 * @param event
	 */
	protected synchronized void notifyListeners(S3TransferEvent event) {
		// Calls listeners in the order they were added, on the caller's thread. During a job that
		// is the thread running processWakefulWork or a file system callback.
		for (S3TransferListener listener:listeners)
			listener.transferOperation(event);
	}

	/**
	 * Runs one transfer job from start to end on the calling thread. Settings must load first,
	 * because preventSleep and s3Conf come from them. The lock is taken next, then the local file
	 * system is refreshed, the files are chosen, and the remote side is connected.
	 */
	public void processWakefulWork(Intent intent) {
		loadSettings(intent);

		// Prevent device sleep during transfers
		if (preventSleep>0)
			parent.acquireStaticLock(parentService, preventSleep);
		
		// attempting to refresh the localfs first then
		localFS = getLocalFS(intent);

		// These extras give the default direction. A command extra replaces them.
		String sourcefstype = intent.getStringExtra("filesystemimplsrc");
		String targetfstype = intent.getStringExtra("filesystemimpltarget");
					
		TFileSystem     	remoteFS = null;
		List<Object> 		selectedFromFiles = new ArrayList<Object>();
		TFile 				selectedToFolder = null;			
		
		// get the command and get the files to transfer
		String command = intent.getStringExtra(S3ANY_COMMAND);
		// With a command, the files come from intent extras. Without one, the chooser's current
		// selection and folder are used.
		if (command != null) { // upload or download
			String transfertype = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_COMMAND_TRANSFER_TYPE);				
			
			LogHelper.d(TAG, "Command: " + command);
			if (command.equalsIgnoreCase(S3ANY_COMMAND_UPLOAD)) {
				sourcefstype = LOCALFS;
				targetfstype = REMOTEFS;
				String toFolderSo = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_REMOTE_FOLDER);

				// If the folder extra is missing or empty, selectedToFolder stays null and null is
				// passed to the controller.
				if (toFolderSo != null && toFolderSo.length()>0) {
					if (transfertype != null && transfertype.equalsIgnoreCase(S3TransferServiceDelegate.S3ANY_COMMAND_TRANSFER_TYPE_SERIALIZED)) {
						selectedToFolder = Conf.deserializeTFile(parentService, toFolderSo);
					} else {
						// In plain mode the path string is passed as both the first and the second
						// argument to build the remote folder.
						selectedToFolder = new S3RemoteTFile(toFolderSo, toFolderSo, -1, -1, TFile.FOLDER);
					}
				} 					
				// Example: with local_file1 and local_file2 present and local_file3 absent, two
				// entries are collected. If local_file2 were missing, local_file3 would never be
				// read.
				for (int icounter = 1; true; icounter++) {
					String fromFileSo = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_LOCAL_FILE+icounter);
					if (fromFileSo == null) {
						break;
					}
					// The list holds TFile objects in serialized mode and String paths otherwise,
					// which is why it is typed List<Object>.
					if (transfertype != null && transfertype.equalsIgnoreCase(S3TransferServiceDelegate.S3ANY_COMMAND_TRANSFER_TYPE_SERIALIZED)) {
						selectedFromFiles.add(Conf.deserializeTFile(parentService, fromFileSo));
					} else {
						selectedFromFiles.add(fromFileSo);
					}
				}
			} else if (command.equalsIgnoreCase(S3ANY_COMMAND_DOWNLOAD)) {
				sourcefstype = REMOTEFS;
				targetfstype = LOCALFS;
				String toFolderSo = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_LOCAL_FOLDER);
				if (toFolderSo != null && toFolderSo.length()>0) {
					if (transfertype != null && transfertype.equalsIgnoreCase(S3TransferServiceDelegate.S3ANY_COMMAND_TRANSFER_TYPE_SERIALIZED)) {
						selectedToFolder = Conf.deserializeTFile(parentService, toFolderSo);
					} else {
						selectedToFolder = new LocalTFile(new File(toFolderSo));
					}
				} 
				for (int icounter = 1; true; icounter++) {
					String fromFileSo = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_REMOTE_FILE+icounter);
					if (fromFileSo == null) {
						break;
					}
					if (transfertype != null && transfertype.equalsIgnoreCase(S3TransferServiceDelegate.S3ANY_COMMAND_TRANSFER_TYPE_SERIALIZED)) {
						selectedFromFiles.add(Conf.deserializeTFile(parentService, fromFileSo));
					} else {
						selectedFromFiles.add(fromFileSo);
					}
				}
			}
		} else {
			// With no command, the chooser's selection for the source type and its current folder
			// for the target type are used. A null selection leaves the list empty.
			List<TFile> selectedFiles = FileChooserHelper.getInstance().getSelectedFiles(sourcefstype);			
			selectedToFolder = FileChooserHelper.getInstance().getCurrentFolder(targetfstype);
			if (selectedFiles != null) {
				for (TFile selectedFile:selectedFiles) {
					selectedFromFiles.add(selectedFile);
				}
			}
		}			

		try {
			// Runs inside the try, so a failure to build or cast the remote file system becomes a
			// toast and the service still stops.
			remoteFS = getRemoteFS(intent, s3Conf);
			
			if (remoteFS != null) {
				// Only failed commands, non-null with isSuccess false, become long toasts.
				// Successful events are ignored.
				remoteFS.addListener(new TFileSystemListener() {
					
					@Override
					public void commandPerformed(TFileSystemEvent e) {
						checkCommandStatus(e);
					}
					
					@Override
					public void commandStarted(TFileSystemEvent e) {
						checkCommandStatus(e);
					}
					
					public void checkCommandStatus(TFileSystemEvent e) {
						if (e!=null && !e.isSuccess()) {
							notifyListeners(new S3TransferEvent(S3TransferEvent.TRANSFER_TOAST, e.getStatus(),Toast.LENGTH_LONG));							
						}
					}
				});
			}
			
			// Only the pairs local to remote and remote to local start a transfer. Any other pair
			// skips straight to the finally block.
			if (LOCALFS.equals(sourcefstype) && REMOTEFS.equals(targetfstype)) {
				String transfercontrollerimpl = FileChooserHelper.TRANSFERCONTROLLERIMPL_UPLOAD;
				TransferController uploader = getTransferController(transfercontrollerimpl, s3Conf);
				// attach listener
				this.addTransferListenerForService(uploader, sourcefstype, transfercontrollerimpl);							
				this.notifyListeners(new S3TransferEvent(S3TransferEvent.TRANSFER_UPLOAD_STARTED, serviceController, uploader));
				
				// performUpload turns threading off on the controller before begin. When the
				// controller mode is 0, waitForAction also polls before the completed event is
				// sent.
				performUpload(uploader, this.localFS, remoteFS, selectedToFolder, null, selectedFromFiles, null, intent);
				if (this.serviceController.getMode() == 0) {
					waitForAction(this.serviceController);
				}					
				// Sent whenever the work returns without throwing, whether files succeeded or not.
				// Success and failure reach the user through the transfer listener's
				// notifications.
				this.notifyListeners(new S3TransferEvent(S3TransferEvent.TRANSFER_UPLOAD_COMPLETED, serviceController, uploader));
			} else if (REMOTEFS.equals(sourcefstype) && LOCALFS.equals(targetfstype)) {
				String transfercontrollerimpl = FileChooserHelper.TRANSFERCONTROLLERIMPL_DOWNLOAD;
				TransferController downloader = getTransferController(transfercontrollerimpl, s3Conf);
				this.addTransferListenerForService(downloader, sourcefstype, transfercontrollerimpl);
				this.notifyListeners(new S3TransferEvent(S3TransferEvent.TRANSFER_DOWNLOAD_STARTED, serviceController, downloader));
				
				performDownload(downloader, this.localFS, remoteFS, null, selectedToFolder, selectedFromFiles, null, intent);
				if (this.serviceController.getMode() == 0) {
					waitForAction(this.serviceController);
				}					
				this.notifyListeners(new S3TransferEvent(S3TransferEvent.TRANSFER_DOWNLOAD_COMPLETED, serviceController, downloader));
			}
		} catch (Exception e) { 
			LogHelper.e(TAG, e.getMessage(), e);
			notifyListeners(new S3TransferEvent(S3TransferEvent.TRANSFER_TOAST, e.toString(), Toast.LENGTH_LONG));
		} finally {
			// The remote file system is disconnected before the service stops itself. Both happen
			// whether the job succeeded, failed or transferred nothing.
			releaseFS(remoteFS);
			closeTransferService();
		}
	}

	
	
	/**
	 * This listener removes a file from the selected files when its transfer completes, and records
	 * the last transfer and shows a notification when the transfer ends.
	 * @param uploader
	 * @param sourcefstype
	 * @param transfercontrollerImpl
	 */
	private void addTransferListenerForService(TransferController uploader, final String sourcefstype, final String transfercontrollerImpl) {
		// Removes each finished TFile from the chooser's selection for the source type, so the
		// selection shrinks as files complete. String paths from plain extras are not TFile
		// objects and are left alone.
		uploader.addTransferListener(new TransferListenerAdapter() {
			
			@Override
			public void transferCompleted(Object source, byte[] response) {
				List<TFile> selectedFiles = FileChooserHelper.getInstance().getSelectedFiles(sourcefstype);
				if (selectedFiles != null && source != null && source instanceof TFile) {
					selectedFiles.remove((TFile)source);
				} 
			}

			@Override
			public void transferCancelled() {
				LogHelper.d(TAG, "transferCancelled: " + this);
				// Cancel, done and failed all record the current time in milliseconds as the last
				// transfer for this controller implementation. Only done clears the whole
				// selection.
				FileChooserHelper.getInstance().setLastTransfer(transfercontrollerImpl, String.valueOf(System.currentTimeMillis()));
				// Send the notification
				showNotification(R.string.local_service_cancelled, false);					

			}

			@Override
			public void transferDone(List list) {
				LogHelper.d(TAG, "transferDone: " + this);
				// Uses the same timestamp rule as the cancel case, and then clears every remaining
				// selected file for the source type.
				FileChooserHelper.getInstance().setLastTransfer(transfercontrollerImpl, String.valueOf(System.currentTimeMillis()));
				List<TFile> selectedFiles = FileChooserHelper.getInstance().getSelectedFiles(sourcefstype);
				if (selectedFiles != null) {
					selectedFiles.clear();
				}
				// Send the notification
				showNotification(R.string.local_service_completed, false);					
			}

			@Override
			public void transferFailed(ClientException e) {
				LogHelper.d(TAG, "transferFailed: " + this);
				// Failure keeps the selection, so the files that did not finish stay selected.
				FileChooserHelper.getInstance().setLastTransfer(transfercontrollerImpl, String.valueOf(System.currentTimeMillis()));
				// Send the notification
				showNotification(R.string.local_service_failed, false);					
			}

		});
	}	
	
	/**
	 * Load any preferences related to S3
	 */
	protected void loadSettings(Intent intent) {
		s3Conf = new AndroidS3Conf();
		SharedPreferences preferences = parentService.getSharedPreferences("landanix",
				Context.MODE_PRIVATE);
        s3Conf.load(preferences);
		
		String url = intent.getStringExtra(S3ANY_URL);
		if (url != null && url.length()>0) {
			// resetting it since url is specified, 
			s3Conf.resetS3Settings();			
			if (url.startsWith(S3ANY_ALIAS)) {
				String alias = url.substring(S3ANY_ALIAS.length(), url.length());
				if ((s3Conf.isAliasAvailable(alias)) != null) {
					s3Conf.load(preferences, alias);
					LogHelper.i(TAG, "Settings loaded for " + alias);
				} else {
					LogHelper.e(TAG, "Alias not available: " + alias);
				}
			} else {
				s3Conf.setUrl(url);
			}
		}
        
        // pick the storage type from the url
        if (s3Conf.getUrl().equalsIgnoreCase("http://storage.googleapis.com") || s3Conf.getUrl().equalsIgnoreCase("https://storage.googleapis.com")) {
        	// The url must match exactly, ignoring case, the Google storage endpoint over http or
        	// https to get GOOGLE. Any other url, including one with a trailing slash, gets
        	// AMAZON.
        	s3Conf.setStorage("GOOGLE");
        } else {
        	s3Conf.setStorage("AMAZON");
        }
        
        // Bucket, key id, key and ACL are overridden only by non-empty extras, so an empty extra
        // cannot clear a saved value.
        String bucket = intent.getStringExtra(S3ANY_BUCKET);
        if (bucket != null && bucket.length()>0) {
        	s3Conf.setBucket(bucket);
        }
        String keyid = intent.getStringExtra(S3ANY_AWSKEYID);
        if (keyid != null && keyid.length()>0) {
        	s3Conf.setKeyId(keyid);
        }
        String key = intent.getStringExtra(S3ANY_AWSKEY);
        if (key != null && key.length()>0) {
        	s3Conf.setKey(key);
        }
        String acl = intent.getStringExtra(S3ANY_ACL);
        if (acl != null && acl.length()>0) {
        	s3Conf.setAcl(acl);
        }
        // Parses the wake lock setting. Null or empty keeps the partial lock. "1" or "true" gives
        // a partial lock and "2" gives a full lock. Any other value, such as "0", gives -1, which
        // means no lock.
        String wakelock = s3Conf.getTransferWakeLock();
        
        // parse the wake lock value
        preventSleep = PowerManager.PARTIAL_WAKE_LOCK;
        if (wakelock!=null && wakelock.length() > 0) {
	        if (wakelock.equalsIgnoreCase("1") || wakelock.equalsIgnoreCase("true")) {
	        	preventSleep = PowerManager.PARTIAL_WAKE_LOCK;
	        } else if (wakelock.equalsIgnoreCase("2")) {
	        	preventSleep = PowerManager.FULL_WAKE_LOCK;
	        } else {
	        	preventSleep= -1; // not using any lock anymore
	        }
        }
	}

	/**
	 * The transfer parameters of the remote file system of a connection.
	 */
	public static HashMap<String, String> remoteParameters(AndroidS3Conf s3Conf) {
		// Builds the parameter map for the remote file system. The url is left out when it is
		// empty. Retry defaults to "0" and the retry delay is always 20. value9 is "true" unless
		// the cpextension setting is null or "false" in any case. For example, "FALSE" gives
		// "false", "yes" gives "true", and null gives "false".
		HashMap<String, String> remoteparameters = new HashMap<String, String>();
		String url = s3Conf.getUrl();
		if (url!=null && url.length()>0)
			remoteparameters.put("url", url);
		remoteparameters.put("encoding", "UTF8");
		remoteparameters.put("param7", "relativefilename");
		remoteparameters.put("value7", "true");
		remoteparameters.put("folderdepth", "-1");
		remoteparameters.put("concurrency", "2");
		String session = s3Conf.getResume();
		if (session!=null && session.length()>0)
			remoteparameters.put("resume", session);
		String retry = s3Conf.getRetry();
		if (retry !=null && retry.length()>0)
			remoteparameters.put("retry", retry);
		else
			remoteparameters.put("retry", "0");
		remoteparameters.put("retrydelay", "20");
		remoteparameters.put("param9", "cpextension");
		if (s3Conf.getCpExtension() != null && !s3Conf.getCpExtension().equalsIgnoreCase("false"))
			remoteparameters.put("value9", "true");
		else
			remoteparameters.put("value9", "false");
		return remoteparameters;
	}

	/**
	 * Retrieve the passed in local filesystem information
	 * @param intent Pass in the intent from the client to the service, and filesystem information will be retrieved
	 * @return TFileSystem for the local
	 */
	protected TFileSystem getLocalFS(Intent intent) {
		// Passes cpextension only when the extra is present. Otherwise a null parameter map is
		// given to the chooser.
		String cpExtension = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_CPEXTENSION);	
		HashMap<String, String> localparameters = null;
		if (cpExtension != null) {
			localparameters = new HashMap<String, String>();
			localparameters.put("cpextension", cpExtension);
		}
		return FileChooserHelper.getInstance().getFileSystem(LOCALFS, parentService, localparameters);
	}
	
	/**
	 * Retrieve the passed in remote s3 filesystem information
	 * @param intent Pass in the intent from the client to the service, and filesystem information will be retrieved
	 * @param s3Conf the S3 settings used to build the remote filesystem
	 * @return TFileSystem for the remote s3
	 */
	protected TFileSystem getRemoteFS(Intent intent, AndroidS3Conf s3Conf) {
		TFileSystem     	remoteFS;

		// show a connecting notice to the GUI
		if (this.serviceController.getMode() == 2) {
			// The connecting toast is sent only when the controller mode is 2.
			this.notifyListeners(new S3TransferEvent(S3TransferEvent.TRANSFER_TOAST, parentService.getString(R.string.toolbar_connect_label),Toast.LENGTH_SHORT));				
		}			
		HashMap<String, String> remoteparameters = remoteParameters(s3Conf);
		String url = s3Conf.getUrl();
		
        // pick the storage type from the url
        if (url.equalsIgnoreCase("http://storage.googleapis.com") || url.equalsIgnoreCase("https://storage.googleapis.com")) {
        	// Applies the same url rule as loadSettings to the conf passed in.
        	s3Conf.setStorage("GOOGLE");
        } else {
        	s3Conf.setStorage("AMAZON");
        }
        
		// The remote file system must be both an S3UploadTransfer and an HTTPTransfer. Otherwise
		// the casts throw, and processWakefulWork turns that into a toast.
		remoteFS = FileChooserHelper.getInstance().getFileSystem(REMOTEFS, parentService, remoteparameters);
		// set s3conf
		((S3UploadTransfer)remoteFS).setS3Conf(s3Conf);
		((HTTPTransfer) remoteFS).getCustomFilenameMap().updateMap(Conf.MIMETYPES);
		
		return remoteFS;		
	}
	
	/**
	 * Release the passed in filesystem information and close connection (if applicable).
	 * @param fileSystem
	 */
	protected void releaseFS(TFileSystem fileSystem) {
		if (fileSystem != null) {
			// The disconnect toast needs mode 2 and a non-empty label. disconnect runs in every
			// case where the file system is non-null.
			String disconnectLabel = parentService.getString(R.string.toolbar_disconnect_label);
            if (this.serviceController.getMode() == 2 
            		&& (disconnectLabel!=null && disconnectLabel.length()>0)) {
				this.notifyListeners(new S3TransferEvent(S3TransferEvent.TRANSFER_TOAST, disconnectLabel,Toast.LENGTH_SHORT));				
			}				
			fileSystem.disconnect();
		}
	}
	
	
	/**
	 * Wires the remote file system as source and the local one as target, and copies the remote
	 * file system's S3 conf onto the controller. A null controller makes this a no-op. syncaction
	 * is always set to folderauto, and the sync branch replaces it with true.
	 */
	protected void performDownload(TransferController destinationtransfercontroller, TFileSystem localFS, TFileSystem fileSystem, TFile fromSubFolderFile, TFile toSubFolderFile, List selectedFiles, String defaultfilename, Intent intent) {
		if (destinationtransfercontroller != null) {
			AbstractTransferController transfercntrlr = (AbstractTransferController)destinationtransfercontroller;
			transfercntrlr.setFileSystemSource(fileSystem);
			transfercntrlr.setFileSystemTarget(localFS);
			transfercntrlr.setThreaded(false);
			AndroidS3Conf s3Conf = (AndroidS3Conf) ((S3UploadTransfer)fileSystem).getS3Conf();
			((S3UploadTransfer)destinationtransfercontroller).setS3Conf(s3Conf);
			HashMap<String, String> parameterlist = destinationtransfercontroller.getParameters("dynamic");
			if (parameterlist != null) {
				parameterlist.put("syncaction", "folderauto");
			}
			if (intent != null) {
				String scanner = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_MEDIASCANNER);
				if (scanner !=null && parameterlist != null) {
					parameterlist.put("mediascanner", scanner);
				}
			}
			// The sync branch runs only when defaultfilename equals "sync" in any case. It then
			// also sets rootdir from fromSubFolderFile when that path is non-empty.
			if (defaultfilename != null && defaultfilename.equalsIgnoreCase("sync") && parameterlist != null) {
				parameterlist.put("syncaction", "true");
				if (syncForced) {
					parameterlist.put("forcesync", "true");
				}
				if (fromSubFolderFile != null) {
					String value = fromSubFolderFile.getAbsolutePath();
					if (value != null && value.length()>0) {
						parameterlist.put("rootdir", value);
					}
				}				
			}
			
			// The target folder and the file list are set last, just before begin, after all
			// dynamic parameters are in place.
			destinationtransfercontroller.setExt(toSubFolderFile);
			destinationtransfercontroller.setSource(selectedFiles);
			destinationtransfercontroller.begin();
		}
	}
	
	
	/**
	 * The folder arguments are in the opposite order from performDownload: toSubFolderFile comes
	 * before fromSubFolderFile. Unlike a download, this never sets folderauto or mediascanner.
	 */
	protected void performUpload(TransferController destinationtransfercontroller, TFileSystem localFS, TFileSystem fileSystem, TFile toSubFolderFile, TFile fromSubFolderFile, List selectedFiles, String defaultfilename, Intent intent) {
		if (destinationtransfercontroller != null) {
			AndroidS3Conf s3Conf = (AndroidS3Conf) ((S3UploadTransfer)fileSystem).getS3Conf();
			AbstractTransferController transfercntrlr = (AbstractTransferController)destinationtransfercontroller;
			transfercntrlr.setFileSystemSource(localFS);
			transfercntrlr.setFileSystemTarget(fileSystem);
			transfercntrlr.setThreaded(false);
			((S3UploadTransfer)destinationtransfercontroller).setS3Conf(s3Conf);
			if (defaultfilename != null && defaultfilename.equalsIgnoreCase("sync")) {
				HashMap<String, String> parameterlist = destinationtransfercontroller.getParameters("dynamic");
				if (parameterlist != null) {
					parameterlist.put("syncaction", "true");
					if (syncForced) {
						parameterlist.put("forcesync", "true");
					}					
					if (fromSubFolderFile != null) {
						String value = fromSubFolderFile.getAbsolutePath();
						if (value != null && value.length()>0) {
							parameterlist.put("rootdir", value);
						}
					}
				}
				
			}
			destinationtransfercontroller.setExt(toSubFolderFile);
			destinationtransfercontroller.setSource(selectedFiles);
			destinationtransfercontroller.begin();
		}
	}
	
	
	
	/**
	 * Builds a fresh Conf whose settings match remoteParameters, except that the relativefilename
	 * pair uses param1 and value1 instead of param7 and value7. The controller for the named
	 * implementation comes from that Conf.
	 */
	protected TransferController getTransferController(String transfercontrollerimpl, AndroidS3Conf s3Conf) {
		Conf activeconf = new Conf(null);
		String url = s3Conf.getUrl();
		activeconf.getProperties().setProperty("url", url);
		activeconf.getProperties().setProperty("encoding", "UTF8");
		activeconf.getProperties().setProperty("param1", "relativefilename");
		activeconf.getProperties().setProperty("value1", "true");
		activeconf.getProperties().setProperty("folderdepth", "-1");
		activeconf.getProperties().setProperty("concurrency", "2");
		String session = s3Conf.getResume();
		if (session!=null && session.length()>0)
			activeconf.getProperties().setProperty("resume", session);
		String retry = s3Conf.getRetry();
		if (retry !=null && retry.length()>0)
			activeconf.getProperties().setProperty("retry", retry);
		else
			activeconf.getProperties().setProperty("retry", "0");
		activeconf.getProperties().setProperty("retrydelay", "20");		
		activeconf.getProperties().setProperty("param9", "cpextension");		
		if (s3Conf.getCpExtension() != null && !s3Conf.getCpExtension().equalsIgnoreCase("false"))
			activeconf.getProperties().setProperty("value9", "true");		
		else
			activeconf.getProperties().setProperty("value9", "false");
		
        return activeconf.getTransferController(transfercontrollerimpl);
	}
	
	
	/**
	 * Monitor/poll the serviceController to check the status of the service and any GUI interactions. This method simply holds the process, and needs to be 
	 * performed independent of the thread that performs the task (upload/download/sync).
	 * @param serviceController
	 */
	protected void waitForAction(final ServiceController serviceController) {
		// Polls once per second up to 600 times, which is about ten minutes. It stops early when
		// the status is 0 or 1 or the mode is 2. An interrupt logs the error and returns at once.
		int counter = 600;
		while (counter-->0 && serviceController != null) {
			try {
				// wait for 1 second
				Thread.sleep(1000);
				if (serviceController.getStatus() != 1 
						&& serviceController.getStatus() != 0
						&& serviceController.getMode() != 2) {							
					continue;
				}
				break;
			} catch (InterruptedException e) {
				LogHelper.e(TAG, e.getMessage(), e);
				return;
			}
		}
		// Logs that the wait expired when the countdown ran out before a break.
		if (counter <= 0) {
			LogHelper.i(TAG, "waitForAction expired for (" + this + ")");
		}
	}
	
	
	/**
	 * Remove itself from the service
	 */
	protected void closeTransferService() {
		// Sends the destroy event while the service still runs, then asks the parent service to
		// stop.
		this.notifyListeners(new S3TransferEvent(S3TransferEvent.TRANSFER_DESTROY, serviceController, null));
		parentService.stopSelf();
	}
	
    /**
     * returns the service activity to be used on startup
     * @return
     */
    public Class<?> getServiceActivity() {
    	// Returns whatever setServiceActivity stored, or null by default. showNotification reads
    	// the parent's activity instead of this field.
    	return notifierActivity;
    }

    /**
	 * Sets the service activity to be used for startup
	 * @param activity
	 */
	public void setServiceActivity(Class<?> activity) {
		notifierActivity = activity;
	}	
	
	/**
	 * Returns -1 for null or unparseable input, so "42" gives 42 and "abc" gives -1. A genuine
	 * "-1" cannot be told apart from a failure.
	 */
	protected long getLong(String value) {
		long parsedValue = -1;
		if (value != null) {
			try {
				parsedValue = Long.parseLong(value);
			} catch (NumberFormatException e) {
			}				
		}
		return parsedValue;
	}	
	
	/**
	 * Show a notification while this service is running. The notification is also cancelled if passed flag is set
	 */
	protected void showNotification(int notifyId, boolean cancelNotificationFlag) { 
		// The text from the given resource becomes the body. The id and title are always
		// notificationServiceResId, so each call replaces the previous notification.
		CharSequence text = parentService.getText(notifyId);
		showNotification(notificationServiceResId, text, cancelNotificationFlag);
	}
	
	protected void showNotification(int notifyId, CharSequence text, boolean cancelNotificationFlag) {
		// The PendingIntent to launch our activity if the user selects this notification
		if (notifier != null) {
			PendingIntent contentIntent = null;
			// Tapping opens the parent's service activity only if it has one. Otherwise the
			// notification has no tap action.
			if (parent.getServiceActivity() != null) {
				Intent intent = new Intent(parentService,
						parent.getServiceActivity());
				contentIntent = PendingIntent.getActivity(parentService, 0,
						intent, 0);
			}
			
			Notification notification = new NotificationCompat.Builder(parentService, NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(Conf.ICON32)
			.setContentTitle(parentService.getText(notifyId))
			.setContentText(text)
			.setContentIntent(contentIntent)
			.build();
			// The notification id is the resource id that was passed in, which is also its title
			// resource.
			notifier.notify(notifyId, notification);
			
			// With the cancel flag set, the notification is posted and then removed at once.
			if (cancelNotificationFlag) {
				notifier.cancel(notifyId);
			}
		}
	}	
	
}
