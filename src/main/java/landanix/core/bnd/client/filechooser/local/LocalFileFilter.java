/*
 * Decides whether a file-chooser entry is shown, given a plain File, a DocumentFile or a TFile.
 * The entry's name and folder flag are pulled out according to its runtime type. The name is then
 * checked against an exact-name blacklist and up to two case-insensitive glob patterns, which are
 * compiled to regexes when set. All of these settings are held on the instance and read on every
 * accept call.
 */
package landanix.core.bnd.client.filechooser.local;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.saf.DocumentFile;

public class LocalFileFilter implements FileFilter {
	
	/**
	 * When true, folders skip every name check and are always accepted.
	 */
	private boolean includeDirectories = true;
	private Pattern regexpFilter = null;
	private Pattern additionalRegexpFilter = null;
	private String mimeTypeFilter = null;
	
	/**
	 * Raw list whose elements are cast to String and compared with whole names, ignoring case.
	 */
	private List blacklistFilter = null;
	
	public String getRegExp() {
		// Returns the compiled regex, not the glob given to setRegExp: "*.pdf" comes back as
		// "^(.*)\.pdf$".
		return regexpFilter == null ? null : regexpFilter.pattern();
	}

	public void setRegExp(String expr) {
		// A null argument leaves any earlier pattern in place, so this setter cannot clear the
		// filter.
		if (expr != null)
			regexpFilter = Pattern.compile(convert(expr), Pattern.CASE_INSENSITIVE);
	}
	
	public String getAdditionalRegexpFilter() {
		return additionalRegexpFilter == null ? null : additionalRegexpFilter.pattern();
	}

	public void setAdditionalRegexpFilter(String expr) {
		if (expr != null)
			additionalRegexpFilter = Pattern.compile(convert(expr), Pattern.CASE_INSENSITIVE);
	}
	
	public List getBlacklistFilter() {
		return blacklistFilter;
	}

	public void setBlacklistFilter(List blacklistFilter) {
		this.blacklistFilter = blacklistFilter;
	}
	
	/**
	 * Turns a glob into an anchored regex by mapping '*' to "(.*)", '?' to "(.)" and '.' to "\.",
	 * copying every other character as it is.
	 */
	private String convert(String glob) {
	    // Text without wildcards becomes a substring match: "txt" turns into "*txt*" and then
	    // "^(.*)txt(.*)$".
	    if (glob.indexOf("*") == -1 && glob.indexOf("?") == -1)
	    	glob = "*" + glob + "*";
	    String regex = "";
	    for(int i = 0; i < glob.length(); ++i) {
	        char c = glob.charAt(i);
	        switch(c) {
	        case '*':
	            regex += "(.*)";
	            break;
	        case '?':
	            regex += "(.)";
	            break;
	        case '.':
	            regex += "\\.";
	            break;
	        default:
	            regex += c;
	        }
	    }
	    return '^' + regex + '$';
	}

	public void setIncludeDirectories(boolean value) {
		includeDirectories = value;
	}
	
	public boolean isIncludeDirectories() {
		return includeDirectories;
	}
	
	public String getMimeType() {
		return this.mimeTypeFilter;
	}
	
	public void setMimeType(String filter) {
		this.mimeTypeFilter = filter;
	}


	@Override
	public boolean accept(File file) {
		return processAccept(file);
	}
	
	public boolean accept(TFile file) {
		return processAccept(file);
	}
	
	/**
	 * A null argument is rejected. Any other type leaves name null and isDirectory false, so it
	 * still goes through the checks below.
	 */
	public boolean processAccept(Object o) {
		boolean accepted = false;
		
		if (o != null) {
			String name = null;
			boolean isDirectory = false;
			
			if (o instanceof DocumentFile) {
                DocumentFile _f = (DocumentFile) o;
				isDirectory = _f.isDirectory();
				name = _f.getName();
			} else if (o instanceof File) {
                File _f = (File) o;
				isDirectory = _f.isDirectory();
				name = _f.getName();
			} else if (o instanceof TFile) {
                TFile _f = (TFile) o;
				// type 1 is a folder
				isDirectory = _f.getType() == TFile.FOLDER;
				name = _f.getName();
			}

			// Name checks apply to files, and to folders only when includeDirectories is false.
			if ((!includeDirectories || !isDirectory)) {

				//check blacklist
				if (blacklistFilter != null && blacklistFilter.size() > 0) {
					Iterator iter = blacklistFilter.iterator();
					while (iter.hasNext()) {
						String val = (String) iter.next();
						// A single blacklist hit rejects the entry before either pattern is tried.
						if (val.equalsIgnoreCase(name)) {
							return false;
						}
					}
					
				}
				
				//check first regex filter
				if (additionalRegexpFilter != null) {  //exception can occur
					// Both patterns must match: the additional one is tried first and rejects on a
					// miss, then the main one decides.
					if (!additionalRegexpFilter.matcher(name).find()) {
						return false;
					}
				}
				
				//check second filter
				if (regexpFilter != null) {  //exception can occur
					return regexpFilter.matcher(name).find();
				}

			}
		
			// Reached by included folders, or when neither pattern is set and the blacklist did
			// not match.
			accepted = true;

		}
		
		return accepted;
	}

}
