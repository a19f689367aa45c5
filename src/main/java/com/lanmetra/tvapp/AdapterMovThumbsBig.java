/*
 * Binds movie rows into the larger mov_list_big views. There is no ribbon or tag badge, only a
 * JPEG thumbnail fetched through this adapter's ImageLoader, the full title, and a watch-progress
 * bar with remaining-time text. The progress views are set on every call, so a recycled row never
 * keeps another movie's bar.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AdapterMovThumbsBig extends BaseAdapter {
	// Declare variables
	private Context mContext;
	private ArrayList<HashMap<String, String>> mItems;
	public ImageLoader imageLoader;

	public AdapterMovThumbsBig(Context context,ArrayList<HashMap<String, String>> movieItems) {
		mContext = context;
		this.mItems = movieItems;
		// Created once per adapter and reused by every getView call.
		imageLoader = new ImageLoader(mContext);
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
		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.mov_list_big, null);
		}

		ImageView aImageView = (ImageView) itemView.findViewById(R.id.icon_image);
		TextView txt_title  = (TextView) itemView.findViewById(R.id.txt_title);
		TextView txtWatchedString  = (TextView) itemView.findViewById(R.id.txtWatchedString);
		SeekBar barProgress = (SeekBar) itemView.findViewById(R.id.barProgress);

		String imgurl;
		// DISPLAY THE THUMBS

		if (mItems.get(position).get("movie_youtubeid").equals("xxx")){	
			// A movie_youtubeid of exactly "xxx" selects the xxx/thumbs folder; any other value
			// selects vod/thumbs, both as .jpg.
			imgurl = HomeActivity.kimageEntryPoint +  "xxx/thumbs/" +  mItems.get(position).get("movie_code")+".jpg";
		}else{
			imgurl = HomeActivity.kimageEntryPoint +  "vod/thumbs/" +  mItems.get(position).get("movie_code")+".jpg";
		}
		
		
		
		imageLoader.DisplayImage(imgurl, aImageView);
	
		
		// Display Title
		String strtitle = mItems.get(position).get("movie_name_en");
		txt_title.setText(strtitle);
		
		
		// handle progress bar thing
		// check runtime
		if (mItems.get(position).get("movie_runtime").equals("NA") || mItems.get(position).get("lastpos").equals("0")){
			// Progress is hidden for an "NA" runtime or a zero lastpos. Otherwise both values must
			// parse as ints, or parseInt throws.
			barProgress.setVisibility(View.GONE);
			txtWatchedString.setVisibility(View.GONE);
		}else{
			barProgress.setVisibility(View.VISIBLE);
			txtWatchedString.setVisibility(View.VISIBLE);
			
			int movie_runtime   = Integer.parseInt(mItems.get(position).get("movie_runtime"));
			// For example, 45 minutes gives 2,700,000 ms. A lastpos of 2,000,000 leaves 700,000
			// ms, which shows as 00:11:40 left.
			int movie_runtime_ms  = movie_runtime * 60 * 1000;			
			int lastpos = Integer.parseInt(mItems.get(position).get("lastpos"));
			barProgress.setMax(movie_runtime_ms);
			barProgress.setProgress(lastpos);
			Log.e("progress", String.valueOf(lastpos) + "/" + String.valueOf(movie_runtime_ms));
	
			// write the remaining time on the tv screen
			int remainingTimeMs = movie_runtime_ms - lastpos;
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
