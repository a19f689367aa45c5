/*
 * Binds movie-only rows, whose keys carry a movie_ prefix, into mov_list_tvmode views. getView
 * chooses a thumbnail folder from movie_youtubeid, starts a Picasso load and sets the title. It
 * then sets a ribbon from the code suffix, a tag badge from tag1, and a watch-progress bar with
 * remaining-time text from movie_runtime and lastpos. Every overlay is either set or hidden on
 * each call, so recycled views show only the current row's state.
 */
package com.lanmetra.tvapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AdapterMovThumbs  extends BaseAdapter {
	// Declare variables
	private Context mContext;
	/**
	 * Every map needs movie_youtubeid, movie_code, movie_name_en, tag1, movie_runtime and lastpos,
	 * because a missing key makes the get(...).equals or .contains calls throw.
	 */
	private ArrayList<HashMap<String, String>> mItems;

	public AdapterMovThumbs(Context context,ArrayList<HashMap<String, String>> movieItems) {
		mContext = context;
		this.mItems = movieItems;
	}
	
	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		
		View itemView = convertView;
		// Inflates only when there is no recycled view to fill again.
		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.mov_list_tvmode, null);
		}

		ImageView aImageView = (ImageView) itemView.findViewById(R.id.icon_image);
		ImageView imgtag = (ImageView) itemView.findViewById(R.id.imgtag);
		ImageView imgRibbon = (ImageView) itemView.findViewById(R.id.imgRibbon);
		TextView txt_title  = (TextView) itemView.findViewById(R.id.txt_title);
		TextView txtWatchedString  = (TextView) itemView.findViewById(R.id.txtWatchedString);
		SeekBar barProgress = (SeekBar) itemView.findViewById(R.id.barProgress);
		
		String imgurl;
		
		
		// DISPLAY THE THUMBS
		
			
		if (mItems.get(position).get("movie_youtubeid").equals("xxx")){	
			// A movie_youtubeid of exactly "xxx" routes the thumbnail to xxx/thumbs; any other
			// value uses vod/thumbs.
			imgurl = HomeActivity.kimageEntryPoint +  "xxx/thumbs/" +  mItems.get(position).get("movie_code")+".png";
		}else{
			imgurl = HomeActivity.kimageEntryPoint +  "vod/thumbs/" +  mItems.get(position).get("movie_code")+".png";
		}


		// Picasso loads asynchronously and shows the loading drawable until the image arrives, so
		// this call returns immediately.
		Picasso.with(mContext).load(imgurl).placeholder(R.drawable.loading).into(aImageView);	
	
		// Display Title
		String strtitle = mItems.get(position).get("movie_name_en");
		txt_title.setText(strtitle);
		
		// CHECK IF MASTER OR RONG
		if (mItems.get(position).get("movie_code").contains("-th")){
			// "-th" wins over "-rong" when both appear in the code, because it is checked first.
			imgRibbon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ribbon_master));
			imgRibbon.setVisibility(View.VISIBLE);
		}else{
			if (mItems.get(position).get("movie_code").contains("-rong")){ // contains rong
				imgRibbon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ribbon_rong));
				imgRibbon.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the ribbon's layout space so that neighbouring views do not
				// shift.
				imgRibbon.setVisibility(View.INVISIBLE);				
			}
		}
	
			
		// SHOW RESOLUTION  
		if (mItems.get(position).get("tag1").contains("NA")){
			// A tag1 containing "NA" hides the badge without looking at the other tags.
			imgtag.setVisibility(View.GONE);
		}else{
			// hidden unless a known tag matches: a recycled row drops its old badge
			imgtag.setVisibility(View.GONE);
			// Later matches overwrite earlier ones. A tag1 of "fhd" also matches "hd", but the fhd
			// badge ends up shown because its check runs after the hd check.
			if (mItems.get(position).get("tag1").contains("zoom")){
				imgtag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.zoom));
				imgtag.setVisibility(View.VISIBLE);
			}
			if (mItems.get(position).get("tag1").contains("hd")){
				imgtag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hd));
				imgtag.setVisibility(View.VISIBLE);
			}
			if (mItems.get(position).get("tag1").contains("fhd")){
				imgtag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.fhd));
				imgtag.setVisibility(View.VISIBLE);
			}
			
			if (mItems.get(position).get("tag1").contains("3d")){
				imgtag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tag3d));
				imgtag.setVisibility(View.VISIBLE);
			}
			if (mItems.get(position).get("tag1").contains("4k")){
				imgtag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tag4k));
				imgtag.setVisibility(View.VISIBLE);
			}
			if (mItems.get(position).get("tag1").contains("zone1")){
				imgtag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.zone1));
				imgtag.setVisibility(View.VISIBLE);
			}

		}	
		
		
		
		// handle progress bar thing
		// check runtime
		if (mItems.get(position).get("movie_runtime").equals("NA") || mItems.get(position).get("lastpos").equals("0")){
			// Progress is hidden when movie_runtime is "NA" or lastpos is "0". Other values must
			// be integer strings, or parseInt throws.
			barProgress.setVisibility(View.GONE);
			txtWatchedString.setVisibility(View.GONE);
		}else{
			barProgress.setVisibility(View.VISIBLE);
			txtWatchedString.setVisibility(View.VISIBLE);
			
			int movie_runtime   = Integer.parseInt(mItems.get(position).get("movie_runtime"));
			// Runtime is in minutes; multiplying by 60 and 1000 gives milliseconds (90 minutes
			// gives 5,400,000), matching lastpos so that setMax and setProgress share a unit.
			int movie_runtime_ms  = movie_runtime * 60 * 1000;			
			int lastpos = Integer.parseInt(mItems.get(position).get("lastpos"));
			barProgress.setMax(movie_runtime_ms);
			barProgress.setProgress(lastpos);
			Log.e("progress", String.valueOf(lastpos) + "/" + String.valueOf(movie_runtime_ms));
	
			// write the remaining time on the tv screen
			int remainingTimeMs = movie_runtime_ms - lastpos;
			// For example, 5,400,000 − 600,000 = 4,800,000 ms, which formats as 01:20:00 left.
			// Each field is the remainder after the larger units are removed.
			String remainingTimeString = String.format("%02d:%02d:%02d left",
					TimeUnit.MILLISECONDS.toHours(remainingTimeMs),
					TimeUnit.MILLISECONDS.toMinutes(remainingTimeMs) - 
					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTimeMs)),
					TimeUnit.MILLISECONDS.toSeconds(remainingTimeMs) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTimeMs))
					);
		
			txtWatchedString.setText(remainingTimeString);
			
		}
		

		
		return itemView;
	}
	
}
