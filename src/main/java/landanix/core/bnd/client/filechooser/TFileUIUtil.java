package landanix.core.bnd.client.filechooser;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import landanix.core.bnd.R;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.filechooser.unified.UnifiedTFileSystem;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class TFileUIUtil {

	private static final String TAG = TFileUIUtil.class.getName();

	// Latest file requested for each icon view, touched only on the UI thread.
	private static final Map<ImageView, TFile> requestedFiles = new WeakHashMap<ImageView, TFile>();

	/**
	 * Converts passed bitmap to grayscale one.
	 * 
	 * @param originalBitmap passed bitmap
	 * @return resulting Bitmap
	 */
	public static Bitmap toGrayscale(Bitmap originalBitmap) {
		int width, height;
		height = originalBitmap.getHeight();
		width = originalBitmap.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// A saturation of zero maps each pixel to a gray value with its alpha kept.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(originalBitmap, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * Converts passed bitmap into white gradient one.
	 * 
	 * @param originalBitmap passed bitmap
	 * @return resulting Bitmap
	 */
	public static Bitmap toWhite(Bitmap originalBitmap) {
		int width, height;
		height = originalBitmap.getHeight();
		width = originalBitmap.getWidth();

		Bitmap bmpWhiteShade = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpWhiteShade);
		Paint paint = new Paint();
		ColorMatrix cmGrayScale = new ColorMatrix();
		/* set to grayscale */
		cmGrayScale.set(
				new float[] { 77f, 151f, 28f, 0, -256f * 120f,
						77f, 151f, 28f, 0, -256f * 120f,
						77f, 151f, 28f, 0, -256f * 120f,
						0, 0, 0, 1.5f, 0 });
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cmGrayScale);
		paint.setColorFilter(f);
		c.drawBitmap(originalBitmap, 0, 0, paint);
		return bmpWhiteShade;
	}

	/**
	 * Draws picture of checkmark over passed bitmap.
	 * 
	 * @param srcBitmap passed bitmap
	 * @return new bitmap
	 */
	public static Bitmap drawSelected(Bitmap srcBitmap, ImageView imageView, Context context) {
		Bitmap result = null;
		if (srcBitmap != null && imageView != null && context != null) {
			result = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(srcBitmap, 0, 0, null);
			// The checkmark is drawn at its natural size at the top-left corner, on top of the
			// copied source.
			Bitmap badge = BitmapFactory.decodeResource(context.getResources(), R.drawable.check32);
			canvas.drawBitmap(badge, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
			imageView.setImageBitmap(result);
		}
		return result;
	}

	/**
	 * Draws badge over passed bitmap.
	 * 
	 * @param badgeId passed badge resource id
	 * @param srcBitmap passed bitmap
	 * @param imageView target image view
	 * @param context application context
	 * @param isResizeEnabled should badge image be resized to the given
	 *            size or not?
	 * @return new bitmap
	 */
	public static Bitmap drawManage(int badgeId, Bitmap srcBitmap, ImageView imageView, Context context,
			boolean isResizeEnabled) {
		Bitmap result = null;
		if (srcBitmap != null && imageView != null && context != null) {
			result = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(srcBitmap, 0, 0, null);
			Bitmap badge = BitmapFactory.decodeResource(context.getResources(), badgeId);
			if (badge != null) {
				int w = badge.getWidth();
				int h = badge.getHeight();
				// The badge is scaled down to 24x24 only when both sides are over 24 and resizing
				// is requested. A badge of, say, 32x20 is left as it is.
				if (w > 24 && h > 24 && isResizeEnabled) {
					badge = Bitmap.createScaledBitmap(badge, 24, 24, true);
				}
				// Offset 2,2 places the badge near the top-left corner.
				canvas.drawBitmap(badge, 2, 2, new Paint(Paint.ANTI_ALIAS_FLAG));
			}
			if (imageView != null) {
				imageView.setImageBitmap(result);
			}
		}
		return result;
	}

	/**
	 * Draws badge over passed bitmap.
	 * 
	 * @param badgeId passed badge resource id
	 * @param srcBitmap passed bitmap
	 * @param imageView target image view
	 * @param context application context
	 * @param isResizeEnabled should image be resized to the given size or not?
	 * @return new bitmap
	 */
	public static Bitmap drawBadge(int badgeId, Bitmap srcBitmap, ImageView imageView, Context context,
			boolean isResizeEnabled) {
		Bitmap result = null;
		if (srcBitmap != null && imageView != null && context != null) {
			int width = srcBitmap.getWidth();
			result = Bitmap.createBitmap(width, srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(srcBitmap, 0, 0, null);
			Bitmap badge = BitmapFactory.decodeResource(context.getResources(), badgeId);
			if (badge != null) {
				int w = badge.getWidth();
				int h = badge.getHeight();
				if (w > 24 && h > 24 && isResizeEnabled) {
					badge = Bitmap.createScaledBitmap(badge, 24, 24, true);
				}
				// The badge is drawn near the top-right corner. For a 72 px wide source and a 24
				// px badge it lands at x = 72 - 24 - 2 = 46.
				canvas.drawBitmap(badge, width - badge.getWidth() - 2, 2, new Paint(Paint.ANTI_ALIAS_FLAG));
			}
			if (imageView != null) {
				imageView.setImageBitmap(result);
			}
		}
		return result;
	}

	/**
	 * Draws sync mode over associated view right bottom corner.
	 * 
	 * @param badgeId sync mode icon resource id
	 * @param srcBitmap original bitmap
	 * @param imageView target image view
	 * @param context application context
	 * @return new bitmap
	 */
	public static Bitmap drawSyncMode(
			int badgeId,
			Bitmap srcBitmap,
			ImageView imageView,
			Context context,
			AndroidS3Conf conf,
			boolean isResizeEnabled) {
		Bitmap result = null;
		// Unlike the other badge methods, a null imageView is allowed here; the bitmap is still
		// built and returned, just not shown.
		if (srcBitmap != null && context != null) {
			int width = srcBitmap.getWidth();
			int height = srcBitmap.getHeight();
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(srcBitmap, 0, 0, null);
			Bitmap badge = BitmapFactory.decodeResource(context.getResources(), badgeId);
			if (badge != null) {
				// make it gray unless the app is online
				if (!Conf.isAppOnline(conf, context)) {
					badge = toGrayscale(badge);
					badge = toWhite(badge);
				}
				int w = badge.getWidth();
				int h = badge.getHeight();
				if (w > 18 && h > 18 && isResizeEnabled) {
					badge = Bitmap.createScaledBitmap(badge, 18, 18, true);
				}
				// The badge is drawn at the bottom-right corner, 3 px in from the right edge. The
				// 18 px limit is smaller than the 24 px limit used for top badges.
				canvas.drawBitmap(badge, width - badge.getWidth() - 3, height - badge.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG));
			}
			if (imageView != null) {
				imageView.setImageBitmap(result);
			}
		}
		return result;
	}

	/**
	 * Draws sync icon over associated view right bottom corner.
	 * 
	 * @param srcBitmap original bitmap
	 * @param syncType sync status
	 * @param imageView target image view
	 * @param context application context
	 * @return new bitmap
	 */
	public static Bitmap drawSync(Bitmap srcBitmap, int syncType, ImageView imageView, Context context) {
		Bitmap result = null;
		if (srcBitmap != null && imageView != null && context != null) {
			int width = srcBitmap.getWidth();
			int height = srcBitmap.getHeight();
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(srcBitmap, 0, 0, null);
			Bitmap badge = null;
			// The target, source and exclude sync types each map to their own badge. Any other
			// value draws no badge, but a copy is still made and set on the view.
			if (syncType == TFile.SYNC_TARGET) {
				badge = BitmapFactory.decodeResource(context.getResources(), R.drawable.synctarget18);
			}
			else if (syncType == TFile.SYNC_SOURCE) {
				badge = BitmapFactory.decodeResource(context.getResources(), R.drawable.syncsource18);
			}
			else if (syncType == TFile.SYNC_EXCLUDE) {
				badge = BitmapFactory.decodeResource(context.getResources(), R.drawable.syncexclude18);
			}
			if (badge != null) {
				// The sync badge sits flush in the bottom-right corner, with no margin.
				canvas.drawBitmap(badge, width - badge.getWidth(), height - badge.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG));
			}
			if (imageView != null) {
				imageView.setImageBitmap(result);
			}
		}
		return result;
	}

	/**
	 * Detect unified status and returns associated resource id.
	 * 
	 * @param file File that we want to determine status for.
	 * @param context
	 * @param conf AWS configuration
	 * @return an integer resource id
	 */
	public static int getUnifiedSyncResource(TFile file, Context context, AndroidS3Conf conf) {
		int result = -1;
		// Only files of type 0 get a status icon. For every other type, and for any status outside
		// 0 to 3, the result is -1, which callers treat as "no icon".
		if (file.getType() == TFile.FILE) {
			int status = file.getUnifiedStatus();
			if (status == 0) {
				result = R.drawable.oldcloud18;
			}
			else if (status == 1) {
				// Statuses 1 and 3 depend on connectivity. When offline, both show the neutral
				// sync icon, because the missing or conflict state cannot be confirmed.
				if (Conf.isAppOnline(conf, context)) {
					result = R.drawable.missing18;
				}
				else {
					// if disconnected - do not show error messages
					result = R.drawable.sync18;
				}
			}
			else if (status == 3) {
				if (Conf.isAppOnline(conf, context)) {
					result = R.drawable.warn18;
				}
				else {
					// if disconnected - we do not know if there's a conflict
					result = R.drawable.sync18;
				}
			}
			else if (status == 2) {
				result = R.drawable.sync18;
			}
		}
		return result;
	}

	/**
	 * Create a bitmap with sync status resource to be overlayed on top of a
	 * regular one.
	 * 
	 * @param file File that we want to determine status for.
	 * @param context
	 * @param conf AWS configuration
	 * @return the decoded bitmap, or null if there is no status resource
	 */
	public static Bitmap getUnifiedSyncBitmap(TFile file, Context context, AndroidS3Conf conf) {
		Bitmap result = null;
		int unifiedSync = getUnifiedSyncResource(file, context, conf);
		// -1 is the "no resource" marker from getUnifiedSyncResource; it is never passed on to the
		// decoder.
		if (unifiedSync != -1) {
			result = BitmapFactory.decodeResource(context.getResources(), unifiedSync);
		}
		return result;
	}

	/**
	 * Copies passed bitmap and applies the copy to the associated view.
	 * 
	 * @param srcBitmap original bitmap
	 * @param imageView target image view
	 * @param context application context
	 * @return new bitmap
	 */
	public static Bitmap drawUnifiedSync(Bitmap srcBitmap, TFile file, ImageView imageView, Context context, AndroidS3Conf conf) {
		Bitmap result = null;
		if (srcBitmap != null && imageView != null && context != null) {
			int width = srcBitmap.getWidth();
			int height = srcBitmap.getHeight();
			// This only copies the source into a new ARGB_8888 bitmap and sets that copy on the
			// view. No status icon is drawn here.
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(srcBitmap, 0, 0, null);
			if (imageView != null) {
				imageView.setImageBitmap(result);
			}
		}
		return result;
	}

	/**
	 * Creates a {@link Bitmap} from given URI.
	 * 
	 * @param uri image URI
	 * @param context application context
	 * @param scaleToScreen should image be scaled to current display size?
	 * @return new {@link Bitmap} or null if it was not possible.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap loadBitmapFromUri(String uri, Context context, boolean scaleToScreen) {
		Bitmap b = null;
		if (uri != null && uri.length() > 0) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Purgeable and input-shareable options are deprecated and ignored on newer
				// platforms. The 32 KB temp buffer is reused for decoding.
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inTempStorage = new byte[32 * 1024];
				options.inSampleSize = 1;
				int maxSize = -1;
				ImageSize imageSize = null;
				DisplayImageOptions displayImageOptions = null;
				if (scaleToScreen) {
					// Screen-scaled loads trade alpha and color depth for memory. Dithering
					// reduces banding in the 16-bit output.
					options.inPreferredConfig = Bitmap.Config.RGB_565; // saves memory over ARGB_8888
					options.inDither = true; // improves 565 output quality
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					// The limit is the longer screen side, used for both dimensions, so rotating
					// the screen does not change it. On a 1080x1920 screen the limit is 1920x1920.
					maxSize = Math.max(dm.widthPixels, dm.heightPixels);
					LogHelper.d(TAG, "Max. image dimensions allowed: " + maxSize + "x" + maxSize);
					imageSize = new ImageSize(maxSize, maxSize);
					displayImageOptions = new DisplayImageOptions.Builder()
							.imageScaleType(ImageScaleType.EXACTLY)
							.decodingOptions(options).build();
				}
				else {
					options.inDither = false;
					displayImageOptions = new DisplayImageOptions.Builder()
							.imageScaleType(ImageScaleType.NONE)
							.decodingOptions(options).build();

				}
				decodeWithImageLoader:
				{
					// The same string is passed as both image key and URI. imageSize stays null
					// when scaling is off, which together with ImageScaleType.NONE decodes at full
					// size.
					ImageDecodingInfo imageDecodingInfo = new ImageDecodingInfo(uri, uri,
							imageSize, ViewScaleType.CROP, DefaultConfigurationFactory.createImageDownloader(context),
							displayImageOptions);
					b = new BaseImageDecoder().decode(imageDecodingInfo);
				}
			}
			catch (Exception e) {
				LogHelper.d(TAG, e.getMessage(), e);
			}
		}

		return b;
	}

	@SuppressWarnings("deprecation")
	public static BitmapDrawable loadImageDrawable(String filename, Context context, boolean repeatImage, boolean scaleToScreen, boolean alwaysScale,
			Integer colorToFill, int displayWidth, int displayHeight) {
		BitmapDrawable bmpDraw = null;
		if (filename != null) {
			Bitmap bmp = loadBitmapFromUri(filename, context, scaleToScreen);
			if (bmp != null) {
				LogHelper.d(TAG, "Image loaded (" + bmp.getWidth() + "x" + bmp.getHeight() + ") from " + filename);
				if (alwaysScale) {
					// A non-positive width or height falls back to the full screen size.
					if (displayWidth <= 0 || displayHeight <= 0) {
						displayWidth = context.getResources().getDisplayMetrics().widthPixels;
						displayHeight = context.getResources().getDisplayMetrics().heightPixels;
					}
					int color = colorToFill != null ? colorToFill.intValue() : Color.WHITE;
					// The image is centered on a canvas the size of the display, filled with
					// colorToFill (white if null). If the image is larger than the display, the
					// offsets become negative and the edges are cropped evenly. For example, a
					// 1200 px wide image on a 1000 px display gets x = -100.
					Bitmap firstbitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(firstbitmap);
					canvas.drawColor(color);
					int dx = displayWidth - bmp.getWidth();
					int dy = displayHeight - bmp.getHeight();
					int x = (int) (dx / 2.0);
					int y = (int) (dy / 2.0);
					canvas.drawBitmap(bmp, x, y, null);
					bmp = firstbitmap;
				}
				// A null context is handled here, but the loader and the scaling branch above
				// already use the context, so it is needed on those paths.
				if (context != null) {
					bmpDraw = new BitmapDrawable(context.getResources(), bmp);
				}
				else {
					bmpDraw = new BitmapDrawable(bmp);
				}
				if (repeatImage) {
					bmpDraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
			}
		}
		return bmpDraw;
	}

	@SuppressWarnings("deprecation")
	public static BitmapDrawable loadImageDrawable(String filename, Context context, boolean repeatImage, boolean scaleToScreen, String alignment,
			boolean scale, Integer colorToFill, int displayWidth, int displayHeight) {
		BitmapDrawable bmpDraw = null;
		if (filename != null) {
			Bitmap bmp = loadBitmapFromUri(filename, context, scaleToScreen);
			if (bmp != null) {
				LogHelper.d(TAG, "Image loaded (" + bmp.getWidth() + "x" + bmp.getHeight() + ") from " + filename);
				// A null alignment skips the compositing step, and the loaded bitmap is used as it
				// is.
				if (alignment != null) {
					if (displayWidth <= 0 || displayHeight <= 0) {
						displayWidth = context.getResources().getDisplayMetrics().widthPixels;
						displayHeight = context.getResources().getDisplayMetrics().heightPixels;
					}
					int color = colorToFill != null ? colorToFill.intValue() : Color.WHITE;
					Bitmap firstbitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(firstbitmap);
					canvas.drawColor(color);
					int x = 0;
					int y = 0;
					if (scale) {
						double bw = bmp.getWidth();
						double bh = bmp.getHeight();
						double ratio = 1 * bw / bh;
						Configuration config = context.getResources().getConfiguration();
						int displayDim = -1;
						int bmpDim = -1;
						int orientation = config.orientation;
						// In landscape the image is fitted to the display height, otherwise to its
						// width. The image is only ever shrunk, never enlarged.
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							displayDim = displayHeight;
							bmpDim = bmp.getHeight();
						}
						else {
							displayDim = displayWidth;
							bmpDim = bmp.getWidth();
						}
						double scaleRatio = 1 * displayDim / (double) (bmpDim);
						LogHelper.d(TAG, "Scale=" + scaleRatio + ", Orientation=" + orientation + ", Display size=" + displayWidth + "x" + displayHeight);
						if (scaleRatio < 1.0) {
							int modifiedWidth = (int) (bmp.getWidth() * scaleRatio);
							// The height is derived from the scaled width and the original aspect
							// ratio. For example, a 2000x1000 image fitted to a 1080 px wide
							// display gives a ratio of 0.54, so it becomes 1080x540.
							int modifiedHeight = (int) (modifiedWidth / ratio);
							LogHelper.d(TAG, "Image scaled (" + bmp.getWidth() + "x" + bmp.getHeight() + ") to (" + modifiedWidth + "x" + modifiedHeight + ")");
							bmp = Bitmap.createScaledBitmap(bmp, modifiedWidth, modifiedHeight, true);
						}
					}
					// Alignment is matched ignoring case. Any value other than "right" or "left"
					// centers the image. Vertical position is always centered.
					if (alignment.equalsIgnoreCase("right")) {
						int dx = displayWidth - bmp.getWidth();
						int dy = displayHeight - bmp.getHeight();
						x = dx;
						y = (int) (dy / 2.0);
						canvas.drawBitmap(bmp, x, y, new Paint(Paint.ANTI_ALIAS_FLAG));
					}
					else if (alignment.equalsIgnoreCase("left")) {
						int dy = displayHeight - bmp.getHeight();
						x = 0;
						y = (int) (dy / 2.0);
						canvas.drawBitmap(bmp, x, y, new Paint(Paint.ANTI_ALIAS_FLAG));
					}
					else {
						int dx = displayWidth - bmp.getWidth();
						int dy = displayHeight - bmp.getHeight();
						x = (int) (dx / 2.0);
						y = (int) (dy / 2.0);
						canvas.drawBitmap(bmp, x, y, new Paint(Paint.ANTI_ALIAS_FLAG));
					}

					bmp = firstbitmap;
				}
				if (context != null) {
					bmpDraw = new BitmapDrawable(context.getResources(), bmp);
				}
				else {
					bmpDraw = new BitmapDrawable(bmp);
				}
				if (repeatImage) {
					bmpDraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
			}
		}
		return bmpDraw;
	}

	/**
	 * This method converts dp unit (i.e. device-independent pixel) to the
	 * equivalent pixel units, which depends on the device's density.
	 * 
	 * @param dpiUnits value in dp (dpi) units
	 * @param context Context object used to get information about the screen
	 * density
	 * @return A number of pixels corresponding to the input dimensions at the
	 * current density
	 */
	public static int getPixelsFromDIP(int dpiUnits, Context context) {
		// The result is truncated toward zero. For example, 120 dp at density 1.5 gives 180 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpiUnits, context.getResources().getDisplayMetrics());
	}

	/**
	 * Performs tasks of image view updating and applying filters.
	 * 
	 * @param fileSystem app-specific {@link TFileSystem}
	 * @param file TFile to work with
	 * @param forcedWidth a user-requested width for a resulting {@link Bitmap}
	 * @param forcedHeight a user-requested height for a resulting
	 * {@link Bitmap}
	 * @param priorityBitmap bitmap to use first, if given
	 * @param defaultIconResId resource id to show icon if something went wrong
	 * with a {@link Bitmap}
	 * @param iconView a view to work with
	 * @param context application context
	 */
	public static void displayTFileIcon(
			TFileSystem fileSystem,
			TFile file,
			int forcedWidth, int forcedHeight,
			Bitmap priorityBitmap,
			int defaultIconResId,
			ImageView iconView,
			final Context context) {
		if (iconView == null) {
			return;
		}
		requestedFiles.put(iconView, file);

		final AndroidS3Conf aS3Conf = Conf.getS3Conf(fileSystem);
		// Only local files, or unified files whose status is 2 (a local mirror is in use further
		// down), get a real image load; anything else, including a null file, falls through to the
		// default resource icon.
		if (file == null || !(file instanceof LocalTFile || file.getUnifiedStatus() == TFile.UNIFIED_SYNCED)) {
			// If it is AWS TFile that does not have a local version,
			// there is no point trying to load an actual Bitmap from
			// it!
			applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, iconView, context, aS3Conf);
		}
		else if (priorityBitmap != null && priorityBitmap.getWidth() > 0 && priorityBitmap.getHeight() > 0) {
			// If original bitmap is given - try to use it first
			applyPriorityBitmap(file, forcedWidth, forcedHeight, priorityBitmap, iconView, context, aS3Conf);
		}
		else {
			String path = file.getAbsolutePath();
			// Get mime-type from file
			String mime = file.getMimeType();
			if (mime != null && path != null) {
				if (mime.startsWith("image/")) {
					iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
							.resetViewBeforeLoading()
							.cacheInMemory()
							.cacheOnDisc()
							.showStubImage(R.drawable.loadingfileimage72)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
					String scheme = path.startsWith("content://") ? "" : "file://";
					path = scheme + path;
					// If file is unified and has local mirror available - use this mirror
					if (file.getUnifiedStatus() == TFile.UNIFIED_SYNCED
							&& fileSystem instanceof UnifiedTFileSystem) {
						UnifiedTFileSystem fs = (UnifiedTFileSystem) fileSystem;
						TFile mirror = fs.asMirrorLocalTFile(file);
						path = mirror.getAbsolutePath();
						path = (!path.startsWith("content://") ? scheme : "") + path;
					}
					// The loader works asynchronously, so overlays are drawn from the callbacks.
					// Both failure and cancellation fall back to the default icon, so the view
					// never stays on the stub image.
					ImageLoader.getInstance().displayImage(path, iconView, displayOptions, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, (ImageView) view, context, aS3Conf);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							applyOverlaidIcons(file, loadedImage, forcedWidth, forcedHeight, (ImageView) view, context, aS3Conf);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, (ImageView) view, context, aS3Conf);
						}
					});
				}
				else if (mime.startsWith("video/")) {
					// The view is cleared before the thumbnail thread starts, so a recycled view
					// does not keep showing an earlier file's image while the video frame is
					// extracted.
					iconView.setImageBitmap(null);
					// Video thumbnails are taken only on API level 8 and above; older devices get
					// the default icon.
					if (Build.VERSION.SDK_INT >= 8) {
						iconView.setImageBitmap(null);
						iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						iconView.setImageResource(R.drawable.loadingfilevideo72);
						applyVideoThumbnail(fileSystem, file, forcedWidth, forcedHeight, defaultIconResId, iconView, context);
					}
					else {
						applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, iconView, context, aS3Conf);
					}
				}
				else {
					applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, iconView, context, aS3Conf);
				}
			}
			else {
				applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, iconView, context, aS3Conf);
			}
		}
	}

	/**
	 * Tries to load video thumbnail from given {@link TFile} and applies it to
	 * a specified {@link ImageView}.
	 * 
	 * @param fileSystem app-specific {@link TFileSystem}
	 * @param file the {@link TFile} to study
	 * @param forcedWidth target width
	 * @param forcedHeight target height
	 * @param defaultIconResId resource id to fill with if something went wrong
	 * @param view target {@link ImageView}
	 * @param context application context
	 */
	@SuppressWarnings("deprecation")
	private static void applyVideoThumbnail(
			final TFileSystem fileSystem,
			final TFile file,
			final int forcedWidth, final int forcedHeight,
			final int defaultIconResId,
			final ImageView view, final Context context) {
		final AndroidS3Conf awsConf = Conf.getS3Conf(fileSystem);
		// The Handler is created on the calling thread, normally the UI thread. Every view update
		// from the worker thread below is posted through it, because views may only be touched on
		// that thread.
		final Handler handler = new Handler();
		new Thread() {

			@Override
			public void run() {
				try {
					// Get the video thumbnail from a local mirror if the file
					// is unified, otherwise from the file itself
					Bitmap bmpThumbnail = null;
					// This mirrors the path choice in displayTFileIcon: a unified file with status
					// 2 is read through its local mirror, and any other file through its own path.
					if (file.getUnifiedStatus() == TFile.UNIFIED_SYNCED
							&& fileSystem instanceof UnifiedTFileSystem) {
						UnifiedTFileSystem fs = (UnifiedTFileSystem) fileSystem;
						TFile mirror = fs.asMirrorLocalTFile(file);
						bmpThumbnail = ThumbnailUtils.createVideoThumbnail(mirror.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
					}
					else {
						bmpThumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
					}
					if (bmpThumbnail != null && bmpThumbnail.getWidth() > 0 && bmpThumbnail.getHeight() > 0) {
						final int side = 72;
						// The frame is cropped to 120 by 72 dp, converted to pixels for this
						// screen. OPTIONS_RECYCLE_INPUT frees the full-size frame, so bmpThumbnail
						// must not be used after this call.
						final Bitmap bmpThumbnailFinal = ThumbnailUtils.extractThumbnail(bmpThumbnail, getPixelsFromDIP(120, context), getPixelsFromDIP(side, context),
								ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						// The view is set only when extraction produced a non-empty bitmap. If it
						// produced nothing, the loading placeholder stays in place.
						if (bmpThumbnailFinal != null && bmpThumbnailFinal.getWidth() > 0 && bmpThumbnailFinal.getHeight() > 0) {
							handler.post(new Runnable() {

								public void run() {
									if (requestedFiles.get(view) != file) {
										return;
									}
									view.setImageBitmap(bmpThumbnailFinal);
									applyOverlaidIcons(file, bmpThumbnailFinal, forcedWidth, forcedHeight, view, context, awsConf);
								}
							});
						}
					}
					else {
						handler.post(new Runnable() {

							public void run() {
								if (requestedFiles.get(view) != file) {
									return;
								}
								applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, view, context, awsConf);
							}
						});
					}
				}
				catch (Exception e) {
					handler.post(new Runnable() {

						public void run() {
							if (requestedFiles.get(view) != file) {
								return;
							}
							applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, view, context, awsConf);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Takes image {@link Bitmap} for {@link TFile} and applies all the
	 * available filters and overlays to it: sync, checkbox, etc.
	 * 
	 * @param file source {@link TFile}
	 * @param bmpThumbnail original {@link Bitmap} to work with
	 * @param forcedWidth target width
	 * @param forcedHeight target height
	 * @param view target {@link ImageView}
	 * @param context application context
	 * @param awsConf AWS configuration
	 */
	private static void applyOverlaidIcons(final TFile file, final Bitmap bmpThumbnail, int forcedWidth, int forcedHeight,
			final ImageView view, final Context context, final AndroidS3Conf awsConf) {
		// Overlays stack in a fixed order: unified copy first, then the sync badge, then the
		// selection checkmark on top. Each step draws onto the previous step's result and sets it
		// on the view, so the last step decides what is shown.
		if (file.isSelected() == false) {
			if (file.getSyncType() != TFile.SYNC_NONE) {
				if (file.getUnifiedStatus() != TFile.UNIFIED_NONE) {
					// A sync type or unified status of -1 means that overlay is skipped.
					drawSync(drawUnifiedSync(bmpThumbnail, file, view, context, awsConf), file.getSyncType(), view, context);
				}
				else {
					drawSync(bmpThumbnail, file.getSyncType(), view, context);
				}
			}
			else {
				if (file.getUnifiedStatus() != TFile.UNIFIED_NONE) {
					drawUnifiedSync(bmpThumbnail, file, view, context, awsConf);
				}
			}
		}
		else {
			if (file.getSyncType() != TFile.SYNC_NONE) {
				if (file.getUnifiedStatus() != TFile.UNIFIED_NONE) {
					drawSelected(drawSync(drawUnifiedSync(bmpThumbnail, file, view, context, awsConf), file.getSyncType(), view, context), view, context);
				}
				else {
					drawSelected(drawSync(bmpThumbnail, file.getSyncType(), view, context), view, context);
				}
			}
			else {
				if (file.getUnifiedStatus() != TFile.UNIFIED_NONE) {
					drawSelected(drawUnifiedSync(bmpThumbnail, file, view, context, awsConf), view, context);
				}
				else {
					drawSelected(bmpThumbnail, view, context);
				}
			}
		}
	}

	/**
	 * This method is called if we have a priority bitmap ready for application
	 * to the specified {@link ImageView} together with all the necessary
	 * overlays, etc.
	 * 
	 * @param file {@link TFile} to study
	 * @param forcedWidth target width
	 * @param forcedHeight target height
	 * @param bmpPriorityIcon priority bitmap
	 * @param view target {@link ImageView}
	 * @param context application context
	 * @param awsConf AWS configuration
	 */
	private static void applyPriorityBitmap(TFile file, int forcedWidth, int forcedHeight, Bitmap bmpPriorityIcon, ImageView view, Context context, AndroidS3Conf awsConf) {
		view.setImageBitmap(null);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setImageBitmap(bmpPriorityIcon);
		applyOverlaidIcons(file, bmpPriorityIcon, forcedWidth, forcedHeight, view, context, awsConf);
	}

	/**
	 * Called when we do not have a Bitmap for this {@link TFile} and just want
	 * to apply a resource file from APK as a default icon adding all the
	 * additional overlays, etc. to it.
	 * 
	 * @param file {@link TFile} to study
	 * @param forcedWidth target width
	 * @param forcedHeight target height
	 * @param defaultIconResId resource id to use
	 * @param view target {@link ImageView}
	 * @param context application context
	 * @param awsConf AWS configuration
	 */
	private static void applyDefaultIcon(TFile file, int forcedWidth, int forcedHeight, int defaultIconResId, ImageView view, Context context, AndroidS3Conf awsConf) {
		// CENTER shows the resource at its own size without scaling. The decoded copy is then
		// passed on only so the overlays have something to draw on.
		view.setScaleType(ImageView.ScaleType.CENTER);
		view.setImageResource(defaultIconResId);
		Bitmap bmpDefaultIcon = BitmapFactory.decodeResource(context.getResources(), defaultIconResId);
		if (file != null) {
			applyOverlaidIcons(file, bmpDefaultIcon, forcedWidth, forcedHeight, view, context, awsConf);
		}
	}

}
