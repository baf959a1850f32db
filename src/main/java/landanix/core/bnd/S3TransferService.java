/*
 * Android service for transfers, built on WakefulIntentService. It forwards lifecycle calls,
 * wakeful work and listener registration to an S3TransferServiceDelegate created in the
 * constructor. S3TransferActivity binds to it and gets the instance through
 * S3TransferServiceBinder. The activity then registers a listener and an activity class and starts
 * the service with the transfer intent. processWakefulWork passes each work intent to the
 * delegate, and the string constants are the extra keys and command values shared with the
 * activity.
 */
package landanix.core.bnd;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import landanix.core.bnd.client.core.WakefulIntentService;
import landanix.core.bnd.client.util.LogHelper;

public class S3TransferService extends WakefulIntentService {

	private static final String TAG = S3TransferService.class.getCanonicalName();
	
  public static final String S3ANY_URL = "s3_url";
  public static final String S3ANY_SESSION = "s3_session";
  public static final String S3ANY_ALIAS = "alias://";
  public static final String S3ANY_REMOTE_FOLDER = "remote_folder";
  public static final String S3ANY_REMOTE_FILE = "remote_file";
  public static final String S3ANY_LOCAL_FILE = "local_file";
  public static final String S3ANY_LOCAL_FOLDER = "local_folder";
  public static final String S3ANY_AWSKEYID = "s3_keyid";
  public static final String S3ANY_AWSKEY = "s3_key";
  public static final String S3ANY_BUCKET = "s3_bucket";
  public static final String S3ANY_CPEXTENSION = "s3_cpextension";
  public static final String S3ANY_RETRY = "s3_retry";
  public static final String S3ANY_ACL = "s3_acl";
  /**
   * S3TransferActivity compares this extra with S3ANY_COMMAND_DOWNLOAD to choose download mode.
   */
  public static final String S3ANY_COMMAND = "command_type";
  public static final String S3ANY_COMMAND_TRANSFER_TYPE = "command_transfer_type";
  public static final String S3ANY_COMMAND_TRANSFER_TYPE_SERIALIZED = "command_transfer_type_serialized";
  public static final String S3ANY_COMMAND_INFO = "command_info";
  public static final String S3ANY_COMMAND_UPLOAD = "upload";
  public static final String S3ANY_COMMAND_DOWNLOAD = "download";
  public static final String S3ANY_COMMAND_SYNC = "sync"; 
  public static final String S3ANY_MEDIASCANNER = "mediascanner";
  
  /**
   * Binder for in-process clients; getService returns this service object itself.
   */
  protected IBinder binder = new S3TransferServiceBinder();
  
  private S3TransferServiceDelegate delegate = null;
  
  public S3TransferService(){
    super(TAG);
    // One delegate per service object, so any state it holds lives only as long as this service.
    delegate = new S3TransferServiceDelegate(this);
  }
  
  public void onCreate(){
    // The delegate runs before the superclass here, in onStartCommand and in onDestroy.
    delegate.onCreate();
    super.onCreate();
  }
  
  public int onStartCommand(Intent intent, int flags, int startId){
    delegate.onStartCommand(intent, flags, startId);
    return super.onStartCommand(intent, flags, startId);
  }
  
  public boolean onUnbind(Intent intent){
    delegate.onUnbind(intent);
    // Returning false means onRebind is not called when a client binds again.
    return false;
  }
  
  public void onDestroy(){
    delegate.onDestroy();
    super.onDestroy();
  }

  public IBinder onBind(Intent intent){
    LogHelper.d(TAG, "onBind: " + this);
    return binder;
  }
  
  public ServiceController getServiceController(){
    return delegate.getServiceController();
  }
  
  public void addListener(S3TransferListener listener){
    delegate.addListener(listener);
  }
  
  public void removeListener(S3TransferListener listener){
    delegate.removeListener(listener);
  }
  
  public void processWakefulWork(Intent intent){
    delegate.processWakefulWork(intent);
  }
  
  /**
   * Falls back to S3TransferActivity when no activity class was set on the delegate.
   */
  public Class<?> getServiceActivity(){
    Class<?> currentServiceActivity = delegate.getServiceActivity();
    if (currentServiceActivity != null){
      return currentServiceActivity;
    } else {
      return S3TransferActivity.class;
    }
  }
  
  public void setServiceActivity(Class<?> sa){
    delegate.setServiceActivity(sa);
  }
  
  public class S3TransferServiceBinder extends Binder{
    public S3TransferService getService(){
      return S3TransferService.this;
    }
  }
}
