/*
 * Plays one title by asking the playmx endpoint (series, xxx or vod) in the background for the
 * stream url and stored position, then handing both to play on the main thread. play seeks to that
 * position once the player is prepared and only then sets started. Back and completion both go
 * through leave, which reports the current position once through callListener and finishes. An
 * error shows a toast and finishes without any report, and the reported and started flags keep
 * leave from sending twice or before playback has begun.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Player for titles served as mkv (has_mkv "1"): asks the playmx endpoint for the url and the
 * stored position, plays from there, and reports the position when the user leaves or the title
 * ends, once playback has started.
 */
public class VodPlayer extends Activity {
    VideoView videoView;
    ProgressBar loader;
    TextView txtTitle;
    String movie_code;
    boolean is_serie;
    boolean is_xxx;
    /**
     * Set by leave just before it reports, so a back press that follows completion does not send
     * the position again.
     */
    boolean reported = false;
    /**
     * Set only in onPrepared; until then leave finishes without reporting.
     */
    boolean started = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the font library restyle the views this screen inflates,
        // and attachBaseContext runs before onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default font is configured before setContentView so that the views inflated from the
        // layout already pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // Android requires window features to be requested before setContentView, which is why
        // this comes before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_vod_player);

        videoView = findViewById(R.id.videoView);
        loader = findViewById(R.id.loader);
        txtTitle = findViewById(R.id.txtTitle);
        // The false argument leaves the fast-forward and rewind buttons out of the controller.
        MediaController mediaController = new MediaController(this, false);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        movie_code = getIntent().getStringExtra("movie_code");
        is_serie = getIntent().getBooleanExtra("is_serie", false);
        is_xxx = getIntent().getBooleanExtra("is_xxx", false);
        txtTitle.setText(getIntent().getStringExtra("movie_name_en"));
        prepareVideo();
    }

    private void prepareVideo() {
        // One-element arrays let the anonymous task write results that onPostExecute reads later.
        // The defaults "" and "0" remain if the fetch or parse fails.
        final String[] clear_url = {""};
        final String[] lastpos = {"0"};
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                String xmlurl;
                // Series is tested before xxx, so an intent with both flags set is treated as an
                // episode. For series, movie_code is sent as serie_code.
                if (is_serie) {
                    xmlurl = HomeActivity.apiEntryPoint + "series/playmx/?has_mkv=1&serie_code=" + movie_code + "&serie_season=" + getIntent().getStringExtra("serie_season") + "&serie_episode=" + getIntent().getStringExtra("serie_episode") + "&res=auto&user_loggedsession=" + HomeActivity.userSession;
                } else if (is_xxx) {
                    xmlurl = HomeActivity.apiEntryPoint + "xxx/playmx/?has_mkv=1&movie_code=" + movie_code + "&res=auto&user_loggedsession=" + HomeActivity.userSession;
                } else {
                    xmlurl = HomeActivity.apiEntryPoint + "vod/playmx/?has_mkv=1&movie_code=" + movie_code + "&res=auto&user_loggedsession=" + HomeActivity.userSession;
                }
                // A failed call returns "", which getDomElement cannot parse and so returns null;
                // in that case nothing is read and the defaults stay.
                Document doc = parser.getDomElement(parser.getXmlFromUrl(xmlurl));
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("movie");
                    // If the answer holds several movie elements, the last one's url and lastpos
                    // are the ones kept.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        clear_url[0] = parser.getValue(e, "url");
                        lastpos[0] = parser.getValue(e, "lastpos");
                    }
                }
                return null;
            }

            // Runs on the main thread, so it is allowed to touch videoView through play.
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                Log.e("url", clear_url[0]);
                int lp;
                try {
                    // The value is in milliseconds: for example, "600000" gives 600000, which is
                    // ten minutes in. A missing tag gives "", and that or any non-number falls
                    // back to 0, meaning playback starts from the beginning.
                    lp = Integer.parseInt(lastpos[0]);
                } catch (NumberFormatException e) {
                    lp = 0;
                }
                play(clear_url[0], lp);
            }
        };
        // The thread pool lets this task run alongside other AsyncTasks rather than waiting in the
        // serial default queue.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    private void play(String url, final int lastpos) {
        videoView.setVideoURI(Uri.parse(url));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                loader.setVisibility(View.GONE);
                // Seeking before start makes playback begin at the stored position instead of at
                // zero.
                videoView.seekTo(lastpos);
                videoView.start();
                started = true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The end of the title is reported the same way as a back press, so the final
                // position is sent.
                leave();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // On error the screen finishes directly, without calling leave, so no position is
                // reported. Returning true marks the error as handled, so VideoView does not show
                // its own dialog.
                Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
                finish();
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through leave instead of super, so the position is sent before the screen
        // closes.
        leave();
    }

    private void leave() {
        // before the video has started from the stored position there is no new position to report
        if (!reported && started) {
            reported = true;
            // getCurrentPosition returns milliseconds, the same unit that play seeks with.
            callListener(String.valueOf(videoView.getCurrentPosition()));
        }
        finish();
    }

    /**
     * Reports the position as MovieDetails does: the vod or xxx listener, and for an episode the
     * series listener too.
     */
    private void callListener(final String movie_lastposition) {
        // The episode extras are read on the main thread, and the background task closes over
        // these copies.
        final String serie_season = getIntent().getStringExtra("serie_season");
        final String serie_episode = getIntent().getStringExtra("serie_episode");
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // For an episode this still takes the vod path, and the series call below is made
                // in addition to it. The answers to both calls are ignored.
                String path = is_xxx ? "xxx/listener/" : "vod/listener/";
                parser.getXmlFromUrl(HomeActivity.apiEntryPoint + path + "?movie_code=" + movie_code + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession=" + HomeActivity.userSession);
                if (is_serie) {
                    // The same position is sent again as episode_lastposition, under the series
                    // code, season and episode.
                    parser.getXmlFromUrl(HomeActivity.apiEntryPoint + "series/listener/?serie_code=" + movie_code + "&serie_season=" + serie_season + "&serie_episode=" + serie_episode + "&episode_lastposition=" + movie_lastposition + "&user_loggedsession=" + HomeActivity.userSession);
                }
                return null;
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
}
