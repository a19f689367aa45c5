/*
 * Backs the settings pickers' ListView: each entry is a map whose public_name is shown in a
 * grid_item row, with convertView reused when given. SettingsTvRes and its subclasses build the
 * maps.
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

/**
 * List adapter for the settings pickers: one row per entry, showing its public_name.
 */
public class SettingsPickerAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String>> mItems;

    public SettingsPickerAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        mContext = context;
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, since entries have no other key.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root layout parameters declared in grid_item are
            // not applied.
            v = inflater.inflate(R.layout.grid_item, null);
        }
        TextView item1 = (TextView) v.findViewById(R.id.item1);
        // A map without public_name shows an empty row.
        item1.setText(mItems.get(position).get("public_name"));
        return v;
    }
}
