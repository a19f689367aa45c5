/*
 * Lets the user send a feedback message, with a sender field, to the server API. button2Click
 * disables the send button, puts app version and device details ahead of the typed text,
 * Base64-encodes the whole report and sends it as a GET query through XMLParser on a background
 * thread. When the request ends, a toast thanks the user and the activity closes, whatever the
 * server answered. onCreate also shows the contact text from HomeActivity.contact_info.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.java_websocket.util.Base64;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FeedbackActivity extends Activity {

    Button button13;
    EditText editText4;
    EditText edit_texto;
    TextView textView57;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_feedback);

        button13 = (Button) findViewById(R.id.button13);
        editText4 = (EditText) findViewById(R.id.editText4);
        edit_texto = (EditText) findViewById(R.id.edit_texto);
        textView57 = (TextView) findViewById(R.id.textView57);

        // Focused: opaque accent background at full alpha. Unfocused: dark background at 60%
        // alpha, so the button looks highlighted only while it has focus.
        button13.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    button13.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button13.setAlpha(1.0f);
                } else {

                    button13.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    button13.setAlpha(0.6f);
                }
            }
        });

        // Each "|" in the contact info starts a new line, so "a|b" is shown as two lines.
        textView57.setText(HomeActivity.contact_info.replace("|",System.getProperty("line.separator")));

    }

    public void button2Click(View v) {

        // Disabled before sending so that repeated clicks cannot queue duplicate requests; it is
        // not re-enabled, because the activity finishes afterwards.
        button13.setEnabled(false);
        String from = editText4.getText().toString();
        final String message= edit_texto.getText().toString();

        String appversion= MainActivity.appversion;
        String appsubversion= MainActivity.appsubversion;
        // Kernel version string from the JVM system properties; it goes into the report without a
        // label.
        String release = System.getProperty("os.version");
        String sdkVersion = Build.VERSION.SDK;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;

        final String encodedMsg;
        String mailmsg="";
        // Report layout: two labeled version lines, five unlabeled device lines, a blank line, a
        // dashed divider, another blank line, then "MESSAGE:" followed by the user's text.
        mailmsg += "appversion: "+ MainActivity.appversion + System.getProperty("line.separator");
        mailmsg += "appsubversion: "+ MainActivity.appsubversion + System.getProperty("line.separator");
        mailmsg += release + System.getProperty("line.separator");
        mailmsg += sdkVersion + System.getProperty("line.separator");
        mailmsg += device + System.getProperty("line.separator");
        mailmsg += model + System.getProperty("line.separator");
        mailmsg += product + System.getProperty("line.separator");
        mailmsg += System.getProperty("line.separator");
        mailmsg += "------------------------------------" + System.getProperty("line.separator");
        mailmsg += System.getProperty("line.separator");
        mailmsg += "MESSAGE:";
        mailmsg += System.getProperty("line.separator");
        mailmsg += message;

        //Base64 so the line breaks survive being sent in the URL
        encodedMsg = Base64.encodeBytes((mailmsg+ System.getProperty("line.separator")).getBytes());
        // Raw AsyncTask: doInBackground runs on a pool thread and onPostExecute on the UI thread,
        // which is why the toast and finish happen there.
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // The Base64 text is URL-encoded as well, because it can contain '+', '/' and '='
                // characters that a query string would change. The server's response is not read.
                XMLParser parser = new XMLParser();
                // sending the feedback via the API
                parser.getXmlFromUrl(HomeActivity.apiEntryPoint + "feedback/?from="+URLEncoder.encode(from)+"&msg="+URLEncoder.encode(encodedMsg)+"");
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Toast.makeText(getApplicationContext(), "Thank you for your feedback", Toast.LENGTH_LONG).show();
                finish();
            }
        };
        // The thread-pool executor lets this task run alongside other AsyncTasks; doInBackground
        // does not read the activity passed in.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
}
