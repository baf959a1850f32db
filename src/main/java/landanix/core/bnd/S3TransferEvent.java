/*
 * Value object passed from the service to S3TransferListener instances. It carries an event id
 * plus, depending on the constructor, either the transfer and service controllers or a toast
 * message and flag.
 */
package landanix.core.bnd;

import landanix.core.bnd.client.core.TransferController;

public class S3TransferEvent {
  
  /**
   * Ids read through getEventID. S3TransferActivity branches on the start, completion, destroy and
   * toast ids.
   */
  public static int TRANSFER_UNKNOWN = -1;
  public static int TRANSFER_UPLOAD_STARTED = 1;
  public static int TRANSFER_UPLOAD_COMPLETED = 2;
  public static int TRANSFER_DOWNLOAD_STARTED = 3;
  public static int TRANSFER_DOWNLOAD_COMPLETED = 4;
  public static int TRANSFER_DESTROY = 0;
  public static int TRANSFER_TOAST = 9;
  
  private int eventID = TRANSFER_UNKNOWN;
  private String msg = null;
  private int flag = 0;
  
  private TransferController transferController = null;
  private ServiceController transferServiceController = null;
  
  public S3TransferEvent(int eventID){
    this(eventID, null, null);
  }
  
  public S3TransferEvent(int eventID, ServiceController transferServiceController, TransferController transferController){
    this.eventID = eventID;
    this.transferServiceController = transferServiceController;
    this.transferController = transferController;
  }
  
  /**
   * Toast event: S3TransferActivity shows msg and passes flag as the toast duration.
   */
  public S3TransferEvent(int eventID, String msg, int flag){
    this.eventID = eventID;
    this.msg = msg;
    this.flag = flag;
  }
  
  public int getEventID(){
    return eventID;
  }
  
  public String getMsg(){
    return this.msg;
  }
  
  public int getFlag() { return this.flag; }
  
  public TransferController getTransferController(){
    return transferController;
  }
  
  public ServiceController getTransferServiceController(){
    return transferServiceController;
  }
  
  
}
