/*
 * No-op TransferListener, so a subclass overrides only the events it needs; every method here
 * ignores its arguments.
 */
package landanix.core.bnd.client.core;

import java.util.List;

/**
 * TransferListenerAdapter
 */
public class TransferListenerAdapter implements TransferListener
{
	
	public void transferTriggered(List destfile, int source, long totalbytes)
	{
	}

	public void transferCompleted(Object file, byte[] response)
	{
	}
	public void transferDone(List destfile)
	{
	}

	public void transferCancelled()
	{
	}
	public void transferFailed(ClientException exc)
	{
	}

	public void transferStarted(Object file, long totalbytes)
	{
	}
	public void dataRead(long pos)
	{
	}
}
