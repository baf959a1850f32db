package landanix.core.bnd.client.filechooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.List;

/**
 * Adapter acting as content provider for ListView component.
 * getView generates the view per list item. The TFileView GUI component is used to generated the item view.
 */
public class TFileListAdapter extends TFileAdapter {
	
	private static final String TAG = "landanix.core.bnd.client.filechooser.TFileListAdapter";
	
	public TFileListAdapter(Context context, TFileSystem fs)
	{
		super(context, fs);
	}
	
	/**
	 * Generates the contents of a view and returns the view object.
	 * @param position the list item index
	 * @param convertView recycled view item
	 * @param parent view group
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TFileView tv = null;
		// A recycled view that is not a TFileView yields null.
		if (convertView == null){
			tv = new TFileView(context, fs, items.get(position), decorator);
		}else if (convertView instanceof TFileView){
			// update TFileView using recycled TFile item of the ListView
			tv = (TFileView)convertView;
			if (position < items.size()) {
				tv.updateContent(items.get(position));
			}
		}
		return tv;
	}

	
	/**
	 * Return total amount of items in the list and sub folders
	 * @param items the list of items
	 * @return the total item amount
	 */
	public long getAmount(final List<TFile> items)
	{
		long ret = 0;
		if (items != null) {
			// Each folder counts as one item at first, and that one is then replaced by its
			// recursive file count; for example, 3 entries where one folder holds 5 files give 3 -
			// 1 + 5 = 7.
			ret = items.size();
			Iterator<TFile> iter = items.iterator();
			while(iter.hasNext()){
				TFile item = iter.next();
				if (item.getType() == TFile.FOLDER){
					FolderInfo fInfo = new FolderInfo();
					fInfo.countFiles(item);
					ret = ret - 1 + fInfo.getItems();
				}
			}
		}
		return ret;
	}

	class FolderInfo {
		
		private long items = 0;
		private long initialitems = 0;
		private long size  = 0;
		private TFile folder = null;
		
		/**
		 * @return the items */
		public long getItems() {return items;}
		/**
		 * @return the size */
		public long getSize() {return size;}
		/**
		 * @return the folder */
		public TFile getFolder() {return folder;}
		
		public void countFiles(TFile folder) {
			items = 0;
			size = 0;
			this.folder = folder;
			this.countFilesRecursively(folder);
			// Kept so reset() can restore the count after removeFile decrements.
			initialitems = items;
		}
		
		public void removeFile(TFile item) {
			items--;
		}
		
		private void countFilesRecursively(TFile folder) {
			if (folder.getType() == TFile.FOLDER){
				List<TFile> files = fs.listFiles(folder);
				if (files != null) {
					for (int i=0; i < files.size(); i++) {
						TFile f = files.get(i);
						// The test uses the parent folder, which is always type 1 here, so each
						// child is recursed into and counted by the else branch below.
						if(folder.getType() == TFile.FOLDER){
							this.countFilesRecursively(f);
						}else{
							items++;
							size += f.getSize();
						}
					}
				}
			}else{
				items++;
				size += folder.getSize();
			}
		}
		
		public void reset()
		{
			items = initialitems;
		}

	}
}
