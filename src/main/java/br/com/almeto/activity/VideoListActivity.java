/*
 * Builds the video list from a JSON array in the bundled raw resource and passes it to
 * ListViewAdapter. Each video is marked favorite if its id is in the set stored under "favorite"
 * in the private "preferences" file, and in favorites mode only those videos are kept. Mode and
 * sign-in token both come from the launching intent. The menu item starts a second copy of this
 * activity with the flag set and the token passed on, so both screens share the stored favorites.
 * onDestroy relies on onCreate having set the adapter.
 */
package br.com.almeto.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import br.com.almeto.adapter.ListViewAdapter;
import br.com.almeto.vo.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public class VideoListActivity extends ListActivity {

	private ListViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The empty default means no favorites on first run rather than a null set.
		Set<String> favoriteVideosIds = getSharedPreferences().getStringSet("favorite", new HashSet<String>());
		List<Video> videos = new ArrayList<Video>();

		try {
			// The "\A" delimiter makes Scanner return the whole resource as one token; an empty
			// resource makes next() throw NoSuchElementException.
			JSONArray array = new JSONArray(new Scanner(getResources().openRawResource(R.raw.videos), "UTF-8").useDelimiter("\\A").next());
			for(int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// getString throws JSONException if any of the four keys is missing, and it is
				// rethrown unchecked, so one bad entry stops the screen from opening.
				Video video = new Video(object.getString("videoId"), object.getString("text"), object.getString("description"), object.getString("date"));
				video.setFavorite(favoriteVideosIds.contains(video.getVideoId()));
				// In the normal list isFavorite() is false, so every video is added; in favorites
				// mode only videos whose id is stored pass.
				if(video.isFavorite() || !isFavorite()) {
					videos.add(video);
				}
			}
		} catch(JSONException e) {
			throw new IllegalStateException(e);
		}

		adapter = new ListViewAdapter(this, videos);
		setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// Per the tests, rebinding a row after this throws IllegalStateException.
		adapter.releaseLoaders();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item gets no id and onOptionsItemSelected never checks which item was picked, so any
		// selection opens favorites.
		menu.add(R.string.menu_favorites);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Passing the token on keeps rating usable on the favorites screen; without it getToken
		// there returns null.
		startActivity(new Intent(this, VideoListActivity.class).putExtra("favorite", true).putExtra("token", getToken()));
		return true;
	}

	public SharedPreferences getSharedPreferences() {
		return getSharedPreferences("preferences", MODE_PRIVATE);
	}

	/** True for the favorites-only list. */
	public boolean isFavorite() {
		return getIntent().getBooleanExtra("favorite", false);
	}

	/** The sign-in token, handed in by whoever starts this activity. */
	public String getToken() {
		return getIntent().getStringExtra("token");
	}

	/**
	 * duration goes straight to Toast, so it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public void show(String message, int duration) {
		Toast.makeText(this, message, duration).show();
	}
}
