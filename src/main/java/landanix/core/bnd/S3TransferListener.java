/*
 * Callback through which the transfer service reports each S3TransferEvent.
 */
package landanix.core.bnd;

public interface S3TransferListener {
  public void transferOperation(S3TransferEvent event);
}
