/*
 * Shows the details screen for one movie, driven by D-pad navigation. It copies the movie's fields
 * from the launching intent's extras into views, images, a rating bar and a resume bar, then runs
 * background tasks that fetch the favourite status and a grid of related movies. Static settings
 * on HomeActivity (API and image base URLs, session, language, external-player flag) go into every
 * request it builds. Play either asks the server for a stream URL and hands it to an external
 * player, whose returned position is then reported back, or opens one of two in-app players chosen
 * by the has_mkv extra. A movie_youtubeid of "xxx" switches catalogue, image, playback and
 * listener URLs to xxx paths and removes the favourite and trailer buttons.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MovieDetails extends Activity {

    /**
     * Created in loadMovieData and used there to load both the thumbnail and the background image.
     */
    public ImageLoader imageLoader;

    ImageView imgThumb;
    ImageView imgBg;

    TextView txtMovieTitle;
    TextView txtImdb;
    TextView txtMovDet;
    TextView txtDirector;
    TextView txtCast;
    TextView txtDesc;
    TextView txtAudio;
    TextView txtSubs;
    Button btnPlay;
    Button btnFav;
    Button btnTrailer;
    Button btnInfo;
    Button btnClosePopup;
    LinearLayout infoPopup;
    SeekBar barProgress;
    GridView gridView;

    /**
     * These fields are copied from the extras by loadMovieData, with "na" when an extra is absent.
     * The play, trailer and favourite handlers read them later, so they rely on onCreate having
     * called loadMovieData first.
     */
    String movie_code;
    String movie_name_en;
    String movie_audio;
    String movie_subtitles;
    String available_res;
    String movie_youtubeid;
    String lastpos;

    // not a favourite until the status request says otherwise
    Boolean movie_is_fav = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply font paths to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the library's default font before setContentView inflates the layout, so text views
        // without their own fontPath attribute use this file.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // The platform requires window features to be requested before setContentView adds content
        // and throws otherwise. The fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_movie_details);

        // These lookups only work after setContentView above.
        imgThumb = (ImageView) findViewById(R.id.imgThumb);
        imgBg = (ImageView) findViewById(R.id.imgBg);

        txtMovieTitle = (TextView) findViewById(R.id.txtMovieTitle);
        txtImdb = (TextView) findViewById(R.id.txtImdb);
        txtMovDet = (TextView) findViewById(R.id.txtMovDet);
        txtDirector = (TextView) findViewById(R.id.txtDirector);
        txtCast = (TextView) findViewById(R.id.txtCast);
        txtDesc = (TextView) findViewById(R.id.txtDesc);
        txtAudio = (TextView) findViewById(R.id.txtAudio);
        txtSubs = (TextView) findViewById(R.id.txtSubs);

        btnPlay = (Button) findViewById(R.id.btnPlay);
        btnFav = (Button) findViewById(R.id.btnFav);
        btnTrailer = (Button) findViewById(R.id.btnTrailer);
        btnInfo = (Button) findViewById(R.id.btnInfo);
        btnClosePopup = (Button) findViewById(R.id.btnClosePopup);

        infoPopup = (LinearLayout) findViewById(R.id.infoPopup);

        gridView = (GridView) findViewById(R.id.gridView);

        barProgress = (SeekBar) findViewById(R.id.barProgress);

        // FOCUS HANDLERS
        btnPlay.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            // A focused button gets a blue background at full opacity, and an unfocused one goes
            // dark at 60% opacity, so the D-pad selection stays visible. The four listeners below
            // repeat this for their own buttons.
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus){
                    btnPlay.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnPlay.setAlpha(1f);
                }else{
                    btnPlay.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnPlay.setAlpha(0.6f);
                }
            }
        });
        // Same focus styling as the play button.
        btnFav.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus){
                    btnFav.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnFav.setAlpha(1f);
                }else{
                    btnFav.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnFav.setAlpha(0.6f);
                }
            }
        });

        btnTrailer.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus){
                    btnTrailer.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnTrailer.setAlpha(1f);
                }else{
                    btnTrailer.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnTrailer.setAlpha(0.6f);
                }
            }
        });

        btnInfo.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus){
                    btnInfo.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnInfo.setAlpha(1f);
                }else{
                    btnInfo.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnInfo.setAlpha(0.6f);
                }
            }
        });

        btnClosePopup.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus){
                    btnClosePopup.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnClosePopup.setAlpha(1f);
                }else{
                    btnClosePopup.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnClosePopup.setAlpha(0.6f);
                }
            }
        });

        // In "xxx" mode the favourite and trailer buttons are set to GONE, which also takes them
        // out of the layout. D-pad focus can then never land on them.
        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")){
            btnFav.setVisibility(View.GONE);
            btnTrailer.setVisibility(View.GONE);
        }else{
            btnFav.setVisibility(View.VISIBLE);
            btnTrailer.setVisibility(View.VISIBLE);
        }

        // Play starts with focus, so the first OK press plays the movie.
        btnPlay.requestFocus();

        // loadMovieData fills the fields and ends by starting the favourite-status task, which
        // needs movie_code to be set. The related grid for category "rel" loads in parallel.
        loadMovieData();
        loadMoviesFromCat("rel");

    }

    @Override
    protected void onResume(){
        super.onResume();

        // A session shorter than three characters counts as not logged in. This check runs on
        // every resume, including the return from a player. ErrorActivity is started in a new
        // task, and this activity is not finished.
        if(HomeActivity.userSession.length()<3){
            final Intent intent = new Intent(this, ErrorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Always overwritten below; each branch still passes the key to super so the platform
        // moves focus.
        boolean handled = true;

        // Down turns on the grid's highlight and makes it focusable, so the platform's focus
        // search can move into the grid.
        if(keyCode  == KeyEvent.KEYCODE_DPAD_DOWN) {
            gridView.setSelector(R.drawable.vod_hilight);
            gridView.setFocusable(true);
            handled =  super.onKeyDown(keyCode, event);
        } else if(keyCode  == KeyEvent.KEYCODE_DPAD_UP && gridView.hasFocus()) {
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridView.setFocusable(false);
            handled =  super.onKeyDown(keyCode, event);
        } else {
            handled =  super.onKeyDown(keyCode, event);
        }

        return handled;

    }

    private void loadMovieFavStatus(){
        // A one-element array lets the anonymous task store a result that onPostExecute reads. It
        // stays null when no movie element arrives.
        final String[] isfav = new String[1];
        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // The session goes into the query string; the log line below leaves it out.
                String apiurl = HomeActivity.apiEntryPoint + "user/fav/get/vod/?movie_code=" + movie_code + "&user_loggedsession=" + HomeActivity.userSession;
                String xml = parser.getXmlFromUrl(apiurl);
                Log.e("XMLURL",HomeActivity.apiEntryPoint + "user/fav/get/vod/?movie_code=" + movie_code);
                Log.e("XML",xml);
                // A DOMException leaves doc null, so no element is read and the status stays null,
                // which counts as not favourite.
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e2) {
                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("movie");

                    // If several movie elements come back, the last isfav value wins.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e2 = (Element) nl.item(i);
                        isfav[0] = parser.getValue(e2, "isfav");
                    }
                }
                return null;
            }

            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // no status received counts as not favourite
                if(isfav[0] == null || isfav[0].equals("0")){
                    movie_is_fav = false;
                    btnFav.setText(getResources().getString(R.string.addfav));
                }else{
                    movie_is_fav = true;
                    btnFav.setText(getResources().getString(R.string.remfav));
                }
            }
        };

        // Runs on the thread pool, so it does not wait behind tasks started with execute(), which
        // share one serial executor.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }

    private void loadMoviesFromCat(String category_id){

        // Filled in the background, then read in onPostExecute and by the click listener, which
        // looks rows up by grid position.
        final ArrayList<HashMap<String, String>> vodItems = new ArrayList<HashMap<String, String>>();
        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XMLParser parser = new XMLParser();
                String xmlurl;
                // "xxx" mode reads the category from xxx/get/cat, and every other movie reads from
                // vod/get/cat.
                if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")){
                    xmlurl = HomeActivity.apiEntryPoint + "xxx/get/cat/?lang=" + HomeActivity.userLang + "&catid=" + category_id + "&user_loggedsession=" + HomeActivity.userSession;
                }else{
                    xmlurl = HomeActivity.apiEntryPoint + "vod/get/cat/?lang=" + HomeActivity.userLang + "&catid=" + category_id + "&user_loggedsession=" + HomeActivity.userSession;
                }
                String xml = parser.getXmlFromUrl(xmlurl);
                Log.e("XMLURL",HomeActivity.apiEntryPoint + "vod/get/cat/?lang=" + HomeActivity.userLang + "&catid=" + category_id);
                Log.e("XML",xml);
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e2) {
                }

                if (doc != null) {

                    NodeList nl = doc.getElementsByTagName("movie");
                    // looping through all movie nodes <movie>
                    for (int i = 0; i < nl.getLength(); i++) {

                        // Each movie element becomes one map keyed by field name, and the map
                        // order matches the grid order.
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e2 = (Element) nl.item(i);

                        map.put("movie_code", parser.getValue(e2,"movie_code"));
                        map.put("movie_name_en", parser.getValue(e2,"movie_name_en"));
                        // In "xxx" mode every row's movie_youtubeid is forced to "xxx", so a
                        // details screen opened from this grid stays in "xxx" mode.
                        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")){
                            map.put("movie_youtubeid", "xxx");
                        }else{
                            map.put("movie_youtubeid", parser.getValue(e2,"movie_youtubeid"));
                        }
                        map.put("movie_director", parser.getValue(e2,"movie_director"));
                        map.put("movie_actors", parser.getValue(e2,"movie_actors"));
                        map.put("movie_year", parser.getValue(e2,"movie_year"));
                        map.put("movie_studio", parser.getValue(e2,"movie_studio"));
                        map.put("movie_runtime", parser.getValue(e2,"movie_runtime"));
                        map.put("movie_rating", parser.getValue(e2,"movie_rating"));
                        map.put("movie_imdbrating", parser.getValue(e2,"movie_imdbrating"));
                        map.put("available_res", parser.getValue(e2,"available_res"));
                        map.put("movie_description", parser.getValue(e2,"movie_description"));
                        map.put("movie_audio", parser.getValue(e2,"movie_audio"));
                        map.put("movie_subtitles", parser.getValue(e2,"movie_subtitles"));
                        map.put("lastpos", parser.getValue(e2,"lastpos"));
                        map.put("has_mkv", parser.getValue(e2,"has_mkv"));
                        map.put("tag1", parser.getValue(e2,"tag1"));
                        vodItems.add(map);

                    }

                }

                return null;
            }

            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // -------------- MOVIES GRID ---------------
                gridView.setFocusable(false);
                // The grid was made unfocusable just above, which keeps D-pad focus on the buttons
                // until onKeyDown enables the grid. The adapter builds thumbnails from the same
                // vodItems list.
                AdapterMovThumbs adapter = new AdapterMovThumbs(MovieDetails.this, vodItems);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Position indexes vodItems directly, because the adapter shows that list
                        // in the same order. The row's fields become the next screen's extras.
                        openMovieDetails(vodItems.get(position).get("movie_code"),
                                vodItems.get(position).get("movie_name_en"),
                                vodItems.get(position).get("movie_youtubeid"),
                                vodItems.get(position).get("movie_director"),
                                vodItems.get(position).get("movie_actors"),
                                vodItems.get(position).get("movie_year"),
                                vodItems.get(position).get("movie_studio"),
                                vodItems.get(position).get("movie_runtime"),
                                vodItems.get(position).get("movie_rating"),
                                vodItems.get(position).get("movie_imdbrating"),
                                vodItems.get(position).get("available_res"),
                                vodItems.get(position).get("movie_description"),
                                vodItems.get(position).get("movie_audio"),
                                vodItems.get(position).get("movie_subtitles"),
                                vodItems.get(position).get("lastpos"),
                                vodItems.get(position).get("has_mkv")
                        );
                    }
                });
                // Five thumbnails per row.
                gridView.setNumColumns(5);
                // Play takes focus back after the grid is filled, so the new content does not move
                // the selection.
                btnPlay.requestFocus();

            }
        };

        // Uses the thread pool for the same reason as the favourite-status task.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }

    private void openMovieDetails(
            String movie_code,
            String movie_name_en,
            String movie_youtubeid,
            String movie_director,
            String movie_actors,
            String movie_year,
            String movie_studio,
            String movie_runtime,
            String movie_rating,
            String movie_imdbrating,
            String available_res,
            String movie_description,
            String movie_audio,
            String movie_subtitles,
            String lastpos,
            String has_mkv
    ){

        // A fresh details screen is started for the chosen movie, and this one finishes. Back
        // therefore skips the previous movie's screen.
        Intent intent = new Intent(this, MovieDetails.class);
        intent.putExtra("movie_code", movie_code);
        intent.putExtra("movie_name_en", movie_name_en);
        intent.putExtra("movie_youtubeid", movie_youtubeid);
        intent.putExtra("movie_director", movie_director);
        intent.putExtra("movie_actors", movie_actors);
        intent.putExtra("movie_year", movie_year);
        intent.putExtra("movie_studio", movie_studio);
        intent.putExtra("movie_runtime", movie_runtime);
        intent.putExtra("movie_rating", movie_rating);
        intent.putExtra("movie_imdbrating", movie_imdbrating);
        intent.putExtra("available_res", available_res);
        intent.putExtra("movie_description", movie_description);
        intent.putExtra("movie_audio", movie_audio);
        intent.putExtra("movie_subtitles", movie_subtitles);
        intent.putExtra("lastpos", lastpos);
        intent.putExtra("has_mkv", has_mkv);
        startActivity(intent);
        // Without finish, every grid pick would stack another details screen.
        finish();
    }

    private void loadMovieData(){

        // Missing extras become "na", and the views below then show "na" as text.
        movie_code = getIntent().getExtras().getString("movie_code", "na");
        movie_name_en = getIntent().getExtras().getString("movie_name_en", "na");
        movie_youtubeid = getIntent().getExtras().getString("movie_youtubeid", "na");
        String movie_director = getIntent().getExtras().getString("movie_director", "na");
        String movie_actors = getIntent().getExtras().getString("movie_actors", "na");
        String movie_year = getIntent().getExtras().getString("movie_year", "na");
        String movie_studio = getIntent().getExtras().getString("movie_studio", "na");
        String movie_runtime = getIntent().getExtras().getString("movie_runtime", "na");
        String movie_rating = getIntent().getExtras().getString("movie_rating", "na");
        String movie_imdbrating = getIntent().getExtras().getString("movie_imdbrating", "na");
        available_res = getIntent().getExtras().getString("available_res", "na");
        String movie_description = getIntent().getExtras().getString("movie_description", "na");
        movie_audio = getIntent().getExtras().getString("movie_audio", "na");
        movie_subtitles = getIntent().getExtras().getString("movie_subtitles", "na");
        lastpos = getIntent().getExtras().getString("lastpos", "na");

        // load images
        imageLoader=new ImageLoader(this);

        // Thumbnails come from xxx/thumbs or vod/thumbs under the image base URL, named after
        // movie_code.
        String imgurl;
        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")){
            imgurl = HomeActivity.kimageEntryPoint + "xxx/thumbs/" + movie_code + ".jpg";
        }else{
            imgurl = HomeActivity.kimageEntryPoint + "vod/thumbs/" + movie_code + ".jpg";
        }
        // The loader is given the target view and sets the image on it.
        imageLoader.DisplayImage(imgurl, imgThumb);

        String bgurl;
        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")){
            bgurl = HomeActivity.kimageEntryPoint + "xxx/bgs/default.jpg";
        }else{
            bgurl = HomeActivity.kimageEntryPoint + "vod/bgs/" + movie_code + ".jpg";
        }
        // In "xxx" mode the background is always xxx/bgs/default.jpg rather than one per movie.
        imageLoader.DisplayImage(bgurl, imgBg);

        // load information
        txtMovieTitle.setText(movie_name_en);
        txtImdb.setText(movie_imdbrating);

        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        // The IMDb rating is halved for the rating bar, e.g. "7.4" gives 3.7. No number ("na", "")
        // leaves the bar empty.
        float movie_imdbrating_int = movie_imdbrating.matches("\\d+(\\.\\d+)?") ? (Float.parseFloat(movie_imdbrating)) / 2 : 0;
        ratingBar.setRating(movie_imdbrating_int);

        // Builds one line of year, studio, runtime and rating; with all four extras missing it
        // reads "na / na / na / na".
        txtMovDet.setText(new StringBuilder().append(movie_year).append(" / ").append(movie_studio).append(" / ").append(movie_runtime).append(" / ").append(movie_rating).toString());
        txtDirector.setText(movie_director);
        txtCast.setText(movie_actors);
        txtDesc.setText(movie_description);
        txtAudio.setText(movie_audio);
        txtSubs.setText(movie_subtitles);

        // load last position
        // "NA" from the server, "na" when the extra is absent
        if(!movie_runtime.equalsIgnoreCase("NA") && !lastpos.equalsIgnoreCase("NA") && !lastpos.equals("0")){
            // The bar shows only when both runtime and lastpos are known, ignoring case, and
            // lastpos is not "0". Otherwise it is removed from the layout.
            barProgress.setVisibility(View.VISIBLE);
            // Runtime is in minutes and becomes the bar's maximum in milliseconds, so progress is
            // read on that scale. For example, runtime "90" gives a max of 5,400,000, and a
            // lastpos of "2700000" fills half the bar.
            int int_movie_runtime = Integer.parseInt(movie_runtime);
            int movie_runtime_ms = int_movie_runtime*60*1000;
            int int_lastpos = Integer.parseInt(lastpos);
            barProgress.setMax(movie_runtime_ms);
            barProgress.setProgress(int_lastpos);
            Log.e("progress",String.valueOf(int_lastpos)+"/"+String.valueOf(movie_runtime_ms));
        }else{
            barProgress.setVisibility(View.GONE);
        }

        // load movie fav status
        loadMovieFavStatus();

    }

    public void vodPlayClick(View view) {

        // With the external-player flag set, the stream URL comes from the server; otherwise an
        // in-app player is chosen below.
        if(HomeActivity.extplayer){

            // Asks for resolution "auto" and forwards has_mkv, which the server uses to pick the
            // stream.
            prepareMxPlayer(movie_code, "auto", movie_name_en, getIntent().getExtras().getString("has_mkv"));

        }else{
            // has_mkv "1" opens VodPlayer with the code, name, audio, subtitle and resolution
            // fields. Any other value opens VodPlayer2.
            if(getIntent().getExtras().getString("has_mkv").equals("1")){
                openPlayerMkv();
            }else{
                openPlayerMp4();
            }

        }

    }

    private void openPlayerMkv(){

        Intent intent = new Intent(this, VodPlayer.class);
        // is_xxx is only added in "xxx" mode; otherwise the extra is simply absent.
        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")){
            intent.putExtra("is_xxx", true);
        }
        intent.putExtra("movie_code", movie_code);
        intent.putExtra("movie_name_en", movie_name_en);
        intent.putExtra("movie_audio", movie_audio);
        intent.putExtra("movie_subtitles", movie_subtitles);
        intent.putExtra("available_res", available_res);
        startActivity(intent);

    }

    private void openPlayerMp4(){
        // VodPlayer2 gets TYPE "vod" and the movie code, with server, season and episode fixed at
        // "0".
        Intent intent = new Intent(getApplicationContext(), VodPlayer2.class);
        intent.putExtra("TYPE", "vod");
        intent.putExtra("CODE", movie_code);
        intent.putExtra("SERVER", "0");
        intent.putExtra("SEASON", "0");
        intent.putExtra("EPISODE", "0");
        if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")){
            intent.putExtra("is_xxx",true);
        }
        startActivity(intent);
    }

    private void prepareMxPlayer(String mcode, String mres, final String mtitle, final String has_mkv){

        // Both arrays start as "" and stay that way when no movie element comes back;
        // onPostExecute checks this.
        final String[] clear_url = {""};
        final String[] lastpos = {""};
        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                String xmlurl;
                XMLParser parser = new XMLParser();

                // The is_serie extra switches to the series endpoint with season and episode
                // extras ("na" if absent). "xxx" mode then overrides both URLs.
                if(getIntent().getExtras().getBoolean("is_serie", false)){
                    xmlurl = HomeActivity.apiEntryPoint + "series/playmx/?has_mkv=" + has_mkv + "&serie_code=" + mcode + "&serie_season=" + getIntent().getExtras().getString("serie_season", "na") + "&serie_episode=" + getIntent().getExtras().getString("serie_episode", "na") + "&res=" + mres + "&user_loggedsession=" + HomeActivity.userSession;
                }else{
                    xmlurl = HomeActivity.apiEntryPoint + "vod/playmx/?has_mkv=" + has_mkv + "&movie_code=" + mcode + "&res=" + mres + "&user_loggedsession=" + HomeActivity.userSession;
                }

                if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")){
                    xmlurl = HomeActivity.apiEntryPoint + "xxx/playmx/?has_mkv=" + has_mkv + "&movie_code=" + mcode + "&res=" + mres + "&user_loggedsession=" + HomeActivity.userSession;
                }

                // The session is part of every URL built here, so it is cut off before logging.
                String xml = parser.getXmlFromUrl(xmlurl);
                // log the url without the session token
                Log.e("xmlurl",xmlurl.substring(0, xmlurl.lastIndexOf("&user_loggedsession=")));
                Log.e("XML",xml);
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e2) {
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("movie");
                    // If several movie elements come back, the last url and lastpos win.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e2 = (Element) nl.item(i);
                        clear_url[0] = parser.getValue(e2,"url");
                        lastpos[0] = parser.getValue(e2,"lastpos");
                    }
                }
                return null;
            }

            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // no answer (no movie element): nothing to play
                if (clear_url[0].isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Data cannot be loaded", Toast.LENGTH_SHORT).show();
                    return;
                }

                    Log.e("url",clear_url[0]);
                    String pd = clear_url[0];
                    // The server's lastpos becomes the player's start position.
                    int lp = Integer.valueOf(lastpos[0]);
                    mxPlayer(pd, mtitle, lp);

            }
        };

        // execute() uses the shared serial executor, so this task waits behind any other task
        // started the same way.
        aTask.execute();

    }

    public void mxPlayer(String mxfile, String mxtitle, int mxposition) {

        // Either package counts as installed.
        if(appInstalledOrNot("com.mxtech.videoplayer.pro") || appInstalledOrNot("com.mxtech.videoplayer.ad")){

            // Launch MX Player!
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri videoUri = Uri.parse(mxfile);
            intent.setDataAndType(videoUri, "*/mkv");
            // The pro package is used when present, and the ad package otherwise. Each branch
            // names that package's own screen class.
            if (!appInstalledOrNot("com.mxtech.videoplayer.pro")) {
                intent.setPackage("com.mxtech.videoplayer.ad");
                intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
            }else{
                intent.setPackage("com.mxtech.videoplayer.pro");
                intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
            }

            // These extras pass the title and start position to the player. return_result asks it
            // to send a result back, which arrives in onActivityResult with request code 0.
            intent.putExtra("secure_uri", true);
            intent.putExtra("decode_mode", 2);
            intent.putExtra("title", mxtitle);
            intent.putExtra("position", mxposition);
            intent.putExtra("return_result", true);
            startActivityForResult(intent, 0);

        }else{

            // With neither package installed, a toast asks for the player and the market page for
            // the ad package opens.
            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));

        }

    }

    /**
     * Every result with data is treated as a return from the external player; its "position"
     * extra, 0 if missing, is sent to the server as the new resume point.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // No result data means no position to report, so nothing is sent.
        if (data == null) {
            return;
        }
        // This position becomes movie_lastposition in callListener's request.
        int mxlastPosition = data.getIntExtra("position", 0) ;
        callListener(String.valueOf(mxlastPosition));
    }

    /**
     * Reports the playback position to the listener endpoint. A VIP title (movie_youtubeid "xxx")
     * uses the xxx endpoint, and series also get a second report that includes season and episode. Both
     * responses are only logged.
     */
    private void callListener(final String movie_lastposition){

        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                String xmlurl;
                XMLParser parser = new XMLParser();

                // A movie uses vod/listener, and "xxx" mode overrides it with xxx/listener.
                if(getIntent().getExtras().getBoolean("is_serie", false)){
                    xmlurl = HomeActivity.apiEntryPoint + "vod/listener/?movie_code=" + movie_code + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession=" + HomeActivity.userSession;
                }else{
                    xmlurl = HomeActivity.apiEntryPoint + "vod/listener/?movie_code=" + movie_code + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession=" + HomeActivity.userSession;
                }

                if(getIntent().getExtras().getString("movie_youtubeid").equals("xxx")){
                    xmlurl = HomeActivity.apiEntryPoint + "xxx/listener/?movie_code=" + movie_code + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession=" + HomeActivity.userSession;
                }

                String xml = parser.getXmlFromUrl(xmlurl);
                Log.e("XML",xml);

                if(getIntent().getExtras().getBoolean("is_serie", false)){
                    // For a series, movie_code is sent as serie_code together with the season and
                    // episode extras.
                    String urllistenerserie = HomeActivity.apiEntryPoint + "series/listener/?serie_code=" + movie_code + "&serie_season=" + getIntent().getExtras().getString("serie_season", "na") + "&serie_episode=" + getIntent().getExtras().getString("serie_episode", "na") + "&episode_lastposition=" + movie_lastposition + "&user_loggedsession=" + HomeActivity.userSession;
                    XMLParser parsera = new XMLParser();
                    String xmlurllistenerserie = parsera.getXmlFromUrl(urllistenerserie);
                    // log the url without the session token
                    Log.e("urllistenerserie",urllistenerserie.substring(0, urllistenerserie.lastIndexOf("&user_loggedsession=")));
                    Log.e("xmlurllistenerserie",xmlurllistenerserie);
                }
                return null;
            }

            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
            }
        };

        aTask.execute();
    }

    private boolean appInstalledOrNot(String uri) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed. That
        // exception is the only signal used.
        PackageManager packageManager = getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    public void btnInfoClick(View view) {
        toggleInfoPopup();
    }

    private void toggleInfoPopup(){
        // Visibility alone decides the toggle. Opening gives focus to the close button, and
        // closing returns it to the info button, so focus never stays on a hidden view.
        if(infoPopup.getVisibility()==View.GONE){
            infoPopup.setVisibility(View.VISIBLE);
            btnClosePopup.requestFocus();
        }else{
            infoPopup.setVisibility(View.GONE);
            btnInfo.requestFocus();
        }
    }

    public void btnClosePopupClick(View view) {
        toggleInfoPopup();
    }

    public void btnTrailerClick(View view) {

        // The trailer screen receives only movie_youtubeid. This button is removed in "xxx" mode.
        final Intent intent = new Intent(this, TrailerActivity.class);
        intent.putExtra("movie_youtubeid",movie_youtubeid);
        startActivity(intent);

    }

    public void btnFavClick(View view) {

        // movie_is_fav holds the last status reply or the last successful toggle, so a click sends
        // the opposite action.
        if(movie_is_fav){
            setFav("rem");
        }else{
            setFav("add");
        }

    }

    /**
     * Sends "add" or "rem" for this movie. The label and movie_is_fav flip once the request
     * finishes, unless it failed; the response's text is not read.
     */
    private void setFav(final String action){

        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XMLParser parser = new XMLParser();
                // action is "add" or "rem", and the session goes in the query string.
                String apiurl = HomeActivity.apiEntryPoint + "user/fav/set/vod/?movie_code=" + movie_code + "&mode=" + action + "&user_loggedsession=" + HomeActivity.userSession;
                // the reply, "" when the request failed
                return parser.getXmlFromUrl(apiurl);
            }

            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // a failed request changed nothing: the flag and label stay
                if ("".equals(o)) {
                    return;
                }
                // The flag flips locally rather than being re-read from the server.
                if(movie_is_fav){
                    movie_is_fav = false;
                    btnFav.setText(getResources().getString(R.string.addfav));
                }else{
                    movie_is_fav = true;
                    btnFav.setText(getResources().getString(R.string.remfav));
                }
            }
        };

        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }

}
