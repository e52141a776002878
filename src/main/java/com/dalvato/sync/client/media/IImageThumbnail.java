package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Image thumbnail generator
 */
public interface IImageThumbnail
{
	/**
	 * Get image thumbnail
	 * @param a_ContentResolver content resolver
	 * @param a_Id image id
	 * @param a_Kind image kind
	 * @return a bitmap
	 */
	public Bitmap getThumbnail(ContentResolver a_ContentResolver, long a_Id, int a_Kind);
}
