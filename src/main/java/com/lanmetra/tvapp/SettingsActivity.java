/*
 * Settings screen for a TV app that keeps its state in static fields of HomeActivity rather than
 * in this activity, so every change made here is seen at once by the rest of the app. onCreate
 * binds the views, sets the switches from the HomeActivity flags and then calls setupGui to add
 * D-pad focus highlighting. Each onResume refetches server-side settings as XML on a background
 * thread, writes them into HomeActivity, and relabels the buttons on the UI thread. The public
 * methods that take a View are click handlers: they flip flags, open sub-settings screens, log
 * out, or run the update path. That path is checkForUpdates, then a confirm dialog, then Update,
 * which downloads, checks the signature with hasSameSignature, and starts the installer.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Holds only view references and the shared command string; the settings themselves live in
 * HomeActivity statics, so the sub-settings screens opened from here need not pass results back.
 */
public class SettingsActivity extends Activity {
    /**
     * Each button field is assigned in onCreate and must be set before setupGui runs, because
     * setupGui attaches a focus listener to every one of them; btnTvRes, btnTvServer, btnVodRes,
     * btnVodServer, btnVodAudio and btnVodSub also get their text rewritten after each settings
     * fetch, and btnPin after each resume.
     */
    Button btnUpdate;
    Button btnTvRes;
    Button btnTvServer;
    Button btnVodRes;
    Button btnVodServer;
    Button btnSpeedtest;
    Button button3;
    Button button9;
    Button button14;
    Button button15;
    Button btnPin;
    Button btnVodAudio;
    Button btnVodSub;

    /**
     * The switches only display HomeActivity flags; the click handlers below change the flags
     * themselves and never read the switch state back.
     */
    Switch switchRtmp;
    Switch switchLivePause;
    Switch switchMx;
    Switch switchPlayerClassic;
    Switch switchExtPlayer;
    /**
     * Editable copy of ffmpegCmd; only saveCmdClick copies its text back into the static field.
     */
    EditText txtFfmpeg;

    /**
     * Static, so an edited value lasts while the process lives and is visible to any class reading
     * SettingsActivity.ffmpegCmd; a fresh process starts again from this literal.
     */
    public static String ffmpegCmd = " -c:v libx264 -preset ultrafast -c:a aac -strict -2 -vf drawtext=fontsize=45:fontfile=/system/fonts/DroidSans.ttf:fontcolor=white:text=IHD";

    /**
     * Shows HomeActivity.overlayDelay divided by 1000; written by the settings fetch and by both
     * delay buttons.
     */
    TextView textView50;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy replaces fonts through the wrapped context as views are inflated, so the
        // wrap has to happen here, before setContentView in onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Sets the process-wide default font before setContentView inflates the layout, so the
        // views built below already use this font path.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // Window features must be requested before any content is set, so this call has to stay
        // ahead of setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);


        // SETUP COMPONENTS VARS

        switchRtmp = (Switch) findViewById(R.id.switchRtmp);
        switchLivePause = (Switch) findViewById(R.id.switchLivePause);
        switchMx = (Switch) findViewById(R.id.switchMx);
        switchPlayerClassic = (Switch) findViewById(R.id.switchPlayerClassic);
        switchExtPlayer= (Switch) findViewById(R.id.switchExtPlayer);
        textView50 = (TextView)findViewById(R.id.textView50);
        txtFfmpeg = (EditText) findViewById(R.id.txtFfmpeg);

        // Each switch starts from its HomeActivity flag, so the screen shows the current state;
        // later toggles go through the click handlers, which flip the flag directly.
        if (HomeActivity.use_rtmp){
            switchRtmp.setChecked(true);
        } else {
            switchRtmp.setChecked(false);
        }

        if (HomeActivity.livepause){
            switchLivePause.setChecked(true);
        } else {
            switchLivePause.setChecked(false);
        }

        if (HomeActivity.mxplayer){
            switchMx.setChecked(true);
        } else {
            switchMx.setChecked(false);
        }

        if (HomeActivity.classicplayer){
            switchPlayerClassic.setChecked(true);
        } else {
            switchPlayerClassic.setChecked(false);
        }

        if (HomeActivity.extplayer){
            switchExtPlayer.setChecked(true);
        } else {
            switchExtPlayer.setChecked(false);
        }

        // Shows the current shared command so the user edits from the value in use.
        txtFfmpeg.setText(ffmpegCmd);


        // SETUP BUTTON VARS
        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnTvRes = (Button) findViewById(R.id.btnTvRes);
        btnTvServer = (Button) findViewById(R.id.btnTvServer);
        btnVodRes = (Button) findViewById(R.id.btnVodRes);
        btnVodServer = (Button) findViewById(R.id.btnVodServer);
        btnSpeedtest= (Button) findViewById(R.id.btnSpeedtest);
        button3 = (Button) findViewById(R.id.button3);
        button9 = (Button) findViewById(R.id.button9);
        button14 = (Button) findViewById(R.id.button14);
        button15 = (Button) findViewById(R.id.button15);
        btnPin = (Button) findViewById(R.id.btnPin);
        btnVodAudio = (Button) findViewById(R.id.btnVodAudio);
        btnVodSub = (Button) findViewById(R.id.btnVodSub);


        // Setup gui techniques
        setupGui();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on the first start, so coming back from a sub-settings
        // screen such as SettingsTvRes refetches the values and relabels the buttons.
        getUserSettings();

        // PIN BUTTON
        if (HomeActivity.private_enabled.equals("no")){
            btnPin.setText("VIP OFF");
        } else {
            btnPin.setText("VIP ON");
        }
    }

    // GET USER SETTINGS
    public void getUserSettings(){

        ArrayList<HashMap<String, String>> settingItems = new ArrayList<HashMap<String, String>>();

        // doInBackground runs off the UI thread and writes the HomeActivity fields; onPostExecute
        // runs on the UI thread after it and reads them, and that order is what lets the labels
        // show the fetched values.
        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // The request carries the language and the session id as query parameters on the
                // settings path under apiEntryPoint.
                String xml = parser.getXmlFromUrl(HomeActivity.apiEntryPoint + "settings/?lang=" + HomeActivity.userLang + "&user_loggedsession=" + HomeActivity.userSession); // getting XML from URL
                // The logged URL leaves out the session parameter that the real request carries.
                Log.e("XMLURL", HomeActivity.apiEntryPoint + "settings/?lang=" + HomeActivity.userLang);
                Log.e("XML", xml);
                Document doc = null;
                // A DOMException is swallowed and leaves doc null, so the loop is skipped;
                // onPostExecute still runs and labels the buttons with whatever values
                // HomeActivity already held.
                try {
                    doc = parser.getDomElement(xml); // getting DOM element
                }
                catch (DOMException e){
                }

                if (doc != null){
                    // Every result element overwrites the same six HomeActivity fields, so with
                    // several results the last one decides.
                    NodeList nl = doc.getElementsByTagName("result");

                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element element = (Element) nl.item(i);

                        // These assignments happen on the background thread; the UI reads them
                        // only after the task completes, in onPostExecute.
                        HomeActivity.tv_server = parser.getValue(element, "tv_server");
                        HomeActivity.tv_default_res = parser.getValue(element, "tv_default_res");
                        HomeActivity.vod_server = parser.getValue(element, "vod_server");
                        HomeActivity.vod_default_res = parser.getValue(element, "vod_default_res");
                        HomeActivity.vod_default_audio = parser.getValue(element, "vod_default_audio");
                        HomeActivity.vod_default_subs = parser.getValue(element, "vod_default_subs");

                        settingItems.add(map);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object s) {
                super.onPostExecute(s);

                // FILL PAGE
                btnTvRes.setText( SettingsActivity.this.getResources().getString(R.string.TVQuality) + " " + HomeActivity.tv_default_res + "P");
                btnTvServer.setText( SettingsActivity.this.getResources().getString(R.string.TVServer) + " " + HomeActivity.tv_server);
                btnVodRes.setText( SettingsActivity.this.getResources().getString(R.string.VODQuality) + " "+ HomeActivity.vod_default_res + "P");
                btnVodServer.setText(SettingsActivity.this.getResources().getString(R.string.VODServer) + " "+ HomeActivity.vod_server);
                btnVodAudio.setText(SettingsActivity.this.getResources().getString(R.string.audio) + " "+ HomeActivity.vod_default_audio);
                btnVodSub.setText( SettingsActivity.this.getResources().getString(R.string.subs) +" "+ HomeActivity.vod_default_subs);

                // Each press of a delay button changes the delay by 1000, so the number shown here
                // moves by one per press.
                textView50.setText(String.valueOf(HomeActivity.overlayDelay / 1000));


            }

        };

        aTask.execute();
    }


    /**
     * Gives each listed button, and three of the switches, the same focus behaviour for D-pad
     * navigation: on focus the background turns "#33b5e5" at full opacity, and on losing focus it
     * goes back to the dark system background at 0.6 alpha. The listeners fire only when focus
     * changes, so a control keeps its layout-defined look until it has gained or lost focus once.
     */
    private void setupGui(){



        // Every listener names its own field rather than using v; a new control needs its own copy
        // of this block, with the field name changed in all four places.
        btnUpdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnUpdate.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    btnUpdate.setAlpha(1.0f);
                }
                else {
                    btnUpdate.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    btnUpdate.setAlpha(0.6f);
                }
            }
        });

        btnTvRes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnTvRes.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    btnTvRes.setAlpha(1.0f);
                }
                else {
                    btnTvRes.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    btnTvRes.setAlpha(0.6f);
                }
            }
        });

        btnTvServer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnTvServer.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    btnTvServer.setAlpha(1.0f);
                }
                else {
                    btnTvServer.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    btnTvServer.setAlpha(0.6f);
                }
            }
        });

        btnVodRes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnVodRes.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    btnVodRes.setAlpha(1.0f);
                }
                else {
                    btnVodRes.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    btnVodRes.setAlpha(0.6f);
                }
            }
        });

        btnVodServer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnVodServer.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    btnVodServer.setAlpha(1.0f);
                }
                else {
                    btnVodServer.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    btnVodServer.setAlpha(0.6f);
                }
            }
        });

        btnSpeedtest.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnSpeedtest.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    btnSpeedtest.setAlpha(1.0f);
                }
                else {
                    btnSpeedtest.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    btnSpeedtest.setAlpha(0.6f);
                }
            }
        });

        button3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button3.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    button3.setAlpha(1.0f);
                }
                else {
                    button3.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    button3.setAlpha(0.6f);
                }
            }
        });

        button9.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button9.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    button9.setAlpha(1.0f);
                }
                else {
                    button9.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    button9.setAlpha(0.6f);
                }
            }
        });

        button14.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button14.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    button14.setAlpha(1.0f);
                }
                else {
                    button14.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    button14.setAlpha(0.6f);
                }
            }
        });

        button15.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button15.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    button15.setAlpha(1.0f);
                }
                else {
                    button15.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    button15.setAlpha(0.6f);
                }
            }
        });

        btnPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnPin.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    btnPin.setAlpha(1.0f);
                }
                else {
                    btnPin.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    btnPin.setAlpha(0.6f);
                }
            }
        });

        btnVodAudio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnVodAudio.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    btnVodAudio.setAlpha(1.0f);
                }
                else {
                    btnVodAudio.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    btnVodAudio.setAlpha(0.6f);
                }
            }
        });

        btnVodSub.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnVodSub.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    btnVodSub.setAlpha(1.0f);
                }
                else {
                    btnVodSub.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    btnVodSub.setAlpha(0.6f);
                }
            }
        });



        // Only switchPlayerClassic, switchMx and switchExtPlayer get the highlight; switchRtmp and
        // switchLivePause keep their layout look when focused.
        switchPlayerClassic.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchPlayerClassic.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    switchPlayerClassic.setAlpha(1.0f);
                }
                else {
                    switchPlayerClassic.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    switchPlayerClassic.setAlpha(0.6f);
                }
            }
        });

        switchMx.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchMx.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    switchMx.setAlpha(1.0f);
                }
                else {
                    switchMx.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    switchMx.setAlpha(0.6f);
                }
            }
        });

        switchExtPlayer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchExtPlayer.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                    switchExtPlayer.setAlpha(1.0f);
                }
                else {
                    switchExtPlayer.setBackgroundColor(getResources().getColor(android.R.color.background_dark)); // unhighlight
                    switchExtPlayer.setAlpha(0.6f);
                }
            }
        });

    }


    /**
     * Flips the flag without reading the switch's checked state, so the flag and the switch agree
     * only because onCreate set the switch from this same flag.
     */
    public void switchRtmpClick(View view) {
        if (HomeActivity.use_rtmp){
            HomeActivity.use_rtmp = false;
        } else {
            HomeActivity.use_rtmp = true;
        }
    }

    /**
     * Same flip pattern as switchRtmpClick, for the live-pause flag.
     */
    public void switchLivePauseClick(View view) {
        if (HomeActivity.livepause){
            HomeActivity.livepause = false;
        } else {
            HomeActivity.livepause = true;
        }
    }

    /**
     * Same flip pattern, for the mxplayer flag.
     */
    public void switchMxClick(View view) {
        if (HomeActivity.mxplayer){
            HomeActivity.mxplayer = false;
        } else {
            HomeActivity.mxplayer = true;
        }
    }

    /**
     * Same flip pattern, for the classic-player flag.
     */
    public void switchClassicPlayerClick(View view) {
        if (HomeActivity.classicplayer){
            HomeActivity.classicplayer = false;
        } else {
            HomeActivity.classicplayer = true;
        }
    }

    /**
     * Same flip pattern, for the external-player flag.
     */
    public void switchExtPlayerClick(View view) {
        if (HomeActivity.extplayer){
            HomeActivity.extplayer = false;
        } else {
            HomeActivity.extplayer = true;
        }
    }

    /**
     * The only place ffmpegCmd changes; leaving the screen any other way, such as with Back, drops
     * the edits made in txtFfmpeg.
     */
    public void saveCmdClick(View view) {
        ffmpegCmd = txtFfmpeg.getText().toString();
        SettingsActivity.this.finish();
    }

    // UPDATE APP
    public void btnUpdateClick(View view) {
        // Starts the asynchronous check; the dialog or the toast appears later, from
        // onPostExecute.
        checkForUpdates();
    }
    /**
     * The one-element arrays act as mutable holders, because the anonymous task can only capture
     * effectively final locals; the background step fills them and onPostExecute reads them.
     */
    private void checkForUpdates(){

        // no answer leaves the installed version as the last one
        final String[] last_version = {MainActivity.appversion};
        // Stays null unless an app element is found; in that case last_version also keeps the
        // installed version, the versions compare equal, and the branch that reads the changelog
        // is not taken.
        final String[] changelog = new String[1];

        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // The version feed is a fixed path under versionEntryPoint and, unlike the
                // settings request, carries no session or language.
                String xml = parser.getXmlFromUrl(HomeActivity.versionEntryPoint + "versionpub/index.php"); // getting XML from URL
                Log.e("XML", xml);
                Document doc = null;
                try {
                    doc = parser.getDomElement(xml); // getting DOM element
                } catch (DOMException e) {
                }

                if (doc != null) {
                    // As with the settings fetch, when several app elements come back the last one
                    // sets both values.
                    NodeList nl = doc.getElementsByTagName("app");

                    // looping through all app nodes <app>
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element element = (Element) nl.item(i);

                        last_version[0] = parser.getValue(element, "last_version");
                        changelog[0] = parser.getValue(element, "changelog");
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object s) {
                super.onPostExecute(s);

                // Both versions are compared as whole numbers rather than as strings, so a server
                // value of "105" counts as newer than an installed "99", though a string
                // comparison would order them the other way.
                long long_appversion = Long.parseLong(MainActivity.appversion);
                long long_last_version = Long.parseLong(last_version[0]);

                // Only a strictly greater server version offers the update; an equal version, or
                // an older one, goes to the "Already Updated" branch.
                if (long_appversion < long_last_version) {
                    // UPDATE AVAILABLE
                    HomeActivity.app_is_updated = false;

                    String changelogstr = changelog[0];
                    // Each "|" in the changelog becomes an HTML line break, so "Fix A|Fix B" shows
                    // on two lines.
                    changelogstr = changelogstr.replace("|", "<br>");

                    // toString on the parsed HTML keeps its text and line breaks, and that plain
                    // string is what setMessage shows.
                    String dialogstr = Html.fromHtml("<font color='#ffffff'>" + "<b>" + SettingsActivity.this.getResources().getString(R.string.new_version_title) + "</b><br><br>" + SettingsActivity.this.getResources().getString(R.string.new_version_text) + changelogstr + "</font>").toString();

                    AlertDialog.Builder customBuilder = new AlertDialog.Builder(SettingsActivity.this);

                    customBuilder
                            .setMessage(dialogstr);

                    // The empty listener leaves the default behaviour: the dialog closes and
                    // nothing else happens.
                    customBuilder.setNegativeButton(
                            Html.fromHtml("<font color='#ffffff'>" + SettingsActivity.this.getResources().getString(R.string.generic_no) + "</font>"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    customBuilder.setPositiveButton(
                            Html.fromHtml("<font color='#ffffff'>" + SettingsActivity.this.getResources().getString(R.string.generic_ok) + "</font>"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Always downloads the APK from the fixed apks/last path under
                                    // versionEntryPoint, whatever version number the feed
                                    // reported.
                                    Update(HomeActivity.versionEntryPoint + "apks/last/app-release.apk");

                                }
                            });


                    // The dialog buttons exist only after show, so getButton and the styling below
                    // must come after this call.
                    final AlertDialog dialog = customBuilder.create();
                    dialog.show();
                    Button b1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    Button b2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    // The buttons are made focusable on a dark background so the D-pad can move
                    // between them; the listeners below swap the colour as focus moves.
                    b1.setBackgroundColor(Color.parseColor("#333333"));
                    b1.setFocusable(true);
                    b2.setBackgroundColor(Color.parseColor("#333333"));
                    b2.setFocusable(true);

                    b1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                b1.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                            } else {
                                b1.setBackgroundColor(Color.parseColor("#333333")); // unhighlight
                            }
                        }
                    });

                    b2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                b2.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                            } else {
                                b2.setBackgroundColor(Color.parseColor("#333333")); // unhighlight
                            }
                        }
                    });

                } else {
                    // Records the outcome in HomeActivity for any other code reading
                    // app_is_updated.
                    HomeActivity.app_is_updated = true;
                    Toast.makeText(getApplicationContext(), "Already Updated to the last version", Toast.LENGTH_LONG).show();
                }

            }

        };

        aTask.execute();

    }



    /**
     * The progress dialog cannot be cancelled, so it stays up until onPostExecute dismisses it,
     * whether the download succeeds or fails.
     */
    public void Update(final String apkurl){

        final ProgressDialog dialog = new ProgressDialog(SettingsActivity.this);
        dialog.setIndeterminate(false);
        dialog.setMessage(this.getResources().getString(R.string.downloadupdate));
        dialog.setCancelable(false);
        // The progress unit is whole megabytes written, out of this maximum; after 3,500,000
        // bytes, 3,500,000 / 1024 / 1024 gives 3.
        dialog.setMax(55);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgressDrawable(this.getResources().getDrawable(R.drawable.redprogressbar));
        dialog.show();

        AsyncTask updateTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                try {

                    URL url = new URL(apkurl);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.setDoOutput(false);
                    c.connect();

                    // The APK always goes to download/app.apk on external storage;
                    // FileOutputStream truncates the file, so a new download replaces any earlier
                    // one.
                    String PATH = Environment.getExternalStorageDirectory() + "/download/";
                    File file = new File(PATH);
                    // The return value of mkdirs is not checked; it is false when the folder
                    // already exists, which is the normal case after the first update.
                    file.mkdirs();
                    File outputFile = new File(file, "app.apk");
                    // Try-with-resources closes both streams before the finally block runs, so the
                    // connection is closed only after the file and the input stream are shut, also
                    // on error.
                    try (FileOutputStream fos = new FileOutputStream(outputFile);
                         InputStream is = c.getInputStream()) {

                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        // read returns -1 at the end of the stream; len1 holds the number of bytes
                        // actually read, which can be fewer than 1024, and only that many are
                        // written.
                        while ((len1 = is.read(buffer)) != -1) {

                            // The file length is measured before the current chunk is written, so
                            // the progress lags the data written by up to one buffer.
                            long fileSizeInMB = outputFile.length() / 1024 / 1024;

                            dialog.setProgress((int)fileSizeInMB);

                            fos.write(buffer, 0, len1);
                        }
                    } finally {
                        c.disconnect();
                    }

                    // The download is installed only if its package name and signatures match the
                    // running app; on a mismatch the file is deleted and the same error toast as
                    // for I/O failures is shown.
                    if (!hasSameSignature(outputFile)) {
                        outputFile.delete();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Update error!", Toast.LENGTH_LONG).show();
                            }
                        });
                        // Boolean.FALSE marks failure for onPostExecute, which then skips the
                        // installer.
                        return Boolean.FALSE;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Toasts must be shown on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Update error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    return Boolean.FALSE;
                }
                // A null result means the file was downloaded and its signature matched.
                return null;
            }

            @Override
            protected void onPostExecute(Object s) {
                super.onPostExecute(s);

                // Dismissed before the result is checked, so the non-cancellable dialog goes away
                // on failure too.
                dialog.dismiss();
                // Calling equals on the constant also works for the null that signals success.
                if (Boolean.FALSE.equals(s)) {
                    return;
                }

                // The installer opens on the same path the download wrote, through a file Uri
                // typed as an Android package, and the settings screen then finishes.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/app.apk")), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                SettingsActivity.this.finish();
            }

        };

        updateTask.execute();

    }

    /**
     * Returns false when the archive cannot be read, has no signatures, or names a different
     * package. Otherwise Arrays.equals compares it with the installed app's signatures, element by
     * element and in order, so the arrays must have the same length and the same entries. A
     * missing installed package also gives false.
     */
    private boolean hasSameSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each of these handlers opens a separate activity; when it closes, onResume refetches the
     * settings and updates this button's label.
     */
    public void btnTvResClick(View view) {
        openTvResPopup();
    }

    public void btnTvServerClick(View view) {
        openTvServerPopup();
    }

    public void btnVodResClick(View view) {
        openVodResPopup();
    }

    public void btnVodServerClick(View view) {
        openVodServerPopup();
    }

    public void btnVodAudioClick(View view) {
        openVodAudioPopup();
    }

    public void btnVodSubClick(View view) {
        openVodSubsPopup();
    }


    // OPEN SETTINGS POPUPS
    private void openTvResPopup(){
        Intent intent = new Intent(this, SettingsTvRes.class);
        startActivity(intent);
    }

    private void openTvServerPopup(){
        Intent intent = new Intent(this, SettingsTvServer.class);
        startActivity(intent);
    }

    private void openVodResPopup(){
        Intent intent = new Intent(this, SettingsVodQuality.class);
        startActivity(intent);
    }

    private void openVodServerPopup(){
        Intent intent = new Intent(this, SettingsVodServer.class);
        startActivity(intent);
    }

    private void openVodAudioPopup(){
        Intent intent = new Intent(this, SettingsVodAudio.class);
        startActivity(intent);
    }

    private void openVodSubsPopup(){
        Intent intent = new Intent(this, SettingsVodSubs.class);
        startActivity(intent);
    }

    /**
     * Opens the speed test screen; it changes no state here.
     */
    public void btnSpeedtestClick(View view) {
        Intent intent = new Intent(this, SpeedTestActivity.class);
        startActivity(intent);
    }



    /**
     * The delay is lowered only while it is strictly above 1000: 2000 drops to 1000 and then stays
     * there, while 1500 would drop to 500.
     */
    public void btnDelayMinusClick(View view) {
        if (HomeActivity.overlayDelay > 1000){
            HomeActivity.overlayDelay -= 1000;
            textView50.setText(String.valueOf(HomeActivity.overlayDelay / 1000));
        }
    }

    /**
     * No upper bound is checked; each press adds 1000 and refreshes the shown value.
     */
    public void btnDelayPlusClick(View view) {
        HomeActivity.overlayDelay += 1000;
        textView50.setText(String.valueOf(HomeActivity.overlayDelay / 1000));
    }

    public void btnFeedbackClick(View view) {
        // Uses the application context to start the screen, unlike the other handlers, which pass
        // this activity.
        Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
        startActivity(intent);

    }

    /**
     * Asks before logging out; the null listener on the negative button only closes the dialog.
     */
    public void btnLogoutClick(View view) {
        String dialogstr = Html.fromHtml("<font color='#ffffff'>" + "<b>" + SettingsActivity.this.getResources().getString(R.string.logout_title) + "</b><br><br>" + SettingsActivity.this.getResources().getString(R.string.logout_text) + "</font>").toString();

        AlertDialog.Builder customBuilder = new AlertDialog.Builder(SettingsActivity.this);

        customBuilder.setMessage(dialogstr);

        customBuilder.setNegativeButton(
                Html.fromHtml("<font color='#ffffff'>" + SettingsActivity.this.getResources().getString(R.string.generic_no) + "</font>"),
                null);

        customBuilder.setPositiveButton(
                Html.fromHtml("<font color='#ffffff'>" + SettingsActivity.this.getResources().getString(R.string.generic_ok) + "</font>"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // USER LOGGED OUT CALL API
                        callLogout();

                        // SAVE USER SETTINGS
                        SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("noautologin", "yes");
                        editor.commit();

                        // CLOSE HOME AND GO BACK TO MAIN
                        HomeActivity.mSocket.disconnect();
                        HomeActivity.activity.finish();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        SettingsActivity.this.finish();

                    }
                });

        final AlertDialog dialog = customBuilder.create();
        dialog.show();
        // Same button styling and focus highlighting as the update dialog, applied after show for
        // the same reason.
        Button b1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button b2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        b1.setBackgroundColor(Color.parseColor("#333333"));
        b1.setFocusable(true);
        b2.setBackgroundColor(Color.parseColor("#333333"));
        b2.setFocusable(true);

        b1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    b1.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                } else {
                    b1.setBackgroundColor(Color.parseColor("#333333")); // unhighlight
                }
            }
        });

        b2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    b2.setBackgroundColor(Color.parseColor("#33b5e5")); // highlight
                } else {
                    b2.setBackgroundColor(Color.parseColor("#333333")); // unhighlight
                }
            }
        });

    }

    /**
     * Sends the logout request and ignores the response body.
     */
    private void callLogout() {

        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                parser.getXmlFromUrl(HomeActivity.apiEntryPoint + "user/logout/?user_loggedsession=" + HomeActivity.userSession);
                // The logged URL leaves out the session parameter that the real request carries.
                Log.e("callLogout", HomeActivity.apiEntryPoint + "user/logout/");

                return null;
            }

            @Override
            protected void onPostExecute(Object s) {
                super.onPostExecute(s);
            }

        };


        // THREAD_POOL_EXECUTOR runs this request alongside other tasks instead of queuing it
        // behind them on the default serial executor.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    // PIN BUTTON
    public void btnPinClick(View view) {

        // When VIP is off, PinActivity is opened with "from" set to "tv", and turning VIP on is
        // left to that screen; when it is on, a single press turns it off at once without a PIN.
        // The label is refreshed again in onResume on return.
        if (HomeActivity.private_enabled.equals("no")){
            Intent intent = new Intent(this, PinActivity.class);
            intent.putExtra("from", "tv");
            startActivity(intent);
        } else {
            HomeActivity.private_enabled = "no";
            btnPin.setText("VIP OFF");
        }
    }
}
