package landanix.core.bnd.client.filechooser;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import landanix.core.bnd.client.util.Conf;

/**
 * Text box with line after line scrolling
 */
public class StatusBox extends TextView
{
  // scroll
  private ScrollView scrollView = null;
  private String     newLine    = null;

  public StatusBox(Context context)
  {
    super(context);
  }

  public StatusBox(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public StatusBox(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public void setScrollView(ScrollView scrollView)
  {
    this.scrollView = scrollView;
  }

  // new line char manipulation
  // line after line scrolling
  public void appendText(String line)
  {
    if (line != null)
    {
      // strip carriage returns
      line = line.replaceAll("\r", "");

      if (line.endsWith(Conf.CR))
      {
        // cut last \n
        line = line.substring(0, line.length() - 1);
      }

      // empty -> append directly
      if (newLine == null)
      {
        append(line + "");
        newLine = Conf.CR;
      }
      else
      {
        // new
        if (line.startsWith(newLine))
        {
          append(line);
        }
        // old
        else
        {
          append(newLine + line);
        }
      }

    }

  }

  public ScrollView getScrollView()
  {
    return scrollView;
  }

  /**
   * Heights are read before appending so the growth of the text layout can be measured afterwards.
   */
  public void appendTextValue(String line, boolean scroll)
  {
    Layout layout = getLayout();
    int pageTop = 0;
    int pageMax = 0;
    int textheight = 0;
    int textmax = 0;

    if (layout != null && scrollView != null)
    {
      if (scroll)
      {
        // get scroll bounds
        pageTop = scrollView.getScrollY(); // current page pos
        pageMax = scrollView.getHeight(); // max. page height
        textheight = getHeight();
        textmax = layout.getHeight();
      }
    }

    appendText(line);

    if (layout != null && scrollView != null)
    {
      if (scroll)
      {
        // Expected text height after the append: old view height plus the layout growth; if it
        // still fits the page scroll returns to the top, otherwise the view scrolls to show the
        // last line.
        int newMax = layout.getHeight() - textmax + textheight;

        if (newMax <= pageMax)
        {
          // back to page top if no extra line is left
          scrollView.scrollTo(0, 0);
        }
        else if (pageMax < newMax)
        {
          // have one extra line
          int newPos = newMax - pageMax;
          scrollView.scrollTo(0, newPos);
        }
        else
        {
          // was at page bottom?
          if (pageTop + pageMax >= textheight - getLineHeight())
          {
            // keep page bottom scrolling
            int newPos = newMax - pageMax;
            scrollView.scrollTo(0, newPos);
          }
        }
      }
    }

  }

}
