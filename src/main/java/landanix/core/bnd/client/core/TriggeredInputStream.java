package landanix.core.bnd.client.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * A BufferedInputStream that trigger TransferListener when read() is called
 */
public class TriggeredInputStream extends BufferedInputStream 
{
	protected boolean notification = true;
	protected List listeners = null;
	/**
	 * A value of 0 or less means no limit on how much is read.
	 */
	private long maxlength = -1;
	private long bytesread = 0;
	
	public TriggeredInputStream(InputStream in, int size, List listeners)
	{
		super(in, size);
		this.listeners = listeners;
	}
	public TriggeredInputStream(InputStream in, List listeners)
	{
		super(in);
		this.listeners = listeners;
	}
	
	/**
	 * read
	 * 
	 * @param b byte[]
	 * @param off int
	 * @param len int
	 * @return int
	 * @throws IOException
	 */
	public int read(byte b[], int off, int len) throws IOException
	{
		// Once the limit is reached, every further read reports end of stream.
		if((maxlength > 0) && (bytesread>=maxlength))
			return -1;
		
		int i = super.read(b, off, len);
		// At end of stream i is -1, and it is still added to the running count.
		bytesread += i;
		if((maxlength > 0) && (bytesread>=maxlength))
			i = (int)(maxlength -(bytesread - i));
		
		if(notification)
			notifyListeners(i);
		return i;
	}

	/**
	 * read
	 * 
	 * @return int
	 * @throws IOException
	 */
	public int read() throws IOException
	{
		// Once the limit is reached, every further read reports end of stream.
		if((maxlength > 0) && (bytesread>=maxlength))
			return -1;
		// A byte read counts as one; end of stream is reported to listeners as -1.
		int i = super.read();
		if(i != -1)
			bytesread++;
		if(notification)
			notifyListeners(i == -1 ? -1 : 1);
		return i;
	}

	/**
	 * skip
	 * 
	 * @param n long
	 * @return long
	 * @throws IOException
	 */
	public long skip(long n) throws IOException
	{
		long l = super.skip(n);
		// Skipped bytes are reported only when maxlength is exactly -1, and they are not counted
		// toward the limit.
		if(notification && (maxlength==-1))
			notifyListeners(l);
		return l;
	}
	
	/**
	 * notifyListeners
	 * 
	 * @param bytesread long
	 */
	protected void notifyListeners(long bytesread)
	{
		if(listeners!=null)
		{
			Iterator i = listeners.iterator();
			while(i.hasNext())
			{
				TransferListener listener = (TransferListener)i.next();
				listener.dataRead(bytesread);
			}
		}
	}

	public void setMaxlength(long maxlength)
	{
		this.maxlength = maxlength;
	}

}
