// Stand-in for the YouTube Android Player API's thumbnail view, which no registry serves: only the
// members this app calls. Its loader shows a plain placeholder in place of the video's thumbnail.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

	public interface OnInitializedListener {
		void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

		void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
	}

	public YouTubeThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Answers later on the main looper, as the real service does. */
	public void initialize(String developerKey, final OnInitializedListener listener) {
		// developerKey is ignored and success is always reported, whereas the real view can call
		// onInitializationFailure.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubeThumbnailView.this, new YouTubeThumbnailLoader(YouTubeThumbnailView.this));
			}
		});
	}
}
