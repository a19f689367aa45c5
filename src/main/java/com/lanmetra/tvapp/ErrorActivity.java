/*
 * Shows an error panel docked at the bottom of the screen, with three image buttons: close, open
 * the Wi-Fi settings, and relaunch the app. onCreate sets up fonts, the window shape and the
 * button references. setupGui then attaches focus listeners that swap each button between its
 * normal and focused drawable, so the focused button stands out when focus is moved with keys. The
 * click methods are public and take a single View, the signature an onClick attribute in a layout
 * needs.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ErrorActivity extends Activity {

    ImageButton btnErrOk;
    ImageButton btnErrCheckConnection;
    ImageButton btnErrRestartApp;

    //Needed for custom font calligraphy
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //Needed for custom font calligraphy
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets Calligraphy's default font and the attribute it reads for per-view font paths.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_error);

        Window window = getWindow();
        android.view.WindowManager.LayoutParams wlp = window.getAttributes();

        // Gravity BOTTOM, together with clearing FLAG_DIM_BEHIND, docks the window at the bottom
        // without darkening the screen behind it.
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        // Full width, and only as tall as its content, so the panel forms a strip rather than
        // covering the screen.
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        btnErrOk = (ImageButton) findViewById(R.id.btnErrOk);
        btnErrCheckConnection = (ImageButton) findViewById(R.id.btnErrCheckConnection);
        btnErrRestartApp = (ImageButton) findViewById(R.id.btnErrRestartApp);

        setupGui();
    }

    private void setupGui(){


        // Each listener swaps only its own button's image; nothing else changes on focus.
        btnErrOk.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    btnErrOk.setImageResource(R.drawable.err_back_focus);
                } else {

                    btnErrOk.setImageResource(R.drawable.err_back);
                }
            }
        });

        btnErrCheckConnection.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    btnErrCheckConnection.setImageResource(R.drawable.err_settings_focus);
                } else {
                    btnErrCheckConnection.setImageResource(R.drawable.err_settings);
                }
            }
        });

        btnErrRestartApp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    btnErrRestartApp.setImageResource(R.drawable.err_reload_focus);
                } else {
                    btnErrRestartApp.setImageResource(R.drawable.err_reload);
                }
            }
        });

    }
    public void btnErrOkClick(View v)
    {
        // Closes only this panel; the activity underneath is left as it was.
        finish();
    }

    public void btnErrCheckConnectionClick(View v)
    {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Opens the system Wi-Fi settings by explicit class name, where the settings package has that activity.
        intent.setClassName("com.android.settings", "com.android.settings.wifi.WifiSettings");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no such screen on this box: the error screen just closes
        }
        // finish runs whether or not the settings screen opened.
        finish();

    }

    public void btnErrRestartClick(View v)
    {

    }

    public void btnErrRestartAppClick(View v)
    {
        // getLaunchIntentForPackage returns the app's launcher intent. CLEAR_TOP then removes any
        // activities above an existing instance of that entry activity in the task before bringing
        // it back.
        Intent i =  getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

}
