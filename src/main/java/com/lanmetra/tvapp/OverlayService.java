/*
 * Draws the user's session code as a white text watermark over the whole screen for as long as the
 * service exists. onCreate splits HomeActivity.userSession into two lines and pads the text to a
 * random offset. It then adds the text and an empty layout as full-screen system overlay windows,
 * and onDestroy removes both.
 */
package com.lanmetra.tvapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

public class OverlayService extends Service {
    TextView codeView;
    LinearLayout oView;

    @Override
    public IBinder onBind(Intent i) {
        // Returning null makes the service start-only: clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        oView = new LinearLayout(this);

        int min = 1;

        Random random = new Random();
        // nextInt(500) yields 0..499, so each padding is 1..500 px and the text lands somewhere
        // new each time the service is created.
        int padLeft = random.nextInt(500) + min;
        int padTop = random.nextInt(500) + min;

        // session code shown in two lines as a watermark at a random position
        String txt = HomeActivity.userSession;
        // With an odd length the extra character goes to the second line: "ABCDE" becomes "AB" and
        // "CDE".
        String s1 = txt.substring(0, txt.length()/2);
        String s2 = txt.substring(txt.length()/2, txt.length());

        codeView = new TextView(this);
        codeView.setText(s1 + System.getProperty("line.separator") + s2);
        codeView.setTextColor(Color.WHITE);
        codeView.setPadding(padLeft, padTop, 10, 10);
        codeView.setTextSize(20);

        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath instead of to the
        // overlay.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, //view overlays whole screen
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(oView, params);

        wm.addView(codeView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both views are added together in onCreate, so checking oView covers removing both.
        if (oView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(oView);
            wm.removeView(codeView);
        }
    }
}
