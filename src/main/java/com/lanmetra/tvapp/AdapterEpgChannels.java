/*
 * Supplies one cell per channel for the programme guide, showing the zap number text and a square
 * channel image drawn by the app's ImageLoader. Each map needs "zap_number_string" and
 * "channel_code". A single ImageLoader is built in the constructor and shared by all cells.
 */
package com.lanmetra.tvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterEpgChannels extends BaseAdapter
{

    private Context mContext;
    private ArrayList<HashMap<String, String>> mItems;
    /**
     * Created once from the adapter's context and reused for every cell this adapter draws.
     */
    public ImageLoader imageLoader;

    public AdapterEpgChannels(Context c,  ArrayList<HashMap<String, String>> items ) {
        mContext = c;
        mItems = items;
        imageLoader = new ImageLoader(mContext);
    }

    public int getCount() {
        return mItems.size();
    }

    /**
     * Every position returns null here and 0 from getItemId, so callers read data from their own
     * list.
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
        // Rows are recycled; both fields are rewritten below, so a reused view never keeps the
        // previous channel's values.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            grid = inflater.inflate(R.layout.epg_channel, null);
        }else{
            grid = convertView;

        }
        ImageView thumbs = (ImageView)grid.findViewById(R.id.imgThumb);
        TextView txt_title = (TextView) grid.findViewById(R.id.txtZap);
        txt_title.setText(mItems.get(position).get("zap_number_string"));
        // For example, channel_code "abc" gives the image entry point followed by
        // "tv/app_square/abc.png".
        String imgurl = HomeActivity.kimageEntryPoint +"tv/app_square/"+mItems.get(position).get("channel_code")+".png";
        imageLoader.DisplayImage( imgurl,thumbs);
        return grid;
    }



}
