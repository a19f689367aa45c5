/*
 * Shows a full-screen splash before the main screen. It first applies any saved language to the
 * app resources, then fetches a splash description (image URL, message, level) from a remote XML
 * feed on a background thread and displays it. Three seconds after the fetch finishes, the
 * progress bar is hidden. A null or "normal" level opens MainActivity at once. Any other level
 * keeps the splash up until the image is clicked or a center/enter key is pressed. The progress
 * bar's visibility is the signal onKeyDown checks to know the delay has passed.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntroActivity extends Activity {
    ImageView imageView31;
    TextView textView58;
    ProgressBar progressBar4;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_intro);

        // "NOPE" is only the fallback when nothing is stored, so any other value is treated as a
        // language code for a Locale.
        SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", 0);
        String lang = settings.getString("languagesaved", "NOPE").toString();
        if(!lang.equals("NOPE")){
            //if saved language set app to it
            Locale myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Changing the shared resources' configuration makes later resource lookups in this
            // process use the saved language.
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
        }

        imageView31 = (ImageView) findViewById(R.id.imageView31);
        textView58 = (TextView) findViewById(R.id.textView58);
        progressBar4 = (ProgressBar) findViewById(R.id.progressBar4);

        // One-element arrays let the anonymous task write values in doInBackground that
        // onPostExecute reads later; each stays null if the fetch or parse fails.
        final String[] splashscreenimg = new String[1];
        final String[] splashscreenmsg = new String[1];
        final String[] splashscreenlevel = new String[1];

        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                XMLParser parser = new XMLParser();
                // Blocking network call, allowed here because doInBackground runs off the main
                // thread.
                String xml = parser.getXmlFromUrl("http://splash.streamvendor.example/splash/index.php");
                Log.e("XML",xml);

                Document doc = null;
                // A DOMException leaves doc null, so the loop is skipped and all three values stay
                // null.
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e1) {

                }

                if(doc!=null){
                    NodeList nl = doc.getElementsByTagName("splashscreen");
                    // Each splashscreen element overwrites the arrays, so the last one wins:
                    // levels "normal" then "wait" leave "wait".
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap

                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        splashscreenimg[0] = parser.getValue(e, "splashscreenimg");
                        splashscreenmsg[0] = parser.getValue(e, "splashscreenmsg");
                        splashscreenlevel[0] = parser.getValue(e, "splashscreenlevel");

                        Log.e("splashscreenimg",splashscreenimg[0]);
                        Log.e("splashscreenmsg",splashscreenmsg[0]);
                        Log.e("splashscreenlevel",splashscreenlevel[0]);

                    }

                }
                return null;
            }
            @Override
            protected void onPostExecute(Object v) {
                super.onPostExecute(v);

                // onPostExecute runs on the main thread, which is why the views can be updated
                // here.
                Picasso.with(getApplicationContext()).load(splashscreenimg[0]).into(imageView31);
                textView58.setText(splashscreenmsg[0]);

                // The Handler is created on the main thread, so the runnable runs there 3000 ms
                // after the fetch completes.
                Handler handler= new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Hiding the bar is also what unlocks the center/enter branch in
                        // onKeyDown.
                        progressBar4.setVisibility(View.GONE);
                        // no splash answer is no reason to hold the start
                        if(splashscreenlevel[0] == null || splashscreenlevel[0].equals("normal")){
                            Intent dialogIntent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(dialogIntent);
                            finish();
                        }else{

                            // The click listener is attached only after the delay, so clicks on
                            // the image before then do nothing.
                            imageView31.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent dialogIntent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(dialogIntent);
                                    finish();
                                }
                            });

                        }
                    }
                },3000);

            }
        };

        aTask.execute();



    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Starts as true so center/enter count as handled even while loading, when they are
        // ignored.
        boolean ret = true;

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Until the delayed runnable hides the progress bar, confirm keys are swallowed
                // without leaving the splash.
                if(progressBar4.getVisibility() != View.VISIBLE) {
                    Intent dialogIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(dialogIntent);
                    finish();
                }
                break;

            default:
                // Every other key, such as back, gets the default Activity handling.
                ret = super.onKeyDown(keyCode, event);
                break;

        }
        return ret;

    }


}
