/*
 * Decides whether a TFile is shown by combining a type mode with comma-separated whitelist and
 * blacklist patterns. Setting either filter string re-splits it into trimmed entries. isAccepted
 * then applies the folder-only mode, then the whitelist to files only, then the blacklist to files
 * and folders, and an item passes only if every applied check passes.
 */
package landanix.core.bnd.client.filechooser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TFileFilter implements Serializable {

	public static String FILTERSEPARATOR = ",";
	private int type = TYPE_ALL;
	private ArrayList<String> blacklist = null;
	private ArrayList<String> whitelist = null;

	private String bfilter = null;
	private String wfilter = null;
	/**
	 * When true, patterns are matched against the absolute path instead of the name; each init
	 * method resets it to false.
	 */
	private boolean absolute = false;

	public static final int TYPE_ALL = 0;
	public static final int TYPE_FOLDER = 1;
	public TFileFilter()
	{
		super();
	}
	
	/**
	 * @return the type */
	public int getType() {return type;}
	
	/**
	 * @param type the type to set */
	public void setType(int type) {this.type = type;}
	
	/**
	 * @return the bfilter */
	public String getBlacklist() {return bfilter;}
	/**
	 * @param bfilter the bfilter to set */
	public void setBlacklist(String bfilter)
	{
		this.bfilter = bfilter;
		initBlacklist();
	}
	
	/**
	 * @return the wfilter */
	public String getWhitelist() {return wfilter;}
	/**
	 * @param wfilter the wfilter to set */
	public void setWhitelist(String wfilter)
	{
		this.wfilter = wfilter;
		initWhitelist();
	}
	
	/**
	 * Splits the blacklist filter into trimmed entries
	 */
	protected void initBlacklist()
	{
		absolute = false;
		if (bfilter != null){
			blacklist = new ArrayList<String>();
			// StringTokenizer skips empty tokens, so "a,,b" yields two entries; an empty string
			// yields an empty list, which blacklists nothing but, as a whitelist, rejects every
			// file.
			StringTokenizer tok = new StringTokenizer(bfilter, FILTERSEPARATOR);
			while(tok.hasMoreElements()){
				String ext = tok.nextElement().toString();
				blacklist.add(ext.trim());
			}
		}else{
			blacklist = null;
		}
	}
	
	/**
	 * Splits the whitelist filter into trimmed entries
	 */
	protected void initWhitelist()
	{
		absolute = false;
		if (wfilter != null){
			whitelist = new ArrayList<String>();
			StringTokenizer tok = new StringTokenizer(wfilter, FILTERSEPARATOR);
			while(tok.hasMoreElements()){
				String ext = tok.nextElement().toString();
				whitelist.add(ext.trim());
			}
		}else{
			whitelist = null;
		}
	}

	boolean checkWhitelist(TFile item)
	{
		boolean whitelisted = true;
		// Only plain files face the whitelist; folders and other types always pass it.
		if (item.getType() == TFile.FILE) {
			whitelisted = checkWhitelist((absolute ? item.getAbsolutePath() : item.getName()));
		}
		return whitelisted;		
	}
	
	boolean checkBlacklist(TFile item)
	{
		boolean blacklisted = false;
		if (item.getType() == TFile.FILE || item.getType() == TFile.FOLDER) {
			blacklisted = checkBlacklist((absolute ? item.getAbsolutePath() : item.getName()));
		}
		return blacklisted;		
	}
	
	boolean checkBlacklist(String name)
	{
		if (blacklist != null) {
			return checkList(blacklist, name);
		} else	{
			return false;
		}
	}
	
	boolean checkWhitelist(String name)
	{
		if (whitelist != null) {
			return checkList(whitelist, name);
		} else	{
			return true;
		}
	}
	
	boolean checkList(List<String> l, String name)
	{
		if (l == null) {
			return true;
		} else	{
			for(int i=0; i<l.size(); i++){
				String f = l.get(i);
				
				String fn = "";
				String fe = "";
				int pos = f.lastIndexOf(".");
				if (pos != -1) {
					fn = f.substring(0, pos);
					fe = f.substring(pos+1, f.length());
				}

				String ln = "";
				String le = "";
				// A pattern with no name part before its last dot splits the name at its first
				// dot, otherwise at its last.
				pos = ((fn.length() == 0)? name.indexOf("."):name.lastIndexOf("."));
				if (pos != -1) {
					ln = name.substring(0, pos);
					le = name.substring(pos+1, name.length());
				}else{
					ln = name;
				}

				// Example: "*.exe" matches "setup.EXE" by extension, "readme.*" matches
				// "Readme.txt" by stem, and any entry matches an equal name ignoring case.
				if (fn.equals("*") && (fe.equalsIgnoreCase(le))){
					return true;
				}else if (fe.equals("*") && (fn.equalsIgnoreCase(ln))){
					return true;
				}else if  (f.equalsIgnoreCase(name)){
					return true;
				}
			}
		}
		return false;
	}

	
	public boolean isAccepted(TFile item) {
		// In TYPE_FOLDER mode every item whose type is not TFile.FILE is kept; other modes start
		// by accepting all.
		boolean accept = ((type == TYPE_FOLDER)? (item.getType() != TFile.FILE):true);
		if(wfilter != null){
			accept = accept && checkWhitelist(item);
		} 
		if (bfilter != null) {
			accept = accept && !checkBlacklist(item);
		}
		return accept;
	}
}
