// Stand-in for the YouTube Android Player API's thumbnail loader (see YouTubeThumbnailView): shows a
// plain placeholder, with the video id as the view's content description.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public class YouTubeThumbnailLoader {

	public interface OnThumbnailLoadedListener {
		void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

		void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
	}

	public enum ErrorReason {
	}

	private final YouTubeThumbnailView view;
	private OnThumbnailLoadedListener listener;
	private boolean released;

	YouTubeThumbnailLoader(YouTubeThumbnailView view) {
		this.view = view;
	}

	public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
		this.listener = listener;
	}

	public void setVideo(String videoId) {
		if(released) {
			throw new IllegalStateException("This loader has been released");
		}
		// Shows a grey placeholder and calls back at once, where the real loader fetches the
		// thumbnail and answers later.
		view.setImageDrawable(new ColorDrawable(Color.DKGRAY));
		view.setContentDescription(videoId);
		if(listener != null) {
			listener.onThumbnailLoaded(view, videoId);
		}
	}

	public void release() {
		released = true;
	}
}
