/*
 * Plays a movie trailer full screen. onCreate reads the movie_youtubeid extra and closes at once
 * for "na" or "NA". Otherwise prepareVideo asks a backend scraper for the file URL on a background
 * thread, takes the first url element from the reply and passes it to playVod. playVod streams the
 * file in the custom video view and closes the activity when playback ends or fails.
 */
package com.lanmetra.tvapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrailerActivity extends Activity {
    VideoViewCustom videoView;
    ProgressBar progressBar3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed before setContentView, because requesting a window feature
        // after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_trailer);
        videoView = (VideoViewCustom)findViewById(R.id.videoView);
        progressBar3=(ProgressBar) findViewById(R.id.progressBar3);

        final String videoID=getIntent().getStringExtra("movie_youtubeid");

        if(videoID.equals("na")||videoID.equals("NA")){
            Toast.makeText(TrailerActivity.this,"No Trailer",Toast.LENGTH_LONG).show();
            finish();
        }
        else{
            prepareVideo(videoID);
        }


    }

    private void prepareVideo(final String videoid) {

        // The single-element array lets the task hand its response to onPostExecute by reference,
        // alongside the returned value.
        final String scraperresults[] = new String[1];
        class atask extends AsyncTask<Void,Void,String> {
            final String[] webResult = new String[1];
            @Override
            protected String doInBackground(Void... params) {
                    String callurl ="http://backend.example/backend/youtube_filescrape/result.php?type=Download&videoid="+videoid;
                    Log.e("callurl",callurl);
                    // The network call runs inside doInBackground, off the UI thread.
                    webResult[0] = WebApi.getInstance().webcall(TrailerActivity.this,callurl,"GET");
                Log.e("result", "result---" + webResult[0]);
                scraperresults[0]=webResult[0];
                return webResult[0];

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The lazy match takes only the first url element, so for
                // "<url>a</url><url>b</url>" the group is "a"; without a match nothing plays.
                Pattern p = Pattern.compile("<url>(.+?)</url>");
                Matcher m = p.matcher(scraperresults[0]);
                // only play when the response contains a <url> element
                if (m.find()) {
                    String furl = m.group(1);
                   playVod(furl);
                }

            }
        }
        new atask().execute();


    }

    private void playVod(String furl) {
        videoView.setVideoURI(Uri.parse(furl));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Close the progress bar and play the video
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onPrepared(MediaPlayer mp) {
                // The progress bar stays visible until the stream has been prepared.
                progressBar3.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                        // Finishing when playback ends returns the user to the calling screen.
                        finish();

                    }
                }
        );
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                // Returning true marks the error handled, so VideoView shows no error dialog and
                // no completion callback follows; the activity just closes.
                finish();

                return true;
            }
        });
    }
}
