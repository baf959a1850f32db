/*
 * Decides whether a TFile is left out of a sync. accept returns false when the file's absolute
 * path equals a listed path, ignoring one trailing slash on either side, or when a plain file's
 * name equals a listed system name. Paths are given as a list, and names are parsed from one
 * separated string. mode and regExp are only stored and returned, since accept does not read them.
 */
package landanix.core.bnd.client.sync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import landanix.core.bnd.client.filechooser.TFile;

public class ExcludeFilter {
	public static final int LIST_MODE = 0;
	public static final int REGEXP_MODE = 1;
	@SuppressWarnings("unused")
	private static final String TAG = "landanix.core.bnd.client.sync.ExcludeFilter";
	/**
	 * Public and not final, so a change affects every later setSystemFiles call.
	 */
	public static String FILTERSEPARATOR=",";
	private int mode = LIST_MODE;
	private String regExp = null;
	private List<String> files = null; //file absolute paths
	private List<String> systemFiles = null; //file names
	
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public List<String> getFiles() {
		return files;
	}

	public void setFiles(List<String> files) {
		this.files = files;
	}

	public List<String> getSystemFiles() {
		return systemFiles;
	}

	/**
	 * Each token is trimmed; e.g. " .nomedia , thumbs " gives [".nomedia", "thumbs"], and "a,,b"
	 * gives ["a", "b"] because StringTokenizer skips empty runs.
	 */
	public void setSystemFiles(String systemFiles) {
		this.systemFiles = new ArrayList<String>();
		StringTokenizer tok = new StringTokenizer(systemFiles, FILTERSEPARATOR);
		while (tok.hasMoreElements()){
			String token = (String)tok.nextElement();
			this.systemFiles.add(token.trim());
		}
	}

	public String getRegExp() {
		return regExp;
	}

	public void setRegExp(String regExp) {
		this.regExp = regExp;
	}

	public boolean accept(TFile file){				
		if (isInPathList(files,file))
			return false;
		if (isInNameList(systemFiles,file))
			return false;		
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private boolean isInPathList(List<String> list,TFile file){
		if (list!=null && list.size()>0) {
			if (file!=null){
				Iterator it = list.iterator();
				while(it.hasNext()){
					String s = (String)it.next();
					String filePath = file.getAbsolutePath();
					// Only one trailing slash is removed from each side, so "/a/b/" matches
					// "/a/b".
					if (s.endsWith("/"))
						s = s.substring(0, s.length()-1);
					if (filePath.endsWith("/"))
						filePath = filePath.substring(0, filePath.length()-1);
					if (s.equals(filePath)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private boolean isInNameList(List<String> list,TFile file){
		//only plain files (type 0) are matched by name
		if (list!=null && list.size()>0) {
			// Folders never match by name and can only be excluded through the path list.
			if (file!=null && file.getType()==TFile.FILE){
				Iterator it = list.iterator();
				while(it.hasNext()){
					String s = (String)it.next();				
					if (s.equals(file.getName())) {
						return true;
					}
				}
			}				
		}
		return false;
	}
}
