/*
 * Plays live TV for a channel code, starting from the LASTCHANNEL extra. playChannel stops
 * playback, writes HomeActivity.userLastChannel and fetches the stream url and guide on pool
 * threads; each reply is used only if its code is still the last channel. The stream goes to the
 * VideoView, which also starts OverlayService, or to an external player when HomeActivity.mxplayer
 * is set. The channel list, loaded once, feeds list clicks and the channel keys, guide clicks open
 * a rerun player, and xxx- channels detour through the PIN screen until onResume plays them.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Live TV: plays a channel's stream in a VideoView (or hands it to MX Player), lists the channels
 * to zap through and the chosen channel's programme guide, whose entries open a rerun player.
 */
public class TvPlayerActivityNative extends Activity {
    VideoView videoView;
    ProgressBar loader;
    ListView listChannels;
    ListView listEpg;
    /**
     * Channel waiting on the PIN screen; onResume plays it once the private flag has changed.
     */
    String pendingChannel;
    /**
     * Tracks live pause for the OK key; streamPlay resets it because each new stream starts
     * playing.
     */
    boolean is_paused = false;
    /**
     * Filled by loadChannels on a pool thread; until it arrives, zap finds no match and does
     * nothing.
     */
    final ArrayList<HashMap<String, String>> channelItems = new ArrayList<HashMap<String, String>>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tv_player_native);

        videoView = findViewById(R.id.videoView);
        loader = findViewById(R.id.loader);
        listChannels = findViewById(R.id.listChannels);
        listEpg = findViewById(R.id.listEpg);

        listChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match channelItems because the adapter was built from that same list.
                playChannel(channelItems.get(position).get("channel_code"));
            }
        });
        // The list loads in parallel with the first channel, so the starting channel does not wait
        // for it.
        loadChannels();
        // playChannel calls contains on the code, so the extra must be present.
        playChannel(getIntent().getStringExtra("LASTCHANNEL"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the PIN screen: a right PIN plays the private channel.
        if (pendingChannel != null && !HomeActivity.private_enabled.equals("no")) {
            String channel_code = pendingChannel;
            // Cleared before playing, so a later resume does not replay it; playChannel sets it
            // again if the PIN is still needed.
            pendingChannel = null;
            playChannel(channel_code);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the overlay that streamPlay starts; stopService returns without effect if it isn't
        // running.
        stopService(new Intent(this, OverlayService.class));
    }

    private void loadChannels() {
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // Same endpoint as HomeActivity's TV section, but only three fields per channel
                // are kept.
                String xml = parser.getXmlFromUrl(HomeActivity.apiEntryPoint + "tv/ch/list/?lang=" + HomeActivity.userLang + "&user_loggedsession=" + HomeActivity.userSession);
                Document doc = parser.getDomElement(xml);
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("channel");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("channel_code", parser.getValue(e, "channel_code"));
                        map.put("channel_name", parser.getValue(e, "channel_name"));
                        map.put("zap_number_string", parser.getValue(e, "zap_number_string"));
                        channelItems.add(map);
                    }
                }
                return null;
            }

            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // With no reply or no channels the list is empty, and zap does nothing.
                listChannels.setAdapter(new AdapterEpgChannels(TvPlayerActivityNative.this, channelItems));
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Plays the channel after it, or before it for a negative step, in the channel list.
     */
    private void zap(int step) {
        // Finds the current channel by code; a code not in the list leaves the channel unchanged.
        for (int i = 0; i < channelItems.size(); i++) {
            if (channelItems.get(i).get("channel_code").equals(HomeActivity.userLastChannel)) {
                // Adding size keeps the sum non-negative before the modulo, so both ends wrap.
                // Example: 10 channels, index 0 and step -1 give (0-1+10)%10 = 9, the last; index
                // 9 and step 1 give 0.
                int next = (i + step + channelItems.size()) % channelItems.size();
                playChannel(channelItems.get(next).get("channel_code"));
                return;
            }
        }
    }

    /**
     * Stops current playback, records the channel as the user's last one and resolves its URL off
     * the main thread. An "xxx-" channel opens the PIN screen first while private channels are
     * not enabled.
     */
    private void playChannel(final String channel_code) {
        // The old stream stops even when the PIN screen comes next.
        videoView.stopPlayback();
        // Written before the request, so replies from any earlier playChannel see a different code
        // in their checks and are dropped.
        HomeActivity.userLastChannel = channel_code;
        // While private_enabled is "no", a code containing xxx- makes no stream or guide request;
        // onResume retries it later.
        if (channel_code.contains("xxx-") && HomeActivity.private_enabled.equals("no")) {
            pendingChannel = channel_code;
            Intent intent = new Intent(this, PinActivity.class);
            intent.putExtra("from", "tv");
            startActivity(intent);
            return;
        }
        loader.setVisibility(View.VISIBLE);
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // Example: channel c5 without rtmp gives apiEntryPoint +
                // "tv/ch/play/?q=auto&c=c5&user_loggedsession=…".
                String xmlurl = HomeActivity.apiEntryPoint + "tv/ch/play/?q=auto" + (HomeActivity.use_rtmp ? "&rtmp=1" : "") + "&c=" + channel_code + "&user_loggedsession=" + HomeActivity.userSession;
                String xml = parser.getXmlFromUrl(xmlurl);
                Log.e("XML", xml);
                Document doc = parser.getDomElement(xml);
                String url = "";
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("channel");
                    // With several channel elements the last clear_url wins; with none, or no
                    // document, the url stays empty.
                    for (int i = 0; i < nl.getLength(); i++) {
                        url = parser.getValue((Element) nl.item(i), "clear_url");
                    }
                }
                return url;
            }

            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // an answer for a channel zapped away from in the meantime is dropped
                if (!channel_code.equals(HomeActivity.userLastChannel)) {
                    return;
                }
                // The string doInBackground returned, possibly empty.
                String url = (String) o;
                Log.e("url", url);
                // The external path hides the loader at once because no prepare callback follows;
                // streamPlay keeps it up until onPrepared.
                if (HomeActivity.mxplayer) {
                    loader.setVisibility(View.GONE);
                    mxPlayer(url, channel_code);
                } else {
                    streamPlay(url);
                }
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        // The guide request runs alongside the stream request and passes the same last-channel
        // check.
        loadEpg(channel_code);
    }

    private void streamPlay(String url) {
        is_paused = false;
        videoView.setVideoURI(Uri.parse(url));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                loader.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Toast.makeText(getApplicationContext(), "Can't load stream", Toast.LENGTH_LONG).show();
                // Returning false leaves the error unhandled, so VideoView goes on to its own
                // error handling after the toast.
                return false;
            }
        });
        // Started for every stream; onDestroy stops it.
        startService(new Intent(this, OverlayService.class));
    }

    private void loadEpg(final String channel_code) {
        // A new list per call, so a late reply never writes into the list being shown.
        final ArrayList<HashMap<String, String>> epgItems = new ArrayList<HashMap<String, String>>();
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(HomeActivity.apiEntryPoint + "tv/epg/?c=" + channel_code + "&user_loggedsession=" + HomeActivity.userSession);
                Document doc = parser.getDomElement(xml);
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("epg");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("start_time", parser.getValue(e, "start_time"));
                        map.put("start_time_human", parser.getValue(e, "start_time_human"));
                        map.put("title_name_tha", parser.getValue(e, "title_name_tha"));
                        epgItems.add(map);
                    }
                }
                return null;
            }

            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Drops a guide for a channel the user has since left.
                if (!channel_code.equals(HomeActivity.userLastChannel)) {
                    return;
                }
                listEpg.setAdapter(new AdapterEpgData(TvPlayerActivityNative.this, epgItems));
                listEpg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // classicplayer selects which of the two rerun players opens; both get the
                        // channel, the entry's start_time and title, and TYPE "tvr".
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.classicplayer ? RerunPlayerActivity.class : RerunPlayerActivity2.class);
                        intent.putExtra("LASTCHANNEL", channel_code);
                        intent.putExtra("start_time", epgItems.get(position).get("start_time"));
                        intent.putExtra("title_name_tha", epgItems.get(position).get("title_name_tha"));
                        intent.putExtra("TYPE", "tvr");
                        startActivity(intent);
                    }
                });
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Channel keys always zap and consume the event; other keys fall through to the default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                zap(1);
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                zap(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // OK pauses and resumes the live stream only with live pause on.
                if (HomeActivity.livepause) {
                    if (is_paused) {
                        videoView.start();
                    } else {
                        videoView.pause();
                    }
                    // Flipped after the call, so the next press does the opposite.
                    is_paused = !is_paused;
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Hands the stream to MX Player (pro before ad); with neither installed, opens the store page.
     */
    public void mxPlayer(String mxfile, String mxtitle) {
        String pkg = appInstalledOrNot("com.mxtech.videoplayer.pro") ? "com.mxtech.videoplayer.pro"
                : appInstalledOrNot("com.mxtech.videoplayer.ad") ? "com.mxtech.videoplayer.ad" : null;
        if (pkg == null) {
            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(mxfile), "*/mkv");
        // An explicit component skips the chooser, and the activity name depends on which of the
        // two packages was found.
        intent.setClassName(pkg, pkg.endsWith(".ad") ? "com.mxtech.videoplayer.ad.ActivityScreen" : "com.mxtech.videoplayer.ActivityScreen");
        intent.putExtra("secure_uri", true);
        intent.putExtra("decode_mode", 2);
        intent.putExtra("title", mxtitle);
        intent.putExtra("position", 0);
        startActivity(intent);
    }

    /**
     * A NameNotFoundException from the package lookup means not installed; the returned info
     * itself is discarded.
     */
    private boolean appInstalledOrNot(String uri) {
        try {
            getPackageManager().getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
