/*
 * Lets the user change the account password. Three fields hold the old password, the new one and
 * its confirmation, and the click handler checks that the last two match before it sends anything.
 * callApi builds a GET URL from HomeActivity's sub entry point and session, then fetches and
 * parses the XML reply on a thread-pool worker. The parsed result reaches the UI thread through a
 * one-slot array. A changepass result of "ok" shows a toast and closes the screen, and any other
 * outcome is shown in the error label.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountPassActivity extends Activity {
    EditText txtPass1,txtPass2,txtPass3;
    TextView txtErr;
    Button button2;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the configured font to views this
        // activity inflates, so it has to happen here, before any layout is inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the process-wide default font before setContentView so the inflated layout picks it
        // up; the other account screens reset the same config when they are created.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_account_pass);

        txtPass1 = (EditText) findViewById(R.id.txtPass1);
        txtPass2 = (EditText) findViewById(R.id.txtPass2);
        txtPass3 = (EditText) findViewById(R.id.txtPass3);
        txtErr = (TextView) findViewById(R.id.txtErr);
        button2 =(Button) findViewById(R.id.button2);
        // When focused, the button uses a fixed highlight colour at full opacity; otherwise it
        // uses the platform dark background at 60% opacity, so the focused state stands out.
        button2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button2.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button2.setAlpha((float) 1.0);
                } else {
                    button2.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    button2.setAlpha((float) 0.6);
                }
            }
        });
    }
    /**
     * Hides any earlier error first so a stale message does not stay up during a new attempt. Only
     * the new password and its confirmation are compared, and two empty fields count as a match
     * and still reach the server.
     */
    public void button2Click(View view){
        txtErr.setVisibility(View.INVISIBLE);
        if(txtPass2.getText().toString().equals(txtPass3.getText().toString())){
            callApi();
        }else{
            txtErr.setText("pass_not_match");
            txtErr.setVisibility(View.VISIBLE);
        }
    }
    private void callApi(){

        // Each password is URL-encoded with the platform default charset before being appended, so
        // characters such as '&' or spaces cannot split the query string.
        String x=HomeActivity.apiEntryPointSub+"new/user/changepass/?user_loggedsession="+HomeActivity.userSession+"&oldpassword="+URLEncoder.encode(txtPass1.getText().toString())+"&newpassword="+URLEncoder.encode(txtPass2.getText().toString());
        // the full URL carries the session and passwords, so only the endpoint is logged
        Log.e("xmlurl",HomeActivity.apiEntryPointSub+"new/user/changepass/");
        // The anonymous task can only capture effectively final locals, so the result travels
        // through this one-element array. doInBackground writes it on the worker and onPostExecute
        // reads it on the UI thread; null means no result was parsed.
        String[] pinresult = new String[1];
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params)
            {
                Document doc = null;
                XMLParser parser = new XMLParser();
                // Runs off the UI thread because fetching the URL is network I/O.
                String xml = parser.getXmlFromUrl(x); // getting XML from URL
                try {
                    doc = parser.getDomElement(xml); // getting DOM element

                } catch (DOMException e) {
                    // TODO: handle exception
                }
                // If fetching or parsing produced no document, the slot stays null and
                // onPostExecute reports that there was no answer.
                if(doc!=null) {
                    NodeList nl = doc.getElementsByTagName("changepass");
                    // looping through all changepass nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // If the reply has several changepass elements, each one overwrites the
                        // slot and the last result wins; with none, the slot stays null.
                        pinresult[0] =parser.getValue(e, "result");
                    }
                }
                return null;
            }
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Calling equals on the literal avoids a NullPointerException when no result
                // arrived.
                if("ok".equals(pinresult[0])){
                    txtErr.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "Password Changed", Toast.LENGTH_LONG).show();
                    // The screen closes only on success. On failure the fields keep their text so
                    // the user can correct it.
                    finish();
                }else{
                    // Non-ok text from the server is shown as is, and a null result becomes "No
                    // answer from the server".
                    txtErr.setText(pinresult[0] == null ? "No answer from the server" : pinresult[0]);
                    txtErr.setVisibility(View.VISIBLE);
                }
            }
        };
        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
}
