/*
 * Holds the display settings for file browser rows: layout mode, font scale, font, background and
 * separator colours, background image path and mode, icon size, text padding and text styling. The
 * string setters parse values found in a properties-format file, which either loadCSS overload
 * reads, one through a TFileSystem and one from a local File. updateFromDecorator copies the
 * settings of another instance into this one. Int settings use -1 for "not set" and colours use
 * null; TFileView reads these when it builds and refreshes a row.
 */
package landanix.core.bnd.client.filechooser;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import landanix.core.bnd.client.util.LogHelper;

public class TFileViewDecorator implements Serializable {
	
	private static final String TAG = TFileViewDecorator.class.getName();
	
	/**
	 * Background image modes; setBackgroundImageLayout falls back to BGIMAGE_STRETCH.
	 */
	public static final int BGIMAGE_STRETCH = 1;
	
	public static final int BGIMAGE_CENTERED = 3;

	public static final int BGIMAGE_TILE = 2;	
	
	/**
	 * Layout modes returned by getLayout and compared by TFileView.
	 */
	public static final int SIMPLELIST = 0;
	
	public static final int LIST = 1;
	
	public static final int DETAILS = 2;
	
	public static final int GRID = 3;
	
	/**
	 * A multiplier on the default text size, where 1 means unscaled.
	 */
	private float fontscale = 1f;
	
	private int layout = LIST;
	
	private int backgroundImageLayout = BGIMAGE_STRETCH;
	
	private Integer backgroundColor = null;
	
	private Integer fontColor = null;
	
	private Drawable backgroundDrawable = null;
	
	private Integer lineSeparatorColor = null;
	
	private Drawable lineSeparatorDrawable = null;

	private int lineSeparatorHeight = -1;
	
	private String backgroundImagePath = null;

	private boolean singleTextLine = false;

	private boolean textLineUnderline = false;
	
	private boolean textLineBold = false;
	
	private int iconWidth = -1;

	private int iconHeight = -1;
	
	private int textLeftPadding = -1;
	
	public TFileViewDecorator() {
		super();
	}
	
	/**
	 * Copies every setting except the two Drawables, which keep their current values; a null
	 * argument changes nothing.
	 */
	public void updateFromDecorator(TFileViewDecorator other) {
		if(other != null) {
			this.layout = other.getLayout();
			this.fontscale = other.getFontscale();
			this.backgroundColor = other.getBackgroundColor();
			this.fontColor = other.getFontColor();
			this.lineSeparatorColor = other.getLineSeparatorColor();
			this.backgroundImageLayout = other.getBackgroundImageLayout();
			this.setLineSeparatorHeight(other.getLineSeparatorHeight());
			this.setBackgroundImagePath(other.getBackgroundImagePath());
			this.setIconWidth(other.getIconWidth());
			this.setIconHeight(other.getIconHeight());
			this.setSingleTextLine(other.isSingleTextLine());
			this.setTextLineUnderline(other.isTextLineUnderline());
			this.setTextLineBold(other.isTextLineBold());
			this.setTextLeftPadding(other.getTextLeftPadding());
		}
	}
	
	public float getFontscale() {
		return this.fontscale;
	}
	
	/**
	 * Only values ending in "%" are parsed, so "80%" gives 0.8; a bad number or a missing "%"
	 * keeps the old scale, and only null resets it to 1.
	 */
	public void setFontscale(String scale) {
		if(scale != null) {
			if(scale.endsWith("%")) {
				try {
					fontscale = Float.parseFloat(scale.substring(0, scale.length() - 1).trim()) / 100F;
				} catch(NumberFormatException ex) {
					Log.d(TAG, ex.getMessage(), ex);
				}
			}
		} else {
			this.fontscale = 1f;
		}
	}
	
	public int getLayout() {
		return this.layout;
	}
	
	public void setLayout(String s) {
		if(s != null) {
			// Digits are matched as prefixes, so "10" gives LIST; "2", any unrecognised text and
			// null all give DETAILS.
			if(s.toLowerCase().startsWith("0") || s.equalsIgnoreCase("simplelist")) {
				this.layout = SIMPLELIST;
			} else if(s.toLowerCase().startsWith("1") || s.equalsIgnoreCase("list")) {
				this.layout = LIST;
			} else if(s.toLowerCase().startsWith("3") || s.equalsIgnoreCase("grid")) {
				this.layout = GRID;
			} else {
				this.layout = DETAILS;
			}
		} else {
			this.layout = DETAILS;
		}
	}
	
	public int getBackgroundImageLayout() {
		return this.backgroundImageLayout;
	}
	
	/**
	 * Matching ignores case, and null or unknown text gives stretch.
	 */
	public void setBackgroundImageLayout(String s) {
		if(s != null) {
			if(s.equalsIgnoreCase("tile")) {
				this.backgroundImageLayout = BGIMAGE_TILE;
			} else if(s.equalsIgnoreCase("stretch")) {
				this.backgroundImageLayout = BGIMAGE_STRETCH;
			} else if(s.equalsIgnoreCase("centered")) {
				this.backgroundImageLayout = BGIMAGE_CENTERED;
			} else {
				this.backgroundImageLayout = BGIMAGE_STRETCH;
			}
		} else {
			this.backgroundImageLayout = BGIMAGE_STRETCH;
		}
	}
	
	public Integer getBackgroundColor() {
		return this.backgroundColor;
	}
	
	public void setBackgroundColor(String s) {
		this.backgroundColor = parseColor(s);
	}
	
	public Integer getLineSeparatorColor() {
		return this.lineSeparatorColor;
	}
	
	public void setLineSeparatorColor(String s) {
		this.lineSeparatorColor = parseColor(s);
	}
	
	public Integer getFontColor() {
		return this.fontColor;
	}
	
	public void setFontColor(String s) {
		this.fontColor = parseColor(s);
	}
	
	public int getLineSeparatorHeight() {
		return this.lineSeparatorHeight;
	}
	
	public void setLineSeparatorHeight(int height) {
		this.lineSeparatorHeight = height;
	}
	
	public Drawable getBackgroundDrawable() {
		return this.backgroundDrawable;
	}
	
	public void setBackgroundDrawable(Drawable b) {
		this.backgroundDrawable = b;
	}
	
	public Drawable getLineSeparatorDrawable() {
		return this.lineSeparatorDrawable;
	}
	
	public void setLineSeparatorDrawable(Drawable b) {
		this.lineSeparatorDrawable = b;
	}
	
	/**
	 * The file is read as Java properties; a missing key yields null, which sets layout to DETAILS
	 * and clears the colours. Font scale, icon size and padding are not read. The display mode is
	 * read only when an image is named, and the image is looked up next to this file through the
	 * file system. Errors are logged and the stream is closed in finally.
	 */
	public void loadCSS(TFile file, TFileSystem fs) {
		if(file != null && file.exists()) {
			InputStream is = null;
			try {
				is = fs.getInputStream(file);
				if(is != null) {
					Properties props = new Properties();
					props.load(is);
					this.setLayout(props.getProperty("layout.view"));
					this.setFontColor(props.getProperty("layout.font.color"));
					this.setBackgroundColor(props.getProperty("layout.background.color"));
					this.setLineSeparatorColor(props.getProperty("layout.lineseparator.color"));
					String image = props.getProperty("layout.background.image");
					if(image != null && image.length() > 0) {
						this.setBackgroundImageLayout(props.getProperty("layout.background.image.displaymode"));
						TFile f = fs.findFile(fs.getParent(file), image);
						if(f != null) {
						    this.setBackgroundImagePath(f.getAbsolutePath());
						}
					}
				}
			} catch (Exception ex) {
				Log.d(TAG, ex.getMessage(), ex);
			} finally {
	            try {
	            	if (is != null) {
		                is.close();
	            	}
	            } catch (Exception ex) {
					Log.d(TAG, ex.getMessage(), ex);
	            }
			}
		}
	}
	
	public void loadCSS(File file) {
		if(file != null && file.exists()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				Properties props = new Properties();
				props.load(is);
				this.setLayout(props.getProperty("layout.view"));
				this.setFontColor(props.getProperty("layout.font.color"));
				this.setBackgroundColor(props.getProperty("layout.background.color"));
				this.setLineSeparatorColor(props.getProperty("layout.lineseparator.color"));
				String image = props.getProperty("layout.background.image");
				if(image != null && image.length() > 0) {
					this.setBackgroundImageLayout(props.getProperty("layout.background.image.displaymode"));
					String fname = file.getName();
					String fpath = file.getAbsolutePath();
					// Cutting the file name off the absolute path leaves its directory with a
					// trailing separator, so "/a/b/style.css" plus "bg.png" gives "/a/b/bg.png";
					// the result is not checked for existence.
					String path = fpath.substring(0,fpath.length() - fname.length());
					path += image;
					this.setBackgroundImagePath(path);
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage(), e);
			} finally {
	            try {
	            	if (is != null) {
		                is.close();
	            	}
	            } catch (Exception e) {
					Log.d(TAG, e.getMessage(), e);
				}
			}
		}
	}	

	public String getBackgroundImagePath() {
		return this.backgroundImagePath;
	}
	
	public void setBackgroundImagePath(String path) {
		this.backgroundImagePath = path;
	}
	
	/**
	 * A missing "#" is added before parsing, so "FF0000" becomes "#FF0000"; text that does not
	 * parse is logged and gives null.
	 */
	private Integer parseColor(String s) {
		Integer color = null;
		if(s != null) {
			try {
				if(!s.startsWith("#")) {
					s = "#"+s;
				}
				color = Color.parseColor(s);
			} catch(Exception e) {
				LogHelper.d(TAG, e.getMessage(),e);
			}		
		}
		return color;
	}
	
	public boolean isSingleTextLine() {
		return this.singleTextLine;
	}

	public void setSingleTextLine(boolean b) {
		this.singleTextLine = b;
	}
	
	public int getTextLeftPadding() {
		return this.textLeftPadding;
	}

	public void setTextLeftPadding(int textLeftPadding) {
		this.textLeftPadding = textLeftPadding;
	}
	
	public int getIconHeight() {
		return this.iconHeight;
	}
	
	public void setIconHeight(int height) {
		this.iconHeight = height;
	}	

	/**
	 * @return the width
	 */
	public int getIconWidth() {
		return this.iconWidth;
	}
	
	public void setIconWidth(int width) {
		this.iconWidth = width;
	}
	
	/**
	 * @return the textLineUnderline
	 */
	public boolean isTextLineUnderline() {
		return this.textLineUnderline;
	}

	public void setTextLineUnderline(boolean b) {
		this.textLineUnderline = b;
	}

	/**
	 * @return the textLineBold
	 */
	public boolean isTextLineBold() {
		return this.textLineBold;
	}

	public void setTextLineBold(boolean b) {
		this.textLineBold = b;
	}
}
