/*
 * Posts one rating to videos.rate, building the query from the URL-encoded id and the lowercased
 * rating name, so LIKE is sent as like. The base URL is read from the services.url system property
 * when each instance is created, which lets tests aim it at a local server.
 */
package br.com.almeto.service;

import br.com.almeto.domain.Rating;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class Services {

	private final String url = System.getProperty("services.url", "https://www.googleapis.com/youtube/v3");

	/**
	 * YouTube Data API videos.rate. True when the rating was recorded (204), false on any other
	 * answer or an I/O error.
	 */
	public boolean rate(String videoId, Rating rating, String token) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url + "/videos/rate?id=" + URLEncoder.encode(videoId, "UTF-8")
					+ "&rating=" + rating.name().toLowerCase(Locale.US)).openConnection();
			connection.setRequestMethod("POST");
			// With a null token no header is sent, so a server that demands one refuses the call
			// and rate returns false.
			if(token != null) {
				connection.setRequestProperty("Authorization", "Bearer " + token);
			}
			try {
				return connection.getResponseCode() == 204;
			} finally {
				connection.disconnect();
			}
		} catch(IOException e) {
			return false;
		}
	}
}
