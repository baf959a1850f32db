package landanix.core.bnd.client.core;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import landanix.core.bnd.client.filechooser.TFile;

/**
 * Filters TFile entries by black/white lists, size limits and hidden state
 */
public class TransferFileFilter
{
	private ArrayList whitelist = null;
	private ArrayList blacklist = null;
	private String wfilter = null;
	private String bfilter = null;
	/**
	 * A value of 0 or less disables the size limit.
	 */
	private long maxsize = -1;
	private long minsize = -1;
	private boolean allowhidden = true;
	private String description = null;
	private boolean absolute = false;
	/**
	 * Entries in the list strings are separated by commas, so "*.txt,*.log" gives two entries.
	 */
	public static String FILTERSEPARATOR = ",";

	/**
	 * Creates a new instance of TransferFileFilter
	 * 
	 * @param bfilter String
	 * @param wfilter String
	 * @param maxsize long
	 * @param minsize long
	 * @param hidden String
	 */
	public TransferFileFilter(String bfilter, String wfilter, long maxsize, long minsize, String hidden)
	{
		this.wfilter = wfilter;
		this.bfilter = bfilter;
		this.maxsize = maxsize;
		this.minsize = minsize;
		initWhitelist();
		initBlacklist();
		// A null hidden argument or "accept" in any case allows hidden files, and any other value
		// rejects them.
		if((hidden == null) || hidden.equalsIgnoreCase("accept"))
			allowhidden = true;
		else
			allowhidden = false;

	}

	/**
	 * Creates a new instance of TransferFileFilter
	 * 
	 * @param bfilter String
	 * @param wfilter String
	 * @param maxsize long
	 * @param hidden String
	 */
	public TransferFileFilter(String bfilter, String wfilter, long maxsize, String hidden)
	{
		this(bfilter, wfilter, maxsize, -1, hidden);
	}

	/**
	 * Creates a new instance of TransferFileFilter
	 * 
	 * @param whitelist String
	 * @param maxsize long
	 * @param hidden String
	 */
	public TransferFileFilter(String whitelist, long maxsize, String hidden)
	{
		this(null, whitelist, maxsize, hidden);
	}

	/**
	 * initBlacklist
	 */
	public void initBlacklist()
	{
		// Each rebuild resets absolute, so call setAbsoluteCheck after the lists are initialized.
		absolute = false;
		// A null filter string leaves no list, which means no blacklist applies.
		if(bfilter != null)
		{
			blacklist = new ArrayList();
			StringTokenizer st = new StringTokenizer(bfilter, FILTERSEPARATOR);
			while(st.hasMoreElements())
			{
				String s = (String) st.nextElement();
				blacklist.add(s);
			}
		} else
			blacklist = null;
	}

	/**
	 * initWhitelist
	 */
	public void initWhitelist()
	{
		absolute = false;
		// A null filter string leaves no whitelist, and then every name passes.
		if(wfilter != null)
		{
			whitelist = new ArrayList();
			StringTokenizer st = new StringTokenizer(wfilter, FILTERSEPARATOR);
			while(st.hasMoreElements())
			{
				String s = (String) st.nextElement();
				whitelist.add(s);
			}
		} else
			whitelist = null;
	}

	/**
	 * accept
	 * 
	 * @param f TFile
	 * @return boolean
	 */
	public boolean accept(TFile f)
	{
		// type 1: directory
		if(f.getType() == TFile.FOLDER)
			return true;
		if(!checkBlacklist(f))
			if(checkWhitelist(f))
				if(checkSize(f))
					if(checkMinSize(f))
						if(checkHidden(f))
							return true;
		return false;
	}
	
	/**
	 * checkSize
	 * 
	 * @param f TFile
	 * @return boolean
	 */
	boolean checkSize(TFile f)
	{
		// If maxsize is 100, a file of 100 bytes passes and one of 101 bytes fails.
		if(maxsize > 0)
			return f.getSize() <= maxsize;
		return true;
	}

	/**
	 * checkMinSize
	 * 
	 * @param f TFile
	 * @return boolean
	 */
	boolean checkMinSize(TFile f)
	{
		if(minsize > 0)
			return f.getSize() >= minsize;
		return true;
	}

	/**
	 * checkHidden
	 * 
	 * @param f TFile
	 * @return boolean
	 */
	boolean checkHidden(TFile f)
	{
		if(!allowhidden)
			return !f.isHidden();
		return true;
	}

	/**
	 * checkWhitelist
	 * 
	 * @param f TFile
	 * @return boolean
	 */
	boolean checkWhitelist(TFile f)
	{
		// type 0: regular file
		if(f.getType() == TFile.FILE)
		{
			// Matches the full path when absolute is set, otherwise only the file name.
			String filename = absolute?f.getAbsolutePath():f.getName();
			return checkWhitelist(filename);
		}
		return true;
	}

	/**
	 * checkBlacklist
	 * 
	 * @param f TFile
	 * @return boolean
	 */
	boolean checkBlacklist(TFile f)
	{
		// type 0: regular file
		if(f.getType() == TFile.FILE)
		{
			String filename = absolute?f.getAbsolutePath():f.getName();
			return checkBlacklist(filename);
		}
		return false;
	}

	/**
	 * checkBlacklist
	 * 
	 * @param filename String
	 * @return boolean
	 */
	boolean checkBlacklist(String filename)
	{
		if(blacklist == null)
			return false;
		return checkList(blacklist, filename);
	}

	/**
	 * checkWhitelist
	 * 
	 * @param filename String
	 * @return boolean
	 */
	boolean checkWhitelist(String filename)
	{
		if(whitelist == null)
			return true;
		return checkList(whitelist, filename);
	}

	/**
	 * checkList
	 * 
	 * @param list List
	 * @param filename String
	 * @return boolean
	 */
	boolean checkList(List list, String filename)
	{
		if(list == null)
			return true;

		for(int i = 0; i < list.size(); i++)
		{
			String namedot = (String) list.get(i);
			// An entry with no dot gets empty name and ext, so it can match only the exact file
			// name.
			int indexdot = namedot.lastIndexOf(".");
			String name = "";
			String ext = "";
			if(indexdot != -1)
			{
				name = namedot.substring(0, indexdot);
				ext = namedot.substring(indexdot + 1, namedot.length());
			}

			String fnamedot = filename;
			// A file name with no dot has an empty extension and base name, so wildcard entries
			// never match it.
			int findexdot = fnamedot.lastIndexOf(".");
			String fextension = "";
			String fbasename = "";
			if(findexdot != -1)
			{
				fbasename = fnamedot.substring(0, findexdot);
				fextension = fnamedot.substring(findexdot + 1, fnamedot.length());
			}

			// "*.TXT" matches "a.txt", and "readme.*" matches "README.md".
			if(((name.equals("*")) && ext.equalsIgnoreCase(fextension)) || (ext.equals("*") && name.equalsIgnoreCase(fbasename)) || filename.equalsIgnoreCase(namedot))
				return true;
		}
		return false;
	}

	/**
	 * setDescription
	 * 
	 * @param des String
	 */
	public void setDescription(String des)
	{
		description = des;
	}

	/**
	 * getDescription
	 * 
	 * @return String
	 */
	public String getDescription()
	{
		// With no description set, the whitelist string is returned first, then the blacklist
		// string, and otherwise null.
		String des = description;
		if(des == null)
			if(wfilter != null)
				des = wfilter;
			else if(bfilter != null)
				des = bfilter;
		return des;
	}

	public List getWhitelist()
	{
		return whitelist;
	}

	/**
	 * Replaces the parsed list directly, and the filter string that getDescription uses is left
	 * unchanged.
	 */
	public void setWhitelist(ArrayList list)
	{
		whitelist = list;
	}

	public List getBlacklist()
	{
		return blacklist;
	}

	public void setBlacklist(ArrayList list)
	{
		blacklist = list;
	}

	/**
	 * Gets the absoluteCheck attribute of the TransferFileFilter object
	 * 
	 * @return The absoluteCheck value
	 */
	public boolean isAbsoluteCheck()
	{
		return absolute;
	}

	/**
	 * Sets the absoluteCheck attribute of the TransferFileFilter object
	 * 
	 * @param absolute The new absoluteCheck value
	 */
	public void setAbsoluteCheck(boolean absolute)
	{
		this.absolute = absolute;
	}
}
