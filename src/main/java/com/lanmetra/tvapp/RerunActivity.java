/*
 * Shows the activity_rerun layout and nothing more; it keeps no state and has no logic.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.os.Bundle;

public class RerunActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_rerun);

    }


}
