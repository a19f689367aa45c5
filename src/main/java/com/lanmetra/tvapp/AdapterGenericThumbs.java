/*
 * Binds catalogue rows of mixed type into gen_list_tvmode views, where each row is a map of string
 * fields. getView reuses a recycled row when one is given. It then picks a thumbnail path and
 * overlay state from the row's content_type (tv, movie or serie), chooses a tag badge from tag1,
 * starts an asynchronous Picasso load and sets the English title. Each type branch sets the
 * visibility of the ribbon, gradient, progress bar and remaining-time text itself, so a recycled
 * view does not keep the previous item's overlays.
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

public class AdapterGenericThumbs extends BaseAdapter {
	// Declare variables
	private Context mContext;
	/**
	 * Held by reference, and getCount reads its size live. Every map needs content_type,
	 * content_code, tag1 and content_name_en, because the get(...).equals and .contains calls
	 * throw on a missing key.
	 */
	private ArrayList<HashMap<String, String>> mItems;


	public AdapterGenericThumbs(Context context,ArrayList<HashMap<String, String>> movieItems) {
		mContext = context;
		mItems = movieItems;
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
		// Inflates only when no recycled view is passed in. Otherwise the old row is filled again,
		// which is why every overlay below is set explicitly rather than left at its layout
		// default.
		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.gen_list_tvmode, null);
		}

		ImageView aImageView = (ImageView) itemView.findViewById(R.id.icon_image);
		ImageView imgtag = (ImageView) itemView.findViewById(R.id.imgtag);
		ImageView imgRibbon = (ImageView) itemView.findViewById(R.id.imgRibbon);
		ImageView imgGradient = (ImageView) itemView.findViewById(R.id.imgGradient);
		TextView txt_title  = (TextView) itemView.findViewById(R.id.txt_title);
		TextView txtWatchedString  = (TextView) itemView.findViewById(R.id.txtWatchedString);
		SeekBar barProgress = (SeekBar) itemView.findViewById(R.id.barProgress);
		
		
		String imgurl =""; 
		// DISPLAY THE THUMBS
		
			if (mItems.get(position).get("content_type").equals("tv")){	// TV
				// TV posters come from tv/png_poster, and TV rows show no ribbon, progress or
				// gradient.
				imgurl = HomeActivity.kimageEntryPoint +  "tv/png_poster/" +  mItems.get(position).get("content_code")+".png";
				imgRibbon.setVisibility(View.INVISIBLE);
				barProgress.setVisibility(View.GONE);
				txtWatchedString.setVisibility(View.GONE);

				imgGradient.setVisibility(View.GONE);
			}
			
			// content_type is compared exactly, so only the lowercase values tv, movie and serie
			// select a branch.
			if (mItems.get(position).get("content_type").equals("movie")){	// MOVIE
				imgGradient.setVisibility(View.VISIBLE);
				imgurl = HomeActivity.kimageEntryPoint +  "vod/thumbs/" +  mItems.get(position).get("content_code")+".png";
				
				
				// CHECK IF MASTER OR RONG
				if (mItems.get(position).get("content_code").contains("-th")){
					// "-th" is tested before "-rong", so a content_code containing both gets the
					// master ribbon.
					imgRibbon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ribbon_master));
					imgRibbon.setVisibility(View.VISIBLE);
				}else{
					if (mItems.get(position).get("content_code").contains("-rong")){ // contains rong
						imgRibbon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ribbon_rong));
						imgRibbon.setVisibility(View.VISIBLE);						
					}else{
						// INVISIBLE rather than GONE keeps the ribbon's space in the layout, so
						// the thumbnail does not shift between rows.
						imgRibbon.setVisibility(View.INVISIBLE);				
					}
				}
				
				// check runtime
				if (mItems.get(position).get("content_runtime").equals("NA") || mItems.get(position).get("content_lastpos").equals("0")){
					// Progress is hidden when the runtime is "NA" or the position is "0". Any
					// other runtime and lastpos must parse as ints, or parseInt throws.
					barProgress.setVisibility(View.GONE);
					txtWatchedString.setVisibility(View.GONE);
				}else{
					barProgress.setVisibility(View.VISIBLE);
					int movie_runtime   = Integer.parseInt(mItems.get(position).get("content_runtime"));
					// content_runtime is in minutes and is converted to milliseconds so it shares
					// a unit with lastpos; for example, 95 minutes gives 5,700,000.
					int movie_runtime_ms  = movie_runtime * 60 * 1000;
					int lastpos = Integer.parseInt(mItems.get(position).get("content_lastpos"));
					barProgress.setMax(movie_runtime_ms);
					// lastpos is taken as milliseconds into the movie, so the bar fills by the
					// ratio lastpos / runtime.
					barProgress.setProgress(lastpos);
					Log.e("progress", String.valueOf(lastpos) + "/" + String.valueOf(movie_runtime_ms));
			
					// write the remaining time on the tv screen
					txtWatchedString.setVisibility(View.VISIBLE);
					// For example, 5,700,000 − 1,800,000 = 3,900,000 ms, which formats as 01:05:00
					// left. Minutes and seconds are the remainders left after whole hours and
					// whole minutes are removed.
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
				// Series thumbnails sit in one folder per content_code, always named thumb.png.
				imgurl = HomeActivity.kimageEntryPoint +  "series/thumbs/" +  mItems.get(position).get("content_code")+"/thumb.png";
				imgRibbon.setVisibility(View.INVISIBLE);
				barProgress.setVisibility(View.GONE);
				txtWatchedString.setVisibility(View.GONE);

				
			}
			
			

		// display tags 
		if (mItems.get(position).get("tag1").contains("NA")){
			// A tag1 containing "NA" anywhere hides the badge without checking any other tag.
			imgtag.setVisibility(View.GONE);
		}else{
			// hidden unless a known tag matches: a recycled row drops its old badge
			imgtag.setVisibility(View.GONE);
			// The checks run in order, and each match overwrites the previous drawable, so the
			// last match wins. "fhd" also contains "hd", so the fhd badge shows because its check
			// comes later. A tag1 holding both 4k and zone1 shows zone1.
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
			
		
		
		// display thumb
		Picasso.with(mContext).load(imgurl).placeholder(R.drawable.loading).into(aImageView);
	
		
		// Display Title
		String strtitle = mItems.get(position).get("content_name_en");
		// The Picasso call above returns at once and shows the loading drawable until the image
		// arrives. The title is set in full with no truncation.
		txt_title.setText(strtitle);
		
		
		return itemView;
	}
	
}
