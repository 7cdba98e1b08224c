/*
 * Drives VideoListActivity under Robolectric, checking rows, favorites, rating, sharing, label
 * toggling and loader release. Once per class, stubs/RateServer.java is started as a separate Java
 * process on a free port, and services.url is pointed at it so Services talks to a real HTTP
 * server. Before each test, async task work is made to run inline. After each action the main
 * looper is idled so posted callbacks, such as thumbnail initialization and rating results, run
 * before the assertions. Rows are reached by their position among the ListView's children, so
 * tests only touch rows laid out on screen.
 */
package br.com.almeto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.almeto.adapter.ListViewAdapter;
import br.com.almeto.domain.Rating;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

	private static Process server;

	private ActivityController<VideoListActivity> controller;
	private VideoListActivity activity;
	private ListView list;

	/** Starts the rating stub from stubs/, unless services.url already points at one. */
	@BeforeClass
	public static void startServer() throws Exception {
		// If services.url is already set, no process is started and server stays null, so
		// stopServer does nothing.
		if(System.getProperty("services.url") != null) {
			return;
		}
		int port;
		// Port 0 lets the OS choose a free port; the socket is closed at once so the child process
		// can bind it.
		try(ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The relative paths mean tests must run from the project root, and the target folder must
		// exist or start() throws IOException.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RateServer.java", "" + port).redirectErrorStream(true).redirectOutput(new File("target/rate-server.log")).start();
		// Must happen before any Services is created, since Services reads the property in a field
		// initializer.
		System.setProperty("services.url", "http://127.0.0.1:" + port + "/youtube/v3");
		// Up to 101 connection attempts 200 ms apart, about 20 seconds; the last failure is
		// rethrown if the server never listens.
		for(int i = 0; ; i++) {
			try(Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch(Exception e) {
				if(i == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		if(server != null) {
			server.destroy();
		}
	}

	@Before
	public void runRatingsInPlace() {
		// The assertions after each click show the service call running inside the click, while
		// the result handling waits until idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void start(String token) {
		start(new Intent().putExtra("token", token));
	}

	private void start(Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible.
		controller = Robolectric.buildActivity(VideoListActivity.class, intent).setup();
		activity = controller.get();
		list = activity.getListView();
		// Runs the thumbnail initialize callbacks that were posted to the main looper.
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position, int id) {
		// getChildAt counts visible children, which match adapter positions only while the list is
		// scrolled to the top.
		return list.getChildAt(position).findViewById(id);
	}

	private String text(int position, int id) {
		return ((TextView)row(position, id)).getText().toString();
	}

	private boolean shows(int position, int id, int drawable) {
		// Constant states are compared because each getDrawable call returns a new object.
		return row(position, id).getBackground().getConstantState().equals(activity.getDrawable(drawable).getConstantState());
	}

	@Test
	public void listsVideosWithThumbnailDateAndDescription() {
		start("token");
		assertEquals(4, list.getCount());
		assertEquals("Big Buck Bunny", text(0, R.id.text));
		assertEquals("25/03/2014", text(0, R.id.date));
		// 97 characters of a longer description plus three dots, 100 in all.
		assertEquals("A large and lovable rabbit deals with three tiny bullies, led by a flying squirrel, who are deter...", text(0, R.id.description));
		// Exactly 100 characters stay whole
		assertEquals("A lonely young woman, Sintel, searches for the baby dragon she calls Scales across a cold, wide land", text(1, R.id.description));
		assertEquals("aqz-KE-bpKQ", row(0, R.id.thumbnail).getContentDescription());
		// 320px wide, less 60dp at density 1: (320 - 60) / 16 * 9
		assertEquals(144, row(0, R.id.thumbnail).getHeight());
		assertEquals(144, row(0, R.id.loadVideoContainer).getHeight());
	}

	@Config(qualifiers = "land")
	@Test
	public void landscapeSizesThumbnailFromTheLongerSide() {
		start("token");
		// Integer division: 410 / 16 = 25, times 9 gives 225.
		assertEquals((470 - 60) / 16 * 9, row(0, R.id.thumbnail).getHeight());
	}

	@Test
	public void marksFavoritesAndListsThemApart() {
		start("token");
		// Row 1 is Sintel, id eRsGyueVLvQ; the click both redraws the icon and writes the id to
		// the stored set.
		row(1, R.id.favorite).performClick();
		assertTrue(shows(1, R.id.favorite, R.drawable.favorite_on));
		assertTrue(activity.getSharedPreferences().getStringSet("favorite", null).contains("eRsGyueVLvQ"));

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Favorites", menu.getItem(0).getTitle());
		// Under Robolectric this only records the intent; start(...) then launches it with
		// favorite true and the token.
		activity.onOptionsItemSelected(menu.getItem(0));
		start(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, list.getCount());
		assertEquals("Sintel", text(0, R.id.text));
		assertTrue(shows(0, R.id.favorite, R.drawable.favorite_on));
		row(0, R.id.favorite).performClick();
		// Unfavoriting in favorites mode drops the row from the adapter at once and leaves the
		// stored set empty.
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(activity.getSharedPreferences().getStringSet("favorite", null).isEmpty());
	}

	@Test
	public void likesAndClearsTheRatingThroughTheService() {
		start("token");
		row(0, R.id.like).performClick();
		// Between the click and idle() the row shows the loading container in place of the rating
		// buttons.
		assertEquals(View.GONE, row(0, R.id.ratingContainer).getVisibility());
		assertEquals(View.VISIBLE, row(0, R.id.loadRatingContainer).getVisibility());
		idle();
		assertTrue(shows(0, R.id.like, R.drawable.like_on));
		assertEquals(View.VISIBLE, row(0, R.id.ratingContainer).getVisibility());

		row(0, R.id.dislike).performClick();
		idle();
		assertTrue(shows(0, R.id.like, R.drawable.like_off));
		assertTrue(shows(0, R.id.dislike, R.drawable.dislike_on));

		// Clicking the rating already set clears it back to NONE, and no toast appears on success.
		row(0, R.id.dislike).performClick();
		idle();
		assertEquals(Rating.NONE, ((ListViewAdapter)list.getAdapter()).getItem(0).getRating());
		assertTrue(shows(0, R.id.dislike, R.drawable.dislike_off));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keepsTheRatingWhenTheServiceRefuses() {
		// With no token extra, no Authorization header is sent, the server answers 401, and the
		// row shows the error toast while the like stays off.
		start(new Intent());
		row(0, R.id.like).performClick();
		idle();
		assertEquals(activity.getString(R.string.message_rate_error), ShadowToast.getTextOfLatestToast());
		assertTrue(shows(0, R.id.like, R.drawable.like_off));
		assertEquals(View.VISIBLE, row(0, R.id.ratingContainer).getVisibility());
		assertEquals(View.GONE, row(0, R.id.loadRatingContainer).getVisibility());
	}

	@Test
	public void keepsTheRatingWithNoNetwork() {
		start("token");
		// With no active network, the no-connection toast is expected and the dislike stays off.
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		row(0, R.id.dislike).performClick();
		idle();
		assertEquals(activity.getString(R.string.message_no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(shows(0, R.id.dislike, R.drawable.dislike_off));
		assertEquals(View.VISIBLE, row(0, R.id.ratingContainer).getVisibility());
	}

	@Test
	public void sharesTheVideoLink() {
		start("token");
		row(1, R.id.share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Sintel", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://www.youtube.com/watch?v=eRsGyueVLvQ", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void hidesAndShowsLabels() {
		start("token");
		ListViewAdapter adapter = (ListViewAdapter)list.getAdapter();
		// The change applies to rows already shown, with no new layout pass.
		adapter.setLabelVisibility(false);
		assertEquals(View.GONE, row(0, R.id.text).getVisibility());
		adapter.setLabelVisibility(true);
		assertEquals(View.VISIBLE, row(0, R.id.text).getVisibility());
	}

	@Test
	public void releasesLoadersWhenDestroyed() {
		start("token");
		View row = list.getChildAt(0);
		// Destroying releases the loaders; the expected IllegalStateException matches what the
		// loader stub throws from setVideo once released.
		controller.pause().stop().destroy();
		assertThrows(IllegalStateException.class, () -> ((ListViewAdapter)list.getAdapter()).getView(0, row, list));
	}
}
