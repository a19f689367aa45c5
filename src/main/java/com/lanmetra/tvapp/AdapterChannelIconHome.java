/*
 * Supplies one tile per channel map, showing the channel name and an icon that Picasso loads with
 * a loading placeholder. Each map needs "channel_code" and "channel_name", and the code names the
 * icon file under the tv/png/ folder of HomeActivity's image entry point.
 */
package com.lanmetra.tvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterChannelIconHome extends BaseAdapter 	{

    private Context mContext;
    /**
     * Holds the caller's list by reference, so changes the caller makes appear after
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> mItems;

    public AdapterChannelIconHome(Context c,  ArrayList<HashMap<String, String>> items ) {
        mContext = c;
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    /**
     * getItem returns null and getItemId returns 0 for every position, so click handlers must look
     * items up in their own list by position.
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
            grid = inflater.inflate(R.layout.channels_list_home, null);
        }else{
            grid = convertView;

        }
        ImageView imageView = (ImageView)grid.findViewById(R.id.icon_image);
        TextView txt_title = (TextView) grid.findViewById(R.id.txt_title);
        // For example, channel_code "abc" gives the image entry point followed by
        // "tv/png/abc.png".
        String imgurl = HomeActivity.kimageEntryPoint+("tv/png/")+mItems.get(position).get("channel_code")+".png";
        txt_title.setText(mItems.get(position).get("channel_name"));
        // Picasso cancels an earlier pending load on a recycled ImageView, so a reused tile does
        // not end up with the previous channel's icon.
        Picasso.with(mContext).load(imgurl).placeholder(R.drawable.loading).into(imageView);
        return grid;
    }



}
