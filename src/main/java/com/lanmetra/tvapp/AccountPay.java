/*
 * Submits a code typed into one text field to the account payment service. The "mode" extra
 * supplied by the launching intent decides two things: which of the two images is visible, and
 * which submit path is called. "tm" selects one path, and any other value selects the coupon path.
 * On click, callApi fetches the XML reply on a worker thread and reads the result of the udata
 * elements into a one-slot array. On the UI thread it then either confirms with a toast and
 * closes, or shows the raw result in the error label.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountPay extends Activity {
    TextView txtErr;
    Button button2;
    EditText editText5;
    ImageView img1,img2;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets Calligraphy apply the configured font to every view this activity inflates; this
        // must run before the layout is inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default font is set before setContentView so the inflated layout uses it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_account_pay);

        img1 =(ImageView)findViewById(R.id.img1);
        img2 =(ImageView)findViewById(R.id.img2);
        txtErr = (TextView) findViewById(R.id.txtErr);
        button2 =(Button) findViewById(R.id.button2);
        editText5 =(EditText) findViewById(R.id.editText5);
        // A fixed highlight colour at full opacity marks focus, and the platform dark background
        // at 60% opacity marks the unfocused button.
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

        // The launching intent must carry a "mode" string extra, because equals is called on it
        // directly. "tm" shows img1 and hides img2; any other value does the reverse.
        if(this.getIntent().getStringExtra("mode").equals("tm")){
            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.GONE);
        }else{
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.VISIBLE);

        }


    }
    /**
     * No client-side check runs here, so even an empty code is submitted.
     */
    public void button2Click(View view){
        callApi();
    }
    private void callApi(){
        String x;
        // The mode is read again from the intent rather than stored, so the endpoint choice
        // matches the image choice made in onCreate.
        if(this.getIntent().getStringExtra("mode").equals("tm")){
            // Both URLs start from the main entry point, not the sub one used by the password and
            // PIN screens, and they differ only in the path segment before submit.
            x=HomeActivity.apiEntryPoint+"user/payment/truemoney/submit/?user_loggedsession="+HomeActivity.userSession+"&code="+editText5.getText().toString();
        }else{
            x=HomeActivity.apiEntryPoint+"user/payment/coupon/submit/?user_loggedsession="+HomeActivity.userSession+"&code="+editText5.getText().toString();
        }

        // the query carries the session and payment code, so it is not logged
        Log.e("xmlurl",x.substring(0, x.indexOf('?')));
        // This single slot carries the result from the worker thread to onPostExecute, because the
        // anonymous task can only capture effectively final locals.
        String[] pinresult = new String[1];
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params)
            {
                Document doc = null;
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(x); // getting XML from URL
                try {
                    doc = parser.getDomElement(xml); // getting DOM element

                } catch (DOMException e) {
                    // TODO: handle exception
                }
                if(doc!=null) {
                    // The result is read from udata elements. With several, the last one wins;
                    // with none or with no document, the slot stays null.
                    NodeList nl = doc.getElementsByTagName("udata");
                    // looping through all udata nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        pinresult[0] =parser.getValue(e, "result");

                    }
                }
                return null;
            }
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Comparing from the literal side keeps a null result from throwing.
                if("ok".equals(pinresult[0])){
                    txtErr.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "Your Account has Been updated", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    // A null result is passed straight to setText, which shows an empty label.
                    txtErr.setText(pinresult[0]);
                    txtErr.setVisibility(View.VISIBLE);
                }
            }
        };
        // Runs on the thread pool so the request does not wait behind other tasks on the default
        // serial executor.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
}
