/*
 * Binds cells the same way as the small series adapter, but uses the serie_list_big layout, a .jpg
 * thumbnail and an ImageLoader made in the constructor instead of Picasso. Each getView either
 * reuses convertView or inflates a new cell, then sets the image URL and the serie_name title on
 * it.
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

public class AdapterSerieThumbsBig extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String>> mItems;

    /**
     * Created once per adapter; every cell's thumbnail goes through this one loader.
     */
    public ImageLoader imageLoader;

    public AdapterSerieThumbsBig(Context context, ArrayList<HashMap<String, String>> menuItems) {
        mContext = context;
        mItems = menuItems;
        imageLoader = new ImageLoader(mContext);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View v = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.serie_list_big, null);
        }


        ImageView icon = (ImageView) v.findViewById(R.id.icon_image);
        TextView txt_title = (TextView) v.findViewById(R.id.txt_title);

        // For serie_code "abc" the URL ends in "series/thumbs/abc/thumb.jpg", not the .png name
        // that the other series adapter requests.
        String imgurl = HomeActivity.kimageEntryPoint + "series/thumbs/" + mItems.get(position).get("serie_code") + "/thumb.jpg";
        imageLoader.DisplayImage(imgurl, icon);
        txt_title.setText(mItems.get(position).get("serie_name"));
        return v;
    }
}
