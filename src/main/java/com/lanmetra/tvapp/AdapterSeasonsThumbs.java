/*
 * Feeds a list or grid with one cell per season map in mItems, each cell showing a season
 * thumbnail and a "Season N" label. getView reuses the cell the list passes back when there is
 * one, or inflates R.layout.season_list. It then builds the thumbnail URL from the row's
 * serie_code and serie_season and hands it, with the ImageView, to the shared imageLoader.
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

public class AdapterSeasonsThumbs  extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String>> mItems;

    /**
     * Created once in the constructor and shared by every cell this adapter binds.
     */
    public ImageLoader imageLoader;

    public AdapterSeasonsThumbs(Context context, ArrayList<HashMap<String, String>> menuItems) {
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
            v = inflater.inflate(R.layout.season_list, null);
        }


        ImageView icon = (ImageView) v.findViewById(R.id.icon_image);
        TextView txt_title = (TextView) v.findViewById(R.id.txt_title);

        // For serie_code "abc" and serie_season "2" this gives kimageEntryPoint +
        // "series/thumbs/abc/S2/thumb.png"; a missing key is concatenated as the text "null".
        String imgurl = HomeActivity.kimageEntryPoint + "series/thumbs/" + mItems.get(position).get("serie_code") + "/S" + mItems.get(position).get("serie_season") + "/thumb.png";
        imageLoader.DisplayImage(imgurl, icon);
        txt_title.setText("Season "+mItems.get(position).get("serie_season"));
        return v;
    }
}
