package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Image thumbnail generator for SDK versions below 5
 */
public class ImageThumbnail15 implements IImageThumbnail
{
	/**
	 * Get bitmap thumbnail
	 * @param a_ContentResolver content resolver
	 * @param a_Id image id
	 * @param a_Kind image kind
	 * @return a bitmap
	 */
	public Bitmap getThumbnail(ContentResolver a_ContentResolver, long a_Id, int a_Kind)
	{
		// a_Kind is ignored. The thumbnail is built from the image's external content URI, with
		// the id passed alongside.
		return ThumbnailUtil.getImageThumbnail(a_ContentResolver, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a_Id), a_Id);
	}

}
