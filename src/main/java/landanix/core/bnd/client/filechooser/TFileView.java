/*
 * Builds one row of a file browser and fills it from a TFile. The four-argument constructor
 * inflates the row layout, applies icon size, left padding, bold and underline from an optional
 * decorator, and records the inflated views' default font sizes, padding, gravity, colour and
 * heights. It then calls updateContent, which also serves later refreshes. updateContent takes the
 * icon from the file system's custom bitmap or a resource icon, layers sync, unified and selection
 * marks through TFileUIUtil, and writes the name behind a leading image span. It then rescales and
 * shows or hides the size and date views according to the decorator's layout and font scale.
 */
package landanix.core.bnd.client.filechooser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import landanix.core.bnd.R;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;

public class TFileView extends LinearLayout {
	
	/**
	 * Turns byte counts into text with the unit labels and number pattern read from resources in
	 * the constructor.
	 */
	private SizeFormatter sizeFormat = null;
	
	private ImageView iconView = null;

	private TextView textView = null;

	private TextView sizeView = null;
	
	private TextView dateView = null;
	
	private TFileSystem fs = null;
	
	private TFileViewDecorator decorator = null;
	
	/**
	 * These defaults are read from the inflated views once, so each updateContent scales from the
	 * originals rather than from a size already scaled by an earlier call.
	 */
	private float textFontSize = 0;

	private float sizeFontSize = 0;

	private float dateFontSize = 0;
	
	private int textPaddingRight = 0;

	private int textPaddingLeft = 0;

	/**
	 * Original name height, restored whenever the row has no custom icon.
	 */
	private int textHeight = 0;

	/**
	 * Default is Gravity.TOP; replaced by the inflated name view's gravity when a file is
	 * given.
	 */
	private int textGravity = Gravity.TOP;
	
	private int textColor = 0; 
	
	/**
	 * The size view's original height; it is also given to the date view when there is no custom
	 * icon.
	 */
	private int sizeHeight = 0;

	/**
	 * Holds 32 until the constructor reads the icon's layout params; updateContent resets the icon
	 * to these values unless a custom icon overrides them for that call.
	 */
	private int iconViewWidth = 32;
	

	private int iconViewHeight = 32;

	private SimpleDateFormat sdf = null;
	
	public TFileView(Context context) {
		super(context);
	}

	public TFileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Content is built only for a non-null file; with a null file the row stays an empty
	 * horizontal layout.
	 */
	public TFileView(Context context, TFileSystem fileSystem, TFile file, TFileViewDecorator d) {
		super(context);
		this.fs = fileSystem;
		this.decorator = d;
		this.sdf = new SimpleDateFormat("M/dd/yy HH:mm");
		setOrientation(LinearLayout.HORIZONTAL);
		if(file != null) {
		    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View v = inflater.inflate(R.layout.browser_content, null, true);
			iconView = (ImageView)v.findViewById(R.id.browser_item_icon);
			v.setMinimumHeight(48);
			// The decorator uses -1 for "not set", so the icon is resized only when both width and
			// height were given.
			if(d != null && d.getIconWidth()!=-1 && d.getIconHeight() != -1) {
				iconView.getLayoutParams().width = TFileUIUtil.getPixelsFromDIP(d.getIconWidth(), getContext());
				iconView.getLayoutParams().height = TFileUIUtil.getPixelsFromDIP(d.getIconHeight(),getContext());
			}
			if(iconView != null)
				iconViewWidth = iconView.getLayoutParams().width;
			if(iconView != null)
				iconViewHeight = iconView.getLayoutParams().height;
			
			textView = (TextView)v.findViewById(R.id.browser_item_name);
			
			if(d != null && d.getTextLeftPadding()!=-1) {
				textView.setPadding(TFileUIUtil.getPixelsFromDIP(d.getTextLeftPadding(), getContext()), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
			}
			if(d != null && d.isTextLineBold()) {
				textView.setTypeface(null, Typeface.BOLD);
			}
			// replaces all paint flags with the underline flag
			if(d != null && d.isTextLineUnderline()) {
				// Replaces all paint flags with the underline flag.
				textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			}
			if(iconView != null)
				iconViewWidth = iconView.getLayoutParams().width;
			if(iconView != null)
				iconViewHeight = iconView.getLayoutParams().height;
			textView.setTextColor(getResources().getColor(R.color.browser_text_col));
			
			// These captured values are the baseline that updateContent scales, colours and
			// restores from.
			textPaddingRight = textView.getPaddingRight();
			textPaddingLeft = textView.getPaddingLeft();
			textFontSize = textView.getTextSize();
			textColor = textView.getCurrentTextColor();
			textHeight = textView.getLayoutParams().height;
			textGravity = textView.getGravity();
			sizeView = (TextView)v.findViewById(R.id.browser_item_size);
			if(sizeView != null) {
				sizeFontSize = sizeView.getTextSize();
				sizeHeight = sizeView.getLayoutParams().height;
				sizeView.setTextColor(getResources().getColor(R.color.browser_text_col));
			}
			dateView = (TextView)v.findViewById(R.id.browser_item_date);
			if(dateView != null) {
				dateFontSize = dateView.getTextSize();
				dateView.setTextColor(getResources().getColor(R.color.browser_text_col));
			}
			// Labels for B, KB, MB and GB plus the decimal pattern all come from string resources.
			this.sizeFormat = 
							  new SizeFormatter(
								getResources().getString(R.string.browser_size_b_label),
								getResources().getString(R.string.browser_size_kb_label),
								getResources().getString(R.string.browser_size_mb_label),
								getResources().getString(R.string.browser_size_gb_label),	
							    new DecimalFormat(getResources().getString(R.string.browser_size_format))
							    );
			// The content is filled before the inflated view is added, so the row is complete when
			// attached.
			updateContent(file);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			this.addView(v, lp);
		}
	}
	
	@SuppressLint({ "InlinedApi", "SimpleDateFormat" })
	public void updateContent(TFile file) {
		// These locals shadow the fields, so a custom icon's size applies only to this call and
		// the next call starts from the stored defaults again.
		int iconViewWidth = this.iconViewWidth; 
		int iconViewHeight = this.iconViewHeight;
		
		// A custom bitmap from the file system takes precedence over the resource icon.
		Bitmap customIcon = fs.getCustomIcon(file);
		
		if(customIcon != null) {
			if(file.isSelected()) {
				if(file.getSyncType() != TFile.SYNC_NONE) {
					// The sync overlay is drawn first and its result is passed on, so the
					// selection mark sits on top.
					Bitmap bitmap = TFileUIUtil.drawSync(customIcon, file.getSyncType(), iconView, getContext());
					TFileUIUtil.drawSelected(bitmap, iconView, getContext());
				} else {
					TFileUIUtil.drawSelected(customIcon, iconView, getContext());
				}
			} else {
				if(file.getSyncType() != TFile.SYNC_NONE) {
					TFileUIUtil.drawSync(customIcon, file.getSyncType(), iconView, getContext());
				} else {
					iconView.setImageBitmap(customIcon);
				}
			}
			// The bitmap's pixel width and height are treated as DIP and converted; for example, a
			// 48-wide bitmap at density 2 gives 96 px.
			iconViewWidth = TFileUIUtil.getPixelsFromDIP(customIcon.getWidth(), getContext());
			iconViewHeight = TFileUIUtil.getPixelsFromDIP(customIcon.getHeight(),getContext());
		} else {
			
			
			
			
			
			// A value of -1 means there is no resource icon, and the icon view is left as it was.
			int icon = fs.getSystemIcon(file);
			AndroidS3Conf conf = Conf.getS3Conf(fs);
			
			
			
			
			if(icon != -1) {
				if(file.isSelected()) {
					if(file.getSyncType() != TFile.SYNC_NONE) {
						if(file.getUnifiedStatus() != TFile.UNIFIED_NONE) {
							// Overlays stack in a fixed order: the unified mark on the decoded
							// resource, then sync, then selection.
							Bitmap b = BitmapFactory.decodeResource(getResources(), icon);
							Bitmap c = TFileUIUtil.drawUnifiedSync(b, file, this.iconView, getContext(), conf);
							Bitmap bitmap = TFileUIUtil.drawSync(c, file.getSyncType(), iconView, getContext());
							TFileUIUtil.drawSelected(bitmap, iconView, getContext());							
						} else {
							Bitmap b = BitmapFactory.decodeResource(getResources(), icon);
							Bitmap bitmap = TFileUIUtil.drawSync(b, file.getSyncType(), iconView, getContext());
							TFileUIUtil.drawSelected(bitmap, iconView, getContext());	
					    }
					} else {
						if(file.getUnifiedStatus() != TFile.UNIFIED_NONE) {
							Bitmap b = BitmapFactory.decodeResource(getResources(), icon);
							Bitmap bitmap = TFileUIUtil.drawUnifiedSync(b, file, iconView, getContext(), conf);
							TFileUIUtil.drawSelected(bitmap, iconView, getContext());
						} else {
						    TFileUIUtil.drawSelected(BitmapFactory.decodeResource(getResources(), icon), iconView, getContext());
						}
					}
				} else {
					if(iconView != null) {
						if(file.getSyncType() != TFile.SYNC_NONE) { 
							if(file.getUnifiedStatus() != TFile.UNIFIED_NONE) {
								Bitmap b = BitmapFactory.decodeResource(getResources(), icon);
								Bitmap c = TFileUIUtil.drawUnifiedSync(b, file, iconView, getContext(), conf);
								TFileUIUtil.drawSync(c, file.getSyncType(), iconView, getContext());
							} else {
								Bitmap b = BitmapFactory.decodeResource(getResources(), icon);
								TFileUIUtil.drawSync(b, file.getSyncType(), iconView, getContext());
							}
						}  else {
							if(file.getUnifiedStatus() != TFile.UNIFIED_NONE) {
								Bitmap b = BitmapFactory.decodeResource(getResources(), icon);
								TFileUIUtil.drawUnifiedSync(b, file, iconView, getContext(), conf);
							} else {
								iconView.setImageResource(icon);
							}
						}
					}
				}
			}
		}
		if(iconView != null) {
			iconView.getLayoutParams().width = iconViewWidth;
		}
		if(iconView != null) {
			iconView.getLayoutParams().height = iconViewHeight;
		}
		String name = file.getName();
		// For type 3, a non-empty alternate name replaces the file name.
		if(file.getType() == 3) {
			if(file.getAlternateName() != null && file.getAlternateName().length() > 0) {
				name = file.getAlternateName();
			}
		}
		// Without a name, the absolute path is shown.
		if(name == null) {
			name = file.getAbsolutePath();
		}
		textView.setText(name);
		// The leading spaces give the image span room; its first character is replaced by the
		// bitmap, and folders get six spaces, others two.
		String padding = "  ";
		if(file.getType() == TFile.FOLDER) {
			padding = "      ";
		}
		SpannableStringBuilder b = new SpannableStringBuilder(padding+name);
		Bitmap unifiedSyncBitmap = TFileUIUtil.getUnifiedSyncBitmap(file, getContext(), Conf.getS3Conf(this.fs));
		ImageSpan span = new ImageSpan(getContext(), unifiedSyncBitmap);
		// The span covers only the first padding character, so the name text itself is untouched.
		b.setSpan(span,
		           0, // start
		           1, // end
		          Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		textView.setText(b, TextView.BufferType.SPANNABLE); 
		boolean alternateDate = false;
		
		if(decorator != null) {
			// The size is set in pixels from the captured default; for example, 24 px at scale 0.8
			// gives 19.2 px.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textFontSize *decorator.getFontscale()));
			applyFontColors(textView);
			
			int pLeft = textPaddingLeft;
			// With a custom icon, the left padding is 4 dp plus the icon width; at density 2 with
			// a 48-wide bitmap that is 8 + 96 = 104 px.
			if(customIcon != null) {
				pLeft = TFileUIUtil.getPixelsFromDIP(4, getContext()) + TFileUIUtil.getPixelsFromDIP(customIcon.getWidth(), getContext());
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.getLayoutParams().height = TFileUIUtil.getPixelsFromDIP(customIcon.getHeight(),getContext());
				if(dateView != null)
					dateView.getLayoutParams().height = TFileUIUtil.getPixelsFromDIP(customIcon.getHeight(),getContext());
				// Here a non-null but empty alternate name still replaces the text, and
				// alternateDate makes the date view show the alternate modified time.
				if(file.getAlternateName() != null) {
					String aName = file.getAlternateName();
					textView.setText(aName);
					SpannableStringBuilder b1 = new SpannableStringBuilder(padding+aName);
					Bitmap unifiedSyncBitmap1 = TFileUIUtil.getUnifiedSyncBitmap(file, getContext(), Conf.getS3Conf(this.fs));
					ImageSpan span1 = new ImageSpan(getContext(), unifiedSyncBitmap1);
					b1.setSpan(span1,
					           0, // start
					           1, // end
					          Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					textView.setText(b1, TextView.BufferType.SPANNABLE); 
					alternateDate = true;
				}
			} else {
				 textView.setGravity(textGravity);
				 textView.getLayoutParams().height = textHeight;
				 if(dateView != null)
				     dateView.getLayoutParams().height = sizeHeight;
			}
			// SIMPLELIST uses a right padding of 1 and the decorator's single-line choice; the
			// other layouts are always single-line and keep the original right padding.
			if(this.decorator.getLayout() == TFileViewDecorator.SIMPLELIST) {
				textView.setPadding(pLeft, textView.getPaddingTop(), 1, textView.getPaddingBottom());
				textView.setSingleLine(this.decorator.isSingleTextLine());
			} else {
				textView.setSingleLine(true);
				textView.setPadding(pLeft, textView.getPaddingTop(), textPaddingRight, textView.getPaddingBottom());
			}
		} 
		if(sizeView != null) {
			// The size is hidden only in SIMPLELIST; without a decorator it stays visible.
			if(decorator != null && decorator.getLayout() == TFileViewDecorator.SIMPLELIST) {
				sizeView.setVisibility(View.GONE);
			} else {
				sizeView.setVisibility(View.VISIBLE);
			}
			
			// Only scales below 1 change the size; at 1 or above the view keeps whatever size it
			// already has.
			if(decorator != null && decorator.getFontscale() < 1) {
				sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (sizeFontSize *decorator.getFontscale()));
			}
			// Only plain files show a size, and other types get empty text.
			if(file.getType() == TFile.FILE) {
				long size = file.getSize();
				sizeView.setText(this.getUnit(size));
			} else {
				sizeView.setText("");
			}
			applyFontColors(sizeView);
		}
		if(dateView != null) {
			if(decorator != null && decorator.getFontscale() < 1) {
				dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (dateFontSize *decorator.getFontscale()));
			}
			// The date is shown only in DETAILS, so a row without a decorator hides it.
			if(decorator != null && decorator.getLayout() == TFileViewDecorator.DETAILS) {
				dateView.setVisibility(View.VISIBLE);
				long last = 0;
				if(file.getType() == TFile.FILE || file.getType() == TFile.FOLDER) {
					last = file.getLastModified();
					if(alternateDate == true) {
						last = file.getAlternateLastModified();
					}
					// A timestamp of zero or less gives empty text instead of a date.
					if(last > 0) {
						dateView.setText(this.getDate(new Date(last)));
					} else {
						dateView.setText("");
					}
				} else {
					dateView.setText("");
				}
			} else {
				dateView.setVisibility(View.GONE);
			}
			applyFontColors(dateView);
		}
	}

	/**
	 * The decorator's font colour wins, otherwise the captured layout colour is restored; without
	 * a decorator the view is left unchanged.
	 */
	public void applyFontColors(TextView tv) {
		if(decorator != null && tv != null) {
			Integer color = decorator.getFontColor();
			if(color != null) {
				tv.setTextColor(color);
			} else {
				tv.setTextColor(textColor);
			}
		}
	}
	
	/**
	 * Formats with the pattern "M/dd/yy HH:mm" created in the four-argument constructor.
	 */
	public String getDate(Date d) {
		return sdf.format(d);
	}
	
	public String getUnit(long size) {
		return sizeFormat.getUnit(size);
	}
}
