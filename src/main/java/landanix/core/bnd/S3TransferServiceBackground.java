/*
 * Applies the same delegation as S3TransferService on top of WakefulIntentServiceBackground.
 * Lifecycle calls, wakeful work and listener registration go to an S3TransferServiceDelegate
 * created in each constructor. No onBind or binder is defined here, so binding is left to the
 * superclass.
 */
package landanix.core.bnd;

import android.content.Intent;

import landanix.core.bnd.client.core.WakefulIntentServiceBackground;

public class S3TransferServiceBackground extends WakefulIntentServiceBackground{
	
  private static final String TAG = "landanix.core.bnd.S3TransferServiceBackground";
  
  private S3TransferServiceDelegate delegate = null;
  
  public S3TransferServiceBackground(){
    super();
    delegate = new S3TransferServiceDelegate(this);
  }
  
  public S3TransferServiceBackground(String name){
    // The name is passed to the superclass, and a delegate is still created as in the no-argument
    // constructor.
    super(name);
    delegate = new S3TransferServiceDelegate(this);
  }
  
  public void onCreate(){
    delegate.onCreate();
    super.onCreate();
  }
  
  public int onStartCommand(Intent intent, int flags, int startId){
    delegate.onStartCommand(intent, flags, startId);
    return super.onStartCommand(intent, flags, startId);
  }
  
  public boolean onUnbind(Intent intent){
    delegate.onUnbind(intent);
    // Returning false means onRebind is not called on a later bind.
    return false;
  }
  
  public void onDestroy(){
    delegate.onDestroy();
    super.onDestroy();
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
   * Falls back to S3TransferActivity when the delegate has no activity class.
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
}
