/*
 * Holds one list entry: four strings taken from a JSON object, which never change, plus a mutable
 * favorite mark, rating and in-progress flag that start as false, NONE and false. The activity
 * sets favorite from the stored ids. The setters accept any value unchecked, so callers keep these
 * fields consistent with what is stored or sent.
 */
package br.com.almeto.vo;

import br.com.almeto.domain.Rating;

public class Video {

	private final String videoId;
	private final String text;
	private final String description;
	// Laid out as "yyyy-mm-dd"
	private final String date;
	private boolean favorite;
	private Rating rating = Rating.NONE;
	/**
	 * Set while a rating request for this video is running.
	 */
	private boolean ratingInProgress;

	public Video(String videoId, String text, String description, String date) {
		this.videoId = videoId;
		this.text = text;
		this.description = description;
		this.date = date;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public Rating getRating() {
		return rating;
	}

	public void setRating(Rating rating) {
		this.rating = rating;
	}

	public boolean isRatingInProgress() {
		return ratingInProgress;
	}

	public void setRatingInProgress(boolean ratingInProgress) {
		this.ratingInProgress = ratingInProgress;
	}
}
