/*
 * Binds catalogue rows of mixed type into the larger gen_list_big views. getView picks a JPEG
 * thumbnail path and overlay state from content_type, passes the URL to this adapter's
 * ImageLoader, and shows a title cut to 12 characters. There is no ribbon or tag badge; TV rows
 * instead get a black band behind the title. That band is cleared at the start of every call so a
 * recycled view does not keep it.
 */
package com.lanmetra.tvapp;

import android.content.Context;
import android.graphics.Color;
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

public class AdapterGenericThumbsBig extends BaseAdapter {
	// Declare variables
	private Context mContext;
	private ArrayList<HashMap<String, String>> mItems;
	public ImageLoader imageLoader;


	public AdapterGenericThumbsBig(Context context,ArrayList<HashMap<String, String>> movieItems) {
		mContext = context;
		this.mItems = movieItems;
		
		// Created once in the constructor, so every getView call shares one loader instead of
		// building one per row.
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
			itemView = inflater.inflate(R.layout.gen_list_big, null);
		}

		ImageView aImageView = (ImageView) itemView.findViewById(R.id.icon_image);
		ImageView imgGradient = (ImageView) itemView.findViewById(R.id.imgGradient);
		TextView txt_title  = (TextView) itemView.findViewById(R.id.txt_title);
		TextView txtWatchedString  = (TextView) itemView.findViewById(R.id.txtWatchedString);
		SeekBar barProgress = (SeekBar) itemView.findViewById(R.id.barProgress);



		String imgurl =""; 
		// only a TV item's title has the black band; a recycled row drops it
		txt_title.setBackgroundColor(Color.TRANSPARENT);
		

		if (mItems.get(position).get("content_type").equals("tv")){	// TV
			imgurl = HomeActivity.kimageEntryPoint +  "tv/png_poster/" +  mItems.get(position).get("content_code")+".png";
			barProgress.setVisibility(View.GONE);
			txtWatchedString.setVisibility(View.GONE);
			
			// This overrides the TRANSPARENT reset above, so that reset must stay ahead of the
			// type branches.
			txt_title.setBackgroundColor(Color.parseColor("#000000"));

			imgGradient.setVisibility(View.GONE);

		}
		
		if (mItems.get(position).get("content_type").equals("movie")){	// MOVIE
			imgGradient.setVisibility(View.VISIBLE);
			// The big layout asks for .jpg thumbnails from the same vod/thumbs folder.
			imgurl = HomeActivity.kimageEntryPoint +  "vod/thumbs/" +  mItems.get(position).get("content_code")+".jpg";
            

            // handle progress bar thing
            // check runtime
			if (mItems.get(position).get("content_runtime").equals("NA") || mItems.get(position).get("content_lastpos").equals("0")){
				// Progress is hidden for an "NA" runtime or a zero position. Otherwise both fields
				// must parse as ints, or parseInt throws.
				barProgress.setVisibility(View.GONE);
				txtWatchedString.setVisibility(View.GONE);
			}else{
				barProgress.setVisibility(View.VISIBLE);
				int movie_runtime   = Integer.parseInt(mItems.get(position).get("content_runtime"));
				// Minutes are converted to milliseconds: 120 minutes gives 7,200,000. With a
				// lastpos of 3,600,000, the text reads 01:00:00 left.
				int movie_runtime_ms  = movie_runtime * 60 * 1000;
				int lastpos = Integer.parseInt(mItems.get(position).get("content_lastpos"));
				barProgress.setMax(movie_runtime_ms);
				barProgress.setProgress(lastpos);
				Log.e("progress", String.valueOf(lastpos) + "/" + String.valueOf(movie_runtime_ms));
		
				// write the remaining time on the tv screen
				txtWatchedString.setVisibility(View.VISIBLE);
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
			
			

        }
		

		if (mItems.get(position).get("content_type").equals("serie")){	// SERIE
			imgGradient.setVisibility(View.VISIBLE);
			// Series thumbnails are per-code folders that hold thumb.jpg.
			imgurl = HomeActivity.kimageEntryPoint +  "series/thumbs/" +  mItems.get(position).get("content_code")+"/thumb.jpg";
			barProgress.setVisibility(View.GONE);
			txtWatchedString.setVisibility(View.GONE);
			
		}
		
		
		
		// Runs after the type branches so that imgurl holds the path chosen above.
		imageLoader.DisplayImage(imgurl, aImageView);
	
		
		
		// Display Title
		String strtitle="";
		// Names under 12 characters pass unchanged. Longer names keep their first 12 characters
		// plus "...", so a name of exactly 12 characters also gains the ellipsis, and a
		// 20-character name shows as 15 characters.
		if (mItems.get(position).get("content_name_en").length()<12){
			strtitle = mItems.get(position).get("content_name_en");
		}else{
			strtitle = mItems.get(position).get("content_name_en").substring(0,12)+"...";
		}	
		
		txt_title.setText(strtitle);
	
		return itemView;
	}
	
}
