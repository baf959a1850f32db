/*
 * Checksum progress callback: checksumStarted gets a type name such as CRC32 or MD5,
 * checksumCompleted the resulting string.
 */
package landanix.core.bnd.client.core;

public interface ChecksumListener
{
	public static final String CRC32 = "CRC32";
	public static final String MD5 = "MD5";
	public static final String OTHER = "OTHER";
	public void checksumStarted(String type);
	public void checksumCompleted(String checksum);
}
