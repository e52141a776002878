/*
 * Video preview that shows a MediaStore thumbnail in the image view: the constructor hides the
 * video view if given and shows the image view, which must not be null.
 */
package com.dalvato.sync.client.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

/**
 * Preview showing the video thumbnail from the media provider
 */
public class VideoPreview20 extends VideoPreview {

	public VideoPreview20(Context a_Context, ImageView a_ImageView, MyVideoView a_MyVideoView) {
		super(a_Context, a_ImageView, a_MyVideoView);
		
		if (mVideoView != null) {
			mVideoView.setVisibility(View.GONE);
		}
		
		mVideoThumb.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void displayThumb(long nVideoId, String a_strVideoPath) {
		// Only the id is used and the path is ignored; a MINI_KIND thumbnail is fetched from
		// MediaStore, and a null result clears the image view.
		Bitmap videoThumb = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), nVideoId, MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options());
		mVideoThumb.setImageBitmap(videoThumb);
	}
	
	@Override
	public boolean supportThumb() {
		return true;
	}
	
	@Override
	public void ShowView(boolean a_bShow) {
		mVideoThumb.setVisibility(a_bShow ? View.VISIBLE : View.GONE);
	}

}
