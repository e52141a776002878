/*
 * Holds static Android bitmap helpers: masking into rounded squares or circles, a fading
 * reflection, scaling and letterboxing, encoding to bytes or streams, decoding that retries after
 * OutOfMemoryError, and header-based format detection. The create...Mask methods draw an opaque
 * shape on a transparent square. The createMask... methods draw the source into a new bitmap and
 * then apply such a mask with PorterDuff DST_IN. Masks for the fixed sizes are cached in static
 * SoftReferences, filled lazily on first use and rebuilt whenever the collector clears them, so
 * callers need no setup call. The decode helpers raise inSampleSize step by step until decoding
 * fits in memory.
 */
package com.dalvato.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;

/**
 * Circle / Rounded rectangle + Bitmap decoding management
 */
public class ImageTools
{
	/**
	 * Side length in pixels of the square custom bitmaps; createMaskBitmapCustom scales every
	 * input to this width and height, and its cached mask is built at the same size.
	 */
	public static final int	            BITMAP_CUSTOM_WIDTH			= 54;
	/**
	 * Side length of the large square variant, used the same way by createMaskLargeBitmapCustom
	 * and createLargeBitmapMaskCustom.
	 */
	public static final int	            BITMAP_LARGE_CUSTOM_WIDTH	= 82;
	
	// Mask types
	public static final int	            MASK_CIRCLE					= 1;
	/**
	 * Shape codes compared against MASK_TYPE; every mask builder tests only for MASK_CIRCLE, so
	 * any other value yields a rounded rectangle.
	 */
	public static final int	            MASK_ROUND_RECT				= 0;
	
	// Image types
	public static final int	            TYPE_UNKNOWN				= -1;
	/**
	 * getImageType returns the index of the matching MAGIC_NUMBERS row, so these values must
	 * follow that table's row order; TYPE_UNKNOWN is returned when no row matches.
	 */
	public static final int	            TYPE_JPEG					= 0;
	public static final int	            TYPE_GIF					= 1;
	public static final int	            TYPE_PNG					= 2;
	public static final int	            TYPE_BMP					= 3;
	
	// Magic Numbers
	private static final byte[][]	    MAGIC_NUMBERS				=
	{
	    { (byte) 0xff, (byte) 0xd8 },
	    { 0x47, 0x49, 0x46 },
	    { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A },
	    { 0x42, 0x4D }															, };
	
	/**
	 * Lazily built mask for createMaskBitmapCustom, held softly so the garbage collector may drop
	 * it under memory pressure, after which the next masking call rebuilds it.
	 */
	private static SoftReference<Bitmap>	BITMAP_MASK_CUSTOM_REF;
	
	/**
	 * Lazily built mask for createMaskLargeBitmapCustom, rebuilt the same way after being cleared.
	 */
	private static SoftReference<Bitmap>	BITMAP_MASK_LARGE_CUSTOM_REF;
	
	/**
	 * This cache and the next two back createMaskBitmap60, createMaskBitmap54 and
	 * createMaskBitmap128, each filled by its matching createBitmapMask method when unset or
	 * cleared.
	 */
	private static SoftReference<Bitmap>	BITMAP_MASK_60_REF;
	
	private static SoftReference<Bitmap>	BITMAP_MASK_54_REF;
	
	private static SoftReference<Bitmap>	BITMAP_MASK_128_REF;
	
	/**
	 * Read by each mask builder at build time, so a mask already cached keeps the shape it was
	 * built with until its reference is cleared and the mask is rebuilt.
	 */
	private static int				   MASK_TYPE				    = MASK_ROUND_RECT;
	
	/**
	 * Prefix for log messages; the log tag itself is the literal passed to each Log call.
	 */
	private static final String		   TAG							= "ImageTools - ";
	
	/**
	 * Returns a copy of the bitmap with a fading reflection at the bottom
	 */
	public static Bitmap rotateImage(final Bitmap a_Bitmap)
	{
		// Null input gives null. Otherwise the result stacks the source, a one-pixel gap, and a
		// mirrored copy of the source's bottom third whose alpha fades row by row. Example: a
		// 300-pixel-high source gives height 100, a strip taken from rows 200 to 299, and a result
		// 401 pixels high.
		final Bitmap image;
		if (a_Bitmap == null)
		{
			image = null;
		}
		else
		{
			final int reflectionGap = 1;
			final int height = a_Bitmap.getHeight() / 3;
			
			final Matrix matrix = new Matrix();
			// A horizontal mirror followed by a 180-degree rotation amounts to a vertical flip, so
			// the strip's bottom row becomes the reflection's top row, next to the original.
			matrix.preScale(-1, 1);
			matrix.postRotate(180);
			final Bitmap reflectionImage = Bitmap.createBitmap(a_Bitmap, 0, a_Bitmap.getHeight() - height, a_Bitmap.getWidth(), height, matrix, false);
			// ARGB_4444 keeps an alpha channel for the fade; the gap row is never drawn, so it
			// keeps the new bitmap's initial transparent pixels.
			image = Bitmap.createBitmap(a_Bitmap.getWidth(), (a_Bitmap.getHeight() + height + reflectionGap), Bitmap.Config.ARGB_4444);
			
			final int count_w = reflectionImage.getWidth();
			final int count_h = reflectionImage.getHeight();
			final int[] pixels = new int[count_w * count_h];
			reflectionImage.getPixels(pixels, 0, count_w, 0, 0, count_w, count_h);
			
			final int alpha_start = 200;
			float alpha_now = alpha_start;
			// The step is fractional: for a 300 px source, count_h is 100 and the step is 2, so
			// the last row keeps alpha 200 - 99*2 = 2. Taller sources get a smaller step.
			final float alpha_step = alpha_start / ((float) count_h);
			
			int index = 0;
			// The pixel array is row-major; index counts columns in the current row, and each time
			// it reaches count_w a new row starts and alpha drops by one step, so the first row
			// keeps alpha 200.
			for (int i = 0; i < pixels.length; i++)
			{
				if (index == count_w)
				{
					index = 0;
					alpha_now -= alpha_step;
				}
				// Fully transparent pixels stay as they are; every other pixel has its alpha
				// replaced rather than scaled, so partly transparent source pixels also take the
				// row's alpha.
				if ((pixels[i] & 0xff000000) != 0)
				{
					// The cast binds before the shift, so the truncated alpha moves into the top
					// byte and the mask removes everything else; for example alpha_now 150.5
					// becomes 150.
					pixels[i] = (pixels[i] & 0x00FFFFFF) | ((int) alpha_now << 24 & 0xff000000);
				}
				index++;
			}
			
			final Bitmap reflectedImage = Bitmap.createBitmap(pixels, count_w, count_h, Bitmap.Config.ARGB_4444);
			final Canvas canvas = new Canvas(image);
			// The original sits at the origin and the faded strip starts just below it, after the
			// gap.
			canvas.drawBitmap(a_Bitmap, 0, 0, null);
			canvas.drawBitmap(reflectedImage, 0, a_Bitmap.getHeight() + reflectionGap, null);
		}
		return image;
	}
	
	/**
	 * Convert a Bitmap to byteArray in the defined format
	 * 
	 * @param bitmap
	 *            The image
	 * @param compressformat
	 *            PNG, JPG
	 * @param quality
	 *            Image quality (0-100)
	 * @return The array in the desired format
	 */
	public static byte[] bitmapToByteArray(final Bitmap bitmap, final CompressFormat compressformat, final int quality)
	{
		// The whole compressed image is built in memory; quality goes straight to Bitmap.compress,
		// which ignores it for lossless formats such as PNG.
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(compressformat, quality, byteArrayOutputStream);
		return byteArrayOutputStream.toByteArray();
	}
	
	/**
	 * Scale down an image to fit in a given square (maxWidth x maxHeight)
	 * 
	 * @param a_Bitmap
	 *            The input bitmap
	 * @param maxWidth
	 *            The maximum width (px)
	 * @param maxHeight
	 *            The maximum height (px)
	 * @return The scaled bitmap (which fits in the passed dimensions)
	 */
	public static Bitmap scaleDown(Bitmap a_Bitmap, final int maxWidth, final int maxHeight)
	{
		// Both sizes stay 0 only on the early-return path, which returns the same instance
		// unscaled; every other path returns a new bitmap from createScaledBitmap and leaves the
		// input untouched.
		int destWidth = 0;
		int destHeight = 0;
		if (a_Bitmap.getWidth() > maxWidth)
		{
			destWidth = maxWidth;
			// Width is checked first; if the image is still taller than maxHeight after scaling
			// by width, it is scaled by height instead. Example: 200x400 with max 100x100 gives
			// 50x100.
			final double ratio = (double) a_Bitmap.getWidth() / maxWidth;
			destHeight = (int) (a_Bitmap.getHeight() / ratio);
			if (destHeight > maxHeight)
			{
				destHeight = maxHeight;
				destWidth = (int) (a_Bitmap.getWidth() / ((double) a_Bitmap.getHeight() / maxHeight));
			}
		}
		else if (a_Bitmap.getHeight() > maxHeight)
		{
			// Reached only when the width already fits; for example 80x200 with a 100x100 limit
			// gives ratio 2 and a result of 40x100.
			destHeight = maxHeight;
			final double ratio = (double) a_Bitmap.getHeight() / maxHeight;
			destWidth = (int) (a_Bitmap.getWidth() / ratio);
		}
		else
		{
			return a_Bitmap;
		}
		
		if (AppConfig.DEBUG)
		{
			Log.d("APPBACKUP", TAG + "resizing image to " + destWidth + "x" + destHeight);
		}
		
		// Filtering is on here, whereas the mask helpers scale with filtering off.
		a_Bitmap = Bitmap.createScaledBitmap(a_Bitmap, destWidth, destHeight, true);
		
		return a_Bitmap;
	}
	
	/**
	 * Returns a copy of the bitmap with rounded corners
	 */
	public static Bitmap createRoundRecBitmap(final Bitmap a_Bitmap, final int a_Round)
	{
		final Bitmap dest;
		// Null input gives null; otherwise the result is a new ARGB_8888 bitmap of the same size
		// whose corners, cut with radius a_Round on both axes, are transparent.
		if (a_Bitmap == null)
		{
			dest = null;
		}
		else
		{
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The mask and destination carry an alpha channel, so under DST_IN the rounded shape
			// drawn on the mask sets the coverage.
			final Bitmap mask = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			dest = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvasD = new Canvas(dest);
			
			final RectF rect = new RectF(0, 0, a_Bitmap.getWidth(), a_Bitmap.getHeight());
			
			paint.setStyle(Paint.Style.FILL);
			// The source must already be on dest before the mask pass, because DST_IN keeps
			// existing destination pixels only where the mask has alpha.
			canvasD.drawBitmap(a_Bitmap, 0, 0, paint);
			final Canvas canvasM = new Canvas(mask);
			paint.setColor(Color.BLACK);
			canvasM.drawRoundRect(rect, a_Round, a_Round, paint);
			// The xfermode is set after the first draw so that it affects only the mask pass,
			// since the same paint serves both draws.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvasD.drawBitmap(mask, 0, 0, paint);
		}
		return dest;
	}
	
	/**
	 * Creates mask to apply to a picture
	 */
	public static Bitmap createRoundRecMask(final int a_Size, final int a_Round)
	{
		// Produces an a_Size square holding an opaque black rounded rectangle with transparent
		// corners; a_Round is both corner radii, and when the result is used as a DST_IN mask only
		// its alpha matters.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final RectF rect = new RectF(0, 0, a_Size, a_Size);
		final Bitmap bitmap = Bitmap.createBitmap(a_Size, a_Size, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rect, a_Round, a_Round, paint);
		return bitmap;
	}
	
	/**
	 * Creates mask to apply to a picture
	 */
	public static Bitmap createCircleMask(final int a_Size)
	{
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The centre and the radius both use the integer half of the size; for example a_Size 128
		// gives a circle of radius 64 centred at (64, 64) that touches all four edges.
		final int radius = a_Size / 2;
		final Bitmap bitmap = Bitmap.createBitmap(a_Size, a_Size, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(radius, radius, radius, paint);
		return bitmap;
	}
	
	/**
	 * Creates the Mask for the 54*54 Bitmaps
	 */
	public static void createBitmapMaskCustom()
	{
		// Each call replaces the cached reference, even when a mask is still held, and MASK_TYPE
		// at that moment decides the shape.
		if (MASK_TYPE == MASK_CIRCLE)
		{
			BITMAP_MASK_CUSTOM_REF = new SoftReference<Bitmap>(createCircleMask(BITMAP_CUSTOM_WIDTH));
		}
		else
		{
			// In rounded-rectangle mode the mask matches the 54x54 custom bitmaps.
			BITMAP_MASK_CUSTOM_REF = new SoftReference<Bitmap>(createRoundRecMask(BITMAP_CUSTOM_WIDTH, 4));
		}
	}
	
	/**
	 * Creates the Mask for the 82*82 Bitmaps
	 */
	public static void createLargeBitmapMaskCustom()
	{
		if (MASK_TYPE == MASK_CIRCLE)
		{
			BITMAP_MASK_LARGE_CUSTOM_REF = new SoftReference<Bitmap>(createCircleMask(BITMAP_LARGE_CUSTOM_WIDTH));
		}
		else
		{
			// In rounded-rectangle mode this mask matches the 82x82 large bitmaps.
			BITMAP_MASK_LARGE_CUSTOM_REF = new SoftReference<Bitmap>(createRoundRecMask(BITMAP_LARGE_CUSTOM_WIDTH, 4));
		}
	}
	
	/**
	 * Builds the 54-pixel mask into BITMAP_MASK_54_REF, either a circle or a rounded square with
	 * corner radius 4, depending on MASK_TYPE.
	 */
	public static void createBitmapMask54()
	{
		if (MASK_TYPE == MASK_CIRCLE)
		{
			BITMAP_MASK_54_REF = new SoftReference<Bitmap>(createCircleMask(54));
		}
		else
		{
			BITMAP_MASK_54_REF = new SoftReference<Bitmap>(createRoundRecMask(54, 4));
		}
		
	}
	
	/**
	 * Builds the 60-pixel mask into BITMAP_MASK_60_REF, using corner radius 4 when not circular.
	 */
	public static void createBitmapMask60()
	{
		if (MASK_TYPE == MASK_CIRCLE)
		{
			BITMAP_MASK_60_REF = new SoftReference<Bitmap>(createCircleMask(60));
		}
		else
		{
			BITMAP_MASK_60_REF = new SoftReference<Bitmap>(createRoundRecMask(60, 4));
		}
		
	}
	
	/**
	 * Builds the 128-pixel mask into BITMAP_MASK_128_REF; the rounded form uses corner radius 6
	 * for this larger size.
	 */
	public static void createBitmapMask128()
	{
		if (MASK_TYPE == MASK_CIRCLE)
		{
			BITMAP_MASK_128_REF = new SoftReference<Bitmap>(createCircleMask(128));
		}
		else
		{
			BITMAP_MASK_128_REF = new SoftReference<Bitmap>(createRoundRecMask(128, 6));
		}
		
	}
	
	/**
	 * Applies a mask supplied by the caller; null for either argument gives null. When sizes
	 * differ, the source is scaled to the mask's exact size without filtering, so the result
	 * always has the mask's dimensions, and the caller's bitmap is never drawn into.
	 */
	public static Bitmap createMaskBitmap(final Bitmap a_Bitmap, final Bitmap a_Mask)
	{
		final Bitmap dest;
		if ((a_Bitmap == null) || (a_Mask == null))
		{
			dest = null;
		}
		else
		{
			Bitmap bitmap = a_Bitmap;
			
			if ((a_Bitmap.getWidth() != a_Mask.getWidth()) || (a_Bitmap.getHeight() != a_Mask.getHeight()))
			{
				bitmap = Bitmap.createScaledBitmap(a_Bitmap, a_Mask.getWidth(), a_Mask.getHeight(), false);
			}
			
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dest = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
			final Canvas canvasD = new Canvas(dest);
			paint.setStyle(Paint.Style.FILL);
			canvasD.drawBitmap(bitmap, 0, 0, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvasD.drawBitmap(a_Mask, 0, 0, paint);
		}
		
		return dest;
	}
	
	/**
	 * Scales the input to 54x54 when needed, draws it into a new bitmap, then applies the cached
	 * custom mask with DST_IN. The output is always 54x54, and null input gives null.
	 */
	public static Bitmap createMaskBitmapCustom(final Bitmap a_Bitmap)
	{
		final Bitmap dest;
		
		if (a_Bitmap == null)
		{
			dest = null;
		}
		else
		{
			Bitmap tmp = a_Bitmap;
			
			if ((a_Bitmap.getWidth() != BITMAP_CUSTOM_WIDTH) || (a_Bitmap.getHeight() != BITMAP_CUSTOM_WIDTH))
			{
				tmp = Bitmap.createScaledBitmap(a_Bitmap, BITMAP_CUSTOM_WIDTH, BITMAP_CUSTOM_WIDTH, false);
			}
			
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dest = Bitmap.createBitmap(BITMAP_CUSTOM_WIDTH, BITMAP_CUSTOM_WIDTH, Bitmap.Config.RGB_565);
			final Canvas canvasD = new Canvas(dest);
			if (AppConfig.DEBUG)
			{
				Log.d("APPBACKUP", TAG + " createMaskBitmapCustom, width = " + canvasD.getWidth() + ", height = " + canvasD.getHeight());
			}
			paint.setStyle(Paint.Style.FILL);
			
			canvasD.drawBitmap(tmp, 0, 0, paint);
			// When no scaling was needed, tmp is the caller's own bitmap, so only a scaled copy
			// is recycled.
			if (tmp != a_Bitmap)
			{
				tmp.recycle();
			}
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			// The mask is looked up only after the source is drawn, and is built here on first use
			// or after the collector has cleared it.
			if ((BITMAP_MASK_CUSTOM_REF == null) || (BITMAP_MASK_CUSTOM_REF.get() == null))
			{
				createBitmapMaskCustom();
			}
			
			canvasD.drawBitmap(BITMAP_MASK_CUSTOM_REF.get(), 0, 0, paint);
		}
		
		return dest;
	}
	
	/**
	 * Same flow as createMaskBitmapCustom, but at 82x82 and using the large mask cache.
	 */
	public static Bitmap createMaskLargeBitmapCustom(final Bitmap a_Bitmap)
	{
		final Bitmap dest;
		
		if (a_Bitmap == null)
		{
			dest = null;
		}
		else
		{
			Bitmap tmp = a_Bitmap;
			
			if ((a_Bitmap.getWidth() != BITMAP_LARGE_CUSTOM_WIDTH) || (a_Bitmap.getHeight() != BITMAP_LARGE_CUSTOM_WIDTH))
			{
				tmp = Bitmap.createScaledBitmap(a_Bitmap, BITMAP_LARGE_CUSTOM_WIDTH, BITMAP_LARGE_CUSTOM_WIDTH, false);
			}
			
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dest = Bitmap.createBitmap(BITMAP_LARGE_CUSTOM_WIDTH, BITMAP_LARGE_CUSTOM_WIDTH, Bitmap.Config.RGB_565);
			final Canvas canvasD = new Canvas(dest);
			if (AppConfig.DEBUG)
			{
				Log.d("APPBACKUP", TAG + " createMaskLargeBitmapCustom, width = " + canvasD.getWidth() + ", height = " + canvasD.getHeight());
			}
			paint.setStyle(Paint.Style.FILL);
			
			canvasD.drawBitmap(tmp, 0, 0, paint);
			// As in the smaller variant, only a scaled copy is recycled, never the caller's
			// bitmap.
			if (tmp != a_Bitmap)
			{
				tmp.recycle();
			}
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			if ((BITMAP_MASK_LARGE_CUSTOM_REF == null) || (BITMAP_MASK_LARGE_CUSTOM_REF.get() == null))
			{
				createLargeBitmapMaskCustom();
			}
			
			canvasD.drawBitmap(BITMAP_MASK_LARGE_CUSTOM_REF.get(), 0, 0, paint);
		}
		
		return dest;
	}
	
	/**
	 * Same flow at a fixed 60x60 size using BITMAP_MASK_60_REF; the output size comes from tmp,
	 * which is 60x60 on every path.
	 */
	public static Bitmap createMaskBitmap60(final Bitmap a_Bitmap)
	{
		final Bitmap dest;
		
		if (a_Bitmap == null)
		{
			dest = null;
		}
		else
		{
			Bitmap tmp = a_Bitmap;
			
			if ((a_Bitmap.getWidth() != 60) || (a_Bitmap.getHeight() != 60))
			{
				tmp = Bitmap.createScaledBitmap(a_Bitmap, 60, 60, false);
			}
			
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dest = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.RGB_565);
			final Canvas canvasD = new Canvas(dest);
			paint.setStyle(Paint.Style.FILL);
			canvasD.drawBitmap(tmp, 0, 0, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			if ((BITMAP_MASK_60_REF == null) || (BITMAP_MASK_60_REF.get() == null))
			{
				createBitmapMask60();
			}
			
			canvasD.drawBitmap(BITMAP_MASK_60_REF.get(), 0, 0, paint);
		}
		
		return dest;
	}
	
	/**
	 * Same flow at a fixed 54x54 size using BITMAP_MASK_54_REF.
	 */
	public static Bitmap createMaskBitmap54(final Bitmap a_Bitmap)
	{
		final Bitmap dest;
		
		if (a_Bitmap == null)
		{
			dest = null;
		}
		else
		{
			Bitmap tmp = a_Bitmap;
			
			if ((a_Bitmap.getWidth() != 54) || (a_Bitmap.getHeight() != 54))
			{
				tmp = Bitmap.createScaledBitmap(a_Bitmap, 54, 54, false);
			}
			
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dest = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.RGB_565);
			final Canvas canvasD = new Canvas(dest);
			paint.setStyle(Paint.Style.FILL);
			canvasD.drawBitmap(tmp, 0, 0, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			if ((BITMAP_MASK_54_REF == null) || (BITMAP_MASK_54_REF.get() == null))
			{
				createBitmapMask54();
			}
			
			canvasD.drawBitmap(BITMAP_MASK_54_REF.get(), 0, 0, paint);
		}
		
		return dest;
	}
	
	/**
	 * Same flow at a fixed 128x128 size using BITMAP_MASK_128_REF, whose rounded form has the
	 * larger corner radius.
	 */
	public static Bitmap createMaskBitmap128(final Bitmap a_Bitmap)
	{
		final Bitmap dest;
		
		if (a_Bitmap == null)
		{
			dest = null;
		}
		else
		{
			Bitmap tmp = a_Bitmap;
			
			if ((a_Bitmap.getWidth() != 128) || (a_Bitmap.getHeight() != 128))
			{
				tmp = Bitmap.createScaledBitmap(a_Bitmap, 128, 128, false);
			}
			
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dest = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.RGB_565);
			final Canvas canvasD = new Canvas(dest);
			paint.setStyle(Paint.Style.FILL);
			canvasD.drawBitmap(tmp, 0, 0, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			if ((BITMAP_MASK_128_REF == null) || (BITMAP_MASK_128_REF.get() == null))
			{
				createBitmapMask128();
			}
			
			canvasD.drawBitmap(BITMAP_MASK_128_REF.get(), 0, 0, paint);
		}
		
		return dest;
	}
	
	/**
	 * Compresses into memory and wraps the bytes in a ByteArrayInputStream, so the returned stream
	 * supports mark and reset, and closing it has no effect.
	 */
	public static InputStream bitmapToInputStream(final Bitmap bitmap, final CompressFormat compressformat, final int quality)
	{
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(compressformat, quality, byteArrayOutputStream);
		return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
	}
	
	/**
	 * Chooses a BitmapDrawable constructor by reflection from the API level parsed out of
	 * Build.VERSION.SDK: above 3, the one taking Resources, otherwise the Bitmap-only one. Any
	 * exception, including a failed parse or lookup, is printed and yields null.
	 */
	public static BitmapDrawable createBitmapDrawable(final Context a_Context, final Bitmap a_Bitmap)
	{
		BitmapDrawable result;
		try
		{
			if (Integer.parseInt(Build.VERSION.SDK) > 3)
			{
				final Constructor<BitmapDrawable> constructor = BitmapDrawable.class.getConstructor(new Class[]
				{
				    Resources.class, Bitmap.class
				});
				result = constructor.newInstance(a_Context.getResources(), a_Bitmap);
			}
			else
			{
				final Constructor<BitmapDrawable> constructor = BitmapDrawable.class.getConstructor(new Class[]
				{ Bitmap.class });
				result = constructor.newInstance(a_Bitmap);
			}
			
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Create a Bitmap from an inputStream. If a OutOfMemoryError is thrown, scales the image, and try again.
	 */
	public static Bitmap retryDecodeStream(final InputStream inputStream)
	{
		// Decoding starts at inSampleSize 1, and each OutOfMemoryError raises it by one; a failure
		// at 10 is rethrown, so there are at most ten attempts. A null result from BitmapFactory
		// still ends the loop and is returned.
		Bitmap bitmap = null;
		
		final Options opts = new Options();
		opts.inSampleSize = 1;
		boolean isLoaded = false;
		boolean isMarkSupported = false;
		
		isMarkSupported = inputStream.markSupported();
		if (isMarkSupported)
		{
			inputStream.mark(1024); // allows resetting the stream before a retry
		}
		
		while (!isLoaded)
		{
			try
			{
				bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
				isLoaded = true;
			}
			catch (final OutOfMemoryError e)
			{
				if (opts.inSampleSize == 10)
				{
					Log.e("APPBACKUP", TAG + "Too many tries, giving up", e);
					throw e;
				}
				else
				{
					// Gives the collector a chance to free memory before the next attempt, which
					// uses a smaller decode.
					System.gc();
					System.runFinalization();
					System.gc();
					
					// The decoder rounds inSampleSize down to a power of two, so 2 and 3 both
					// halve each dimension, and 4 to 7 quarter it.
					opts.inSampleSize++;
					Log.w("APPBACKUP", TAG + "Image is too big, trying with opts.inSampleSize=" + opts.inSampleSize, e);
					if (isMarkSupported)
					{
						try
						{
							inputStream.reset();
						}
						catch (final IOException eR)
						{
							Log.w("APPBACKUP", TAG + "Couldn't reset inputstream", eR);
						}
					}
					else
					{
						// Without mark support the stream cannot be rewound for another attempt,
						// so the loop ends and null is returned, since the failed decode never
						// assigned bitmap.
						Log.e("APPBACKUP", TAG + "Mark is not supported for this inpustream, cannot retry: giving up");
						break;
					}
				}
				
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Create a Bitmap from a file. If a OutOfMemoryError is thrown, scales the image, and try again.
	 */
	public static Bitmap retryDecodeFile(final String file)
	{
		// Uses the same retry ladder as retryDecodeStream; decodeFile reopens the file on every
		// attempt, so no rewinding is needed. An unreadable file gives null and ends the loop.
		Bitmap bitmap = null;
		
		final Options opts = new Options();
		opts.inSampleSize = 1;
		boolean isLoaded = false;
		
		while (!isLoaded)
		{
			try
			{
				bitmap = BitmapFactory.decodeFile(file, opts);
				isLoaded = true;
			}
			catch (final OutOfMemoryError e)
			{
				if (opts.inSampleSize == 10)
				{
					Log.e("APPBACKUP", TAG + "Too many tries, giving up", e);
					throw e;
				}
				else
				{
					System.gc();
					System.runFinalization();
					System.gc();
					
					opts.inSampleSize++;
					Log.w("APPBACKUP", TAG + "Image is too big, trying with opts.inSampleSize=" + opts.inSampleSize, e);
				}
				
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Create a Bitmap from a byteArray. If a OutOfMemoryError is thrown, scales the image, and try again.
	 */
	public static Bitmap retryDecodeByteArray(final byte[] data, final int offset, final int length)
	{
		// Uses the same retry ladder; each attempt reads the same array from offset for length
		// bytes, so the input needs no reset.
		Bitmap bitmap = null;
		
		final Options opts = new Options();
		opts.inSampleSize = 1;
		boolean isLoaded = false;
		
		while (!isLoaded)
		{
			try
			{
				bitmap = BitmapFactory.decodeByteArray(data, offset, length, opts);
				isLoaded = true;
			}
			catch (final OutOfMemoryError e)
			{
				if (opts.inSampleSize == 10)
				{
					Log.e("APPBACKUP", TAG + "Too many tries, giving up", e);
					throw e;
				}
				else
				{
					System.gc();
					System.runFinalization();
					System.gc();
					
					opts.inSampleSize++;
					Log.w("APPBACKUP", TAG + "Image is too big, trying with opts.inSampleSize=" + opts.inSampleSize, e);
				}
				
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Create a Bitmap from an uri. If a OutOfMemoryError is thrown, scales the image, and try again.
	 * 
	 * @throws FileNotFoundException
	 */
	public static Bitmap retryDecodeUri(final ContentResolver contentResolver, final Uri uri) throws FileNotFoundException
	{
		// Uses the same retry ladder over a content Uri; a FileNotFoundException from
		// openInputStream is not caught and reaches the caller.
		Bitmap bitmap = null;
		final Options opts = new Options();
		opts.inSampleSize = 1;
		boolean isLoaded = false;
		
		while (!isLoaded)
		{
			try
			{
				// A fresh stream is opened on every attempt, so each retry decodes from the start;
				// each stream is closed once its attempt ends.
				final InputStream stream = contentResolver.openInputStream(uri);
				try
				{
					bitmap = BitmapFactory.decodeStream(stream, null, opts);
				}
				finally
				{
					// If openInputStream returns null there is nothing to close, and the decode is
					// attempted on that null stream.
					if (stream != null)
					{
						try
						{
							stream.close();
						}
						catch (final IOException eC)
						{
							Log.w("APPBACKUP", TAG + "Couldn't close inputstream", eC);
						}
					}
				}
				isLoaded = true;
			}
			catch (final OutOfMemoryError e)
			{
				if (opts.inSampleSize == 10)
				{
					Log.e("APPBACKUP", TAG + "Too many tries, giving up", e);
					throw e;
				}
				else
				{
					System.gc();
					System.runFinalization();
					System.gc();
					
					opts.inSampleSize++;
					Log.w("APPBACKUP", TAG + "Image is too big, trying with opts.inSampleSize=" + opts.inSampleSize, e);
					
				}
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Gets the picture type :)
	 * 
	 * @param a_Data
	 *            The buffer to test
	 * @return UNKNOWN / JPEG / GIF / PNG / BMP
	 */
	public static int getImageType(final byte[] a_Data)
	{
		// Null input, or 10 bytes or fewer, gives TYPE_UNKNOWN; the length test also keeps every
		// table row in bounds, since the longest row is 8 bytes. Rows are tried in order, and the
		// first whose bytes all match the start of the data decides the result.
		int result = TYPE_UNKNOWN;
		
		if ((a_Data != null) && (a_Data.length > 10))
		{
			final int cTypes = MAGIC_NUMBERS.length;
			int i = 0;
			while ((i < cTypes) && (result == TYPE_UNKNOWN))
			{
				boolean isMatch = true;
				final byte[] magicNumber = MAGIC_NUMBERS[i];
				final int cNumbers = magicNumber.length;
				int j = 0;
				while ((j < cNumbers) && isMatch)
				{
					isMatch = a_Data[j] == magicNumber[j];
					j++;
				}
				
				if (isMatch)
				{
					result = i;
				}
				
				i++;
			}
		}
		
		return result;
	}
	
	/**
	 * Converts the incoming byte array to JPG format.
	 */
	public static byte[] convertToJpg(final byte[] a_Data)
	{
		// Decodes with the retrying helper and re-encodes as JPEG at quality 85; undecodable data
		// gives null, and an OutOfMemoryError after ten decode attempts propagates.
		final int offset = 0;
		final byte[] result;
		
		final Bitmap dataBitmap = ImageTools.retryDecodeByteArray(a_Data, offset, a_Data.length);
		if (dataBitmap != null)
		{
			result = ImageTools.bitmapToByteArray(dataBitmap, CompressFormat.JPEG, 85);
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Renders the drawable at its intrinsic size into a new bitmap of the given config; setBounds
	 * is needed because a drawable draws only into its bounds.
	 */
	public static Bitmap drawableToBitmap(final Drawable sprite, final Config bitmapConfig)
	{
	    // Drawables without an intrinsic size report -1, which createBitmap rejects; they get 1x1.
	    final int width = Math.max(1, sprite.getIntrinsicWidth());
	    final int height = Math.max(1, sprite.getIntrinsicHeight());
	    
	    final Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
	    final Canvas canvas = new Canvas(bitmap);
	    sprite.setBounds(0, 0, width, height);
	    sprite.draw(canvas);
	    
	    return bitmap;
	}
	
	/**
	 * ARGB_8888 is the default so that the drawable's transparency is kept.
	 */
	public static Bitmap drawableToBitmap(final Drawable sprite)
	{
	    return drawableToBitmap(sprite, Bitmap.Config.ARGB_8888);
	}	
	
	/**
	 * Draws overlay centred on bitmap in place, so bitmap must be mutable, because Canvas rejects
	 * immutable bitmaps. Offsets use integer halving: a 100-pixel base and a 51-pixel overlay give
	 * offset 24. A larger overlay gets negative offsets and is clipped.
	 */
	public static void putOverlay(final Bitmap bitmap, final Bitmap overlay)
	{
		final int left = (bitmap.getWidth() - overlay.getWidth())/2;
		final int top = (bitmap.getHeight() - overlay.getHeight())/2;
		        
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        
        canvas.drawBitmap(overlay, left, top, paint);
	}
	
	/**
	 * Fits the source inside a_width x a_height, keeping its aspect ratio, centred on a black
	 * background. Example: a 200x100 source into 100x100 gives 100x50 at top 25. An
	 * OutOfMemoryError triggers a collection and a full retry; the third failure is rethrown, so
	 * there are at most three attempts.
	 */
	public static Bitmap createSizedBitmap(final Bitmap a_bitmap, final int a_width, final int a_height)
	{
		boolean bIsLoaded = false;
		int cErrors = 0;
		Bitmap newbitmap = null;
		
		while (!bIsLoaded)
		{
			try
			{
				final int bw = a_bitmap.getWidth();
				final int bh = a_bitmap.getHeight();
				final double bf = (double) bw / bh;
				int destWidth = a_width;
				int destHeight = (int) ((double) a_width / bf);
				// Clamps when fitting by width makes the image too tall; for example a 100x200
				// source into 100x100 first gets height 200, then ratio 0.5 gives 50x100 placed at
				// left 25.
				if (destHeight > a_height)
				{
					final double ratio = a_height / ((double) destHeight);
					destWidth = (int) ((double) destWidth * ratio);
					destHeight = a_height;
				}
				final Bitmap scaledbitmap = Bitmap.createScaledBitmap(a_bitmap, destWidth, destHeight, true);
				newbitmap = Bitmap.createBitmap(a_width, a_height, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(newbitmap);
				// The black fill forms the bars on whichever sides the scaled image does not
				// cover.
				canvas.drawColor(Color.BLACK);
				
				final int left = (a_width - destWidth)/2;
				final int top = (a_height - destHeight)/2;
		        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		        
		        canvas.drawBitmap(scaledbitmap, left, top, paint);
		        bIsLoaded = true;
			}
			catch (final OutOfMemoryError e)
			{
				if (cErrors == 2)
				{
					Log.e("APPBACKUP", TAG + "Too many tries, giving up", e);
					throw e;
				}
				else
				{
					cErrors++;
					System.gc();
					System.runFinalization();
					System.gc();
				}
			}
		}
		
		return newbitmap;
	}		
}
