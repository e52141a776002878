/*
 * Video thumbnail generator that never produces a bitmap: getThumbnail returns null for every id.
 */
package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Video thumbnail generator without thumbnail support
 */
public class VideoThumbnail15 implements IVideoThumbnail {
    @Override
    public Bitmap getThumbnail(ContentResolver a_ContentResolver, long a_Id) {
        return null;
    }
}
