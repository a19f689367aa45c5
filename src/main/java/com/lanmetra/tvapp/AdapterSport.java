/*
 * Renders one card per match map in mItems: team emblems, a sport and league header, a live or
 * scheduled status line, the matchup text, an optional score, one or two channel icons and a
 * league icon. String fields drive each choice. A match_active of "active" shows "Live Now" with a
 * running chronometer, "na" in match_title or match_channel2 means that field is absent, and a
 * match_haslivescore of "1" shows the goals. Because cells are recycled, each of these choices
 * sets the text or visibility in both branches, so a reused card does not keep the previous
 * match's state.
 */
package com.lanmetra.tvapp;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AdapterSport extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String>> mItems;

    /**
     * imageLoader and imageLoader2 load the home and away emblems; imageLoader3 serves both
     * channel icons and the league icon.
     */
    public ImageLoader imageLoader;
    public ImageLoader imageLoader2;
    public ImageLoader imageLoader3;
    public ImageLoader imageLoader4;
    public AdapterSport(Context context, ArrayList<HashMap<String, String>> menuItems) {
        mContext = context;
        mItems = menuItems;
        imageLoader = new ImageLoader(mContext);
        imageLoader2 = new ImageLoader(mContext);
        imageLoader3 = new ImageLoader(mContext);
        imageLoader4 = new ImageLoader(mContext);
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
            v = inflater.inflate(R.layout.sport_list_sq, null);
        }


        ImageView imgval = (ImageView) v.findViewById(R.id.imageView17);
        ImageView imgval2 = (ImageView) v.findViewById(R.id.imageView18);
        ImageView imageView20 = (ImageView) v.findViewById(R.id.imageView20);
        ImageView imageView24 = (ImageView) v.findViewById(R.id.imageView24);
        ImageView imageView28 = (ImageView) v.findViewById(R.id.imageView28);
        TextView txt_title = (TextView) v.findViewById(R.id.textView26);
        TextView txt_date = (TextView) v.findViewById(R.id.textView27);
        TextView txt_vs = (TextView) v.findViewById(R.id.textView28);
        TextView txt_scores = (TextView) v.findViewById(R.id.textView24);
        TextView textView46 = (TextView) v.findViewById(R.id.textView46);
        // Shown only for live matches, where it counts up from the match start.
        Chronometer chronometer2 = (Chronometer) v.findViewById(R.id.chronometer2);


        // Emblems are keyed by team code, so match_home_code "abc" loads kimageEntryPoint +
        // "emblems/abc.png".
        String imgurl2 = HomeActivity.kimageEntryPoint + "emblems/" + mItems.get(position).get("match_home_code") + ".png";
        imageLoader.DisplayImage(imgurl2, imgval);
        String imgurl22 = HomeActivity.kimageEntryPoint + "emblems/" + mItems.get(position).get("match_away_code") + ".png";
        imageLoader2.DisplayImage(imgurl22, imgval2);

        txt_title.setText(mItems.get(position).get("match_sport") + ": " + mItems.get(position).get("match_league"));


        // Exact, case-sensitive comparison: only "active" counts as live, and every other value
        // takes the scheduled branch.
        if(mItems.get(position).get("match_active").equals("active")){

            txt_date.setText("Live Now");
            txt_date.setTextColor(Color.parseColor("#ffee00"));
            chronometer2.setVisibility(View.VISIBLE);
            Date date = null;
            // No time zone is set, so match_date is read in the device's default zone and must
            // have the form "yyyy-MM-dd HH:mm:ss".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                date = sdf.parse(mItems.get(position).get("match_date"));
                System.out.println(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Epoch milliseconds of the start time parsed above.
            long startTime2 = date.getTime();
            // convert the wall-clock start time into the elapsedRealtime base the chronometer uses
            long startTime = startTime2 - (System.currentTimeMillis() - SystemClock.elapsedRealtime());

            // For a match that started 10 minutes ago, the base lands 600000 ms before
            // elapsedRealtime(), so the chronometer first shows 10:00 and counts up from there.
            chronometer2.setBase(startTime);
            chronometer2.start();
        }else{
            // Not live: the raw match_date string is shown unchanged, in white.
            txt_date.setText(mItems.get(position).get("match_date"));
            txt_date.setTextColor(Color.parseColor("#ffffff"));
            chronometer2.setVisibility(View.INVISIBLE);
        }
        // "na" marks that there is no custom title, so the line is built from the team names
        // instead, as in "Home vs Away".
        if(mItems.get(position).get("match_title").equals("na")) {
            txt_vs.setText(mItems.get(position).get("match_home") + " vs " + mItems.get(position).get("match_away"));
        }else{
            txt_vs.setText( mItems.get(position).get("match_title"));
        }
        // Goals are shown only when match_haslivescore is exactly "1", joined as home-away, such
        // as "2-1"; otherwise the field is cleared.
        if(mItems.get(position).get("match_haslivescore").equals("1")) {
            txt_scores.setText(mItems.get(position).get("match_home_goals") + "-" + mItems.get(position).get("match_away_goals"));
        }else{
            txt_scores.setText( "");
        }

        String chnlimgurl = HomeActivity.kimageEntryPoint + "tv/channels_icons/" + mItems.get(position).get("match_channel1") + ".png";
        imageLoader3.DisplayImage(chnlimgurl, imageView20);

        // "na" in match_channel2 means a single channel. Its icon slot is set to GONE so the
        // layout closes the gap, and the label reads "1 Channel".
        if(mItems.get(position).get("match_channel2").equals("na")){
            imageView24.setVisibility(View.GONE);
            textView46.setText("1 Channel");
        }else{
            imageView24.setVisibility(View.VISIBLE);
            String chnlimgurl2 = HomeActivity.kimageEntryPoint + "tv/channels_icons/" + mItems.get(position).get("match_channel2") + ".png";
            imageLoader3.DisplayImage(chnlimgurl2, imageView24);
            textView46.setText("2 Channels");
        }

        // Spaces in the league name become underscores, so a league named "Top League" loads
        // "leagues/Top_League.png".
        String leagueimgurl = HomeActivity.kimageEntryPoint + "leagues/" + mItems.get(position).get("match_league").replace(" ","_") + ".png";
        imageLoader3.DisplayImage(leagueimgurl, imageView28);

        // For any sport other than exactly "Football", the emblems are hidden with INVISIBLE,
        // which keeps their space in the layout.
        if(!mItems.get(position).get("match_sport").equals("Football")){
            imgval.setVisibility(View.INVISIBLE);
            imgval2.setVisibility(View.INVISIBLE);
        }else{
            imgval.setVisibility(View.VISIBLE);
            imgval2.setVisibility(View.VISIBLE);
        }

        return v;

    }
}
