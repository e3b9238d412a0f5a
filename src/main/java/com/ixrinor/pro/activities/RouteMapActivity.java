/*
 * Shows on a map where media was captured: either one photo's location or the geopoint route of
 * one video from a list, with two buttons that step through the list. Content type, source, list,
 * photo and current index come from the launching intent on first creation and from saved state
 * afterwards. Routes of local VideoSD entries are read from the geopoint DAO by guid and drawn at
 * once. Other videos are fetched through a RoboSpice request whose listener draws only for the
 * entry still current. The SpiceManager is started in onStart and told to stop in onStop.
 */
package com.ixrinor.pro.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.BaseVideo;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.data.Video;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.data.apiresponses.VideoGeopointsResponse;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.fragments.RouteFragment;
import com.ixrinor.pro.list.VideoListItem;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.sql.SQLException;
import java.util.ArrayList;

public class RouteMapActivity extends FragmentActivity {
	/**
	 * Intent extra keys carry the class name as a prefix; the keys for saved state below are
	 * separate plain strings.
	 */
	public static final String PARAM_TYPE_CONTENT = RouteMapActivity.class.getName()+".type_content";
	public static final String PARAM_VIDEOS = RouteMapActivity.class.getName()+".videos";
	public static final String PARAM_PHOTO = RouteMapActivity.class.getName()+".photo";
	public static final String PARAM_SOURCE = RouteMapActivity.class.getName()+".source";
	public static final String PARAM_INDEX = RouteMapActivity.class.getName()+".index";
	
	private static final String SAVE_VIDEOS = "save_videos";
	private static final String SAVE_PHOTO = "save_photo";
	public static final String SAVE_TYPE_CONTENT = "save_type_content";
	private static final String SAVE_SOURCE = "save_source";
	private static final String SAVE_CURRENT_INDEX = "save_index";
	
	/**
	 * Values for typeContent; any value other than TYPE_PHOTO is handled as a video list.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_PHOTO = 1;
	
	private AQuery aq;
	private ArrayList<BaseVideo> videos;
	private Photo photo;
	private RouteFragment routeFragment;
	private int typeContent;
	private int source;
	 private SpiceManager spiceManager = new SpiceManager(UncachedSpiceService.class);
	 /**
	  * Index into videos of the route on display; the stepping buttons keep it within 0 to size
	  * minus 1.
	  */
	 private int currentIndex;
	 
	@Override
	protected void onStart() {
		spiceManager.start(this);
		super.onStart();
		Statistics.startActivity(this);
	}
	
	@Override
	protected void onStop() {
		spiceManager.shouldStop();
		super.onStop();
		Statistics.stopActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.route_layout);
		
		// On recreation all state, including the index the user stepped to, comes from saved
		// state; on first creation the intent extras must be present, since they are read without
		// a null check.
		if(savedInstanceState != null){
			typeContent = savedInstanceState.getInt(SAVE_TYPE_CONTENT);
			source = savedInstanceState.getInt(SAVE_SOURCE);
			videos = (ArrayList<BaseVideo>) savedInstanceState.getSerializable(SAVE_VIDEOS);
			photo = (Photo) savedInstanceState.getSerializable(SAVE_PHOTO);
			 currentIndex = savedInstanceState.getInt(SAVE_CURRENT_INDEX);
		}else{
			Bundle extras = getIntent().getExtras();
			typeContent = extras.getInt(PARAM_TYPE_CONTENT);
			source = extras.getInt(PARAM_SOURCE);
			videos = (ArrayList<BaseVideo>) extras.getSerializable(PARAM_VIDEOS);
			photo =  (Photo) extras.getSerializable(PARAM_PHOTO);
			currentIndex = extras.getInt(PARAM_INDEX);
		}
		aq = new AQuery(this);
			aq.id(R.id.map_back).clicked(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
			final View nextView = aq.id(R.id.map_next).getView();
			final View prevView= aq.id(R.id.map_prev).getView();
			// A photo has no list to step through, so both buttons are hidden.
			if(typeContent == TYPE_PHOTO){
				nextView.setVisibility(View.GONE);
				prevView.setVisibility(View.GONE);
			}else{
				// map_next steps toward index 0 and map_prev toward the end; for example, with
				// three videos at index 1, next gives 0 and disables next, then prev twice gives 2
				// and disables prev.
				nextView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The map is cleared before the index moves, so the old route is not left
						// under the new one.
						routeFragment.clearMap();
						currentIndex--;
						if(currentIndex <= 0){
							currentIndex = 0;
							nextView.setClickable(false);
							nextView.setEnabled(false);
						}
						prevView.setClickable(true);
						prevView.setEnabled(true);
						showPoints();
					}
				});
				
				prevView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						routeFragment.clearMap();
						currentIndex++;
						if(currentIndex >= videos.size() - 1){
							currentIndex = videos.size() - 1;
							prevView.setClickable(false);
							prevView.setEnabled(false);
						}
						nextView.setClickable(true);
						nextView.setEnabled(true);
						showPoints();
					}
				});
				
				// Initial button states follow the starting index; a list of one or fewer entries
				// disables both buttons.
				if(currentIndex == 0){ 
					nextView.setClickable(false);
					nextView.setEnabled(false);
				}
				
				if(currentIndex == videos.size() - 1){
					prevView.setClickable(false);
					prevView.setEnabled(false);
				}
				
				if(videos.size() <= 1){
					nextView.setClickable(false);
					nextView.setEnabled(false);
					prevView.setClickable(false);
					prevView.setEnabled(false);
				}
				
			}
			
			// The fragment is looked up after the listeners are attached but before the first
			// draw; the listeners read the field only when clicked.
			routeFragment = (RouteFragment)getSupportFragmentManager().findFragmentById(R.id.map_fragment);
			if(typeContent == TYPE_PHOTO)
				showPoint();
			else
				showPoints();
			
	}
	
	private void showPoints(){
		
		// Local routes are queried on this thread from the database; a SQLException is logged and
		// the route is drawn with an empty point list.
		BaseVideo video = videos.get(currentIndex);
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		if(video instanceof VideoSD){
			try {
				points.addAll(DBHelperFactory.GetHelper(this).getGeoPointDAO().query(video.getGuid()));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			routeFragment.drawLines(video, points, false);
		}else{
			LoadGeosRequest request = new LoadGeosRequest(this, video);
			spiceManager.execute(request, new GeoPointRequestListener(video));
		}
	}
	
		private void showPoint(){
			// Latitude and longitude go through Double.valueOf, so a non-numeric value throws
			// NumberFormatException.
			LatLng point = new LatLng(Double.valueOf(photo.getLatitude()), Double.valueOf(photo.getLongitude()));
			routeFragment.drawPhotoLocation(photo, point);
		}
		
	
	
	 @Override
	    protected void onSaveInstanceState(Bundle outState) {
		 outState.putSerializable(SAVE_VIDEOS, videos);
		 outState.putSerializable(SAVE_PHOTO, photo);
		 outState.putInt(SAVE_TYPE_CONTENT, typeContent);
		 outState.putInt(SAVE_SOURCE, source);
		 outState.putInt(SAVE_CURRENT_INDEX, currentIndex);
	        super.onSaveInstanceState(outState);
	    }
	
	public void onCurrentVideoClicked(){
		// The player gets a one-item list: a VideoSD fills the first constructor slot, and any
		// other entry is cast to Video for the second.
		BaseVideo video = videos.get(currentIndex);
		VideoListItem item = null;
		if(video instanceof VideoSD)
			item = new VideoListItem((VideoSD)video, null);
		else
			item = new VideoListItem(null, (Video)video);
			
		ArrayList<VideoListItem> items = new ArrayList<VideoListItem>();
		items.add(item);
		Utils.startVideoPlayerActivity(this, items, 0);
	}
	
	public void onCurrentPhotoClicked(){
		Utils.openPhoto(photo.getPhoto(), this);
	}
	
	private static class LoadGeosRequest extends
	SpiceRequest<VideoGeopointsResponse> {
		private Api mApi;
		private BaseVideo video;

		/**
		 * async is set to false so that getVideoGeopoints blocks and returns its response to
		 * loadDataFromNetwork, which RoboSpice runs off the main thread.
		 */
		public LoadGeosRequest(Context context, BaseVideo video) {
			super(VideoGeopointsResponse.class);
			mApi = new Api(new AQuery(context));
			mApi.async = false;
			this.video = video;
		}

		@Override
		public VideoGeopointsResponse loadDataFromNetwork() throws Exception {
			return mApi.getVideoGeopoints(video.getId(), null);
		}

	}
	
	final class GeoPointRequestListener implements
	RequestListener<VideoGeopointsResponse> {
		/**
		 * Captured when the request is made and compared by reference with the current entry when
		 * the response arrives.
		 */
		private final BaseVideo video;

		GeoPointRequestListener(BaseVideo video) {
			this.video = video;
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// A failure only shows a toast; the map stays cleared from the last step.
			Toast.makeText(getApplicationContext(),
					R.string.connection_error, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onRequestSuccess(VideoGeopointsResponse videoGeosResponse) {
			// Draws only if the requested video is still the one at currentIndex when the response arrives.
			if (video != videos.get(currentIndex))
				return;
			routeFragment.drawLines(video, videoGeosResponse.getPoints(), true);
			
		}
	}
}
