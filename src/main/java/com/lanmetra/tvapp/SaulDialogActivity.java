/*
 * Shows a small dialog whose text and buttons depend on the intent's type extra. "privmsg" shows
 * msg with OK only. "reminder" and "goal" split msg on "||", show one part as text, and offer OK
 * to open TvPlayerActivityNative on the channel code in the first part. Every exit path clears the
 * shared HomeActivity.sauljustcome flag before finishing.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SaulDialogActivity extends Activity {
    TextView saulText;
    Button btnOK;
    Button btnCancel;

@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_saul_dialog);
        saulText = findViewById(R.id.saulText);
        btnOK = findViewById(R.id.btnOK);
        btnCancel = findViewById(R.id.btnCancel);
        // The three type checks are independent; a type matching none keeps the layout's default
        // text and visibility, with no click listeners set.
        if (getIntent().getStringExtra("type").equals("privmsg")) {
            saulText.setText(getIntent().getStringExtra("msg"));
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.sauljustcome = false;
                    finish();
                }
            });
            btnOK.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.GONE);

        }
        if (getIntent().getStringExtra("type").equals("reminder")) {
            // split takes a regex, so the pipes are escaped to match a literal "||": "ch7||Starts
            // soon" gives channel "ch7" and text "Starts soon".
            String[] msg_arr = getIntent().getStringExtra("msg").split("\\|\\|");
            final String channel_code = msg_arr[0];
            String reminder_text = msg_arr[1];
            saulText.setText(reminder_text);
            btnOK.setText("Go to Channel");
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.sauljustcome = false;
                    // The channel is stored in HomeActivity.userLastChannel and passed as
                    // LASTCHANNEL so the player opens it; finish then closes the dialog.
                    HomeActivity.userLastChannel = channel_code;
                    Intent intent = new Intent(getApplicationContext(), TvPlayerActivityNative.class);
                    intent.putExtra("LASTCHANNEL", HomeActivity.userLastChannel);
                    startActivity(intent);
                    finish();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.sauljustcome = false;
                    finish();
                }
            });
            btnOK.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);

        }
        if (getIntent().getStringExtra("type").equals("goal")) {
            String[] msg_arr = getIntent().getStringExtra("msg").split("\\|\\|");
            final String channel_code = msg_arr[0];
            // Here the text is the third part: "ch7||x||Goal!" shows "Goal!", so msg needs at
            // least three parts.
            String reminder_text = msg_arr[2];
            saulText.setText(reminder_text);
            btnOK.setText("Go to Channel");
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.sauljustcome = false;
                    HomeActivity.userLastChannel = channel_code;
                    Intent intent = new Intent(getApplicationContext(), TvPlayerActivityNative.class);
                    intent.putExtra("LASTCHANNEL", HomeActivity.userLastChannel);
                    startActivity(intent);
                    finish();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.sauljustcome = false;
                    finish();
                }
            });

            btnOK.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Back works like Cancel, clearing sauljustcome before closing.
     */
    public void onBackPressed() {
        HomeActivity.sauljustcome = false;
        finish();
    }


}
