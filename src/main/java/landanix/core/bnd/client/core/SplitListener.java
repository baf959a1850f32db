/*
 * Split callbacks: part count and size at start, per-part details, byte progress, then completion
 * or failure.
 */
package landanix.core.bnd.client.core;

/**
 * SplitListener
 */
public interface SplitListener
{
	public void splitStarted(int splits, long splitsize);
	public void splitTriggered(Object source, long read, long totaltoread, long totalbytes, String destfilepath);
	public void splitCompleted(int splits);
	public void splitFailed(int level, ClientException cause);
	public void dataSplit(long pos);
}
