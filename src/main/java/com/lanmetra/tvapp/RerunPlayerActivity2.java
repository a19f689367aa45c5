/*
 * Plays a channel rerun full screen with a remote-driven control overlay. onCreate wires the views
 * and listeners, shows the overlay and calls prepareVideo. prepareVideo fetches an XML reply in
 * the background, takes the first clear_url from it and hands that to setupVideoView. Once the
 * player is prepared, a worker thread keeps the time label and seek bar current, and completion or
 * an error closes the activity. One CountDownTimer, replaced on every user action, hides the
 * overlay and its three option lists 5 s after the last action. Leaving through backPressed, and
 * the prev/next buttons, send the current position to a listener endpoint; for a series, prev/next
 * first ask the server whether the neighbouring episode exists.
 */
package com.lanmetra.tvapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RerunPlayerActivity2 extends Activity {

    /**
     * The one pending hide timer for the overlay. Every restart cancels the old instance before
     * assigning a new one, so only one onFinish can fire. It stays null until the first showGui,
     * which onCreate calls before any listener can run.
     */
    CountDownTimer timer;

    ImageButton imageButton3;
    ImageButton imageButton1;
    ImageButton imageButton2;
    ImageButton imageButton4;
    ImageButton imageButton5;
    SeekBar seekBar;
    TextView textView5,textView7,textView9,textView10,textView11;
    TextView textView4;
    MediaPlayer mpPointer;

    VideoViewCustom videoView;
    SubtitleView subView;
    ListView listView2,listView3,listView4;
    RelativeLayout b1,b2,b3,b4,overlay;

    String selAudio = "auto";
    String selSubs = "auto";
    String selSubsUrl = "";
    String selRes = "auto";
    String selEpisode = "auto";
    LinearLayout alayout;

    /**
     * Position in ms that onPrepared seeks to after starting playback. At 0 the video plays from
     * its beginning; prevEpisode and nextEpisode set it to 1.
     */
    Integer lastPos = 0;

    /**
     * Raw reply of the play call, written on the background thread in doInBackground and read in
     * onPostExecute on the main thread.
     */
    String wmsAuthSignedUrlXml = "";

    /**
     * True while the user has paused with the play button; it decides both the icon and whether
     * the next press pauses or resumes.
     */
    Boolean is_paused = false;

    /**
     * Read by the progress thread and written on the main thread, so it is volatile to make the
     * worker see changes such as the false set in onDestroy.
     */
    volatile Boolean running;

    /**
     * Whether the overlay is up with a live hide timer. Key and list handlers restart the timer
     * only while this is true, so a key press alone never makes the overlay appear.
     */
    Boolean guishowing = false;

    private static Handler handler = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the configured font to views as they
        // are inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font has to be set up before setContentView inflates the layout, or the
        // inflated text views would not get it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // requestWindowFeature is only accepted before content is added, so it must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe shows them only for
        // a moment before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_rerun_player2);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        videoView = (VideoViewCustom) findViewById(R.id.videoView);
        subView = (SubtitleView) findViewById(R.id.subs_box);
        listView2 = (ListView) findViewById(R.id.listView2);
        listView3 = (ListView) findViewById(R.id.listView3);
        listView4 = (ListView) findViewById(R.id.listView4);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        textView11 = (TextView) findViewById(R.id.textView11);
        textView5 = (TextView) findViewById(R.id.textView5);
        textView7 = (TextView) findViewById(R.id.textView7);
        textView10 = (TextView) findViewById(R.id.textView10);
        textView4  = (TextView) findViewById(R.id.textView4);
        textView9  = (TextView) findViewById(R.id.textView9);

        alayout = (LinearLayout) findViewById(R.id.alayout);
        overlay = (RelativeLayout) findViewById(R.id.overlay);
        b1 = (RelativeLayout) findViewById(R.id.b1);
        b2 = (RelativeLayout) findViewById(R.id.b2);
        b3 = (RelativeLayout) findViewById(R.id.b3);
        b4 = (RelativeLayout) findViewById(R.id.b4);

        imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
        imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
        imageButton3 = (ImageButton) findViewById(R.id.imageButton3);
        imageButton4 = (ImageButton) findViewById(R.id.imageButton4);
        imageButton5 = (ImageButton) findViewById(R.id.imageButton5);

        // Moving the selection in an option list with the D-pad counts as activity: the 5 s hide
        // countdown starts again from zero. The same holds for listView2 and listView3 below.
        listView4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                timer.cancel();
                // Interval equals the total, so onTick does no work and only onFinish matters:
                // clearGui runs 5 s after the last restart.
                timer = new CountDownTimer(5000,5000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() { clearGui(); }
                };
                timer.start();
            }
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listView2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                timer.cancel();
                timer = new CountDownTimer(5000,5000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() { clearGui(); }
                };
                timer.start();
            }
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listView3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                timer.cancel();
                timer = new CountDownTimer(5000,5000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() { clearGui(); }
                };
                timer.start();
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Focused buttons show at full opacity and others at half, which marks the D-pad focus on
        // a TV screen. The same rule is set for all five buttons.
        imageButton1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) v.setAlpha(1.0f);
                else v.setAlpha(0.5f);
            }
        });

        imageButton2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) v.setAlpha(1.0f);
                else v.setAlpha(0.5f);
            }
        });

        imageButton3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) v.setAlpha(1.0f);
                else
                    v.setAlpha(0.5f);
            }
        });

        imageButton4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) v.setAlpha(1.0f);
                else
                    v.setAlpha(0.5f);
            }
        });

        imageButton5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) v.setAlpha(1.0f);
                else v.setAlpha(0.5f);
            }
        });

        // The bar's range is the video duration in ms (set in onPrepared), so its progress value
        // can be passed straight to seekTo. Seeking happens only when a drag ends, not on each
        // change.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo(seekBar.getProgress());
            }
        });

        seekBar.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The listener returns true for every key, so the seek bar's own arrow stepping
                // never runs. Left and right jump 30 s instead, and Back has to be routed to
                // backPressed here. A press comes as a down and an up: it acts on the down alone.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                // Restarts the hide countdown only if the overlay is already up; timer is never
                // null here because showGui runs in onCreate.
                if (guishowing==true){
                    timer.cancel();
                    timer = new CountDownTimer(5000,5000) {
                        public void onTick(long millisUntilFinished) {}
                        public void onFinish() { clearGui(); }
                    };
                    timer.start();
                }
                // Both jumps are measured from the current position at the moment of the key-down
                // event, so holding the key repeats the 30 s jump on each auto-repeated down
                // event.
                if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT) videoView.seekTo(videoView.getCurrentPosition() - 30000);
                if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) videoView.seekTo(videoView.getCurrentPosition() + 30000);
                // Down leaves the seek bar and moves focus to the play/pause button.
                if( keyCode == KeyEvent.KEYCODE_DPAD_DOWN) imageButton3.requestFocus();
                if( keyCode == KeyEvent.KEYCODE_BACK) backPressed();
                return true;
            }
        });

        // Any touch on the video brings up the overlay and restarts its countdown; returning true
        // consumes the event.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                showGui();
                return true;
            }
        });

        // Shows the controls at start; this is also the call that creates the first timer, which
        // later handlers cancel.
        showGui();

        prepareVideo();


    }

    private void prepareVideo() {
        // A one-slot array lets the local task class write the reply from doInBackground, since it
        // can only capture final locals.
        final String result[] = new String[1];
        class atask extends AsyncTask<Void, Void, String> {
            protected String doInBackground(final Void... args) {
                String channel_code = getIntent().getStringExtra("LASTCHANNEL");
                // The rerun is chosen by the start_time and LASTCHANNEL extras passed in the
                // intent, together with the logged-in session from HomeActivity.
                String callurl = HomeActivity.apiEntryPoint + "tv/ch/play/?rerun=1&start_time="+getIntent().getStringExtra("start_time")+"&duration=10800&q=auto&c=" + channel_code + "&user_loggedsession=" + HomeActivity.userSession;
                result[0] = WebApi.getInstance().webcall(RerunPlayerActivity2.this, callurl, "GET");
                Log.e("result", "result---" + result[0]);
                wmsAuthSignedUrlXml = result[0];
                return result[0];
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                textView4.setText(getIntent().getStringExtra("title_name_tha"));
                // Non-greedy match, so the first clear_url wins. For example, a reply with
                // "<clear_url>stream-a</clear_url><clear_url>stream-b</clear_url>" yields
                // "stream-a". Because '.' does not match line breaks, a value split across lines
                // is not found and the activity closes.
                Pattern MY_PATTERN = Pattern.compile("<clear_url>(.+?)</clear_url>");
                Matcher m = MY_PATTERN.matcher(wmsAuthSignedUrlXml);
                if (!m.find()) {
                    // no URL to play: the same end as a stream that can't play
                    Toast.makeText(getApplicationContext(),"Can't play this video",Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                String furl = m.group(1);
                Log.e("furl",furl);
                playVod(furl);
            }

        }
        new atask().execute();
    }

    private void playVod(String furl) {
        setupVideoView(furl);
    }

    /**
     * Converts whole seconds to zero-padded hours, minutes and seconds with no wrap of hours: 3725
     * gives "01:02:05" and 90000 gives "25:00:00".
     */
    public String secondsToDuration(int seconds){
        return String.format(Locale.US, "%02d:%02d:%02d", seconds/3600,
                (seconds%3600)/60, (seconds%60));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupVideoView(String murl) {

        videoView.setVideoURI(Uri.parse(murl));
        // Cleared before the new source prepares, so a progress loop still running from an older
        // player sees false and stops.
        running = false;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Remembers the current player; the progress loop keeps running only while this
                // still points at the player it was started for, so preparing a new source ends
                // the old loop.
                mpPointer = mp;
                Log.e("fu", "addTimedTextSource preparing a");
                subView.setPlayer(mp);
                // Seek bar max and progress both use ms from the VideoView, so bar position and
                // playback position map one to one.
                seekBar.setMax(videoView.getDuration());
                final int duration = videoView.getDuration();
                running = true;
                // Refreshes the elapsed time label and the seek bar every 500 ms until playback ends,
                // the player closes or a new source (a new MediaPlayer) takes over
                new Thread(new Runnable() { public void run() {    do {
                        textView11.post(new Runnable() { public void run() {
                                // Positions are truncated to whole seconds for the label. For
                                // example, 3725400 ms of 7200000 shows "1:02:05/2:00:00".
                                double seconds = videoView.getCurrentPosition() / 1000.0;
                                double lenghtseconds = duration / 1000.0;
                                String tstring = (convertSecondsToHMmSs((long)seconds)) + "/" + (convertSecondsToHMmSs((long)lenghtseconds));
                                textView11.setText(tstring); seekBar.setProgress(videoView.getCurrentPosition());
                            }
                        });
                        try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
                    } while (running == true && mpPointer == mp && videoView.getCurrentPosition()<duration);
                    }
                }).start();

                // Playback starts first and the seek to lastPos follows, so a resume position is
                // applied to the running player.
                videoView.start();
                if (lastPos > 0) videoView.seekTo(lastPos);
            }

        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The end of the video closes the player screen without reporting the position.
                finish();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Toast.makeText(getApplicationContext(),"Can't play this video",Toast.LENGTH_LONG).show();
                finish();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener as well.
                return true;
            }
        });
    }

    /**
     * Splits seconds into h:mm:ss with hours unpadded and wrapped at 24. For example, 3725 gives
     * "1:02:05" and 90000 (25 h) gives "1:00:00".
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = (seconds / (60 * 60)) % 24;
        return String.format("%d:%02d:%02d", h,m,s);
    }

    public void btnSubSizeMinusClick(View view) {
        // Steps the subtitle size by 2 in whatever units getTextSize returns; neither handler
        // applies a lower or upper bound.
        subView.setTextSize(subView.getTextSize()-2);
    }

    public void btnSubSizePlusClick(View view) {
        subView.setTextSize(subView.getTextSize()+2);
    }

    /**
     * Toggles the list for this option. Opening it hides the other two, so these three handlers
     * never leave more than one list showing, and focus moves to the first entry for D-pad use.
     * The audio and subtitle handlers below follow the same pattern.
     */
    public void txtQualityClick(View view) {

        if (listView4.getVisibility()==View.VISIBLE){
            listView4.setVisibility(View.GONE);
        } else {
            listView2.setVisibility(View.GONE);
            listView3.setVisibility(View.GONE);
            listView4.setVisibility(View.VISIBLE);
            listView4.setSelection(0);
            listView4.requestFocus();
        }
    }

    public void txtAudioClick(View view) {
        if (listView2.getVisibility()==View.VISIBLE){
            listView2.setVisibility(View.GONE);
        } else {
            listView3.setVisibility(View.GONE);
            listView4.setVisibility(View.GONE);
            listView2.setVisibility(View.VISIBLE);
            listView2.setSelection(0);
            listView2.requestFocus();
        }
    }

    public void txtSubClick(View view) {
        if (listView3.getVisibility()==View.VISIBLE){
            listView3.setVisibility(View.GONE);
        } else {
            listView2.setVisibility(View.GONE);
            listView4.setVisibility(View.GONE);
            listView3.setVisibility(View.VISIBLE);
            listView3.setSelection(0);
            listView3.requestFocus();

        }
    }

    public void btnFrClick(View v) {
        showGuiRefresh();
        videoView.seekTo(videoView.getCurrentPosition()-30000);
    }

    /**
     * The icon shows the action the next press will take: after pausing it shows play, after
     * resuming it shows pause. showGuiRefresh keeps the overlay up without moving focus off the
     * pressed button.
     */
    public void btnPlayClick(View v) {
        showGuiRefresh();
        if (is_paused==false) {
            is_paused = true;
            imageButton3.setImageDrawable(getResources().getDrawable(R.drawable.play));
            videoView.pause();
        } else {
            is_paused=false;
            imageButton3.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            videoView.start();
        }
    }

    /**
     * Jumps 30 s forward from the current position; btnFrClick does the same backward.
     */
    public void btnFfClick(View v) {
        showGuiRefresh();
        videoView.seekTo(videoView.getCurrentPosition()+30000);
    }

    public void btnPrevClick(View v) {
        showGuiRefresh();
        inputPrev();
    }

    public void btnNextClick(View v) {
        showGuiRefresh();
        inputNext();
    }

    /**
     * The position is reported before any episode check, whatever the TYPE extra is. For a series,
     * episode "1" has no previous episode, so no check is made; otherwise the episode number one
     * lower is asked about.
     */
    public void inputPrev() {
        String lp = String.valueOf(videoView.getCurrentPosition());
        callListener(lp);
        if (getIntent().getStringExtra("TYPE").equals("serie")){
            if (!selEpisode.equals("1")){
                int q = Integer.valueOf(selEpisode);
                String qs = String.valueOf(q-1);
                checkPrevEpisode(qs);
            }
        }
    }

    /**
     * Same as inputPrev but with no upper limit: the server's reply to the check decides whether
     * episode q+1 exists.
     */
    public void inputNext() {
        String lp = String.valueOf(videoView.getCurrentPosition());
        callListener(lp);
        if (getIntent().getStringExtra("TYPE").equals("serie")){
            int q = Integer.valueOf(selEpisode);
            String qs = String.valueOf(q+1);
            checkNextEpisode(qs);
        }
    }

    private void prevEpisode() {
        // A value of 1 is above zero, so onPrepared seeks to 1 ms, near the start of the new
        // source.
        lastPos=1;
        int epi = Integer.valueOf(selEpisode)-1;
        selEpisode=String.valueOf(epi);
        prepareVideo();
    }

    private void nextEpisode() {
        lastPos=1;
        int epi = Integer.valueOf(selEpisode)+1;
        selEpisode=String.valueOf(epi);
        prepareVideo();
    }

    /**
     * Asks the episode-check endpoint about episode ep. The ep_result reply decides the next step:
     * "yes" moves back one episode and reloads, "no" closes the player, and any other value is
     * taken as the next episode number to check, after selEpisode is set to ep. For example, with
     * selEpisode "5" and a reply of "3" to the check of 4, selEpisode becomes "4" and episode 3 is
     * checked; a "yes" then sets selEpisode to "3".
     */
    private void checkPrevEpisode(final String ep) {
        final String pinresult[] = new String[1];

        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] args) {
                XMLParser parser = new XMLParser();
                String Movie_Hash = getIntent().getStringExtra("CODE");

                String xmlurl = HomeActivity.apiEntryPoint + "series/get/episodes/check/?serie_code=" + Movie_Hash + "&season="+getIntent().getStringExtra("SEASON")+"&episode="+ep;
                Log.e("xmlurl",xmlurl);
                String xml = parser.getXmlFromUrl(xmlurl);
                Document doc = null;
                // A DOMException during parsing leaves doc null, so no result is set and
                // onPostExecute keeps the current episode.
                try { doc = parser.getDomElement(xml); } catch (DOMException e1) {     }
                if (doc!=null) {

                    NodeList nl = doc.getElementsByTagName("ep_valid");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // If several ep_valid elements are present, the last one wins. If there
                        // are none, pinresult[0] stays null and the episode playing stays.
                        pinresult[0] = parser.getValue(e, "ep_result");
                        }
                    }

                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // no answer: the episode playing stays
                if (pinresult[0] == null) {
                    return;
                }
                if (pinresult[0].equals("yes")){
                    prevEpisode();
                } else if (pinresult[0].equals("no")){
                    finish();
                } else {
                    selEpisode = ep;
                    checkPrevEpisode(pinresult[0]);
                }
            }
        };

        // Runs on the shared thread pool, so the check can overlap with the position report
        // started just before on the serial executor.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RerunPlayerActivity2.this);
    }

    /**
     * Mirror of checkPrevEpisode moving forward: "yes" advances one episode through nextEpisode,
     * "no" finishes, and any other ep_result is checked next after selEpisode is set to ep.
     */
    private void checkNextEpisode(final String ep) {

        final String pinresult[] = new String[1];

        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] args) {
                XMLParser parser = new XMLParser();
                String Movie_Hash = getIntent().getStringExtra("CODE");

                String xmlurl = HomeActivity.apiEntryPoint + "series/get/episodes/check/?serie_code=" + Movie_Hash + "&season="+getIntent().getStringExtra("SEASON")+"&episode="+ep;
                Log.e("xmlurl",xmlurl);
                String xml = parser.getXmlFromUrl(xmlurl);
                Log.e("xml",xml);
                Document doc = null;
                try { doc = parser.getDomElement(xml); } catch (DOMException e2) {     }
                if (doc!=null) {

                    NodeList nl = doc.getElementsByTagName("ep_valid");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // As in checkPrevEpisode, the last ep_valid element decides the result; if
                        // there is none, the result stays null.
                        pinresult[0] = parser.getValue(e, "ep_result");
                    }
                }

                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // no answer: the episode playing stays
                if (pinresult[0] == null) {
                    return;
                }
                Log.e("pinresult",pinresult[0]);
                if (pinresult[0].equals("yes")){
                    nextEpisode();
                } else if (pinresult[0].equals("no")){
                    finish();
                }else {
                    selEpisode = ep;
                    checkNextEpisode(pinresult[0]);
                }
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RerunPlayerActivity2.this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // ends the time label's thread
        running = false;
        super.onDestroy();
    }

    /**
     * Back from the seek bar works in layers. With the overlay hidden, it reports the position and
     * leaves. With the overlay up, it first closes whichever list is open, checking listView4,
     * then listView3, then listView2, and returns focus to that list's text view. Only when no
     * list is open does it hide the overlay.
     */
    private void backPressed() {
        if (overlay.getVisibility()!=View.VISIBLE){
            String lp = String.valueOf(videoView.getCurrentPosition());
            callListener(lp);
            finish();
        } else {
            if (listView4.getVisibility() == View.VISIBLE) {
                listView4.setVisibility(View.GONE);
                textView5.requestFocus();
            } else if (listView3.getVisibility() == View.VISIBLE) {
                listView3.setVisibility(View.GONE);
                textView10.requestFocus();
            } else if (listView2.getVisibility() == View.VISIBLE) {
                listView2.setVisibility(View.GONE);
                textView7.requestFocus();
            } else {
                hideGui();
            }
        }
    }

    /**
     * Sends the last position in ms to the listener endpoint in the background. The is_xxx extra
     * switches to the xxx listener path. For a series, the season and selEpisode are also sent to
     * the series listener. Replies are only logged.
     */
    private void callListener(final String movie_lastposition) {

        final String mh = getIntent().getStringExtra("CODE");
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] args) {
                XMLParser parser = new XMLParser();

                String xmlurl;
                if (getIntent().getStringExtra("TYPE").equals("serie")){
                    xmlurl = HomeActivity.apiEntryPoint + "vod/listener/?movie_code=" + mh + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession="+HomeActivity.userSession;
                } else {
                    xmlurl = HomeActivity.apiEntryPoint + "vod/listener/?movie_code=" + mh + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession="+HomeActivity.userSession;

                }
                // getBoolean with a false default means the xxx path is used only when the extra
                // is present and true.
                if (getIntent().getExtras().getBoolean("is_xxx", false)){
                    xmlurl =  HomeActivity.apiEntryPoint + "xxx/listener/?movie_code=" + mh + "&movie_lastposition=" + movie_lastposition + "&user_loggedsession="+HomeActivity.userSession;

                }

                String xml = parser.getXmlFromUrl(xmlurl);
                Log.e("XML",xml);
                if (getIntent().getStringExtra("TYPE").equals("serie")){
                    String urllistenerserie = HomeActivity.apiEntryPoint + "series/listener/?serie_code="+mh+"&serie_season="+getIntent().getStringExtra("SEASON")+"&serie_episode="+selEpisode+"&episode_lastposition="+movie_lastposition+"&user_loggedsession="+HomeActivity.userSession;
                    XMLParser parsera = new XMLParser();
                    String xmlurllistenerserie = parsera.getXmlFromUrl(urllistenerserie);
                    Log.e("xmlurllistenerserie",xmlurllistenerserie);
                }

                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
            }
        };

        aTask.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // && binds tighter than ||, so the test reads (neither DPAD_CENTER nor ENTER) or overlay
        // visible. Every key except center/enter while the overlay is hidden goes to the normal
        // handling, and restarts the hide countdown if the overlay is showing. Center or Enter
        // with the overlay hidden opens it and is consumed.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER || overlay.getVisibility() == View.VISIBLE) {
            if (guishowing==true){
               timer.cancel();
               timer = new CountDownTimer(5000,5000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() {
                        clearGui();
                    }
                };
                timer.start();
            }
            return super.onKeyDown(keyCode, event);
        } else {
            showGui();
            return true;
        }
    }

    /**
     * Opens or re-arms the overlay and puts focus on the play/pause button. The cancel is guarded
     * by guishowing because the first call comes from onCreate while timer is still null; after
     * clearGui or hideGui the old timer is already cancelled.
     */
    public void showGui() {

        if (guishowing==true){

            timer.cancel();
        }
        overlay.setVisibility(View.VISIBLE);

        imageButton3.requestFocus();
        timer = new CountDownTimer(5000,5000) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() { clearGui(); }
        };
        timer.start();

        guishowing=true;
    }

    /**
     * Same as showGui but leaves focus where it is, so a button press keeps focus on the button
     * that was pressed.
     */
    public void showGuiRefresh() {

        if (guishowing==true){
            timer.cancel();
        }
        overlay.setVisibility(View.VISIBLE);

        timer = new CountDownTimer(5000,5000) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() { clearGui(); }
        };
        timer.start();
        guishowing = true;
    }

    /**
     * Called by the timer's onFinish. It closes any open option list together with the overlay, so
     * the next showGui opens with all lists hidden.
     */
    private void clearGui() {
        timer.cancel();
        if (listView4.getVisibility()==View.VISIBLE) { listView4.setVisibility(View.GONE); }
        if (listView3.getVisibility()==View.VISIBLE) { listView3.setVisibility(View.GONE); }
        if (listView2.getVisibility()==View.VISIBLE) { listView2.setVisibility(View.GONE); }
        overlay.setVisibility(View.GONE);
        guishowing = false;
    }

    /**
     * Same steps as clearGui; this one is the path used by backPressed.
     */
    public void hideGui() {
        timer.cancel();
        if (listView4.getVisibility()==View.VISIBLE) { listView4.setVisibility(View.GONE); }
        if (listView3.getVisibility()==View.VISIBLE) { listView3.setVisibility(View.GONE); }
        if (listView2.getVisibility()==View.VISIBLE) { listView2.setVisibility(View.GONE); }
        overlay.setVisibility(View.GONE);
        guishowing = false;
    }

    public String[] aspectRatioArr = new String[] { "AUTO" ,"16:9","4:3","ZOOM" };

    public int selectedAr = 0;

/**
 * Cycles the label AUTO, 16:9, 4:3, FIT, AUTO. Each if tests the label text, which does not change
 * until setText, so only one branch applies per click. If the label matches none of the four
 * strings, the video gets the full display size.
 */
public void txtAspectRatioClick(View view) {

    RelativeLayout layout = (RelativeLayout) findViewById(R.id.videoWrapper);

    String aspectratio = "";

    if (textView9.getText().toString().equals("Aspect Ratio: AUTO")){
        aspectratio = "Aspect Ratio: 16:9";
    }
    if (textView9.getText().toString().equals("Aspect Ratio: 16:9")){
        aspectratio = "Aspect Ratio: 4:3";
    }
    if (textView9.getText().toString().equals("Aspect Ratio: 4:3")){
        aspectratio = "Aspect Ratio: FIT";
    }
    if (textView9.getText().toString().equals("Aspect Ratio: FIT")){
        aspectratio = "Aspect Ratio: AUTO";
    }
    textView9.setText(aspectratio);

    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int width = size.x;
    int height = size.y;
    // Sizes are fractions of the display. For example, on 1920x1080, 16:9 gives 1920x864, 4:3
    // gives 1536x1080, FIT gives 1728x972 and AUTO keeps 1920x1080.
    switch (aspectratio){
        case "Aspect Ratio: 16:9":
            height = (int) (height*0.8);
            break;
        case "Aspect Ratio: 4:3":
            width = (int) (width*0.8);
            break;
        case "Aspect Ratio: FIT":
            width = (int) (width*0.9);
            height = (int) (height*0.9);
            break;
        case "Aspect Ratio: AUTO":
            break;
    }

    RelativeLayout.LayoutParams videoviewlp = new RelativeLayout.LayoutParams(width, height);
    // -1 is RelativeLayout.TRUE, so the resized video stays centred in both directions.
    videoviewlp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
    videoviewlp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
    videoView.setLayoutParams(videoviewlp);
    videoView.invalidate();

}


}
