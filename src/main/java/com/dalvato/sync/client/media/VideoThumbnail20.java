/*
 * Fetches the MICRO_KIND video thumbnail for a MediaStore id from the platform provider, passing
 * no decode options, so the result may be null.
 */
package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Video thumbnail generator using the media provider
 */
public class VideoThumbnail20 implements IVideoThumbnail {
	@Override
	public Bitmap getThumbnail(ContentResolver a_ContentResolver, long a_Id) {
		return MediaStore.Video.Thumbnails.getThumbnail(a_ContentResolver, a_Id, MediaStore.Video.Thumbnails.MICRO_KIND,
				null);
	}
}
