package landanix.core.bnd.client.filechooser;

import java.util.Comparator;

/**
 * Comparator to order TFile instances by filename, date and size.<br>
 * Use setSortField () to set the sort field and setAscending() to define order direction.<br>
 */
public class TFileComparator extends Object implements Comparator<TFile> {

	/**
	 * Sorting by filename */
	public static int FILENAME_SORT = 0;
	/**
	 * Sorting by filesize */
	public static int SIZE_SORT     = 1;
	/**
	 * Sorting by last modified date */	
	public static int DATE_SORT     = 2;

	private int sortField =  FILENAME_SORT;
	private boolean ascending = true;

	/**
	 * TFileComparator
	 */
	public TFileComparator()
	{
		super();
	}
	
	/**
	 * Get sort field
	 * @return the sortField */
	public int getSortField() {return sortField;}
	
	/**
	 * Set the sort field 
	 * @param sortField the sortField to set */
	public void setSortField(int sortField) {this.sortField = sortField;}
	
	/**
	 * Get sort direction
	 * @return the ascending */
	public boolean isAscending() {return ascending;}
	/**
	 * Set sort direction
	 * @param ascending the ascending to set */
	public void setAscending(boolean ascending) {this.ascending = ascending;}
	
	/**
	 * Comparator implementation to define sort order.
	 * The direction only applies when the item types differ.
	 */  
	public int compare(TFile obj1, TFile obj2) {
		// Null on either side compares as equal (0), so nulls are never ordered against real
		// items.
		int ret = 0;
		if (obj1 != null && obj2 != null) {
			ret = -1;
			// With ascending order the type ordering is negated; descending flips it, while the
			// same-type branch below ignores the direction.
			int inverse = -1;
			if (!ascending){
				inverse = 1;
			}
			// Type grouping is checked first, so a type-3 item sorts ahead of every other type
			// when ascending, regardless of the sort field.
			if (obj1.getType() != obj2.getType()) {
				// different types
				if (obj1.getType() == 2) {
					if (obj2.getType() == 3) {
						ret = -1 * inverse;
					}
				} else if (obj1.getType() == 3) {
						ret = 1 * inverse;
				} else if (obj1.getType() == 1) {
						if (obj2.getType() == 3) {
							ret = -1 * inverse;
						} else if (obj2.getType() == 2) {
							ret = 1;
						}
				} else if (obj1.getType() == 0) {
						if (obj2.getType() == 3) {
							ret = -1 * inverse;
						} else if (obj2.getType() != -1)	{
							ret = 1;
						}
				} else if (obj1.getType() == -1 && obj2.getType() == 3) {
						ret = -1 * inverse;
				} else {
						ret = 1;
				}
			} else {
				if (sortField == DATE_SORT) {
					// Ties on date fall back to a case-insensitive name compare; an older obj1
					// keeps the initial -1.
					if (obj1.getLastModified() >= obj2.getLastModified()) {
						ret = 1;
						if (obj1.getLastModified() == obj2.getLastModified()) {
							ret = obj1.getName().compareToIgnoreCase(obj2.getName());
						}
					}
				} else if (sortField == SIZE_SORT) {			
					// Same rule as the date branch: larger or equal size gives 1, equal size falls
					// back to the name.
					if (obj1.getSize() >= obj2.getSize()) {
						ret = 1;
						if (obj1.getSize() == obj2.getSize()) {
							ret = obj1.getName().compareToIgnoreCase(obj2.getName());
						}
					}
				} else {
					// sort by file name
					ret = obj1.getName().compareToIgnoreCase(obj2.getName());
				}
			}
		}
		return ret;
	}
	
	/**
	 * Delegates to the default object equality
	 * @param obj the object to check
	 * @return true if the objects are equal */
	public boolean equals(Object obj)
	{
		return super.equals(obj);
	}
	
	
}
