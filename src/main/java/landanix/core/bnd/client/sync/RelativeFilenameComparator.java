package landanix.core.bnd.client.sync;

import java.util.Comparator;

import landanix.core.bnd.client.filechooser.TFile;

/**
 * Diff comparator that strips away local path and remote path from TFile values and compares them
 */
public class RelativeFilenameComparator implements Comparator
{
    @SuppressWarnings("unused")
	private static final String TAG = "landanix.core.bnd.client.sync.RelativeFilenameComparator";
    private TFile localFolder = null;
    private TFile remoteFolder = null;
	
	public RelativeFilenameComparator(TFile localFolder,TFile remoteFolder)
	{		
		this.localFolder = localFolder;
		this.remoteFolder = remoteFolder;
	}	
	
    @SuppressWarnings("unchecked")
	public int compare(Object lhs, Object rhs)
	{
    	
		// Non-TFile or null arguments compare as 1, so the ordering is not symmetric for them.
		int result = 1;
		if (lhs!=null && rhs!=null && (lhs instanceof TFile) && (rhs instanceof TFile))
		{
			TFile lhsTFile = (TFile)lhs;
			TFile rhsTFile = (TFile)rhs;
			String left = getRelative(lhsTFile.toPATH(),localFolder.toPATH());
			String right = getRelative(rhsTFile.toPATH(),remoteFolder.toPATH());
			// Only folders lose their trailing "/" here, so a file and folder with the same
			// relative name compare equal.
			if (lhsTFile.getType()==TFile.FOLDER){
				//properly compare folders with trailing slash
				left = cleanUp(left);
			}
			if (rhsTFile.getType()==TFile.FOLDER){
				//properly compare folders with trailing slash
				right = cleanUp(right);
			}
			// Compares right against left, inverting the usual sign, and ignores case.
			result = right.compareToIgnoreCase(left);
		}
		return result;
	}	
	
	/**
	 * strip local f path from f 
	 */
	public String getRelative(String f,String localf){
		String rtn = null;
		if (f!=null && localf!=null){
			localf = localf.replace('\\', '/');
			f = f.replace('\\', '/');		
			// Assumes f starts with localf; a shorter f throws StringIndexOutOfBoundsException,
			// and no prefix check is made. Backslashes become "/" first so both path styles line
			// up.
			rtn = f.substring(localf.length(), f.length());		
			// Drops one leading "/", e.g. "/l/a" against "/l" gives "a".
			if (rtn.startsWith("/") && rtn.length()>0){
				rtn = rtn.substring(1, rtn.length());
			}
		}
		return rtn;
	}	
	/**
	 * removes trailing "/" from dir values
	 */
	public String cleanUp(String value){
		if (value!=null && value.endsWith("/")){
			value = value.substring(0, value.length()-1);				
		}			
		return value;
	}	
}
