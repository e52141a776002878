package com.dalvato.sync.client.media;

import android.content.Context;
import android.widget.ImageView;

/**
 * Base for video previews that show either a thumbnail image or the video view; subclasses hide
 * the view they do not use.
 */
public abstract class VideoPreview {
	protected Context mContext;
	protected ImageView mVideoThumb;
	protected MyVideoView mVideoView;
	
	public VideoPreview(Context a_Context, ImageView a_ImageView, MyVideoView a_MyVideoView) {
		mContext = a_Context;
		mVideoThumb = a_ImageView;
		mVideoView = a_MyVideoView;
	}
	
	/**
	 * @return true if the device supports video thumbnails
	 */
	public abstract boolean supportThumb();
	
	/**
	 * Display video saved preview
	 * @param nVideoId video id in the media provider
	 * @param a_strVideoPath video path
	 */
	public abstract void displayThumb(long nVideoId, String a_strVideoPath);
	
	/**
	 * show preview view or not
	 * @param a_bShow true to show the view
	 */
	public abstract void ShowView(boolean a_bShow);
}
