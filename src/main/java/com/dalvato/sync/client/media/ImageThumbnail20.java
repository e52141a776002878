package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Image thumbnail generator for SDK versions 5 and above
 */
public class ImageThumbnail20 implements IImageThumbnail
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
        // a_Kind is ignored: MICRO_KIND is always requested, and no decoding options are given.
        return MediaStore.Images.Thumbnails.getThumbnail(a_ContentResolver, a_Id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	}
}
