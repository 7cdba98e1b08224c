// Stand-in for the YouTube Android Player API's initialization result (see YouTubeThumbnailView):
// this stand-in never fails, so the type is all the app needs.
package com.google.android.youtube.player;

/**
 * An empty class here; the real type is an enum of results.
 */
public class YouTubeInitializationResult {
}
