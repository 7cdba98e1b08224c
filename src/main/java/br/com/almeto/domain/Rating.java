/*
 * Video ratings; Services sends each name lowercased as the rating parameter.
 */
package br.com.almeto.domain;

public enum Rating {
	LIKE, DISLIKE, NONE
}
