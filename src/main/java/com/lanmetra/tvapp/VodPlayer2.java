/*
 * Runs a full-screen player that asks a streaming backend for a stream description, plays the
 * returned URL in a custom video view, and lets the remote or touch drive an overlay of seek,
 * pause, audio, subtitle, quality and aspect-ratio controls. onCreate binds the views and
 * listeners, shows the overlay and calls prepareVideo. prepareVideo's background task stores the
 * response in wmsAuthSignedUrlXml; its onPostExecute parses it with regular expressions, fills the
 * three option lists and hands the URL to setupVideoView. Any choice in those lists updates the
 * sel* fields and calls prepareVideo again, with lastPos holding the position to resume. One
 * CountDownTimer, replaced on each interaction, hides the overlay after HomeActivity.overlayDelay
 * ms, and leaving or changing episode reports the position through callListener.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Reads its setup from intent extras: TYPE picks the backend endpoint and which controls show,
 * CODE names the title or channel, and SEASON, EPISODE, RTIME, ISRERUN and is_xxx refine the
 * request. TYPE must be present, because equals is called on it directly in several places.
 */
public class VodPlayer2 extends Activity {

    VideoViewCustom videoView;
    SubtitleView subView;
    /**
     * Player delivered by the latest onPrepared. The progress thread keeps looping only while this
     * still equals the player it started with, so a reload retires the old thread.
     */
    MediaPlayer mpPointer;
    /**
     * Shared with the progress thread, hence volatile. setupVideoView clears it before loading a
     * source, onPrepared sets it, and onDestroy clears it to end the loop.
     */
    volatile Boolean running;
    /**
     * listView2 holds the audio tracks, listView3 the subtitle choices and listView4 the
     * resolutions; the txt*Click handlers keep at most one of them open.
     */
    ListView listView2, listView3, listView4;
    TextView textView5, textView7, textView10;
    TextView textView9;
    TextView textView11;
    TextView textView4;
    ProgressBar bufferLoader;
    SeekBar seekBar;
    LinearLayout alayout;
    RelativeLayout overlay;
    RelativeLayout b1,b2,b3,b4;
    ImageButton imageButton1,imageButton2,imageButton3,imageButton4,imageButton5;

    /**
     * Current choices, sent as the res, audio and sub query values of the stream request; each
     * stays "auto" until the user picks from a list. selSubsUrl keeps the url of the chosen
     * subtitle row, and the value "na" changes how the subtitle handler reacts.
     */
    String selAudio="auto";
    String selSubs="auto";
    String selSubsUrl="";
    String selRes="auto";
    /**
     * Replaced by the EPISODE extra for every TYPE except vod, and stepped by prevEpisode and
     * nextEpisode.
     */
    String selEpisode="auto";
    /**
     * Position to seek to once the next source is prepared. If it is still 0 after parsing, the
     * server's lastpos value is used. Option handlers set it to the current position before
     * reloading, and episode changes set it to 1 so the server value is skipped.
     */
    Integer lastPos=0;

    /**
     * Raw text of the last stream response. It is written on the background thread before
     * onPostExecute reads it on the UI thread.
     */
    String wmsAuthSignedUrlXml="";

    Boolean is_paused=false;
    /**
     * True while the overlay is shown and timer is counting down; handlers cancel and re-arm the
     * timer only when this is set.
     */
    Boolean guishowing=false;

    /**
     * Auto-hide timer. The showGui call in onCreate creates it first, and every later
     * unconditional cancel relies on that. Each interaction cancels it and builds a new one.
     */
    CountDownTimer timer;

    /**
     * Row of the last chosen audio track; it is restored as the list selection when the audio list
     * reopens.
     */
    int lastselectedaudio=0;
    /**
     * Lets only the first parse failure show a toast and call finish.
     */
    public boolean errorToastShown = false;
    private static Handler handler=new Handler();
    public String [] aspectRatioArr=new String[]{"AUTO","16:9","4:3","ZOOM"};
    public int selectedAr=0;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default font before setContentView, so the layout inflated below is styled with
        // it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // Window features must be requested before setContentView, which comes further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly,
        // then they hide again.
        getWindow().getDecorView().setSystemUiVisibility( android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE| android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| android.view.View.SYSTEM_UI_FLAG_FULLSCREEN| android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


        setContentView(R.layout.activity_vod_player2);
        // Permits every operation on the main thread, so StrictMode reports nothing for disk or
        // network work done there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);



        videoView=(VideoViewCustom)findViewById(R.id.videoView);
        subView=(SubtitleView)findViewById(R.id.subs_box);

        listView2=(ListView)findViewById(R.id.listView2);
        listView3=(ListView)findViewById(R.id.listView3);
        listView4=(ListView)findViewById(R.id.listView4);
        seekBar=(SeekBar)findViewById(R.id.seekBar);
        textView11=(TextView)findViewById(R.id.textView11);
        textView5=(TextView)findViewById(R.id.textView5);
        textView7=(TextView)findViewById(R.id.textView7);
        textView10=(TextView)findViewById(R.id.textView10);
        textView4=(TextView)findViewById(R.id.textView4);
        textView9=(TextView)findViewById(R.id.textView9);
        bufferLoader=(ProgressBar)findViewById(R.id.bufferLoader);
        alayout=(LinearLayout)findViewById(R.id.alayout);
        overlay=(RelativeLayout)findViewById(R.id.overlay);
        b1=(RelativeLayout)findViewById(R.id.b1);
        b2=(RelativeLayout)findViewById(R.id.b2);
        b3=(RelativeLayout)findViewById(R.id.b3);
        b4=(RelativeLayout)findViewById(R.id.b4);
        imageButton1=(ImageButton)findViewById(R.id.imageButton1);
        imageButton2=(ImageButton)findViewById(R.id.imageButton2);
        imageButton3=(ImageButton)findViewById(R.id.imageButton3);
        imageButton4=(ImageButton)findViewById(R.id.imageButton4);
        imageButton5=(ImageButton)findViewById(R.id.imageButton5);

        // Live channels (tvr) hide alayout and other types show it; a rerun hides it again just
        // below.
        if(getIntent().getStringExtra("TYPE").equals("tvr")) {
            alayout.setVisibility(View.GONE);
        } else {
            alayout.setVisibility(View.VISIBLE);
        }

        if(getIntent().getStringExtra("ISRERUN")!=null) {
            alayout.setVisibility(View.GONE);
        }

        // Moving the highlight through a list counts as activity. The auto-hide timer restarts
        // here so the overlay stays open while the user browses the quality rows.
        listView4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                timer.cancel();
                // The interval equals the total time, so onTick does nothing useful and only
                // onFinish matters: it hides the overlay after overlayDelay ms.
                timer=new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {

                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {

                        clearGui();

                    }
                };
                timer.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Same timer restart while browsing the audio rows.
        listView2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                timer.cancel();
                timer=new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {

                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {

                        clearGui();

                    }
                };
                timer.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Same timer restart while browsing the subtitle rows.
        listView3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                timer.cancel();
                timer=new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {

                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {

                        clearGui();

                    }
                };
                timer.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A focused button is fully opaque and an unfocused one half transparent, which makes
        // D-pad focus visible; the same listener is repeated for each of the five buttons.
        imageButton1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    v.setAlpha(1);
                } else {
                    v.setAlpha((float) 0.5);

                }
            }

        });

        imageButton2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    v.setAlpha(1);
                } else {
                    v.setAlpha((float) 0.5);

                }
            }

        });

        imageButton3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    v.setAlpha(1);
                } else {
                    v.setAlpha((float) 0.5);

                }
            }

        });

        imageButton4.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    v.setAlpha(1);
                } else {
                    v.setAlpha((float) 0.5);

                }
            }

        });

        imageButton5.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    v.setAlpha(1);
                } else {
                    v.setAlpha((float) 0.5);

                }
            }

        });

        // Drag seeks are applied only when the touch is released, not on every intermediate
        // progress value.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires on every progress change, including the updates the progress thread posts.
                // The loader shown for a seek is therefore hidden at the first position update
                // after it.
                bufferLoader.setVisibility(View.GONE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds, because onPrepared sets the max to the duration, so
                // the value goes straight to seekTo.
                bufferLoader.setVisibility(View.VISIBLE);
                videoView.seekTo(seekBar.getProgress());
            }
        });

        // Returning true consumes every key event that reaches the focused seek bar, so the
        // activity's onKeyDown and Back handling never see it. That is why the timer restart and
        // BACK handling are repeated here.
        seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(guishowing)  {
                    timer.cancel();
                    timer=new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {

                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {

                            clearGui();

                        }
                    };
                    timer.start();
                }

                // Left and right jump 30 000 ms from the current position and show the loader
                // until the next progress change hides it.
                if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    bufferLoader.setVisibility(View.VISIBLE);
                    videoView.seekTo(videoView.getCurrentPosition()-30000);
                }

                if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    bufferLoader.setVisibility(View.VISIBLE);
                    videoView.seekTo(videoView.getCurrentPosition()+30000);
                }

                // Down moves focus to imageButton3, whose icon btnPlayClick swaps between play and
                // pause.
                if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    imageButton3.requestFocus();
                }

                if(keyCode == KeyEvent.KEYCODE_BACK)
                    backPressed();
                return true;
            }
        });

        // Any touch on the video shows the overlay and restarts its timer; returning true consumes
        // the touch.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                showGui();

                return true;
            }
        });

        // vod hides imageButton1 and imageButton5; every other TYPE keeps them visible.
        if (getIntent().getStringExtra("TYPE").equals("vod")) {
            imageButton1.setVisibility(View.GONE);
            imageButton5.setVisibility(View.GONE);
        } else {
            imageButton1.setVisibility(View.VISIBLE);
            imageButton5.setVisibility(View.VISIBLE);
        }

        // Shows the overlay and creates the first timer before any listener can call timer.cancel.
        showGui();

        // Non-vod types start from the EPISODE extra; for vod, selEpisode stays "auto".
        if(!getIntent().getStringExtra("TYPE").equals("vod")) {
            selEpisode=getIntent().getStringExtra("EPISODE");
        }

        // Starts the first stream request; playback begins once the response is parsed and the
        // source is prepared.
        prepareVideo();

    }

    /**
     * Requests a stream description for the current selections, then turns it into list contents
     * and a playback URL on the UI thread. Every audio, quality, burn-in subtitle and episode
     * change calls it again. Each call starts a fresh task that replaces the three adapters, their
     * click listeners and the video source.
     */
    private void prepareVideo() {

        // Single-element array so the local task class can write the response.
        final String[] response = new String[1];
        class atask extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... params) {

                String Movie_Hash=getIntent().getStringExtra("CODE");
                getIntent().getStringExtra("SERVER");
                String callurl="";
                // The endpoint follows TYPE: vod, vip, tvr (live, keyed by the channel CODE and
                // RTIME), and anything else is treated as a series request with SEASON and
                // selEpisode. The res, audio and sub values come from the current selections.
                if(getIntent().getStringExtra("TYPE").equals("vod")) {
                    callurl="http://media.example/backend/streaming/streamlink_vod_final.php?user_loggedsession="+HomeActivity.userSession+"&Movie_Hash="+Movie_Hash+"&res="+selRes+"&audio="+selAudio+"&sub="+selSubs+"&s=12345";
                } else if (getIntent().getStringExtra("TYPE").equals("vip")) {
                    callurl="http://media.example/backend/streaming/streamlink_vip_final.php?user_loggedsession="+HomeActivity.userSession+"&Movie_Hash="+Movie_Hash+"&res="+selRes+"&audio="+selAudio+"&sub="+selSubs+"&s=12345";
                } else if (getIntent().getStringExtra("TYPE").equals("tvr")) {
                    callurl="http://media.example/backend/streaming/streamlink_live.php?user_loggedsession="+HomeActivity.userSession+"&channel="+ getIntent().getStringExtra("CODE") +"&s=1234&reruntime="+getIntent().getStringExtra("RTIME");
                } else {
                    callurl="http://media.example/backend/streaming/streamlink_series_final.php?user_loggedsession="+HomeActivity.userSession+"&series_id="+Movie_Hash+"&season="+getIntent().getStringExtra("SEASON")+"&episode_number="+selEpisode+"&res="+selRes+"&audio="+selAudio+"&sub="+selSubs+"&s=12345";
                }
                // is_xxx overrides the endpoint chosen above with the vip request, whatever TYPE
                // is.
                if(getIntent().getExtras().getBoolean("is_xxx",false)) {
                    callurl="http://media.example/backend/streaming/streamlink_vip_final.php?user_loggedsession="+HomeActivity.userSession+"&Movie_Hash="+Movie_Hash+"&res="+selRes+"&audio="+selAudio+"&sub="+selSubs+"&s=12345";
                }
                // Runs on the background thread; the response is kept in wmsAuthSignedUrlXml,
                // which onPostExecute reads.
                response[0]= WebApi.getInstance().webcall(VodPlayer2.this, callurl, "GET");

                Log.e("result","result---"+response[0]);
                wmsAuthSignedUrlXml=response[0];
                return response[0];
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                String furl = "";
                // Each field is pulled with a non-greedy pattern that takes the first match in the
                // whole response. Because . does not match line breaks, a value that spans lines
                // is not found. When find fails, group(1) throws IllegalStateException, which is
                // caught to show a single error toast.
                Pattern pattern = Pattern.compile("<url>(.+?)</url>");
                Matcher matcher = pattern.matcher(wmsAuthSignedUrlXml);
                matcher.find();
                // finish only schedules the activity to close. This method keeps going with the
                // empty default, so the later parsing steps and playVod still run.
                try {
                    furl = matcher.group(1);
                } catch (IllegalStateException e) {
                    if (!errorToastShown) {
                        Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1101)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorToastShown = true;
                }
                Pattern pattern2 = Pattern.compile("<audio>(.+?)</audio>");
                Matcher matcher2 = pattern2.matcher(wmsAuthSignedUrlXml);
                matcher2.find();
                String audio_lang = "";
                try {
                    audio_lang = matcher2.group(1);
                } catch (IllegalStateException e) {
                    if (!errorToastShown) {
                        Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1102)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorToastShown = true;
                }
                // Audio codes arrive comma-separated, so "en,fr" becomes two rows. An empty value
                // still gives one empty row, because split returns a single empty string.
                final String [] audio_langArr=audio_lang.split(",");
                List<HashMap<String, String>> audio_langMaps = new ArrayList<HashMap<String, String>>();
                int ia=0;
                for(ia=0;ia<audio_langArr.length;ia++) {
                    HashMap<String,String> map=new HashMap<String,String>();
                    map.put("audiocode",audio_langArr[ia]);
                    audio_langMaps.add(map);
                }
                String[] from = { "audiocode"};
                int[] to = { R.id.item1};
                // Each map's audiocode entry is bound to the item1 text view of grid_item.
                SimpleAdapter audio_lang_adapter = new SimpleAdapter(getApplicationContext(), audio_langMaps, R.layout.grid_item, from, to);
                listView2.setAdapter(audio_lang_adapter);
                listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing a track records it and saves the playing position so the reload
                        // resumes there. It then calls prepareVideo to request a stream with the
                        // new audio value.
                        listView2.setVisibility(View.GONE);
                        selAudio=audio_langArr[position];
                        lastPos=videoView.getCurrentPosition();
                        textView7.setText("Audio: "+audio_langArr[position]);
                        lastselectedaudio=position;
                        textView7.requestFocus();
                        prepareVideo();
                    }
                });
                // The first row is always Off, so position 0 reaches the off branch of the click
                // handler; the server's subtitles follow in response order.
                final List<HashMap<String, String>> subs_langMaps = new ArrayList<HashMap<String, String>>();
                HashMap<String,String> map=new HashMap<String,String>();
                map.put("lang","Off");
                map.put("langcode","off");
                map.put("subtype","off");
                map.put("suburl","off");
                subs_langMaps.add(map);
                // Only a response that contains a sub tag has its subs block parsed; otherwise the
                // list holds just Off.
                if(wmsAuthSignedUrlXml.contains("<sub>")) {
                    Pattern pattern_subs = Pattern.compile("<subs>(.+?)</subs>");
                    Matcher matcher_subs = pattern_subs.matcher(wmsAuthSignedUrlXml);
                    matcher_subs.find();
                    String raw_subs_xml = "";
                    try {
                        raw_subs_xml = matcher_subs.group(1);
                    } catch (IllegalStateException e) {
                        if (!errorToastShown) {
                            Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1103)", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        errorToastShown = true;
                    }
                    // Splitting on the sub open tag leaves any text before the first entry at
                    // index 0, so the loop starts at 1. For "<sub>A</sub><sub>B</sub>" the array
                    // is ["", "A</sub>", "B</sub>"], which gives two entries.
                    String[] subs_arr_raw = raw_subs_xml.split("<sub>");

                    for (ia = 1; ia < subs_arr_raw.length; ia++) {
                        Pattern pattern_sublang = Pattern.compile("<lang>(.+?)</lang>");
                        Matcher matcher_sublang = pattern_sublang.matcher(subs_arr_raw[ia]);
                        matcher_sublang.find();
                        String lang = "";
                        try {
                            lang = matcher_sublang.group(1);
                        } catch (IllegalStateException e) {
                            if (!errorToastShown) {
                                Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1104)", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            errorToastShown = true;
                        }

                        Pattern pattern_sublangcode = Pattern.compile("<langcode>(.+?)</langcode>");
                        Matcher matcher_sublangcode = pattern_sublangcode.matcher(subs_arr_raw[ia]);
                        matcher_sublangcode.find();
                        String langcode = "";
                        try {
                            langcode = matcher_sublangcode.group(1);
                        } catch (IllegalStateException e) {
                            if (!errorToastShown) {
                                Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1105)", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            errorToastShown = true;
                        }

                        Pattern pattern_subtype = Pattern.compile("<subtype>(.+?)</subtype>");
                        Matcher matcher_subtype = pattern_subtype.matcher(subs_arr_raw[ia]);
                        matcher_subtype.find();
                        String subtype = "";
                        try {
                            subtype = matcher_subtype.group(1);
                        } catch (IllegalStateException e) {
                            if (!errorToastShown) {
                                Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1106)", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            errorToastShown = true;
                        }

                        Pattern pattern_suburl = Pattern.compile("<url>(.+?)</url>");
                        Matcher matcher_suburl = pattern_suburl.matcher(subs_arr_raw[ia]);

                        matcher_suburl.find();
                        String suburl = "";
                        try {
                            suburl = matcher_suburl.group(1);
                        } catch (IllegalStateException e) {
                            if (!errorToastShown) {
                                Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1107)", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            errorToastShown = true;
                        }

                        Log.e("sss", subs_arr_raw[ia]);
                        map = new HashMap<String, String>();
                        // The shown label joins language and type, so lang "English" with subtype
                        // "srt" reads "English (srt)"; the other keys drive the click handler.
                        map.put("lang", lang + " (" + subtype + ")");
                        map.put("langcode", langcode);
                        map.put("subtype", subtype);
                        map.put("suburl", suburl);
                        subs_langMaps.add(map);
                    }
                }
                String[] from_sub = { "lang"};
                int[] to_sub = { R.id.item1};
                SimpleAdapter subs_lang_adapter = new SimpleAdapter(getApplicationContext(), subs_langMaps, R.layout.grid_item, from_sub, to_sub);
                listView3.setAdapter(subs_lang_adapter);
                // Subtitle rows are handled by subtype. burn reloads the stream with the row's
                // langcode as the sub value and switches subView off. srt loads the file into
                // subView without a reload. off clears subView. When the stored selSubsUrl equals
                // "na", picking srt or off also reloads the stream.
                listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        listView3.setVisibility(View.GONE);
                        final String subType=subs_langMaps.get(position).get("subtype");
                        textView10.setText("Subs: "+subs_langMaps.get(position).get("lang"));
                        textView10.requestFocus();
                        // burn: subView stops drawing text, and the reload sends the new sub value
                        // and resumes at lastPos.
                        if(subType.equals("burn")) {
                            subView.setSubSource("off",null);

                            selSubs=subs_langMaps.get(position).get("langcode");
                            selSubsUrl=subs_langMaps.get(position).get("suburl");

                            lastPos=videoView.getCurrentPosition();
                            prepareVideo();
                        }

                        if(subType.equals("srt")) {
                            // wasBurn is read from selSubsUrl before it is overwritten, because
                            // the check depends on the previous choice.
                            boolean wasBurn=false;
                            if(selSubsUrl.equals("na")) {
                                wasBurn=true;
                            }
                            selSubs=subs_langMaps.get(position).get("langcode");
                            selSubsUrl=subs_langMaps.get(position).get("suburl");

                            // The MIME type application/x-subrip tells subView the url points at
                            // an SRT file.
                            subView.setSubSource(selSubsUrl,"application/x-subrip");

                            if(wasBurn) {
                                lastPos=videoView.getCurrentPosition();
                                prepareVideo();
                            }
                        }

                        // off: if the previous url was "na", selSubs returns to auto and
                        // selSubsUrl takes the Off row's "off", so the reload requests the stream
                        // without the earlier sub value; otherwise only subView is cleared.
                        if(subType.equals("off")) {
                            if(selSubsUrl.equals("na")) {
                                selSubs="auto";
                                selSubsUrl=subs_langMaps.get(position).get("suburl");

                                lastPos=videoView.getCurrentPosition();
                                prepareVideo();
                            } else {
                                subView.setSubSource("off",null);
                            }

                        }

                    }
                });
                // Resolutions arrive comma-separated like the audio codes. A chosen value is shown
                // with a p suffix, so "720" reads "Quality: 720p".
                Pattern pattern0 = Pattern.compile("<res>(.+?)</res>");
                Matcher matcher0 = pattern0.matcher(wmsAuthSignedUrlXml);
                matcher0.find();
                String resolutions = "";
                try {
                    resolutions = matcher0.group(1);
                } catch (IllegalStateException e) {
                    if (!errorToastShown) {
                        Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1108)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorToastShown = true;
                }
                final String [] resolutionsArr=resolutions.split(",");
                List<HashMap<String, String>> resolutionsMaps = new ArrayList<HashMap<String, String>>();

                for(ia=0;ia<resolutionsArr.length;ia++) {
                    map=new HashMap<String,String>();
                    map.put("res",resolutionsArr[ia]);
                    resolutionsMaps.add(map);
                }
                String[] frompor = { "res"};
                int[] topor = { R.id.item1};
                SimpleAdapter resolution_adapter = new SimpleAdapter(getApplicationContext(), resolutionsMaps, R.layout.grid_item, frompor, topor);
                listView4.setAdapter(resolution_adapter);
                listView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Same reload path as audio: store the value, save the position, close the
                        // list and request again.
                        selRes=resolutionsArr[position];
                        lastPos=videoView.getCurrentPosition();
                        textView5.setText("Quality: "+selRes+"p");
                        listView4.setVisibility(View.GONE);
                        textView5.requestFocus();
                        prepareVideo();
                    }
                });

                Pattern pattern_title = Pattern.compile("<title>(.+?)</title>");
                Matcher matcher_title = pattern_title.matcher(wmsAuthSignedUrlXml);
                matcher_title.find();
                String title = "";
                try {
                    title = matcher_title.group(1);
                } catch (IllegalStateException e) {
                    if (!errorToastShown) {
                        Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1109)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorToastShown = true;
                }
                textView4.setText(title);

                // lastpos is applied only when lastPos is still 0, which means a first load or an
                // option change made at position 0. A missing or non-numeric value fails parseInt;
                // the empty string left by an earlier failure also lands in the
                // NumberFormatException branch.
                Pattern pattern_lp = Pattern.compile("<lastpos>(.+?)</lastpos>");
                Matcher matcher_lp = pattern_lp.matcher(wmsAuthSignedUrlXml);
                matcher_lp.find();
                String lastPosString = "";
                try {
                    lastPosString = matcher_lp.group(1);
                } catch (IllegalStateException e) {
                    if (!errorToastShown) {
                        Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1110)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorToastShown = true;
                }
                if (lastPos == 0) {
                    try {
                        lastPos = Integer.parseInt(lastPosString);
                    } catch (NumberFormatException e) {
                        if (!errorToastShown) {
                            Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 2101)", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        errorToastShown = true;
                    }
                }

                Log.e("furl", furl);
                playVod(furl);
            }
        }
        // A new task object is built on every call, because an AsyncTask instance can be executed
        // only once.
        atask cC = new atask();
        cC.execute();

    }

    /**
     * Thin wrapper: all playback setup lives in setupVideoView.
     */
    private void playVod(String furl) {
        setupVideoView(furl);
    }

    /**
     * Formats whole seconds as zero-padded hours, minutes and seconds, so 3725 gives "01:02:05";
     * hours are not wrapped here.
     */
    public String secondsToDuration(int seconds){
        return ( String.format("%02d:%02d:%02d", seconds/3600, (seconds%3600)/60, (seconds%60), Locale.US));
    }






    /**
     * Loads a URL into videoView and installs the prepared, completion and error listeners. Each
     * call replaces the earlier listeners. running is cleared first so the progress thread of the
     * previous source can end.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupVideoView(String murl) {
        bufferLoader.setVisibility(View.VISIBLE);
        Uri videoURI = Uri.parse(murl);
        videoView.setVideoURI(videoURI);
        running = false;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onPrepared(MediaPlayer mp) {

                // The player is stored first so the progress thread started below can tell whether
                // it is still the current one.
                mpPointer=mp;

                Log.e("fu", "addTimedTextSource preparing a");

                subView.setPlayer(mp);

                // The seek bar works in milliseconds: its max is the duration, and both
                // setProgress and seekTo use the same unit.
                seekBar.setMax(videoView.getDuration());

                final int duration = videoView.getDuration();

                running = true;

                // Updates the time label and seek bar until playback stops, reaches the end, or a new
                // source (a new MediaPlayer) takes over
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Every 500 ms this posts a UI update; views are touched only inside the
                        // posted runnable. The loop exits when running is cleared, a newer player
                        // is prepared, or the position reaches the duration, for example 5 400 000
                        // ms for a 90-minute stream.
                        do {
                            textView11.post(new Runnable() {
                                @Override
                                public void run() {


                                    // Dividing the millisecond position by 1000 and truncating
                                    // gives whole seconds for the label, so 65 432 ms shows
                                    // 0:01:05.
                                    double seconds = videoView.getCurrentPosition() / 1000.0;
                                    double lenghtseconds = duration / 1000.0;
                                    String tstring = convertSecondsToHMmSs((long) seconds) + "/" + convertSecondsToHMmSs((long) lenghtseconds);

                                    textView11.setText(tstring);
                                    seekBar.setProgress(videoView.getCurrentPosition());

                                    if(videoView.getCurrentPosition()>10) {
                                    }

                                }
                            });
                            try {
                                // An interruption is only logged; the loop condition alone decides
                                // whether to continue.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (running && mpPointer == mp && (videoView.getCurrentPosition() < duration));
                    }
                });
                t.start();


                // Playback starts before the resume seek. With lastPos at 1 after an episode
                // change, the seek lands at the first millisecond.
                videoView.start();

                if (lastPos>0) {
                    videoView.seekTo(lastPos);


                }

            }

        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {

                // A series rolls on to the next episode through inputNext, which also reports the
                // final position; every other type closes.
                if(getIntent().getStringExtra("TYPE").equals("serie")) {
                    inputNext();
                } else {
                    finish();
                }
            }

        });


        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Toast.makeText(getApplicationContext(),"Can't play this video",Toast.LENGTH_LONG).show();
                finish();

                return true;
            }
        });    }

    /**
     * Splits seconds into h:mm:ss without padding the hour. Hours wrap at 24, so 3725 gives
     * 1:02:05 and 90061 (25 h 1 min 1 s) gives 1:01:01.
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = (seconds / (60 * 60)) % 24;
        return String.format("%d:%02d:%02d", h, m, s);
    }


    /**
     * The size is read back from subView and stepped by 2 in the same unit; no lower or upper
     * bound is applied here.
     */
    public void btnSubSizeMinusClick(View view) {
        subView.setTextSize(subView.getTextSize()-2);
    }

    public void btnSubSizePlusClick(View view) {
        subView.setTextSize(subView.getTextSize()+2);
    }

    /**
     * Toggles the quality list. A second click closes it; otherwise the other two lists close
     * first, so only one is open, and the highlight starts at the top row.
     */
    public void txtQualityClick(View view) {

        if (listView4.getVisibility() == View.VISIBLE) {
            listView4.setVisibility(View.GONE);
        } else {
            listView2.setVisibility(View.GONE);
            listView3.setVisibility(View.GONE);
            listView4.setVisibility(View.VISIBLE);
            listView4.setSelection(0);
            listView4.requestFocus();
        }

    }

    /**
     * Unlike the other lists, the audio list reopens at lastselectedaudio, so the current track is
     * highlighted.
     */
    public void txtAudioClick(View view) {
        if (listView2.getVisibility() == View.VISIBLE) {
            listView2.setVisibility(View.GONE);
        } else {
            listView3.setVisibility(View.GONE);
            listView4.setVisibility(View.GONE);
            listView2.setVisibility(View.VISIBLE);
            listView2.setSelection(lastselectedaudio);
            listView2.requestFocus();
        }
    }

    /**
     * Subtitle list toggle; it always reopens at row 0, the Off entry.
     */
    public void txtSubClick(View view) {
        if (listView3.getVisibility() == View.VISIBLE) {
            listView3.setVisibility(View.GONE);
        } else {
            listView2.setVisibility(View.GONE);
            listView4.setVisibility(View.GONE);
            listView3.setVisibility(View.VISIBLE);
            listView3.setSelection(0);
            listView3.requestFocus();
        }
    }

    /**
     * Overlay buttons call showGuiRefresh rather than showGui, so focus stays on the pressed
     * button while the auto-hide timer restarts.
     */
    public void btnFrClick(View view) {

        showGuiRefresh();

        videoView.seekTo(videoView.getCurrentPosition()-30000);
    }

    /**
     * is_paused changes only here, so the icon always shows what the next click does: play while
     * paused, pause while playing.
     */
    public void btnPlayClick(View view) {

        showGuiRefresh();

        if(!is_paused) {
            is_paused=true;
            imageButton3.setImageDrawable (getResources().getDrawable(R.drawable.play));
            videoView.pause();
        } else {
            is_paused=false;
            imageButton3.setImageDrawable (getResources().getDrawable(R.drawable.pause));
            videoView.start();
        }
    }

    public void btnFfClick(View view) {

        showGuiRefresh();

        videoView.seekTo(videoView.getCurrentPosition()+30000);
    }

    public void btnPrevClick(View view) {

        showGuiRefresh();

        inputPrev();
    }

    public void btnNextClick(View view) {

        showGuiRefresh();

        inputNext();
    }


    /**
     * Reports the current position first. For a series it then checks whether episode selEpisode -
     * 1 exists; episode "1" has no predecessor, so nothing more happens. Other types only report
     * the position.
     */
    public void inputPrev() {

        String lp = String.valueOf(videoView.getCurrentPosition());
        callListener(lp);

        if(getIntent().getStringExtra("TYPE").equals("serie")) {

            if(selEpisode.equals("1")) {
            } else {

                int q=Integer.valueOf(selEpisode);
                q=q-1;

                final String qs = String.valueOf(q);

                checkPrevEpisode(qs);

            }




        }
    }

    /**
     * Reports the position, then for a series asks the backend whether episode selEpisode + 1
     * exists, so from "4" it checks "5". The episode changes only after the answer arrives.
     */
    public void inputNext() {

        String lp = String.valueOf(videoView.getCurrentPosition());
        callListener(lp);

        if(getIntent().getStringExtra("TYPE").equals("serie")) {
            int q=Integer.valueOf(selEpisode);
            q=q+1;
            final String qs = String.valueOf(q);

            checkNextEpisode(qs);


        }
    }


    /**
     * Steps selEpisode back by one and reloads. lastPos 1 is non-zero, so the server's saved
     * position is skipped and playback starts from the beginning.
     */
    private void prevEpisode() {

        lastPos=1;

        int epi=Integer.valueOf(selEpisode);
        epi=epi-1;

        selEpisode=String.valueOf(epi);

        prepareVideo();

    }

    /**
     * Steps selEpisode forward by one and reloads, starting from the beginning for the same
     * lastPos reason as prevEpisode.
     */
    private void nextEpisode() {

        lastPos=1;

        int epi=Integer.valueOf(selEpisode);
        epi=epi+1;

        selEpisode=String.valueOf(epi);

        prepareVideo();

    }

    /**
     * Asks the episode-check endpoint about episode ep and acts on the ep_result of the last
     * ep_valid element. "yes" switches to the previous episode and "no" closes the player. Any
     * other value becomes the next episode number to check, after selEpisode is set to ep. Because
     * prevEpisode steps down from selEpisode, a later "yes" plays the episode just below that ep.
     */
    private void checkPrevEpisode(final String ep) {



        final String[] pinresult = new String[1];
        AsyncTask aTask = new AsyncTask() {

            @Override

            protected Object doInBackground(Object[] params) {

                XMLParser parser = new XMLParser();

                String Movie_Hash=getIntent().getStringExtra("CODE");

                String xmlurl=HomeActivity.apiEntryPoint+"series/get/episodes/check/?serie_code="+Movie_Hash+"&season="+getIntent().getStringExtra("SEASON")+"&episode="+ep;

                Log.e("xmlurl",xmlurl);

                String xml = parser.getXmlFromUrl(xmlurl);

                Document doc = null;

                // A DOMException leaves doc null, so pinresult stays unset and the early return in
                // onPostExecute applies.
                try {

                    doc = parser.getDomElement(xml); // getting DOM element
                } catch (DOMException e1) {

                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("ep_valid");
                    // looping through all ep_valid nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);

                        // Each matching node overwrites the result, so the last one wins.
                        pinresult[0] =parser.getValue(e, "ep_result");
                    }
                }
                return null;

            }

            @Override

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // no answer: the episode playing stays
                if (pinresult[0] == null) {
                    return;
                }

                if(pinresult[0].equals("yes")) {

                    prevEpisode();

                } else if(pinresult[0].equals("no")) {

                    finish();

                } else {
                    selEpisode=ep;
                    checkPrevEpisode(pinresult[0]);
                }
            }
        };
        // Runs on the thread pool, so it is not queued behind callListener's task, which uses the
        // serial execute.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this); // Telling the AsnycTask to run
    }


    /**
     * Same as checkPrevEpisode for the following episode. "yes" calls nextEpisode, which steps up
     * from selEpisode. After a redirected check, it therefore plays the episode just above the ep
     * that was stored before that check.
     */
    private void checkNextEpisode(final String ep) {

        final String[] pinresult = new String[1];
        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XMLParser parser = new XMLParser();

                String Movie_Hash=getIntent().getStringExtra("CODE");

                String xmlurl=HomeActivity.apiEntryPoint+"series/get/episodes/check/?serie_code="+Movie_Hash+"&season="+getIntent().getStringExtra("SEASON")+"&episode="+ep;

                Log.e("xmlurl",xmlurl);

                String xml = parser.getXmlFromUrl(xmlurl);

                Log.e("xml",xml);

                Document doc = null;
                try {
                    doc = parser.getDomElement(xml); // getting DOM element
                } catch (DOMException e1) {
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("ep_valid");
                    // looping through all ep_valid nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);

                        pinresult[0] =parser.getValue(e, "ep_result");
                    }
                }
                return null;

            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // no answer: the episode playing stays
                if (pinresult[0] == null) {
                    return;
                }
                Log.e("pinresult",pinresult[0]);
                if(pinresult[0].equals("yes")) {
                    nextEpisode();
                } else if(pinresult[0].equals("no")) {
                    finish();
                } else {
                    selEpisode=ep;
                    checkNextEpisode(pinresult[0]);
                }
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this); // Telling the AsnycTask to run
    }






    //On android back button pressed
    @Override
    public void onBackPressed() {
        // Back closes layers from the inside out. An open list closes and focus returns to its
        // label; next the overlay hides. Only when the overlay is already gone does Back report
        // the position and leave.
        if(overlay.getVisibility()!=View.VISIBLE) {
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

    @Override
    protected void onDestroy() {
        // ends the time label's thread
        running = false;
        super.onDestroy();
    }

    /**
     * Same steps as onBackPressed, used by the seek bar's key listener, which consumes BACK before
     * the activity sees it.
     */
    private void backPressed()  {




        if(overlay.getVisibility()!=View.VISIBLE) {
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
     * Sends movie_lastposition (the player position, which this class handles as milliseconds) to
     * the backend in the background; any response is only logged. Several callers call finish
     * right after it, and nothing cancels the task, so the request can still run after the
     * activity closes.
     */
    private void callListener(final String movie_lastposition){

        final String mh=getIntent().getStringExtra("CODE");

        AsyncTask aTask = new AsyncTask() {

            @Override

            protected Object doInBackground(Object[] params) {

                XMLParser parser = new XMLParser();

                String xmlurl;

                if(getIntent().getStringExtra("TYPE").equals("serie")) {
                    xmlurl=HomeActivity.apiEntryPoint+"vod/listener/?movie_code="+mh+"&movie_lastposition="+movie_lastposition+"&user_loggedsession="+HomeActivity.userSession;
                } else {
                    xmlurl=HomeActivity.apiEntryPoint+"vod/listener/?movie_code="+mh+"&movie_lastposition="+movie_lastposition+"&user_loggedsession="+HomeActivity.userSession;
                }
                // is_xxx replaces the endpoint chosen above with its own listener path.
                if(getIntent().getExtras().getBoolean("is_xxx",false)) {
                    xmlurl=HomeActivity.apiEntryPoint+"xxx/listener/?movie_code="+mh+"&movie_lastposition="+movie_lastposition+"&user_loggedsession="+HomeActivity.userSession;
                }

                String xml = parser.getXmlFromUrl(xmlurl);

                Log.e("XML",xml);

                if(getIntent().getStringExtra("TYPE").equals("serie")) {

                    // For a series, a second request also sends the season and episode. selEpisode
                    // is read when the task runs, not when it was queued.
                    String urllistenerserie=HomeActivity.apiEntryPoint+"series/listener/?serie_code="+mh+"&serie_season="+getIntent().getStringExtra("SEASON")+"&serie_episode="+selEpisode+"&episode_lastposition="+movie_lastposition+"&user_loggedsession="+HomeActivity.userSession;
                    XMLParser parsera = new XMLParser();

                    String xmlurllistenerserie = parsera.getXmlFromUrl(urllistenerserie);

                    Log.e("xmlurllistenerserie",xmlurllistenerserie);

                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }
        };
        aTask.execute(); // Telling the AsnycTask to run

    }

    /**
     * Runs only for keys that no focused view consumed. Up from textView9 or textView5 moves focus
     * to the seek bar. Enter or centre shows a hidden overlay and consumes the key. Any key while
     * the overlay shows restarts the timer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if(keyCode == KeyEvent.KEYCODE_DPAD_UP && textView9.hasFocus() && overlay.getVisibility()==View.VISIBLE) {
            seekBar.requestFocus();
        }

        if(keyCode == KeyEvent.KEYCODE_DPAD_UP && textView5.hasFocus() && overlay.getVisibility()==View.VISIBLE) {
            seekBar.requestFocus();
        }


        if((keyCode == android.view.KeyEvent.KEYCODE_ENTER || keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER)) {

            if(overlay.getVisibility()==View.VISIBLE) {

            } else {
                showGui();
                return true;
            }

        }

        if(guishowing)  {
            timer.cancel();
            timer=new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    clearGui();

                }
            };
            timer.start();
        }

        return super.onKeyDown(keyCode, event);
    }




    //Show and hide gui functions

    public void showGui() {

        // On the first call, from onCreate, guishowing is false and timer is still null, so this
        // guard avoids cancelling a timer that does not exist yet.
        if(guishowing)  {
            timer.cancel();
    }



        overlay.setVisibility(View.VISIBLE);
        // Focus goes to imageButton3 so the D-pad starts from the play/pause control.
        imageButton3.requestFocus();
        timer=new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

               clearGui();

            }
        };
        timer.start();
        guishowing=true;
    }

    /**
     * Same as showGui but leaves focus where it is; the overlay's own buttons use it.
     */
    public void showGuiRefresh() {
        if(guishowing)  {
            timer.cancel();
        }
        overlay.setVisibility(View.VISIBLE);
        timer=new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                clearGui();

            }
        };
        timer.start();
        guishowing=true;
    }

    /**
     * The timer's onFinish calls this. It hides any open list and the overlay; hideGui does the
     * same work for Back.
     */
    private void clearGui() {
        timer.cancel();
        if (listView4.getVisibility() == View.VISIBLE) {
            listView4.setVisibility(View.GONE);
        }
        if (listView3.getVisibility() == View.VISIBLE) {
            listView3.setVisibility(View.GONE);
        }
        if (listView2.getVisibility() == View.VISIBLE) {
            listView2.setVisibility(View.GONE);
        }
        overlay.setVisibility(View.GONE);
        guishowing=false;
    }

    public void hideGui() {
        timer.cancel();
        if (listView4.getVisibility() == View.VISIBLE) {
            listView4.setVisibility(View.GONE);
        }
        if (listView3.getVisibility() == View.VISIBLE) {
            listView3.setVisibility(View.GONE);
        }
        if (listView2.getVisibility() == View.VISIBLE) {
            listView2.setVisibility(View.GONE);
        }
        overlay.setVisibility(View.GONE);
        guishowing=false;
    }


    //Aspect Ratio
    public void txtAspectRatioClick(View view) {

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.videoWrapper);
        String aspectratio = "";

        // These checks run in sequence against the unchanged label, so at most one of them matches
        // and the label cycles AUTO, 16:9, 4:3, FIT and back to AUTO. A label that matches none
        // leaves aspectratio empty, which clears the text and keeps the full screen size.
        if (textView9.getText().toString().equals("Aspect Ratio: AUTO")) {
            aspectratio = "Aspect Ratio: 16:9";
        }
        if (textView9.getText().toString().equals("Aspect Ratio: 16:9")) {
            aspectratio ="Aspect Ratio: 4:3";
        }
        if (textView9.getText().toString().equals("Aspect Ratio: 4:3")) {
            aspectratio = "Aspect Ratio: FIT";
        }
        if (textView9.getText().toString().equals("Aspect Ratio: FIT")) {
            aspectratio = "Aspect Ratio: AUTO";
        }
        textView9.setText(aspectratio);


        // Sizes are scaled from the display size. On 1920x1080, 16:9 gives 1920x864, 4:3 gives
        // 1536x1080 and FIT gives 1728x972, while AUTO keeps 1920x1080.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        switch (aspectratio) {
            case "Aspect Ratio: 16:9":height = (int) (height*.8);break;
            case "Aspect Ratio: 4:3":width = (int) (width*.8);break;
            case "Aspect Ratio: FIT":width = (int) (width*.90);height = (int) (height*.9);break;
            case "Aspect Ratio: AUTO":break;
        }

        RelativeLayout.LayoutParams videoviewlp = new RelativeLayout.LayoutParams(width, height);

        // -1 is RelativeLayout.TRUE, which centres the resized view horizontally and vertically.
        videoviewlp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        videoviewlp.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        // New layout params replace the old ones, so sizes from earlier clicks do not build up.
        videoView.setLayoutParams(videoviewlp);
        videoView.invalidate();


    }




}
