/*
 * Binds one cell per series map in mItems, showing the series thumbnail and its serie_name. Unlike
 * the seasons adapter it loads images through Picasso, which shows R.drawable.loading until the
 * download is placed in the ImageView. Cells are reused when the list passes back a convertView,
 * so every call sets both the image and the title afresh.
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

public class AdapterSerieThumbs extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String>> mItems;

    public AdapterSerieThumbs(Context context, ArrayList<HashMap<String, String>> menuItems) {
        mContext = context;
        mItems = menuItems;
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
            // With a null parent the inflater does not apply the root layout parameters from
            // serie_list.
            v = inflater.inflate(R.layout.serie_list, null);
        }

        ImageView icon = (ImageView) v.findViewById(R.id.icon_image);
        TextView txt_title = (TextView) v.findViewById(R.id.txt_title);

        // Only serie_code is used, so code "abc" gives kimageEntryPoint +
        // "series/thumbs/abc/thumb.png".
        String imgurl = HomeActivity.kimageEntryPoint + "series/thumbs/" + mItems.get(position).get("serie_code") + "/thumb.png";
        Picasso.with(mContext)
                .load(imgurl)
                .placeholder(R.drawable.loading)
                .into(icon);

        txt_title.setText(mItems.get(position).get("serie_name"));
        return v;
    }
}
