package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Video thumbnail generator
 */
public interface IVideoThumbnail
{
	/**
	 * Get video thumbnail
	 * @param a_ContentResolver content resolver
	 * @param a_Id video id
	 * @return a bitmap
	 */
	public Bitmap getThumbnail(ContentResolver a_ContentResolver, long a_Id);
}
