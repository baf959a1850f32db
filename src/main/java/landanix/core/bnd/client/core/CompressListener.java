/*
 * Compression progress callbacks: start with the input byte total, position updates, and
 * completion with compressed size, cancellation or failure.
 */
package landanix.core.bnd.client.core;

/**
 * CompressListener
 */
public interface CompressListener
{
	public void compressStarted(Object source, long totalbytes);
	public void compressCompleted(Object source, long zipsize);
	public void compressCancelled();
	public void compressFailed(ClientException exc);
	public void dataCompressed(long pos);
}
