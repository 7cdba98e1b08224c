/*
 * Binds a list of Video items to rows of a video list, each row showing a YouTube thumbnail,
 * title, shortened description, date and favorite, like, dislike and share buttons. Thumbnails
 * load in two steps: a new row's video id is kept in the thumbnail view's tag, and
 * ThumbnailListener, once the view initializes, stores its loader in the map and loads that id;
 * recycled rows use the stored loader directly. Favorites are saved as a string set under
 * "favorite" in the activity's SharedPreferences. Ratings run through RateAsyncTask, which calls
 * the rating service off the main thread and then redraws the list. The context passed in must be
 * a VideoListActivity, since it is cast and used for preferences, token, resources and messages.
 */
package br.com.almeto.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.almeto.activity.R;
import br.com.almeto.activity.VideoListActivity;
import br.com.almeto.domain.Rating;
import br.com.almeto.service.Services;
import br.com.almeto.vo.Video;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListViewAdapter extends BaseAdapter {

	/**
	 * Row data; every click handler reads from it by the position stored in the clicked view's
	 * tag.
	 */
	private List<Video> entries;
	/**
	 * Every row ever inflated, kept so setLabelVisibility can reach title views that are not
	 * currently bound.
	 */
	private final List<View> entryViews;
	/**
	 * Filled only when a thumbnail view finishes initializing, so a missing entry means its loader
	 * is not ready yet.
	 */
	private final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap;
	private final LayoutInflater inflater;
	private final ThumbnailListener thumbnailListener;
	private final VideoListActivity videoListActivity;
	
	/**
	 * Captured once in the constructor, so row heights follow the display size at the time the
	 * adapter was built.
	 */
	private DisplayMetrics displayMetrics;
	
	public ListViewAdapter(Context context, List<Video> entries) {
		
        this.entries = entries;       
		entryViews = new ArrayList<View>();
		thumbnailViewToLoaderMap = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
		inflater = LayoutInflater.from(context);
		thumbnailListener = new ThumbnailListener();
		videoListActivity = (VideoListActivity)context;
		
		displayMetrics = new DisplayMetrics();
		videoListActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}
	
	public void releaseLoaders() {
		for (YouTubeThumbnailLoader loader : thumbnailViewToLoaderMap.values()) {
			loader.release();
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so hidden titles also give up their layout space.
	 */
	public void setLabelVisibility(boolean visible) {
		for (View view : entryViews) {
			view.findViewById(R.id.text).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	public int getCount() {
		return entries.size();
	}

	public Video getItem(int position) {
		return entries.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		Video entry = entries.get(position);
		YouTubeThumbnailView thumbnail;
		
		if(view == null) {
			view = inflater.inflate(R.layout.video_list_item, parent, false);
			entryViews.add(view);
            
			thumbnail = (YouTubeThumbnailView)view.findViewById(R.id.thumbnail);
			// The id is tagged before initialize because onInitializationSuccess reads the tag to
			// pick the first video to load.
			thumbnail.setTag(entry.getVideoId());
            thumbnail.initialize("YOUR_YOUTUBE_API_KEY", thumbnailListener);	
		} else {
			thumbnail = (YouTubeThumbnailView)view.findViewById(R.id.thumbnail);
			YouTubeThumbnailLoader loader = thumbnailViewToLoaderMap.get(thumbnail);
            
			// No loader yet means initialization is still pending, so retagging makes the pending
			// callback load this row's video instead of the old one.
			if(loader == null) {
                thumbnail.setTag(entry.getVideoId());
            } else {
                loader.setVideo(entry.getVideoId());
            }
		}
		
		RelativeLayout loadVideoContainer = (RelativeLayout)view.findViewById(R.id.loadVideoContainer);
		RelativeLayout.LayoutParams loadVideoLayoutParams = (RelativeLayout.LayoutParams)loadVideoContainer.getLayoutParams();
	
		RelativeLayout.LayoutParams thumbnailLayoutParams = (RelativeLayout.LayoutParams)thumbnail.getLayoutParams();
		
		// Portrait uses the smaller screen side and landscape the larger one.
		boolean isPortrait = videoListActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		
		// Height is the available width (minus a 60dp margin) at a 16:9 ratio
		if(isPortrait) {
			loadVideoLayoutParams.height = ((displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels) - 
			                                (int)(60 * videoListActivity.getResources().getDisplayMetrics().density + 0.5f)) / 16 * 9;
			
			thumbnailLayoutParams.height = ((displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels) - 
                                            (int)(60 * videoListActivity.getResources().getDisplayMetrics().density + 0.5f)) / 16 * 9;
		} else {
			loadVideoLayoutParams.height = ((displayMetrics.heightPixels > displayMetrics.widthPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels) - 
                                            (int)(60 * videoListActivity.getResources().getDisplayMetrics().density + 0.5f)) / 16 * 9 ;

			thumbnailLayoutParams.height = ((displayMetrics.heightPixels > displayMetrics.widthPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels) - 
                                            (int)(60 * videoListActivity.getResources().getDisplayMetrics().density + 0.5f)) / 16 * 9 ;
		}
		
		loadVideoContainer.setLayoutParams(loadVideoLayoutParams);
		
		thumbnail.setLayoutParams(thumbnailLayoutParams);
		thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
		
		TextView labelTitle = (TextView)view.findViewById(R.id.text);
		
		TextView description = (TextView)view.findViewById(R.id.description);
		
		TextView labelDate = (TextView)view.findViewById(R.id.date);
		
		// Reads the date by fixed positions in a year-month-day layout; "2014-03-21" gives "2014",
		// "03/" and "21/", displayed as "21/03/2014".
		String year = entry.getDate().substring(0, Math.min(entry.getDate().length(), 4));
		String month = entry.getDate().substring(5, Math.min(entry.getDate().length(), 7)) + "/";
		String day = entry.getDate().substring(8, Math.min(entry.getDate().length(), 10)) + "/";
		
		labelTitle.setText(entry.getText());
		// Descriptions over 100 characters keep 97 and gain "...", so the text shown is at most
		// 100 characters.
		description.setText(entry.getDescription().length() > 100 ? entry.getDescription().substring(0, 97) + "..." : entry.getDescription());
		labelDate.setText(day + month + year);
		
		ImageView favorite = (ImageView)view.findViewById(R.id.favorite);
		
		favorite.setBackgroundResource(entry.isFavorite() ? R.drawable.favorite_on : R.drawable.favorite_off);
		
		// The handler reads the position from the tag at click time rather than capturing it.
		favorite.setTag(position);
		favorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Copy the stored set; the instance returned by SharedPreferences must not be modified
				Set<String> favoriteVideosIds = new LinkedHashSet<String>(
						videoListActivity.getSharedPreferences().getStringSet("favorite", new LinkedHashSet<String>()));
				
				Video entry = entries.get((Integer)view.getTag());
				
				// The branch follows the state before the click; the flag is flipped only at the
				// end of the handler.
				if(entry.isFavorite()) {
					favoriteVideosIds.remove(entry.getVideoId());
					view.setBackgroundResource(R.drawable.favorite_off);	
					
					// In favorites-only mode, unfavoriting also drops the video from the list,
					// matched by video id, and redraws the rows.
					if(videoListActivity.isFavorite()) {
						Video videoToRemove = null;
						for(Video video : entries) {
							if(video.getVideoId().equals(entry.getVideoId())) {
								videoToRemove = video;
								break;
							}
						}
						entries.remove(videoToRemove);
						notifyDataSetChanged();
					}
					
				} else {
					favoriteVideosIds.add(entry.getVideoId());
					view.setBackgroundResource(R.drawable.favorite_on);
				}
				
				SharedPreferences.Editor editor = videoListActivity.getSharedPreferences().edit();
				
				editor.putStringSet("favorite", favoriteVideosIds);
				// commit writes synchronously on the main thread, so the set is stored before the
				// handler returns.
				editor.commit();
				
				entry.setFavorite(!entry.isFavorite());
			}
		});
		
		RelativeLayout ratingContainer = (RelativeLayout)view.findViewById(R.id.ratingContainer);
		
		LinearLayout loadRatingContainer = (LinearLayout)view.findViewById(R.id.loadRatingContainer);
		
		// Rows with a rating request in flight show the loading view. onPostExecute redraws them
		// once the request ends.
		if(!entry.isRatingInProgress()) {
			ratingContainer.setVisibility(View.VISIBLE);
			loadRatingContainer.setVisibility(View.GONE);
		} else {
			ratingContainer.setVisibility(View.GONE);
			loadRatingContainer.setVisibility(View.VISIBLE);
		}
		
		ImageView like = (ImageView)view.findViewById(R.id.like);
		
		like.setBackgroundResource(entry.getRating() == Rating.LIKE ? R.drawable.like_on : R.drawable.like_off);
		
		ImageView dislike = (ImageView)view.findViewById(R.id.dislike);
		
		dislike.setBackgroundResource(entry.getRating() == Rating.DISLIKE ? R.drawable.dislike_on : R.drawable.dislike_off);
		
		// Like and dislike carry the position plus both containers as keyed tags, so their
		// handlers switch to the loading view without searching the row.
		like.setTag(position);
		like.setTag(R.id.ratingContainer, ratingContainer);
		like.setTag(R.id.loadRatingContainer, loadRatingContainer);
		
		dislike.setTag(position);
		dislike.setTag(R.id.ratingContainer, ratingContainer);
		dislike.setTag(R.id.loadRatingContainer, loadRatingContainer);
		
		like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Video video = entries.get((Integer)view.getTag());
				// The flag is set before the task starts so any redraw during the request still
				// shows the loading view.
				video.setRatingInProgress(true);			
				
				((RelativeLayout)view.getTag(R.id.ratingContainer)).setVisibility(View.GONE);
				LinearLayout loadRatingContainer = (LinearLayout)view.getTag(R.id.loadRatingContainer);
				
				loadRatingContainer.setVisibility(View.VISIBLE);
				
				// Clicking the current rating sends NONE, which clears it; otherwise LIKE is sent,
				// replacing a dislike.
				if(video.getRating() != Rating.LIKE) {
					new RateAsyncTask().execute(video, Rating.LIKE);
				} else {
					new RateAsyncTask().execute(video, Rating.NONE);
				}
			}
		});
		
		dislike.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Video video = entries.get((Integer)view.getTag());
				video.setRatingInProgress(true);
				
				((RelativeLayout)view.getTag(R.id.ratingContainer)).setVisibility(View.GONE);
				LinearLayout loadRatingContainer = (LinearLayout)view.getTag(R.id.loadRatingContainer);
				
				loadRatingContainer.setVisibility(View.VISIBLE);
				
				// Mirrors the like handler: an active dislike is cleared with NONE.
				if(video.getRating() != Rating.DISLIKE) {
					new RateAsyncTask().execute(video, Rating.DISLIKE);
				} else {
					new RateAsyncTask().execute(video, Rating.NONE);
				}
			}
		});
		
		ImageView share = (ImageView)view.findViewById(R.id.share);
		
		share.setTag(position);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Video entry = entries.get((Integer)view.getTag());				
				
				Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        // NEW_DOCUMENT lets the share target open as its own recents entry.
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		        intent.putExtra(Intent.EXTRA_SUBJECT, entry.getText());
		        // The link is built from the video id alone.
		        intent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + entry.getVideoId());
		        videoListActivity.startActivity(Intent.createChooser(intent, entry.getText()));
			}
		});
		
		return view;
	}
	
	public List<Video> getEntries() {
		return entries;
	}

	/**
	 * Only swaps the list reference; the caller must call notifyDataSetChanged for rows to reflect
	 * it.
	 */
	public void setEntries(List<Video> entries) {
		this.entries = entries;
	}

	/**
	 * A single shared instance serves every thumbnail view, both for initialization and for load
	 * results.
	 */
	private final class ThumbnailListener implements
            YouTubeThumbnailView.OnInitializedListener,
            YouTubeThumbnailLoader.OnThumbnailLoadedListener {

        @Override
        public void onInitializationSuccess(
        		YouTubeThumbnailView view, 
        		YouTubeThumbnailLoader loader) {
        	
            // The loader is mapped before loading so recycled rows that call getView afterwards
            // switch videos through it.
            loader.setOnThumbnailLoadedListener(this);
            thumbnailViewToLoaderMap.put(view, loader);
            // Whatever id getView last tagged is the one loaded, covering rows rebound while
            // initialization was pending.
            String videoId = (String)view.getTag();
            loader.setVideo(videoId);           
        }

        @Override
        public void onInitializationFailure(
        		YouTubeThumbnailView view,
                YouTubeInitializationResult result) {
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
        }
        
        @Override
        public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
        }
    }
	
	/**
	 * Takes a Video and a Rating in that order and returns null on success or a localized error
	 * message.
	 */
	private class RateAsyncTask extends AsyncTask<Object, Void, String> {
	    
		@Override
	    protected String doInBackground(Object... params) {	
			
			String result;
			
			Video video = (Video)params[0];
			Rating rating = (Rating)params[1];
			
			ConnectivityManager connMgr = (ConnectivityManager)videoListActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	        
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        
			// The service is called only with an active, connected network; otherwise the
			// no-connection message is returned.
			if(networkInfo != null && networkInfo.isConnected()) {
	        	Services services = new Services();
	        		
				// The local rating changes only when the service reports success, so a failed
				// request leaves the old rating shown.
				if(services.rate(video.getVideoId(), rating, videoListActivity.getToken())) {
					video.setRating(rating);		
					video.setRatingInProgress(false);
					result = null;
				} else {
					video.setRatingInProgress(false);
					result = videoListActivity.getString(R.string.message_rate_error);
				}	        			        	
	        } else {
	        	// Every branch clears the in-progress flag, so the loading view is never left
	        	// showing after the task ends.
	        	video.setRatingInProgress(false);
	        	result = videoListActivity.getString(R.string.message_no_internet_connection);
	        }
			
	        return result;
	    }

	    @Override
	    protected void onPostExecute(String errorMessage) {	    	
	    	
	    	// Runs on the main thread, redrawing rows so the new rating and restored buttons
	    	// appear before any error message is shown.
	    	notifyDataSetChanged();
	    	
	    	if(errorMessage != null) {
	    		videoListActivity.show(errorMessage, Toast.LENGTH_LONG);
	    	}
	    }
	}
}
