/*
 * Shows the detail screen of one TV series on a D-pad driven display, where the user can open a
 * season, play the trailer, show an info panel and toggle the series as a favourite. Every series
 * field arrives as a string extra of the starting Intent. loadSerieData copies these into fields
 * and views, then loadSeriesSeasons builds one grid cell per season from serie_seasons, so the two
 * must run in that order. Favourite state lives in movie_is_fav and the Fav button label: a
 * background status request sets it first, and each successful set request flips it. Both requests
 * build their URLs from HomeActivity's API entry point and session token, and onResume checks that
 * token.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SerieDetails extends Activity {

    public ImageLoader imageLoader;
    /**
     * These fields are filled in loadSerieData and read later by the click handlers and the async
     * requests. serie_seasons holds the season count as text.
     */
    String serie_code, available_res, serie_name, serie_youtubeid, serie_audio, serie_subtitles, serie_seasons;
    ImageView imgThumb, imgBg;
    TextView txtMovieTitle, txtImdb, txtMovDet, txtDirector, txtCast, txtDesc, txtAudio, txtSubs;
    Button btnFav, btnTrailer, btnInfo, btnClosePopup;
    // not a favourite until the status request says otherwise
    Boolean movie_is_fav = false;
    LinearLayout infoPopup;
    GridView gridView;
    HorizontalScrollView scrollView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the font path attribute to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is configured before setContentView so that the views inflated below
        // pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // Android requires window features to be requested before setContentView. Together with
        // the fullscreen flag, this removes the title bar and the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_serie_details);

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
        btnFav = (Button) findViewById(R.id.btnFav);
        btnTrailer = (Button) findViewById(R.id.btnTrailer);
        btnInfo = (Button) findViewById(R.id.btnInfo);
        btnClosePopup = (Button) findViewById(R.id.btnClosePopup);
        infoPopup = (LinearLayout) findViewById(R.id.infoPopup);
        gridView = (GridView) findViewById(R.id.gridView);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);

        // All four buttons get the same focus styling. A focused button has a solid blue
        // background at full opacity, and an unfocused one has the platform dark background at 60%
        // opacity, so the D-pad position stays visible.
        btnFav.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    btnFav.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnFav.setAlpha(1);
                } else {
                    btnFav.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnFav.setAlpha((float) 0.6);
                }
            }
        });
        btnTrailer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    btnTrailer.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnTrailer.setAlpha(1);
                } else {
                    btnTrailer.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnTrailer.setAlpha((float) 0.6);
                }
            }
        });
        btnInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    btnInfo.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnInfo.setAlpha(1);
                } else {
                    btnInfo.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnInfo.setAlpha((float) 0.6);
                }
            }
        });
        btnClosePopup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    btnClosePopup.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnClosePopup.setAlpha(1);
                } else {
                    btnClosePopup.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnClosePopup.setAlpha((float) 0.6);
                }
            }
        });

        // Order matters here: loadSerieData fills serie_code and serie_seasons, and
        // loadSeriesSeasons reads both.
        loadSerieData();
        loadSeriesSeasons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A session token shorter than three characters counts as not logged in. The error screen
        // is started in a new task, and this activity is not finished.
        if (HomeActivity.userSession.length() < 3) {
            Intent openErrMessage = new Intent(this, ErrorActivity.class);
            openErrMessage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openErrMessage);
        }
    }

    private void loadSeriesSeasons() {
        // Each map is one season cell holding the series code and a 1-based season number as text.
        // A count of 3 gives seasons "1", "2" and "3", and a count of 0 gives an empty grid.
        ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();
        final int serieSeasonInt = Integer.parseInt(serie_seasons);
        for (int i = 1; i <= serieSeasonInt; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("serie_code", serie_code);
            map.put("serie_season", String.valueOf(i));
            newItems.add(map);
        }
        // seasonItems is final so the click listener can read it. The clicked position indexes
        // straight into it because the adapter is built from the same list.
        final ArrayList<HashMap<String, String>> seasonItems = newItems;
        AdapterSeasonsThumbs adapter = new AdapterSeasonsThumbs(getApplicationContext(), seasonItems);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEpisodes(seasonItems.get(position).get("serie_season"));
            }
        });
        // View sizes are zero before the first layout pass, so column sizing waits for a global
        // layout callback on the background image.
        imgBg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the sizing run only once rather than on every
                // later layout.
                imgBg.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int imgHeight = imgBg.getHeight();
                int imgWidth = imgBg.getWidth();
                // Each season column takes a seventh of the background width
                final int mywidth = (imgWidth / 7);
                // Positions 0 to 4 are treated as visible without scrolling. Beyond that, the
                // scroll view shifts one column width per extra position. With a 1400 px wide
                // background, mywidth is 200, and selecting position 6 scrolls to x = 400.
                gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        if (position > 4) {
                            int scrollPos = mywidth * (position - 4);
                            scrollView.scrollTo(scrollPos, 0);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                        return;
                    }
                });

                // All seasons sit in one row. The grid gets as many columns as there are seasons
                // and a width of count times column width, so 3 seasons at 200 px give a 600 px
                // grid inside the horizontal scroll view.
                gridView.setNumColumns(serieSeasonInt);
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
                linearParams.width = serieSeasonInt * mywidth;
                gridView.setLayoutParams(linearParams);
                gridView.setColumnWidth(mywidth);
            }
        });
    }

    private void openEpisodes(String selected_season) {
        // The episode screen receives the series code and name, the total season count and the
        // chosen season number, all as strings.
        Intent openEpisodes = new Intent(this, SerieEpisodes.class);
        openEpisodes.putExtra("serie_code", serie_code);
        openEpisodes.putExtra("serie_name", serie_name);
        openEpisodes.putExtra("serie_seasons", serie_seasons);
        openEpisodes.putExtra("selected_season", selected_season);
        startActivity(openEpisodes);
    }

    private void loadSerieData() {
        // Each extra falls back to the text "na" when its key is missing from the Intent's extras.
        serie_code = getIntent().getExtras().getString("serie_code", "na");
        serie_name = getIntent().getExtras().getString("serie_name", "na");
        serie_youtubeid = getIntent().getExtras().getString("serie_youtubeid", "na");
        String serie_director = getIntent().getExtras().getString("serie_director", "na");
        String serie_actors = getIntent().getExtras().getString("serie_actors", "na");
        String serie_year = getIntent().getExtras().getString("serie_year", "na");
        String serie_studio = getIntent().getExtras().getString("serie_studio", "na");
        String serie_rating = getIntent().getExtras().getString("serie_rating", "na");
        String serie_imdbrating = getIntent().getExtras().getString("serie_imdbrating", "na");
        String serie_country = getIntent().getExtras().getString("serie_country", "na");
        serie_audio = getIntent().getExtras().getString("serie_audio", "na");
        serie_subtitles = getIntent().getExtras().getString("serie_subtitles", "na");
        String serie_description = getIntent().getExtras().getString("serie_description", "na");
        available_res = getIntent().getExtras().getString("available_res", "na");
        serie_seasons = getIntent().getExtras().getString("serie_seasons", "na");
        String serie_tags = getIntent().getExtras().getString("serie_tags", "na");

        imageLoader = new ImageLoader(this);

        // Thumbnail and background both come from the series folder under the image entry point,
        // keyed by serie_code, as in series/thumbs/CODE/thumb.jpg and series/thumbs/CODE/bg.jpg.
        String imgurl = HomeActivity.kimageEntryPoint + "series/thumbs/" + serie_code + "/thumb.jpg";
        imageLoader.DisplayImage(imgurl, imgThumb);

        String bgurl = HomeActivity.kimageEntryPoint + "series/thumbs/" + serie_code + "/bg.jpg";
        imageLoader.DisplayImage(bgurl, imgBg);

        txtMovieTitle.setText(serie_name);
        txtImdb.setText(serie_imdbrating);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        // The IMDb score uses a ten-point scale and is halved for the rating bar, so "8.4" shows
        // as 4.2 stars.
        float movie_imdbrating_int = Float.parseFloat(serie_imdbrating) / 2;
        ratingBar.setRating(movie_imdbrating_int);
        txtMovDet.setText(serie_year + " / " + serie_country + " / " + serie_studio + " / " + serie_rating);
        txtDirector.setText(serie_director);
        txtCast.setText(serie_actors);
        txtDesc.setText(serie_description);
        txtAudio.setText(serie_audio);
        txtSubs.setText(serie_subtitles);

        // The favourite status request starts only after serie_code is set above, because its URL
        // is built from it.
        loadMovieFavStatus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;

        // D-pad Down shows the highlight selector and makes the grid focusable, so focus can move
        // into the season row. Up while the grid has focus hides the selector and makes the grid
        // unfocusable, so focus goes back to the buttons. Every branch still passes the key to the
        // superclass, which keeps normal focus movement and other keys working.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            gridView.setSelector(R.drawable.vod_hilight);
            gridView.setFocusable(true);
            result = super.onKeyDown(keyCode, event);
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && gridView.hasFocus()) {
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridView.setFocusable(false);
            result = super.onKeyDown(keyCode, event);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void loadMovieFavStatus() {

        // The one-element array lets the background method hand its parsed value to onPostExecute,
        // since the anonymous class can only capture a final local, not reassign it.
        final String[] isfav = new String[1];

        AsyncTask aTask = new AsyncTask() {

            protected Object doInBackground(Object[] params) {
                Document doc = null;
                XMLParser parser = new XMLParser();
                String apiurl = HomeActivity.apiEntryPoint + "user/fav/get/serie/?serie_code=" + serie_code + "&user_loggedsession=" + HomeActivity.userSession;
                String xml = parser.getXmlFromUrl(apiurl);

                // The session token is left out of the logged URL
                Log.e("XMLURL", HomeActivity.apiEntryPoint + "user/fav/get/serie/?serie_code=" + serie_code);
                Log.e("XML", xml);

                // A DOMException leaves doc null, which is then handled the same as a reply with
                // no serie element.
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e) {
                }

                if (doc != null) {
                    // If the reply holds several serie elements, the isfav value of the last one
                    // wins.
                    NodeList nl = doc.getElementsByTagName("serie");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        isfav[0] = parser.getValue(e, "isfav");
                    }
                }
                return null;
            }

            // onPostExecute runs on the main thread, so the flag and the button label change only
            // there, after the background fetch completes.
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // A missing value or "0" means the series is not a favourite. Any other value,
                // such as "1", means it is one.
                if (isfav[0] == null || isfav[0].equals("0")) {
                    movie_is_fav = false;
                    btnFav.setText(getResources().getString(R.string.addfav));
                } else {
                    movie_is_fav = true;
                    btnFav.setText(getResources().getString(R.string.remfav));
                }
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * The Info and Close buttons call the same toggle, so each click flips the panel whatever its
     * current state.
     */
    public void btnInfoClick(View v) {
        toggleInfoPopup();
    }

    private void toggleInfoPopup() {
        // Opening moves focus to the close button so the D-pad lands inside the panel. Closing
        // returns focus to the Info button.
        if (infoPopup.getVisibility() == View.GONE) {
            infoPopup.setVisibility(View.VISIBLE);
            btnClosePopup.requestFocus();
        } else {
            infoPopup.setVisibility(View.GONE);
            btnInfo.requestFocus();
        }
    }

    public void btnClosePopupClick(View v) {
        toggleInfoPopup();
    }

    public void btnTrailerClick(View v) {
        Intent openTrailer = new Intent(this, TrailerActivity.class);
        // The series YouTube id is sent to the trailer screen under the key movie_youtubeid.
        openTrailer.putExtra("movie_youtubeid", serie_youtubeid);
        startActivity(openTrailer);
    }

    /**
     * movie_is_fav stays false until the status request in loadMovieFavStatus finishes.
     */
    public void btnFavClick(View v) {
        // The request mode comes from the current flag: rem when the series is a favourite, add
        // otherwise.
        if (movie_is_fav) {
            setFav("rem");
        } else {
            setFav("add");
        }
    }

    private void setFav(final String action) {
        AsyncTask aTask = new AsyncTask() {
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // mode carries the action chosen by btnFavClick, either add or rem, and the
                // session token identifies the user to the API.
                String apiurl = HomeActivity.apiEntryPoint + "user/fav/set/serie/?serie_code=" + serie_code + "&mode=" + action + "&user_loggedsession=" + HomeActivity.userSession;
                // the reply, "" when the request failed
                return parser.getXmlFromUrl(apiurl);
            }

            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // A failed request changed nothing, so the flag and label stay. Otherwise they flip
                // once the request returns; the reply's text is not read.
                if ("".equals(o)) {
                    return;
                }
                if (movie_is_fav) {
                    movie_is_fav = false;
                    btnFav.setText(getResources().getString(R.string.addfav));
                } else {
                    movie_is_fav = true;
                    btnFav.setText(getResources().getString(R.string.remfav));
                }
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
}
