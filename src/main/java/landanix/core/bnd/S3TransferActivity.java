/*
 * Shows progress for an upload or download that runs in S3TransferService, and returns a summary
 * to the caller as the activity result. onCreate calls loadUI, which sets up the screen and,
 * unless startTransfer is false, calls processTransfer. processTransfer builds a service intent
 * from the launching intent's extras and binds with it. When the binding connects,
 * TransferServiceConnection registers its listener and then starts the service. The listener wires
 * each started transfer's controller to the progress view and buttons, and records status, count,
 * size and elapsed time in the activity's fields. closeUI packs those fields into the result and
 * finishes, and onDestroy cancels any running transfer and unbinds.
 */
package landanix.core.bnd;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.core.TransferController;
import landanix.core.bnd.client.core.TransferListenerAdapter;
import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.util.LogHelper;

public class S3TransferActivity extends Activity {

	private static final String TAG = S3TransferActivity.class.getCanonicalName();
	
	/**
	 * Current binding to the transfer service, set by processTransfer and cleared by
	 * processUnbind, so null means not bound.
	 */
	private TransferServiceConnection transferServiceConnection = null;
	
  /**
   * Orientation captured in loadUI. It stays -1 when the configuration is neither portrait nor
   * landscape, and then onConfigurationChanged does not reapply anything.
   */
  private int initialOrientation = -1; 
	
	/**
	 * Extra key: a value of "true", in any letter case, makes the screen close itself when the
	 * service sends its destroy event.
	 */
	public static final String S3ANY_CLOSE_UI = "close_ui";
	
	/**
	 * Extra key: only the exact value TA_OPTIONS_COPY_EXTRA makes processTransfer copy every extra
	 * of the launching intent into the service intent.
	 */
	public static final String TA_OPTIONS = "ta_options";
	public static final String TA_OPTIONS_COPY_EXTRA = "ta_copy_extra";
	
	/**
	 * Keys of the result extras written by closeUI. Every value is sent as a string, with the
	 * numbers converted by String.valueOf.
	 */
	public static final String TS_STATUS = "TRANSFERSTATUS";
	public static final String TS_AMOUNT = "TRANSFERAMOUNT";
	public static final String TS_SIZE = "TRANSFERSIZE";
	public static final String TS_TIME = "TRANSFERTIME";
	
	/**
	 * Values stored under TS_STATUS. TS_UNKNOWN stays when no transfer reached an end.
	 */
	public static final String TS_CANCELLED = "CANCELLED";
	public static final String TS_COMPLETED = "COMPLETED";
  public static final String TS_FAILED = "FAILED";
  public static final String TS_UNKNOWN = "UNKNOWN";
  
  protected boolean iconRequest = false;
	
	/**
	 * When false, loadUI prepares the screen but does not call processTransfer, so nothing is
	 * bound or started.
	 */
	protected boolean startTransfer = true;
	
	/**
	 * Summary of the last transfer, filled by the adapter added on a start event and read by
	 * closeUI.
	 */
	protected String transferStatus = TS_UNKNOWN;
	protected long transferAmount = 0;
	protected long transferSize = 0;
	protected long transferTime = 0;
	
	protected boolean closeUI = false;
	protected boolean adsLoadedOnce = false;
	
	/**
	 * Class handed to the service through setServiceActivity once the binding connects.
	 */
	protected Class<?> notificationActivity = S3TransferActivity.class;
	
	/**
	 * Result code for setResult. loadUI resets it to -1, the value of Activity.RESULT_OK, and the
	 * listener changes it when a transfer ends.
	 */
	private int resultStatus = -1;
	
  public void onCreate(Bundle savedInstanceState){
    
    // Registers this instance, with the current time, in FileChooserHelper's shared activity map;
    // onDestroy removes it.
    FileChooserHelper.getInstance().getActivities().put(this, System.currentTimeMillis());
  
    super.onCreate(savedInstanceState);
    
    LogHelper.d(TAG, "onCreate: " + this);
    
    loadUI();
  }
  
  public void onSaveInstanceState(Bundle state){
    super.onSaveInstanceState(state);
    LogHelper.d(TAG, "onSaveInstanceState: " + this);
  }
  
  public void onRestoreInstanceState(Bundle state){
    super.onRestoreInstanceState(state);
    LogHelper.d(TAG, "onRestoreInstanceState: " + this);
  }
  
  public void onStart(){
    super.onStart();
    LogHelper.d(TAG, "onStart");
  }
  
  public void onRestart(){
    super.onRestart();
    LogHelper.d(TAG, "onRestart");
  }
  
  public void onResume(){
    super.onResume();
    LogHelper.d(TAG, "onResume");
  }
  
  public void onPause(){
    super.onPause();
    LogHelper.d(TAG, "onPause");
  }
  
  public void onStop(){
    super.onStop();
    LogHelper.d(TAG, "onStop");
  }
  
  public void onDestroy(){
    
    LogHelper.d(TAG, "onDestroy: " + this);
    FileChooserHelper.getInstance().getActivities().remove(this);
    
    // drop must run before processUnbind, because processUnbind sets transferServiceConnection to
    // null.
    if (transferServiceConnection != null){
      transferServiceConnection.drop();
    }
    
    if (transferServiceConnection != null){
      transferServiceConnection.processUnbind();
    }
    
    super.onDestroy();
  }
  
  public void onConfigurationChanged(Configuration newConfig){
    LogHelper.d(TAG, "onConfigurationChanged");
    super.onConfigurationChanged(newConfig);
    // Puts back the orientation captured in loadUI, but only when one was captured and only below
    // Android O.
    if ((initialOrientation != -1) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
      this.setRequestedOrientation(initialOrientation);
    }
  }
  
  protected void loadUI(){
    
    resultStatus = -1;
    
    Intent intent = getIntent();
    
    setContentView(R.layout.transfer);
  
    // Touches outside the window do not finish the activity.
    this.setFinishOnTouchOutside(false);
    
    // Maps the configuration orientation to the matching requested screen orientation
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
      initialOrientation = 1;
    } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      initialOrientation = 0;
    }
    
    LogHelper.d(TAG, "Initial orientation:" + initialOrientation);
    
    setTitle(this.getString(R.string.progress_bar_upload_title_label));
    
    if (intent != null){
      String transferControllerImpl= intent.getStringExtra("transfercontrollerimpl");
      String commandType = intent.getStringExtra(S3TransferService.S3ANY_COMMAND);
      // Switches the progress view and title to download mode if the controller extra names the
      // download implementation or the command extra is the download command. Otherwise the upload
      // title set above stays.
      if ((transferControllerImpl != null && transferControllerImpl.equals(FileChooserHelper.TRANSFERCONTROLLERIMPL_DOWNLOAD))
              ||(commandType != null && commandType.equals(S3TransferService.S3ANY_COMMAND_DOWNLOAD))){
        ProgressView pv = (ProgressView) findViewById(R.id.progress_view);
        pv.loadResources(0);
        setTitle(this.getString(R.string.progress_bar_download_title_label));
      }
    }
    
    // The select button stays disabled until a transfer start event enables it and gives it a
    // click handler.
    findViewById(R.id.progress_select).setEnabled(false);
    
    String taOptions = intent.getStringExtra(TA_OPTIONS);
    boolean copyExtra = (taOptions != null && taOptions.equals(TA_OPTIONS_COPY_EXTRA));
    
    String closeUI = intent.getStringExtra(S3ANY_CLOSE_UI);
    if (closeUI != null && (closeUI.equalsIgnoreCase("true"))){
      this.closeUI = true;
    }
    
    // Reset before the ad hook so each loadUI starts fresh.
    adsLoadedOnce = false;
    loadAds();
        
    if (startTransfer){
      processTransfer(null, copyExtra);
    }
    
  }
  
  /**
   * Builds the intent for S3TransferService and binds to it; the service is only started once the
   * binding connects. A non-null au replaces the URL sent to the service.
   */
  protected void processTransfer(String au, boolean copyExtra){
    
    Intent intent = getIntent();
    
    Intent serviceIntent = new Intent();
    serviceIntent.setClass(this, S3TransferService.class);
    
    // Extract info from extra
    
    serviceIntent.putExtra("filesystemimplsrc", intent.getStringExtra("filesystemimplsrc"));
    serviceIntent.putExtra("filesystemimpltarget", intent.getStringExtra("filesystemimpltarget"));
    serviceIntent.putExtra("transfercontrollerimpl", intent.getStringExtra("transfercontrollerimpl"));
    String commandInfo = intent.getStringExtra(S3TransferService.S3ANY_COMMAND_INFO);
    if (commandInfo != null){
      serviceIntent.putExtra(S3TransferService.S3ANY_COMMAND_INFO, commandInfo);
    }
    String s3_url = intent.getStringExtra(S3TransferService.S3ANY_URL);
    if (s3_url != null){
      serviceIntent.putExtra(S3TransferService.S3ANY_URL, s3_url);
    }
    String mediaScanner = intent.getStringExtra(S3TransferService.S3ANY_MEDIASCANNER);
    if (mediaScanner!= null){
      serviceIntent.putExtra(S3TransferService.S3ANY_MEDIASCANNER, mediaScanner);
    }
    
    // Check if extra needs to be copied
    if (copyExtra){
      // putExtras copies every extra of the launching intent and overwrites same-named values set
      // above.
      serviceIntent.putExtras(intent);
    }
    
    // Applied last, so it wins over both copies of s3_url. For example, launching with URL A and
    // au B sends B.
    if (au != null){
      serviceIntent.putExtra(S3TransferService.S3ANY_URL, au);
    }
    
    // Handler on the calling thread's looper. The listener posts every toast and view change
    // through it, so they run on that thread.
    Handler handler = new Handler();
    
    transferServiceConnection = new TransferServiceConnection(handler, serviceIntent);
    bindService(serviceIntent, transferServiceConnection, BIND_AUTO_CREATE);
  }

  /**
   * Returns the recorded summary and finishes. resultStatus is used as it stands, so if no
   * transfer ended, the code is -1.
   */
  public void closeUI(){
    Intent result = new Intent();
    result.putExtra(TS_STATUS, transferStatus);
    result.putExtra(TS_AMOUNT, String.valueOf(transferAmount));
    result.putExtra(TS_SIZE, String.valueOf(transferSize));
    result.putExtra(TS_TIME, String.valueOf(transferTime));
    setResult(resultStatus, result);
    finish();
  }
  
  /**
   * Empty hook here. loadUI calls it, and the listener calls it again on the first data read of
   * each transfer.
   */
  public void loadAds(){
  }
 
  /**
   * Empty hook here, called with the result of each transferCompleted notice.
   */
  protected void transferCompletedCallBack(final Object result){
  }
  
  /**
   * Binding that owns the service instance, the current transfer controller and the listener for
   * service events. Its methods also read and clear the activity's transferServiceConnection
   * field.
   */
  class TransferServiceConnection implements ServiceConnection{
    
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected.
     */
    S3TransferService serviceInstance = null;
    /**
     * Controller of the transfer in progress, kept so drop can cancel it. Set on a start event and
     * cleared on a completion event.
     */
    TransferController transferController = null;
    S3TransferListener listener = null;
    Intent serviceIntent = null;
    
    TransferServiceConnection(final Handler handler, Intent serviceIntent){
      
      this.serviceIntent = serviceIntent;
      
      final ProgressView view = (ProgressView) findViewById(R.id.progress_view);
      
      listener = new S3TransferListener(){
        public void transferOperation(S3TransferEvent event){
          LogHelper.d(TAG, "Event: " + event.getEventID());
          // Toast events with a null or empty message are ignored. The event flag is used as the
          // toast duration.
          if (event.getEventID() == S3TransferEvent.TRANSFER_TOAST){
            final String message = event.getMsg();
            final int flag = event.getFlag();
            if (message != null && message.length() > 0){
              handler.post(new Runnable(){
                public void run(){
                  Toast.makeText(S3TransferActivity.this, message, flag).show();
                }
              });
            }
          } else if (event.getEventID() == S3TransferEvent.TRANSFER_DOWNLOAD_STARTED
                  || event.getEventID() == S3TransferEvent.TRANSFER_UPLOAD_STARTED){
            // Transfer started
            final TransferController controller = event.getTransferController();
            transferController = controller;
            final ServiceController serviceController = event.getTransferServiceController();
            // Without a controller nothing is wired, so the buttons keep their current state.
            if (controller != null){
              
              // The progress view listens directly, and the adapter below records the summary
              // fields.
              controller.addTransferListener(view);
              controller.addTransferListener(new TransferListenerAdapter(){
                
                // Per-transfer flag so loadAds is posted only on the first dataRead.
                boolean readInitialized = false;
                
                public void transferTriggered(List sources, int direction, long size){
                  // Resets the summary and stores the start timestamp. Each end callback replaces
                  // transferTime with the elapsed milliseconds.
                  transferStatus = TS_UNKNOWN;
                  transferTime = System.currentTimeMillis();
                  transferAmount = 0;
                  transferSize = 0;
                }
                
                public void transferCompleted(Object result, byte[] bufferResult){
                  transferCompletedCallBack(result);
                }
                
                public void transferCancelled(){
                  transferStatus = TS_CANCELLED;
                  // Elapsed time: triggered at 1000 and cancelled at 4500 gives 3500.
                  transferTime = System.currentTimeMillis()-transferTime;
                  resultStatus = Activity.RESULT_CANCELED;
                }
                
                public void transferDone(List result){
                  
                  transferStatus = TS_COMPLETED;
                  transferTime = System.currentTimeMillis()-transferTime;
                  // Size sums only TFile entries, while the amount counts every entry. For
                  // example, two TFiles of 10 and 20 bytes plus a null give size 30 and amount 3.
                  // A null or empty list leaves resultStatus unchanged.
                  if (result != null && result.size() > 0){
                    for(Object o : result){
                      if (o!= null && o instanceof TFile){
                        transferSize += ((TFile) o).getSize();
                      }
                    }
                    transferAmount = result.size();
                    resultStatus = Activity.RESULT_OK;
                  }
                }
                
                public void transferFailed(ClientException ce){
                  transferStatus = TS_FAILED;
                  transferTime = System.currentTimeMillis()-transferTime;
                  resultStatus = Activity.RESULT_CANCELED;
                }
                
                public void dataRead(long bytes){
                  if (readInitialized == false){
                    readInitialized = true;
                    handler.post(new Runnable(){
                      public void run(){
                        loadAds();
                      }
                    });
                  }
                }
              });
              
              // View and button wiring is posted to the handler thread.
              handler.post(new Runnable(){
                public void run(){
                  view.setController(controller);
                  findViewById(R.id.progress_cancel).setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                      if (controller != null){
                        controller.cancel();
                      }
                    }
                  });
                  // Enabled only now that a transfer exists. A click sets status 1 on the service
                  // controller, if the event carried one, and then closes the screen.
                  findViewById(R.id.progress_select).setEnabled(true);
                  findViewById(R.id.progress_select).setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                      if (serviceController != null){
                        serviceController.setStatus(1);
                      }
                      closeUI();
                    }
                  });
                }
              });
            }            
          } else if(event.getEventID() == S3TransferEvent.TRANSFER_DOWNLOAD_COMPLETED 
                  || event.getEventID() == S3TransferEvent.TRANSFER_UPLOAD_COMPLETED){
            // Cleared at once so a later drop does not cancel a finished transfer. The view is
            // detached on the handler thread.
            transferController = null;
            final TransferController controller = event.getTransferController();
            handler.post(new Runnable(){
              public void run(){
                if (controller != null){
                  ProgressView view = (ProgressView) findViewById(R.id.progress_view);
                  controller.removeTransferListener(view);
                  view.setController(null);
                }
              }
            });
          } else if (event.getEventID() == S3TransferEvent.TRANSFER_DESTROY){
            
            // Destroy event: sets status 1 on the service controller if present, unbinds, and
            // closes the screen only if close_ui was requested.
            ServiceController controller = event.getTransferServiceController();
            if (controller != null){
              controller.setStatus(1);
            }
            
            processUnbind();
            
            if (closeUI){
              closeUI();
            }
          }
        }
      };
      
    }
    
    /**
     * Called from onDestroy. Sets mode 2 on the bound service's controller, then cancels the
     * transfer still in progress, if any.
     */
    public void drop(){
      
      if (serviceInstance != null){
        serviceInstance.getServiceController().setMode(2);
      }
      if (transferController != null){
        transferController.cancel();
      }
    }
    
    /**
     * Works on the activity's field rather than this instance. Once the field is null, later calls
     * do nothing, so both the destroy event and onDestroy can call it.
     */
    public void processUnbind(){
      if (transferServiceConnection != null){
        LogHelper.d(TAG, "unbindService: " + String.valueOf(transferServiceConnection));
        unbindService(transferServiceConnection);
        transferServiceConnection = null;
      }
    }
    
    public void onServiceConnected(ComponentName name, IBinder service){
      serviceInstance = ((S3TransferService.S3TransferServiceBinder) service).getService();
      LogHelper.d(TAG, "onServiceConnected: "+ serviceInstance);
      serviceInstance.setServiceActivity(notificationActivity);
      serviceInstance.addListener(listener);
      // The listener is added before startService, so events from the started work reach it. The
      // service receives the intent built by processTransfer.
      serviceInstance.getServiceController().setMode(2);
      startService(serviceIntent);
    }

    public void onServiceDisconnected(ComponentName name){
      LogHelper.d(TAG, "onServiceDisconnected: " + serviceInstance);
      // Removes this listener from the service that was bound and drops the reference.
      serviceInstance.removeListener(listener);
      serviceInstance = null;
    }
  }
}
