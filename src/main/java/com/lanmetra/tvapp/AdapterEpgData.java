/*
 * Renders each programme map as a single line of text in the programme guide. A "start_time_human"
 * value of "na" marks a channel with no guide data, and every other entry is shown as its start
 * time followed by its title.
 */
package com.lanmetra.tvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterEpgData extends BaseAdapter
{
	
	private Context mContext;
    /**
     * Kept by reference, so the caller's later changes show once the adapter is notified.
     */
    private ArrayList<HashMap<String, String>> mItems;
    public ImageLoader imageLoader; 
	
	public AdapterEpgData(Context c,  ArrayList<HashMap<String, String>> items ) {
        mContext = c;
        mItems = items;
        imageLoader=new ImageLoader(mContext);
    }
	
	public int getCount() {
        return mItems.size();
    }

    /**
     * Always null here, and the item id is always 0, so any listener must index its own list.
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
            grid = inflater.inflate(R.layout.epg_data, null);
        } else { 
            grid = convertView;
            
        }
        TextView txtData = (TextView)grid.findViewById(R.id.txtData);
        String txtEpg="";
        // Every map must contain "start_time_human", because equals is called on it directly. The
        // literal "na" produces the no-data message.
        if(mItems.get(position).get("start_time_human").equals("na")){
            txtEpg="No EPG Data Found";
        }else{
            // For example, start "20:00" and title "News" give "20:00: News". A missing title key
            // would give "20:00: null".
            txtEpg=mItems.get(position).get("start_time_human")+": "+mItems.get(position).get("title_name_tha");
        }

        txtData.setText(txtEpg);

        return grid;
    }

}
