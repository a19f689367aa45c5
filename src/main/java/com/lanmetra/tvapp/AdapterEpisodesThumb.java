/*
 * Builds one row per episode: number, title, a thumbnail whose path comes from the series code,
 * season and episode number, and, for partly watched episodes, a progress bar and a remaining-time
 * label. Duration arrives in minutes and the last position in milliseconds, so the duration is
 * converted to milliseconds before both values share the bar's scale.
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

public class AdapterEpisodesThumb extends BaseAdapter
{
	
	private Context mContext;
    private ArrayList<HashMap<String, String>> mItems;
    /**
     * Created from the adapter's context in the constructor and shared by every row's thumbnail.
     */
    public ImageLoader imageLoader; 
	
	public AdapterEpisodesThumb(Context c,  ArrayList<HashMap<String, String>> items ) {
        mContext = c;
        mItems = items;
        imageLoader=new ImageLoader(mContext);
    }
	
	public int getCount() {
        return mItems.size();
    }

    /**
     * Returns null for every position, with item id 0, so listeners must use their own list.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
	
// create a view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        // if it's not recycled, inflate a new layout
    	View grid;
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            grid = inflater.inflate(R.layout.ep_list, null);
        } else { 
            grid = convertView;
            
        }    
        ImageView icon_image = (ImageView)grid.findViewById(R.id.icon_image);
        
        TextView txtEpNumber = (TextView)grid.findViewById(R.id.txtEpNumber);
        TextView txtEpTitle = (TextView)grid.findViewById(R.id.txtEpTitle);
        TextView txtWatchedString = (TextView)grid.findViewById(R.id.txtWatchedString);
        SeekBar barProgress = (SeekBar)grid.findViewById(R.id.barProgress);
        txtEpNumber.setText(mItems.get(position).get("ep_number"));
        txtEpTitle.setText(mItems.get(position).get("ep_title"));
        // For example, serie_code "abc", selected_season "1" and ep_number "3" give the image
        // entry point followed by "series/thumbs/abc/S1/ep3.png".
        String imgurl = HomeActivity.kimageEntryPoint+"series/thumbs/"+(mItems.get(position).get("serie_code"))+"/S"+mItems.get(position).get("selected_season")+"/ep"+mItems.get(position).get("ep_number")+".png";

        imageLoader.DisplayImage( imgurl,icon_image);


        // A duration of "NA" or a last position of "0" hides both progress views. Both branches
        // set visibility explicitly so a recycled row does not keep the previous episode's bar.
        // Both keys must be present, since equals is called on them directly.
        if(mItems.get(position).get("ep_duration").equals("NA") || mItems.get(position).get("episode_lastposition").equals("0")){
            barProgress.setVisibility(View.GONE);
            txtWatchedString.setVisibility(View.GONE);
        }else{
            barProgress.setVisibility(View.VISIBLE);
            txtWatchedString.setVisibility(View.VISIBLE);

            // Past the check above, both values must parse as integers or parseInt throws.
            int movie_runtime = Integer.parseInt(mItems.get(position).get("ep_duration"));
            // Minutes become milliseconds in int arithmetic, so 45 gives 2,700,000. Durations
            // above about 35,791 minutes would overflow.
            int movie_runtime_ms = movie_runtime*60*1000;
            int lastpos = Integer.parseInt(mItems.get(position).get("episode_lastposition"));

            // The max is set before the progress so the new position is not clamped against the
            // bar's previous max.
            barProgress.setMax(movie_runtime_ms);
            barProgress.setProgress(lastpos);
            Log.e("progress",String.valueOf(lastpos)+"/"+String.valueOf(movie_runtime_ms));
            // For example, 2,700,000 − 600,000 = 2,100,000 ms left.
            int remainingTimeMs = movie_runtime_ms-lastpos;
            // Subtracting whole hours from the minute count, and whole minutes from the second
            // count, keeps only the part within each unit. For example, 2,100,000 ms gives 0 h, 35
            // min and 0 s, shown as "00:35:00 left".
            String remainingTimeString = String.format("%02d:%02d:%02d left",
                    TimeUnit.MILLISECONDS.toHours(remainingTimeMs),
                    TimeUnit.MILLISECONDS.toMinutes(remainingTimeMs) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTimeMs)),
                    TimeUnit.MILLISECONDS.toSeconds(remainingTimeMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTimeMs))
            );
            txtWatchedString.setText(remainingTimeString);
        }

        return grid;
    }

}
