package landanix.core.bnd.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import landanix.core.bnd.R;
import landanix.core.bnd.client.filechooser.unified.UnifiedTFileSystem;
import landanix.core.bnd.client.s3design.AndroidS3Conf;

public class TFileGridAdapter extends TFileAdapter {

	private static final String TAG = "landanix.core.bnd.client.filechooser.TFileGridAdapter";

	/**
	 * Default font size of the GridView items text */
	private float textFontSize = 0;
	/**
	 * Default height size of the GridView items TextView */
	private float textViewSize = 0;
	/**
	 * Default text color of the GridView items */
	private int textColor = 0;

	/**
	 * Default width size of the GridView items ImageView */
	private int iconViewWidth  = 24;
	/**
	 * Default height size of the GridView items ImageView */
	private int iconViewHeight = 24;
	
	/**
	 * Maximal icon height for bitmap scaling */
	private int maxIconHeight = -1;

	/**
	 * TFileGridAdapter
	 * @param context the Context
	 * @param fs the TFileSystem
	 */
	public TFileGridAdapter(Context context, TFileSystem fs)
	{
		super(context, fs);
	}
	
	/**
	 * Set the items
	 * @param items the items */
	public void setItems(List<TFile> items)
	{
		super.setItems(items);
	}
	
	/**
	 * Populate the view with content per position.
	 * @param position the position of the item
	 * @param view the view with the items content
	 * @param parent the parent view */
	public View getView(int position, View view, ViewGroup parent)
	{
		View v = view;
		if (v == null){
			// init tile view when called for new view
			LayoutInflater inflater = LayoutInflater.from(context);
			// Content defaults are read only from a freshly inflated view, so recycled views reuse
			// the values already captured.
			v = inflater.inflate(R.layout.browser_content_grid, null, true);
			initContent(position, v);
		}
		// update tile view
		updateContent(position, v);
		return v;
	}

	/**
	 * Init the items GridView content
	 * @param position the position of the item
	 * @param v the View with the items content */
	public void initContent(int position, View v)
	{
		// init default grid item text size
		TextView textView = (TextView)v.findViewById(R.id.browser_item_grid_name);
		if (textView != null){
			textFontSize = textView.getTextSize();
			textViewSize = textView.getLayoutParams().height;
			// The color is set before it is read back, so textColor holds the resolved resource
			// color used when the decorator gives none.
			textView.setTextColor(context.getResources().getColor(R.color.browser_text_col));
			textColor = textView.getCurrentTextColor();
		}

		// init layout params
		ImageView	view = (ImageView)v.findViewById(R.id.browser_item_grid_icon);
		if (view != null){
			iconViewWidth  = view.getLayoutParams().width;
			iconViewHeight = view.getLayoutParams().height;
		}
	}

	
	/**
	 * Generates the contents of a view.
	 * @param position the position of the item
	 * @param convertView the View of the item */
	public void updateContent(int position, View convertView)
	{
		TFile item = items.get(position);
		
		Bitmap icon = null;
		
		// config image view
		ImageView	view = (ImageView)convertView.findViewById(R.id.browser_item_grid_icon);
		if (view != null){
			icon = applyIcon(item, view);
			// limit the icon height if a maximum is set
			if (maxIconHeight > 0 && view != null){
				view.getLayoutParams().height = maxIconHeight;
			}
		}
		
		// get text view to set name and font
		TextView textView = (TextView)convertView.findViewById(R.id.browser_item_grid_name);
		if (textView != null){
			String name = item.getName();
			// Only type-3 items with a non-empty alternate name display it in place of the name.
			if(item.getType() == 3 && item.getAlternateName() != null && item.getAlternateName().length() > 0) {
				// use the alternate name if available
				name = item.getAlternateName();				
			}
			// A null name falls back to the absolute path.
			textView.setText((name != null ? name: item.getAbsolutePath()));
			// Apply optional grid decorator 
			if (decorator != null) {
				// The font scale multiplies the size captured at init in pixels, so repeated
				// updates do not compound the scaling.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize * decorator.getFontscale());
				if (textViewSize > 0){
					textView.getLayoutParams().height = (int) (textViewSize * decorator.getFontscale());
				}
				applyFontColors(textView);
				
				// show the alternate name when a custom icon was applied
		        if (icon != null && item.getAlternateName() != null) {
					textView.setText(item.getAlternateName());
		        }
			}
		}

		// special case: configure mobile sync status icon
		ImageView	syncIconView = (ImageView)convertView.findViewById(R.id.sync_item_grid_icon);
		if (syncIconView != null && fs !=null){
			// This cast requires fs to be a UnifiedTFileSystem whenever the layout contains the
			// sync icon view.
			Bitmap syncStatus = TFileUIUtil.getUnifiedSyncBitmap(item, context, (AndroidS3Conf)((UnifiedTFileSystem)fs).getS3Conf());
			syncIconView.setImageBitmap(syncStatus);
			syncIconView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Apply the icon to this view
	 * @param item the item
	 * @param view the image view
	 * @return Bitmap the icon bitmap */
	protected Bitmap applyIcon(TFile item, ImageView view) {
		// get the Bitmap
		Bitmap bmp = null;
		if (view != null && item != null){
			int viewWidth  = iconViewWidth;
			int viewHeight = iconViewHeight;

			// get the system icon id from the file
			int fileIcon = fs.getSystemIcon(item);

			// get optional custom icon Bitmap from file
			bmp = fs.getCustomIcon(item);
			if (bmp != null){
				// reset to keep original size of bitmap
				viewWidth  = -1;
				viewHeight = -1;
				// display custom icon Bitmap
				TFileUIUtil.displayTFileIcon(fs, item, -1, -1, bmp, fileIcon, view, context);
			}else if (fileIcon != -1){
				// get icon Bitmap from file system
				viewWidth  = -1;
				viewHeight = -1;
				// display file system icon
				TFileUIUtil.displayTFileIcon(fs, item, -1, -1, bmp, fileIcon, view, context);
			}
			
			if (view != null){
				// set parameters
				if (viewWidth > 0){
					view.getLayoutParams().width = viewWidth;
				}
				if (viewHeight > 0){
					view.getLayoutParams().height = viewHeight;
				}
			}
		}
		return bmp;
	}

	/**
	 * Apply the the font color to this view
	 * @param textView the text view */
	public void applyFontColors(TextView textView) {
		if (decorator != null && textView != null){
			Integer color = decorator.getFontColor();
			if (color != null){
				textView.setTextColor(color.intValue());
			}else{
				textView.setTextColor(textColor);
			}
		}
	}
	
}
