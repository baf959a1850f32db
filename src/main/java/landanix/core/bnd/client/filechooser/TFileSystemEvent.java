package landanix.core.bnd.client.filechooser;

/**
 * Event object handled by the TFileSystemListener interface.
 */
public class TFileSystemEvent {

	/**
	 * Action codes carried in TFileSystemEvent; they are not the TFileSystem operation indices.
	 */
	public static int UNKNOWN       = -1;
	public static int LISTSTARTED    = 1;
	public static int LISTCOMPLETED  = 2;
	public static int MKDIR          = 3;
	public static int RENAME         = 4;
	public static int DELETE         = 5;
	public static int DEFAULTDIR     = 6;
	public static int CHANGEDIR      = 7;
	public static int CHMOD          = 8;
	public static int CUSTOM         = 9;
	public static int EXT            = 10;
	public static int COPY           = 11;
	public static int LISTPERMISSION = 12;
	public static int INFO           = 13;
	public static int SEARCHSTARTED  = 14;
	public static int SEARCHCOMPLETED = 15;
	public static int SHARE = 16;
	public static int UNSHARE = 17;
	
	private Object source = null;
	private Object item   = null;
	private int    action = UNKNOWN;
	private boolean success = false;
	private String  status  = null;
	
	/**
	 * TFileSystemEvent to generate
	 * @param source the event source
	 * @param action the file system command 
	 * @param success if the command was successful
	 * @param status the status message
	 * @param data the status data
	 */
	public TFileSystemEvent(Object source, int action, boolean success, String status, Object data)
	{
		this.source = source;
		this.action = action;
		this.success = success;
		this.status = status;
		// The data argument is returned by getItem.
		this.item = data;
	}
	
	/**
	 * @return the action */
	public int getAction() {return action;}

	/**
	 * @return the source */
	public Object getSource() {return source;}

	/**
	 * @return the status */
	public String getStatus() {return status;}
	
	/**
	 * @return the success */
	public boolean isSuccess() {return success;}
	
	/**
	 * @return the item
	 */
	public Object getItem() {return item;}
}
