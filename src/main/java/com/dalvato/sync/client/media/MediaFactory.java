package com.dalvato.sync.client.media;

import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

/**
 * Media factory
 *
 */
public class MediaFactory
{
	/**
	 * Create a new VideoPreview
	 * @param a_Context application context
	 * @param a_BackView view
	 * @param a_PreviewView video view
	 * @return a new VideoPreview
	 */
	public static VideoPreview createVideoPreview(Context a_Context, ImageView a_BackView, MyVideoView a_PreviewView)
	{
        // Build.VERSION.SDK is the API level as a string. Level 5 and above gets the 20
        // implementation, lower levels get the 15 one.
        return (Integer.parseInt(Build.VERSION.SDK) >= 5)? new VideoPreview20(a_Context, a_BackView, a_PreviewView) : new VideoPreview15(a_Context, a_BackView, a_PreviewView);
	}
	
	/**
	 * Create new image thumbnail generator
	 * @return IImageThumbnail
	 */
	public static IImageThumbnail createThumbnailGenerator()
	{
        // Same API level split as createVideoPreview.
        return (Integer.parseInt(Build.VERSION.SDK) >= 5)? new ImageThumbnail20() : new ImageThumbnail15();
	}
	
	/**
	 * Create new IVideoThumnail
	 * @return IVideoThumbnail
	 */
	public static IVideoThumbnail createVideoThumbnailGenerator()
	{
        // Same API level split as createVideoPreview.
        return (Integer.parseInt(Build.VERSION.SDK) >= 5)? new VideoThumbnail20() : new VideoThumbnail15();
	}
}
