/*
 * Orders RemoteSetting objects for sorting. When myFilesFirst is set, it first moves settings
 * whose uid is "o1.p2" ahead of the others, then compares display names ignoring case.
 */
package landanix.core.bnd.remotesettings;

import java.util.Comparator;

public class RemoteSettingComparator implements Comparator<RemoteSetting> {
  static public int NAME_SORT = 0;
  
  private int sortField = NAME_SORT;
  private boolean ascending = true;
  private boolean myFilesFirst = true;
  
  public int getSortField() {
    return sortField;
  }
  
  public void setSortField(int sortField) {
    this.sortField = sortField;
  }
  
  public boolean isAscending() {
    return ascending;
  }

  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }

  public boolean isMyFilesFirst() {
    return myFilesFirst;
  }

  public void setMyFilesFirst(boolean myFilesFirst) {
    this.myFilesFirst = myFilesFirst;
  }

  @Override
  public int compare(RemoteSetting lhs, RemoteSetting rhs) {
    // Returns 0 when either side is null. For example, lhs uid "O1.P2" against rhs uid "abc" gives
    // -1 when myFilesFirst is set. Other pairs compare names, so "alpha" against "Beta" is
    // negative.
    int result = 0;
    if ((lhs != null) && (rhs != null)) {
      // When both sides carry the "o1.p2" uid they are ordered by name.
      // getUid() must not be null here or this throws.
      if ( (myFilesFirst) 
        && (lhs.getUid().equalsIgnoreCase("o1.p2"))
        && (!rhs.getUid().equalsIgnoreCase("o1.p2")) ) {
        result = -1;
      } else if ( (myFilesFirst) 
          && (rhs.getUid().equalsIgnoreCase("o1.p2"))
          && (!lhs.getUid().equalsIgnoreCase("o1.p2")) ) {
        result = 1;        
      } else {
        String s1 = lhs.getName();
        String s2 = rhs.getName();
        result = s1.compareToIgnoreCase(s2);
      }
    }
    return result;
  }
  
  @Override
  public boolean equals(Object other) {
    return super.equals(other);
  }
}
