package landanix.core.bnd.client.filechooser;

/**
 * <b>Listener</b> for TFileSystem actions and events thrown by TFileSystemEvent.
 */
public interface TFileSystemListener {
	/**
	 * Receive message if the command was intialized.<br>
	 * @param e the TFileSystemEvent
	 */
	public void commandStarted(TFileSystemEvent e);
	
	/**
	 * Receive message if the command was finished.<br>
	 * @param e the TFileSystemEvent
	 */
	public void commandPerformed(TFileSystemEvent e);
}
