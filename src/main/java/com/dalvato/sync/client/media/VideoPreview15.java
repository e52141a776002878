/*
 * Video preview that plays the file in the video view instead of showing a thumbnail: the
 * constructor hides the image view if given and shows the video view, and displayThumb hands it
 * the path.
 */
package com.dalvato.sync.client.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Preview showing the video itself, without thumbnail
 */
public class VideoPreview15 extends VideoPreview {

	public VideoPreview15(Context a_Context, ImageView a_ImageView, MyVideoView a_MyVideoView) {
		super(a_Context, a_ImageView, a_MyVideoView);
		
		if (mVideoThumb != null) {
			mVideoThumb.setVisibility(View.GONE);
		}
		
		// mVideoView must not be null, while the image view may be.
		mVideoView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void displayThumb(long nVideoId, String a_strVideoPath) {
		mVideoView.setVideoPath(a_strVideoPath);
	}
	
	@Override
	public boolean supportThumb() {
		return false;
	}
	
	@Override
	public void ShowView(boolean a_bShow) {
		mVideoView.setVisibility(a_bShow ? View.VISIBLE : View.GONE);
	}

}
