/*
 * Warns the user, with a ten-second countdown, that their session is ending, and shows the text
 * after the first "|" of the "msg" extra. If the countdown finishes, it asks the server to clear
 * the session in the background and stores "noautologin" in preferences. It then disconnects
 * HomeActivity's socket, finishes HomeActivity and opens MainActivity. The cancel button stops the
 * timer and closes only this screen. Back is ignored, so the user must cancel or wait. onDestroy
 * cancels the timer so the logout cannot fire after the screen is gone.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoggedAlert extends Activity {
    TextView mTextField;
    CountDownTimer timer;
    TextView textView61;
    String ipfrom;
    Button btncancel;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets Calligraphy's default font before setContentView so the inflated views pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        setContentView(R.layout.activity_logged_alert);

        mTextField = (TextView) findViewById(R.id.mTextField);
        textView61 = (TextView) findViewById(R.id.textView61);
        btncancel = (Button) findViewById(R.id.btncancel);

        String msg = getIntent().getStringExtra("msg");
        // split takes a regex, so the pipe is escaped; "x|Session ended" shows "Session ended".
        String[] msgarr = msg.split("\\|");
        textView61.setText(msgarr[1]);

        // Highlights the button for D-pad navigation: accent color at full opacity when focused,
        // dark at 60% opacity otherwise.
        btncancel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btncancel.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btncancel.setAlpha(1);
                } else {
                    btncancel.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btncancel.setAlpha((float) 0.6);
                }
            }
        });

        // Initial focus puts the remote's center key on cancel and triggers the focused style.
        btncancel.requestFocus();

        // 10000 ms in total, one tick every 1000 ms; integer division truncates, so 9400 ms
        // remaining shows "9".
        timer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                mTextField.setText(String.valueOf(millisUntilFinished / 1000));
            }

            public void onFinish() {

                HomeActivity.sauljustcome = false;
                // The logout request runs in the background, so the local teardown below goes
                // ahead without waiting for its reply.
                sendLogoutCall();

                SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("noautologin", "yes");
                // commit writes synchronously, so the value is stored before MainActivity starts.
                editor.commit();

                // Relies on HomeActivity's static socket and activity already being set; the
                // socket is closed before the home screen and this alert are finished.
                HomeActivity.mSocket.disconnect();
                HomeActivity.activity.finish();
                Intent dialogIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(dialogIntent);
                finish();

            }
        }.start();


    }

    /**
     * Empty body swallows back, so only cancel or the timeout closes this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks and the pending onFinish, so logout cannot run after
        // destruction.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Fire-and-forget: the response is ignored. The thread pool executor keeps it from queueing
     * behind other AsyncTasks on the serial executor.
     */
    private void sendLogoutCall() {

        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                XMLParser parser = new XMLParser();
                parser.getXmlFromUrl("http://api-m.streamvendor.example/api-m/user/clearsession/?user_loggedsession=" + HomeActivity.userSession);

                return null;
            }

            @Override
            protected void onPostExecute(Object v) {
                super.onPostExecute(v);

            }
        };

        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LoggedAlert.this);
    }

    /**
     * Clears the flag and cancels the timer before finishing, so onFinish and its logout never
     * run.
     */
    public void btnCancelClick(View view){
        HomeActivity.sauljustcome = false;
        timer.cancel();
        finish();
    }

}
