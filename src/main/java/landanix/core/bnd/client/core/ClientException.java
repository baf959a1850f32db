/*
 * Checked exception for client failures that carries a message, an optional extended message, a
 * numeric code and its own cause field. The string constants below supply standard reason texts
 * for the message. getMessage falls back to the cause's text, and the stack-trace printers print
 * only the cause's trace.
 */
package landanix.core.bnd.client.core;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ClientException extends Exception
{
	public static final String OVERWRITENOTALLOWED = "overwrite not allowed";
	public static final String DIRNOTALLOWED = "directories not allowed";
	public static final String EXTNOTALLOWED = "extension not allowed";
	public static final String ZIPSIZENOTALLOWED = "compressed max size exceeded";
	public static final String SIZENOTALLOWED = "max size exceeded";
	public static final String TOOMANYFILES = "max files exceeded";
	public static final String CONNECTIONDENIED = "Connection denied";
	public static final String INVALIDCREDENTIALS = "Invalid credentials";
	public static final String CONNECTIONHARDTIMEOUT = "Hard timeout";
	public static final String CANNOTMAKEDIR = "Cannot make directory";
	public static final String CANNOTCHANGEDIR = "Cannot change directory";
	public static final String CANNOTCREATEARCHIVE = "Cannot create archive";
	public static final String CANNOTACCESSLOCALFOLDER = "Cannot access local folder";
	public static final String TRANSFERFAILED = "Transfer failed";
	public static final String NOTIMPLEMENTED = "Not implemented";
	public static final String HIDDENNOTALLOWED = "hidden file not allowed";
	public static final String MINSIZENOTALLOWED = "min size no reached";
	public static final String SERVERERROR = "server error";
	/**
	 * The cause is kept here instead of being passed to super, so getCause and printStackTrace
	 * read this field; it stays null when no cause was given.
	 */
	private Throwable cause = null;
	private String ext = null;
	/**
	 * -1 means no code was supplied; only the three-argument constructor and setCode change it.
	 */
	private int code = -1;

	public ClientException()
	{
	}
	
	public ClientException(String s)
	{
		super(s);
	}
	
	public ClientException(String s, String ext)
	{
		super(s);
		this.ext = ext;
	}
	
	public ClientException(String s, Throwable cause)
	{
		super(s);
		this.cause = cause;
	}
	
	public ClientException(Throwable cause)
	{
		super();
		this.cause = cause;
	}
	
	public ClientException(String s, String ext, int code)
	{
		this(s, ext);
		this.code = code;
	}

	
	public Throwable getCause()
	{
		return this.cause;
	}
	
	/*
	 * return the extended message
	 */
	public String getExtMessage()
	{
		return this.ext;
	}
	
	
	public int getCode()
	{
		return this.code;
	}
	
	public void setCode(int code)
	{
		this.code = code;
	}
	/**
	 * getMessage
	 * 
	 * @return String
	 */
	public String getMessage()
	{
		// Own message first, else cause.toString(), else null; e.g. new ClientException(new
		// IOException("x")) yields "java.io.IOException: x".
		if(super.getMessage()!=null)
			return super.getMessage();
		else if(cause!=null)
			return cause.toString();
		else
			return null;
	}

	/**
	 * printStackTrace
	 */
	public void printStackTrace()
	{
		this.printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream ps)
	{
		// Locking ps keeps other writers from interleaving; the wrapper has autoflush off, so the
		// explicit flush is what pushes the text out without closing ps.
		synchronized(ps)
		{
			PrintWriter pw = new PrintWriter(ps, false);
			printStackTrace(pw);
			pw.flush();
		}
	}

	public void printStackTrace(PrintWriter pw)
	{
		// With no cause nothing is written, not even this exception's own message.
		if(cause!=null)
			cause.printStackTrace(pw);
	}
}
