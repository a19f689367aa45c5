/*
 * Shows the icons of a match's two channels and starts playback of the one the user taps. Each tap
 * handler stores the channel code in HomeActivity's static userLastChannel. It then either opens
 * the in-app player activity or, when HomeActivity.extplayer is set, fetches a stream URL in the
 * background and hands it to an external player app. The fetch reads an XML reply and keeps the
 * clear_url of the last channel element. On success it passes that URL to mxPlayer, which picks an
 * installed player package or sends the user to the store.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SportChannelsActivity extends Activity {
    /**
     * Bound in onCreate: imageButton shows the match_channel1 icon and imageButton2 the
     * match_channel2 icon.
     */
    ImageButton imageButton, imageButton2;
    /**
     * One loader per button, each created with this activity as its context.
     */
    public ImageLoader imageLoader,imageLoader2;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply the configured font to
        // views inflated in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default font is configured before setContentView, so the views inflated from the
        // layout pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        setContentView(R.layout.activity_sport_channels);

        imageButton = (ImageButton) findViewById(R.id.imageButton);
        imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
        imageLoader = new ImageLoader(this);
        // For a channel code "abc" the icon URL is kimageEntryPoint + "tv/channels_icons/abc.png";
        // a missing extra is concatenated as "null".
        String imgurl = HomeActivity.kimageEntryPoint + "tv/channels_icons/" + getIntent().getStringExtra("match_channel1") + ".png";
        imageLoader.DisplayImage(imgurl, imageButton);
        imageLoader2 = new ImageLoader(this);
        String imgurl2 = HomeActivity.kimageEntryPoint + "tv/channels_icons/" + getIntent().getStringExtra("match_channel2") + ".png";
        imageLoader2.DisplayImage(imgurl2, imageButton2);
    }

    public void click1(View view){
        // The code goes into HomeActivity's static field, so other screens can read the last
        // channel chosen.
        HomeActivity.userLastChannel=getIntent().getStringExtra("match_channel1");
        // With an external player the stream URL is fetched and this screen stays open. Otherwise
        // the in-app player receives the code as LASTCHANNEL, and this screen finishes so Back
        // does not return to it.
        if(HomeActivity.extplayer){
            playChannelMx(HomeActivity.userLastChannel,false);
        }
        else{
            Intent intent = new Intent(getApplicationContext(), TvPlayerActivityNative.class);
            intent.putExtra("LASTCHANNEL", HomeActivity.userLastChannel);
            startActivity(intent);
            finish();
        }
    }

    public void click2(View view){
        // Same flow as click1, for the second channel extra.
        HomeActivity.userLastChannel=getIntent().getStringExtra("match_channel2");
        if(HomeActivity.extplayer){
            playChannelMx(HomeActivity.userLastChannel,false);
        }
        else{
            Intent intent = new Intent(getApplicationContext(), TvPlayerActivityNative.class);
            intent.putExtra("LASTCHANNEL", HomeActivity.userLastChannel);
            startActivity(intent);
            finish();
        }
    }

    private void playChannelMx(final String channel_code,final Boolean rerun) {
        // The one-element array lets the anonymous task write a result that onPostExecute reads;
        // it starts empty, and an empty value counts as failure.
        final String[] currChannelUrl = {""};
        HomeActivity.userLastChannel=channel_code;

        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XMLParser parser = new XMLParser();
                String xml="" ;
                // With rerun true no request is sent, xml stays empty and no URL is found; both
                // callers here pass false.
                if (!rerun)
                {
                    // use_rtmp only adds rtmp=1 to an otherwise identical query.
                    if (HomeActivity.use_rtmp){
                        xml = parser.getXmlFromUrl(HomeActivity.apiEntryPoint+"tv/ch/play/?q=auto&rtmp=1&c="+channel_code+"&user_loggedsession="+HomeActivity.userSession); // getting XML from URL
                    }
                    else {
                        xml = parser.getXmlFromUrl(HomeActivity.apiEntryPoint+"tv/ch/play/?q=auto&c="+channel_code+"&user_loggedsession="+HomeActivity.userSession); // getting XML from URL
                    }
                }
                Log.e("XML",xml);
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml); // getting DOM element
                } catch (DOMException e1) {

                }
                // When parsing fails, doc stays null and the URL stays "": nothing is played.
                if(doc != null) {
                    NodeList nl = doc.getElementsByTagName("channel");
                    // looping through all channel nodes, keeping the last clear_url
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e1 = (Element) nl.item(i);
                        currChannelUrl[0] = parser.getValue(e1, "clear_url");
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Runs on the UI thread after doInBackground. An empty URL, from an unparseable
                // reply or one with no channel element, shows a toast instead of playing.
                if (currChannelUrl[0].isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Can't load stream", Toast.LENGTH_LONG).show();
                    return;
                }
                Log.e("url",currChannelUrl[0]);
                // The channel code doubles as the player title, and playback starts at position 0.
                mxPlayer(currChannelUrl[0],channel_code,0);
            }
        };

        // Codes containing "xxx-" are gated: while private_enabled is "no" the PIN screen opens
        // and nothing is fetched. In every other case the task runs on the thread pool executor.
        if(channel_code.contains("xxx-")){
            if(HomeActivity.private_enabled.equals("no")){
                Intent i = new Intent(this,PinActivity.class);
                i.putExtra("from","tv");
                startActivity(i);
            }
            else {
                aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            }
        }
        else{
            aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

        }
    }

    public void mxPlayer(String mxfile, String mxtitle, int mxposition) {
        // Either player package qualifies, and when both are installed the pro one is targeted.
        // For example, with only the ad package present the inner check is true and the intent
        // targets the ad package.
        if (appInstalledOrNot("com.mxtech.videoplayer.pro") || appInstalledOrNot("com.mxtech.videoplayer.ad")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri videoUri = Uri.parse(mxfile);
            intent.setDataAndType(videoUri, "*/mkv");
            if (!appInstalledOrNot("com.mxtech.videoplayer.pro")) {
                intent.setPackage("com.mxtech.videoplayer.ad");
                intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
            } else {
                intent.setPackage("com.mxtech.videoplayer.pro");
                intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
            }
            // These extras carry the title and start position and ask the player to return a
            // result, which comes back under request code 0.
            intent.putExtra("secure_uri", true);
            intent.putExtra("decode_mode", 2);
            intent.putExtra("title", mxtitle);
            intent.putExtra("position", mxposition);
            intent.putExtra("return_result", true);
            startActivityForResult(intent, 0);
        } else {
            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
            // With neither package installed, the user is sent to the store page of the ad
            // package.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
            startActivity(i);
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case maps to false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
