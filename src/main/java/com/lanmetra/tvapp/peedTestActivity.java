/*
 * Displays the activity_peed_test layout and does nothing beyond inflating it.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.os.Bundle;

public class peedTestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peed_test);
    }
}
