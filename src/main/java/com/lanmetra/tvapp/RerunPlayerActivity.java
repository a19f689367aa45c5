/*
 * Plays a stream requested with rerun=1 and the start_time extra of the launching intent, full
 * screen, for the channel code in the LASTCHANNEL extra. onCreate sets up fonts, the window and
 * the VideoView with its MediaController, then calls playChannel. playChannel asks the API for
 * play XML on a background AsyncTask and keeps the found clear_url in currChannelUrl. Back on the
 * main thread that URL goes to the VideoView, which starts once prepared. The channel code is also
 * written to the shared HomeActivity.userLastChannel.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RerunPlayerActivity extends Activity {
    VideoView videoView;
    ProgressBar loader;
    // no answer leaves it empty: the player then reports that it can't load the stream
    String currChannelUrl = "";
    MediaController mediaController;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy substitute fonts while this activity's
        // layouts are inflated.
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
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_rerun_player);

        videoView = findViewById(R.id.videoView);
        loader = findViewById(R.id.loader);
        mediaController = new MediaController(this, false);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        getIntent();
        // Quality starts as "auto"; the start time is read later, inside the task, from the same
        // intent.
        playChannel(getIntent().getStringExtra("LASTCHANNEL"), "auto");
    }

    /**
     * Any current playback is stopped and the loader shown first; the loader is hidden only in
     * onPrepared, so it stays up through the request and stream preparation.
     */
    private void playChannel(final String channel_code, final String selres) {
        videoView.stopPlayback();
        HomeActivity.userLastChannel = channel_code;
        loader.setVisibility(View.VISIBLE);
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // Built from the API base, the intent's start_time, a fixed duration of 10800, the
                // quality, the channel code and the session; the blocking fetch runs here, off the
                // main thread.
                final String xml = parser.getXmlFromUrl(HomeActivity.apiEntryPoint + "tv/ch/play/?rerun=1&start_time=" + getIntent().getStringExtra("start_time") + "&duration=10800&q=" + selres + "&c=" + channel_code + "&user_loggedsession=" + HomeActivity.userSession);
                Log.e("XML",xml);
                Document doc = null;
                try {
                    // If parsing throws, doc stays null, the loop is skipped and currChannelUrl
                    // keeps its earlier value.
                    doc = parser.getDomElement(xml); // getting DOM element
                } catch (DOMException e){}

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("channel");
                    String channelurl = "";

                    // Each channel element overwrites currChannelUrl, so the last wins: with
                    // clear_url values A then B, B is played.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        channelurl = parser.getValue(e, "clear_url");
                        currChannelUrl = channelurl;
                    }
                }
                return null;
            }

            // Runs on the main thread, where the VideoView may be touched.
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                Log.e("url",currChannelUrl);
                goAndPlay(currChannelUrl);
            }
        };


        // For codes containing "xxx-" with HomeActivity.private_enabled equal to "no", PinActivity
        // opens with from=tv and the task is not started, so this call plays nothing.
        if (channel_code.contains("xxx-")) {
            if (HomeActivity.private_enabled.equals("no")) {
                Intent intent = new Intent(this, PinActivity.class);
                intent.putExtra("from", "tv");
                startActivity(intent);
            } else {
                aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            }
        } else {
            aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    private void goAndPlay(String vuri) {
        streamPlay();
    }
    /**
     * The VideoView prepares the URI asynchronously; onPrepared then starts it.
     */
    private void streamPlay() {
        Uri vuri = Uri.parse(currChannelUrl);

        videoView.setVideoURI(vuri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                int topContainerId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
                final SeekBar seekbar = mediaController.findViewById(topContainerId);

                // Custom seek keys are attached only for the "app_public/tv" subversion; other
                // builds keep the stock seek bar.
                if (MainActivity.appsubversion.equals("app_public/tv")) {
                    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    seekbar.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {

                            // seekTo takes milliseconds, so each key moves 30 seconds: from 50000
                            // ms, left goes to 20000 ms. Returning false lets the seek bar still
                            // handle the key.
                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                videoView.seekTo(videoView.getCurrentPosition() - 30000);
                            }
                            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                videoView.seekTo(videoView.getCurrentPosition() + 30000);
                            }
                            return false;
                        }
                    });
                }

                loader.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Toast.makeText(getApplicationContext(), "Can't load stream", Toast.LENGTH_LONG).show();

                // Returning false leaves VideoView's default error handling to run after the
                // toast.
                return false;
            }
        });
    }
}
