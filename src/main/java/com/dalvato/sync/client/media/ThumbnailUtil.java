package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds image thumbnails from the image itself, for devices whose media provider gives none.
 */
public class ThumbnailUtil {

	/** Side of a micro thumbnail, in pixels. */
	public static final int MICRO_SIZE = 96;

	/**
	 * Decodes the image at a_Uri subsampled near the micro size and crops it to a square micro
	 * thumbnail; null when the image cannot be read.
	 */
	public static Bitmap getImageThumbnail(ContentResolver a_ContentResolver, Uri a_Uri, long a_Id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(a_ContentResolver, a_Uri, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= MICRO_SIZE && options.outHeight / (sampleSize * 2) >= MICRO_SIZE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = decode(a_ContentResolver, a_Uri, options);
		if (bitmap == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, MICRO_SIZE, MICRO_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	private static Bitmap decode(ContentResolver a_ContentResolver, Uri a_Uri, BitmapFactory.Options a_Options) {
		InputStream input = null;
		try {
			input = a_ContentResolver.openInputStream(a_Uri);
			return input == null ? null : BitmapFactory.decodeStream(input, null, a_Options);
		} catch (IOException ex) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(ex);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
					// nothing to do
				}
			}
		}
	}
}
