/*
 * Collects username, password, confirmation, phone and email and submits them to the registration
 * endpoint under HomeActivity.apiEntryPointSub. button2Click reads the five fields and passes them
 * to callRegisterApi. That method URL-encodes each value, fetches the XML reply in the background
 * and reads "result" from the "register" element. "ok" shows a toast and closes the screen. Any
 * other result is shown as the error text, with a fixed message when nothing was parsed.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegisterActivity extends Activity {
    Button button2;
    EditText editText9;
    EditText editText10;
    EditText editText11;
    EditText editText12;
    EditText editText13;

    TextView txtErr;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font to the inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before setContentView so the inflated views use this default font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        // requestWindowFeature has to be called before content is added, so these two calls stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_register);

        button2 = (Button) findViewById(R.id.button2);
        editText9 = (EditText) findViewById(R.id.editText9);
        editText10 = (EditText) findViewById(R.id.editText10);
        editText11 = (EditText) findViewById(R.id.editText11);
        editText12 = (EditText) findViewById(R.id.editText12);
        editText13 = (EditText) findViewById(R.id.editText13);

        txtErr = (TextView) findViewById(R.id.txtErr);

        // Highlights the button for D-pad navigation: accent color at full opacity when focused,
        // dark at 60% opacity otherwise.
        button2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button2.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button2.setAlpha(1);
                } else {
                    button2.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    button2.setAlpha((float) 0.6);
                }
            }
        });

    }

    public void button2Click(View view){
        // Argument order is significant: editText9 to editText13 become username, password,
        // confirmation, phone and email.
        callRegisterApi(editText9.getText().toString(),editText10.getText().toString(),editText11.getText().toString(),editText12.getText().toString(),editText13.getText().toString());
    }

    // escapes a value for use as a query parameter
    private static String encodeParam(String value) {
        try {
            // Spaces become "+" and reserved characters %XX, e.g. "a&b c" becomes "a%26b+c". UTF-8
            // is a charset every Java platform must support, so the catch branch is not expected
            // to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void callRegisterApi(final String username, final String password, final String passwordconfirm,final String phone,final String email){
        // Hides the previous error before a new attempt.
        txtErr.setVisibility(View.GONE);
        // Filled by the background task and read in onPostExecute; stays null when the request or
        // parse yields no register element.
        final String[] pinresult = new String[1];
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                String xmlreg = HomeActivity.apiEntryPointSub + "/new/user/register/?username=" + encodeParam(username) + "&password=" + encodeParam(password) + "&passwordconfirm=" + encodeParam(passwordconfirm) + "&phone="+encodeParam(phone)+"&email="+encodeParam(email);
                // Only the base path is logged; the query with the submitted values is left out.
                Log.e("xmlreg",HomeActivity.apiEntryPointSub + "/new/user/register/");
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(xmlreg);

                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e1) {

                }

                if(doc!=null){
                    NodeList nl = doc.getElementsByTagName("register");
                     // If several register elements come back, the last one's result is kept.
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
            protected void onPostExecute(Object v) {
                super.onPostExecute(v);

                // "ok".equals also treats a null result as a failure without throwing.
                if("ok".equals(pinresult[0])){
                    Toast.makeText(getApplicationContext(), "SUCCESS", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    // A null result means no answer was parsed, so a fixed message replaces it;
                    // otherwise the server's text is shown as is.
                    txtErr.setText(pinresult[0] == null ? "No answer from the server" : pinresult[0]);
                    txtErr.setVisibility(View.VISIBLE);
                }

            }
        };

        // Runs on the shared thread pool rather than the serial AsyncTask executor.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RegisterActivity.this);




    }

}
