/*
 * Transfer lifecycle events: trigger with files and total bytes, per-file start and completion
 * with response, byte progress, and the outcome.
 */
package landanix.core.bnd.client.core;

import java.util.List;

/**
 * TransferListener
 */
public interface TransferListener
{
	//source of notification
	public static final int OTHER = 0;
	public static final int UPLOAD = 1;
	/**
	 * The int argument takes one of the source constants above.
	 */
	public void transferTriggered(List destfile, int source, long totalbytes);
	/**
	 * transferCompleted
	 * 
	 * @param file Object
	 * @param response byte[]
	 */
	public void transferCompleted(Object file, byte[] response);
	public void transferDone(List destfile);
	public void transferCancelled();
	public void transferFailed(ClientException exc);
	public void transferStarted(Object file, long totalbytes);
	public void dataRead(long pos);
}
