/*
 * Holds the files from the last cut or copy; each call replaces the previous contents and records
 * whether they were cut.
 */
package landanix.core.bnd.client.filechooser;

import java.util.ArrayList;
import java.util.List;

public class TFileClipBoard
{
  private List<TFile> files = null;
  private boolean     cut   = false;

  public TFileClipBoard()
  {
    files = new ArrayList<TFile>();
  }

  public void cut(List<TFile> newfiles)
  {
    files.clear();
    files.addAll(newfiles);
    cut = true;
  }

  public void copy(List<TFile> newfiles)
  {
    files.clear();
    files.addAll(newfiles);
    cut = false;
  }

  public List<TFile> getItems()
  {
    return files;
  }

  public boolean isCut()
  {
    return cut;
  }

  /**
   * Empties only cut contents; copied files stay available for repeated use.
   */
  public void clean()
  {
    // for cut only
    if (cut)
    {
      files.clear();
      cut = false;
    }
  }
}
