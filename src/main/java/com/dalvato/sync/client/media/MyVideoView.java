package com.dalvato.sync.client.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view of the video previews.
 */
public class MyVideoView extends VideoView {

	public MyVideoView(Context a_Context) {
		super(a_Context);
	}

	public MyVideoView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
	}

	public MyVideoView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
	}
}
