/*
 * Shows one season of a series on a TV screen. The series and season come from intent extras.
 * Episodes are fetched as XML from the API on a background task and shown in a four-column grid.
 * The other seasons fill a horizontally scrolling grid, and picking one restarts this screen on
 * that season. Picking an episode opens an in-app player chosen by has_mkv, or, when
 * HomeActivity.extplayer is set, fetches a stream URL and resume position, launches an external
 * player for a result and posts the returned position back to the API. onCreate must call
 * loadSerieData before the two loaders, because they read the fields it fills.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SerieEpisodes extends Activity {

    /**
     * Created in loadSerieData and used there to fill the thumbnail and background image views.
     */
    public ImageLoader imageLoader;
    GridView gridViewEp;
    GridView gridView;
    HorizontalScrollView scrollView;
    /**
     * Series values copied from the intent extras by loadSerieData; each is "na" when its extra is
     * absent.
     */
    String serie_name;
    String serie_code;
    String serie_seasons;
    String selected_season;
    ImageView imgThumb;
    ImageView imgBg;
    TextView txtMovieTitle;
    TextView textView14;
    TextView textView16;
    /**
     * Code, season and episode of the last episode sent to the external player; onActivityResult
     * reads them to say which episode the returned position belongs to.
     */
    String lastMovieCode;
    String lastSeason;
    String lastEpisode;
    /**
     * Grid index of the last clicked episode; each rebuild of the episode grid selects it again,
     * so focus returns there after playback.
     */
    int lastepselected = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the font library apply fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The default font config is built before setContentView inflates the layout.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        // The window feature must be requested before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_serie_episodes);
        gridViewEp = (GridView) findViewById(R.id.gridViewEp);
        gridView = (GridView) findViewById(R.id.gridView);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        imgThumb = (ImageView) findViewById(R.id.imgThumb);
        imgBg = (ImageView) findViewById(R.id.imgBg);
        txtMovieTitle = findViewById(R.id.txtMovieTitle);
        textView14 = findViewById(R.id.textView14);
        textView16 = findViewById(R.id.textView16);
        // loadSerieData runs first because both loaders build their data from serie_code,
        // selected_season and serie_seasons.
        loadSerieData();
        loadSeasonEpisodes();
        loadSeriesSeasons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A session string shorter than three characters sends the user to the error screen.
        // Otherwise the episode list is fetched again; on first launch this follows onCreate, so
        // the list is requested twice.
        if (HomeActivity.userSession.length() < 3) {
            Intent i = new Intent(SerieEpisodes.this, ErrorActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {

            loadSeasonEpisodes();
        }
    }


    /**
     * Fetches the episodes of selected_season in the background and binds them to gridViewEp on
     * the UI thread. Each episode element becomes a map of its child values plus the series code
     * and season. The list is local to each call, so every reload builds a fresh adapter from
     * fresh data.
     */
    private void loadSeasonEpisodes() {

        final ArrayList<HashMap<String, String>> episodeItems = new ArrayList<HashMap<String, String>>();
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // The session is sent as a query parameter, so the server answers for the
                // logged-in user, including each episode's last position.
                String xmlurl = HomeActivity.apiEntryPoint +
                        "series/get/episodes/?serie_code=" + serie_code + "&season=" + selected_season + "&user_loggedsession=" + HomeActivity.userSession;
                String xml = parser.getXmlFromUrl(xmlurl);
                Log.e("XML", xml);
                Document doc = null;
                // A DOMException leaves doc null, and the grid is then bound to an empty list.
                try {
                    doc = parser.getDomElement(xml);
                } catch (org.w3c.dom.DOMException e) {
                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("episode");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // adding each child node to HashMap key => value
                        map.put("serie_code", serie_code);
                        map.put("selected_season", selected_season);
                        map.put("ep_id", parser.getValue(e, "ep_id"));
                        map.put("ep_number", parser.getValue(e, "ep_number"));
                        map.put("ep_title", parser.getValue(e, "ep_title"));
                        map.put("ep_subtitles", parser.getValue(e, "ep_subtitles"));
                        map.put("ep_audios", parser.getValue(e, "ep_audios"));
                        map.put("available_res", parser.getValue(e, "available_res"));
                        map.put("episode_lastposition", parser.getValue(e, "episode_lastposition"));
                        map.put("ep_duration", parser.getValue(e, "ep_duration"));
                        map.put("has_mkv", parser.getValue(e, "has_mkv"));
                        episodeItems.add(map);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // The audio and subtitle labels take the first episode's values; with no episodes
                // they keep their previous text.
                if (!episodeItems.isEmpty()) {
                    textView14.setText(episodeItems.get(0).get("ep_audios"));
                    textView16.setText(episodeItems.get(0).get("ep_subtitles"));
                }
                AdapterEpisodesThumb adapter = new AdapterEpisodesThumb(getApplicationContext(), episodeItems);
                gridViewEp.setAdapter(adapter);
                //play the selected episode
                gridViewEp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Stored so that setSelection below restores this position the next time
                        // the grid is rebuilt.
                        lastepselected = position;
                        // The series name and season are read from the intent extras rather than
                        // from the episode map, so they fall back to "na" when the extras lack
                        // them.
                        playEpisode(episodeItems.get(position).get("serie_code"),
                                getIntent().getExtras().getString("serie_name", "na"),
                                episodeItems.get(position).get("ep_audios"),
                                episodeItems.get(position).get("ep_subtitles"),
                                episodeItems.get(position).get("available_res"),
                                getIntent().getExtras().getString("selected_season", "na"),
                                episodeItems.get(position).get("ep_number"),
                                episodeItems.get(position).get("has_mkv"));
                    }
                });

                gridViewEp.setNumColumns(4);
                gridViewEp.setSelection(lastepselected);
            }
        };
        aTask.execute();

    }

    /**
     * Reads the series extras and builds the image URLs from them. For example, code abc and
     * season 2 give kimageEntryPoint + "series/thumbs/abc/S2/thumb.jpg" for the thumbnail and
     * ".../abc/bg.jpg" for the background, and the title "Name / Season 2".
     */
    private void loadSerieData() {
        serie_code = getIntent().getExtras().getString("serie_code", "na");
        serie_name = getIntent().getExtras().getString("serie_name", "na");
        serie_seasons = getIntent().getExtras().getString("serie_seasons", "na");
        selected_season = getIntent().getExtras().getString("selected_season", "na");
        imageLoader = new ImageLoader(this);
        String imgurl = HomeActivity.kimageEntryPoint + "series/thumbs/" + serie_code + "/S" + selected_season + "/thumb.jpg";
        imageLoader.DisplayImage(imgurl, imgThumb);
        String bgurl = HomeActivity.kimageEntryPoint + "series/thumbs/" + serie_code + "/bg.jpg";
        imageLoader.DisplayImage(bgurl, imgBg);
        txtMovieTitle.setText(serie_name + " / Season " + selected_season);
    }

    /**
     * Builds one tile for each season from 1 to serie_seasons, skipping the current one; 5 seasons
     * with season 2 selected give tiles 1, 3, 4 and 5. Both serie_seasons and selected_season must
     * parse as integers, otherwise parseInt throws.
     */
    private void loadSeriesSeasons() {
        final ArrayList<HashMap<String, String>> seasonItems = new ArrayList<HashMap<String, String>>();
        int serieSeasonInt = Integer.parseInt(serie_seasons);
        for (int i = 1; i <= serieSeasonInt; i++) {
            if (i != Integer.parseInt(selected_season)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("serie_code", serie_code);
                map.put("serie_season", String.valueOf(i));
                seasonItems.add(map);
            }
        }
        AdapterSeasonsThumbs adapter = new AdapterSeasonsThumbs(getApplicationContext(), seasonItems);
        gridView.setAdapter(adapter);

        //open series episodes activity
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The tile's season number becomes the selected_season of a new instance of this
                // screen.
                openEpisodes(seasonItems.get(position).get("serie_season"));
            }
        });

        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                // Once focus passes the fifth tile, the scroll view moves so the focused tile
                // stays in view; position 6 scrolls to (6 - 4) * 170 = 340 pixels.
                if (position > 4) {
                    int lastFocusedPositionX = (position - 4) * 170;
                    scrollView.scrollTo(lastFocusedPositionX, 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // One column per season keeps every tile on a single row. The grid is made 170 pixels wide
        // per season (5 seasons give 850) so the horizontal scroll view has that width to scroll
        // across.
        gridView.setNumColumns(serieSeasonInt);

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        int layoutWidth = 170 * serieSeasonInt;
        linearParams.width = layoutWidth; //number constant
        gridView.setLayoutParams(linearParams);
        gridView.setColumnWidth(170);//number constant
    }


    /**
     * Handles DPAD_DOWN while the episode grid has focus. When the selected episode is on the last
     * row and the season grid has no tiles, the key is consumed so focus stays in the episode
     * grid. Every other key or case goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean dec_handled;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && gridViewEp.hasFocus()) {

            long numbersofepisodes = gridViewEp.getAdapter().getCount();
            long numbersofrows = roundUp(numbersofepisodes, 4);
            // Adding one turns the zero-based index into a count, so roundUp yields a one-based
            // row. With 10 episodes there are 3 rows; index 8 gives row 3, which is greater than
            // 2, so it counts as the last row.
            long currentposition = gridViewEp.getSelectedItemPosition() + 1;
            long currentrow = roundUp(currentposition, 4);
            if (currentrow > numbersofrows - 1) {
                if (gridView.getAdapter().getCount() > 0) {
                    dec_handled = super.onKeyDown(keyCode, event);
                } else {
                    dec_handled = true;
                }
            } else {
                dec_handled = super.onKeyDown(keyCode, event);
            }
        } else {
            dec_handled = super.onKeyDown(keyCode, event);
        }
        return dec_handled;
    }

    /**
     * Ceiling division for non-negative values; roundUp(10, 4) = (10 + 3) / 4 = 3.
     */
    public static long roundUp(long num, long divisor) {
        return (num + divisor - 1) / divisor;
    }

    /**
     * Starts a new instance of this screen with the same series extras and the chosen season, then
     * finishes this one, so Back does not return to the previous season.
     */
    private void openEpisodes(String season_number) {
        Intent seriesEp = new Intent(SerieEpisodes.this, SerieEpisodes.class);
        seriesEp.putExtra("serie_code", serie_code);
        seriesEp.putExtra("serie_name", serie_name);
        seriesEp.putExtra("serie_seasons", serie_seasons);
        seriesEp.putExtra("selected_season", season_number);
        startActivity(seriesEp);
        finish();
    }


    /**
     * On the external-player path, the code, season and episode are kept in fields so
     * onActivityResult can report the returned position.
     */
    public void playEpisode(String movie_code, String movie_name_en, String movie_audio, String
            movie_subtitles, String
                                    available_res, String serie_season, String serie_episode, String has_mkv) {
        if (HomeActivity.extplayer) {
            lastMovieCode = movie_code;
            lastSeason = serie_season;
            lastEpisode = serie_episode;
            prepareMxPlayer(movie_code, "auto", movie_name_en, serie_season, serie_episode, has_mkv);
        } else {
            // Without the external player, has_mkv "1" opens VodPlayer and any other value opens
            // VodPlayer2. has_mkv must not be null, since equals is called on it.
            if (has_mkv.equals("1")) {
                openPlayerMkv(movie_code, movie_name_en, movie_audio, movie_subtitles, available_res, serie_season, serie_episode);
            } else {
                openPlayerMp4(movie_code, movie_name_en, movie_audio, movie_subtitles, available_res, serie_season, serie_episode);
            }
        }
    }

    /**
     * Passes the episode to VodPlayer with the is_serie flag and lower-case extra keys.
     */
    private void openPlayerMkv(String movie_code, String movie_name_en, String movie_audio, String
            movie_subtitles,
                               String available_res, String serie_season, String serie_episode) {

        Intent player = new Intent(SerieEpisodes.this, VodPlayer.class);
        player.putExtra("is_serie", true);
        player.putExtra("movie_code", serie_code);
        player.putExtra("movie_name_en", movie_name_en);
        player.putExtra("movie_audio", movie_audio);
        player.putExtra("movie_subtitles", movie_subtitles);
        player.putExtra("available_res", available_res);
        player.putExtra("serie_season", serie_season);
        player.putExtra("serie_episode", serie_episode);
        startActivity(player);
    }

    /**
     * VodPlayer2 takes upper-case keys and a SERVER value passed through from this screen's own
     * intent. It receives no audio, subtitle or resolution extras.
     */
    private void openPlayerMp4(String movie_code, String movie_name_en, String movie_audio, String
            movie_subtitles,
                               String available_res, String serie_season, String serie_episode) {

        //open VodPlayer2 activity
        Intent player = new
                Intent(getApplicationContext(), VodPlayer2.class);
        player.putExtra("TYPE", "serie");
        player.putExtra("CODE", movie_code);
        player.putExtra("SERVER", getIntent().getStringExtra("SERVER"));
        player.putExtra("SEASON", serie_season);
        player.putExtra("EPISODE", serie_episode);
        startActivity(player);

    }

    /**
     * Asks the playmx endpoint for a stream URL and resume position, then hands them to mxPlayer.
     * One-element arrays let the anonymous task write results that onPostExecute reads. They start
     * as "", so an empty URL after the task means no usable answer came back.
     */
    private void prepareMxPlayer(final String mcode, final String mres, final String mtitle,
                                 final String mseason, final String mepisode, final String has_mkv) {
        final String[] clear_url = {""};
        final String[] lastpos = {""};

        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String xmlurl = HomeActivity.apiEntryPoint +
                        "series/playmx/?has_mkv=" + has_mkv + "&serie_code=" + mcode + "&serie_season=" + mseason + "&serie_episode=" + mepisode + "&res=" + mres + "&user_loggedsession=" + HomeActivity.userSession;
                String xml = parser.getXmlFromUrl(xmlurl);
                Log.e("XML", xml);
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (org.w3c.dom.DOMException e) {
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("movie");
                    // If several movie elements are returned, the values of the last one are kept.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        clear_url[0] = parser.getValue(e, "url");
                        lastpos[0] = parser.getValue(e, "lastpos");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);
                // no answer (no movie element): nothing to play
                if (clear_url[0].isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Data cannot be loaded", Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.e("url", clear_url[0]);
                String pd = clear_url[0];
                // lastpos must parse as an integer, otherwise valueOf throws here on the UI
                // thread.
                int lp = Integer.valueOf(lastpos[0]);
                mxPlayer(pd, mtitle, lp);
            }
        };
        aTask.execute();
    }

    /**
     * Launches an external player with the URL, title and start position, and asks it to return a
     * result. If neither package is installed, it shows a message and opens the store page through
     * a market URI.
     */
    public void mxPlayer(String mxfile, String mxtitle, int mxposition) {
        if (appInstalledOrNot("com.mxtech.videoplayer.pro") || appInstalledOrNot("com.mxtech.videoplayer.ad")) {
            //This intent will help you to launch if the package is already installed
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            Uri videoUri = Uri.parse(mxfile);
            intent.setDataAndType(videoUri, "*/mkv");

            // The pro package is used whenever it is installed; the ad package is used otherwise.
            if (!appInstalledOrNot("com.mxtech.videoplayer.pro")) {
                intent.setPackage("com.mxtech.videoplayer.ad");
                intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
            } else {
                intent.setPackage("com.mxtech.videoplayer.pro");
                intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
            }
            intent.putExtra("secure_uri", true);
            intent.putExtra("decode_mode", 2);
            intent.putExtra("title", mxtitle);
            intent.putExtra("position", mxposition);
            // Asking for a result makes onActivityResult receive the position the player stopped
            // at.
            intent.putExtra("return_result", true);
            startActivityForResult(intent, 0);
        } else {
            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
            //redirect to Google Play
            Intent viewIntent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
            startActivity(viewIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A player that closes without result data leaves no position to report. The request code
        // is not checked, so any result with data is reported for the last* fields.
        if (data == null) {
            return;
        }
        int mxlastPosition = data.getIntExtra("position", 0);
        callListener(String.valueOf(mxlastPosition), lastMovieCode, lastSeason, lastEpisode);
    }

    /**
     * Sends the returned position to two endpoints in turn on a background thread: first
     * vod/listener with the series code as movie_code, then series/listener with season and
     * episode. Both responses are only logged.
     */
    private void callListener(final String movie_lastposition, final String scode, final String sseason, final String sep) {
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String xmlurl = HomeActivity.apiEntryPoint +
                        "vod/listener/?movie_code=" + scode + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession=" + HomeActivity.userSession;
                String xml = parser.getXmlFromUrl(xmlurl);
                Log.e("XML", xml);
                String urllistenerserie = HomeActivity.apiEntryPoint +
                        "series/listener/?serie_code=" + scode + "&serie_season=" + sseason + "&serie_episode=" + sep + "&episode_lastposition=" + movie_lastposition + "&user_loggedsession=" + HomeActivity.userSession;
                XMLParser parsera = new XMLParser();
                String xmlurllistenerserie = parsera.getXmlFromUrl(urllistenerserie);

                Log.e("xmlurllistenerserie", xmlurllistenerserie);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }
        };
        aTask.execute();
    }

    /**
     * Returns true when the package manager finds the package name; NameNotFoundException means
     * the package is not installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
