package landanix.core.bnd.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import landanix.core.bnd.client.util.LogHelper;

/**
 * Abstract adapter for file lists, subclasses provide the views
 */

public abstract class TFileAdapter extends BaseAdapter
{
  private final static String TAG     = TFileAdapter.class.getName();

  // /sorting support:
  protected TFileComparator   sorter  = null;

  // actual load model
  protected List<TFile>       items   = null;

  // the context
  protected Context           context = null;

  // the filesystem
  protected TFileSystem       fs      = null;

  // view decoration support
  protected TFileViewDecorator decorator = null;

  protected int               defaultMaxHeight = -1;

  public TFileAdapter(Context appcontext, TFileSystem filesystem)
  {
    context = appcontext;
    fs = filesystem;

    items = new ArrayList<TFile>();
    sorter = new TFileComparator();
  }

  // -- sorting support
  public TFileComparator getSorter()
  {
    return sorter;
  }

  // view decoration hook
  public void setDecorator(TFileViewDecorator dec)
  {
    decorator = dec;
  }

  // required by browsing a different directory
  public void setItems(List<TFile> source)
  {
    if (source != null)
      items = source;
  }

  public List<TFile> getItems()
  {
    return (items);
  }

  @Override
  public int getCount()
  {
    return items.size();
  }

  @Override
  public Object getItem(int position)
  {
    return items.get(position);
  }

  /**
   * Returns the tallest icon height in pixels among the files, or -1 for an empty list or when no
   * icon is found.
   */
  public int getMaxIconHeight(List<TFile> tfiles)
  {
    int maxHeight = -1;

    if (tfiles != null && tfiles.size() > 0)
    {
      int maxWidth = -1;
      Bitmap icon = null;
      for (Iterator<TFile> it = tfiles.iterator(); it.hasNext();)
      {
        TFile itemfile = it.next();

        // try to get the file dependent custom version first
        icon = fs.getCustomIcon(itemfile);

        // file and system-independent default version
        // set once
        if (icon == null && defaultMaxHeight == -1)
        {
          // try to load the icon from the system
          int defaulticon = fs.getSystemIcon(itemfile);
          if (defaulticon != -1)
          {
            icon = BitmapFactory.decodeResource(context.getResources(), defaulticon);

            defaultMaxHeight = TFileUIUtil.getPixelsFromDIP(icon.getHeight(), context);
          }
        }
        else if (icon == null && defaultMaxHeight > maxHeight && fs.getSystemIcon(itemfile) != -1)
        {
          maxHeight = defaultMaxHeight;
        }

        if (icon != null)
        {
          int width = TFileUIUtil.getPixelsFromDIP(icon.getWidth(), context);
          int height = TFileUIUtil.getPixelsFromDIP(icon.getHeight(), context);

          if (width > maxWidth)
            maxWidth = width;
          if (height > maxHeight)
            maxHeight = height;
        }
      }
      LogHelper.d(TAG, "MaxIconHeight: " + maxHeight);
    }

    return maxHeight;
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  // abstract decorator method - subclass should implement
  @Override
  public abstract View getView(int position, View convertView, ViewGroup parent);
}
