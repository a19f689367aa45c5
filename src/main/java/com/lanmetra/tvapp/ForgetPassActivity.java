/*
 * Asks the server to reset a password for a user id and a contact value typed by the user.
 * button2Click reads both fields, and callResetPassApi sends them as a GET request on a background
 * thread, parses the XML reply and keeps the result value from the resetpass elements. Back on the
 * UI thread, "ok" shows a toast and closes the screen, and anything else is shown in txtErr. The
 * one-element pinresult array carries the result from doInBackground to onPostExecute.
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

public class ForgetPassActivity extends Activity {
    EditText editText6;
    EditText editText7;
    Button button2;
    TextView txtErr;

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
        setContentView(R.layout.activity_forget_pass);

        editText6 = (EditText) findViewById(R.id.editText6);
        editText7 = (EditText) findViewById(R.id.editText7);
        button2 = (Button) findViewById(R.id.button2);
        txtErr = (TextView) findViewById(R.id.txtErr);

        // Same focus styling as the feedback screen: opaque highlight when focused, dark at 60%
        // alpha otherwise.
        button2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    button2.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button2.setAlpha(1.0f);
                } else {

                    button2.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    button2.setAlpha(0.6f);
                }
            }
        });

    }

    public void button2Click (View view)
    {
        // Both values are passed exactly as typed, with no trimming and no empty check, so empty
        // fields are still sent.
        callResetPassApi(editText6.getText().toString(), editText7.getText().toString());
    }

    /**
     * The parameters are final so that the anonymous AsyncTask can read them.
     */
    private void callResetPassApi(final String userid, final String contact) {
        // Hides any earlier error before a new attempt, so stale text is not left showing while
        // the request runs.
        txtErr.setVisibility(View.GONE);
        // A one-element array, because the anonymous class cannot assign a local variable but both
        // callbacks need the same slot; it stays null unless a resetpass element is found.
        final String[] pinresult = new String[1];
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Both user inputs are URL-encoded, so characters such as '&' or spaces cannot
                // break the query; appversion is inserted as it is.
                String xmlreg = HomeActivity.apiEntryPointSub + "/new/user/resetpass/?appversion="+MainActivity.appversion+"&userid="+URLEncoder.encode(userid)+"&contact="+URLEncoder.encode(contact);
                Log.e("xmlreg", xmlreg);
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(xmlreg);
                Document doc = null;
                // A DOMException leaves doc null, and the null check below then skips the lookup,
                // so the result stays null.
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e) {
                }
                // check if there is a parsing error.
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("resetpass");

                    // If the reply holds several resetpass elements, each pass overwrites the slot
                    // and the last one's result wins; with none, the slot stays null.
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);

                        pinresult[0] = parser.getValue(e, "result");

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // no result (e.g. request failed) is shown as an error, not a crash
                if("ok".equals(pinresult[0])){
                    // Only the exact string "ok" counts as success. Any other value, such as
                    // server error text, goes to txtErr, which says so when there is no result.
                    Toast.makeText(ForgetPassActivity.this.getApplicationContext(), "SUCCESS", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    txtErr.setText(pinresult[0] == null ? "No answer from the server" : pinresult[0]);
                    txtErr.setVisibility(View.VISIBLE);
                }

            }
        };
        // Runs on the thread-pool executor; doInBackground does not read the activity passed in.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
}
