/*
 * Asks for a numeric PIN and checks it with the server. Digits arrive either through the EditText
 * or from remote number keys via onKeyDown and pressPinButton, which submits once a fourth
 * character is added. checkPin sends the PIN and session to "user/pin" in the background. A
 * "pinresult" of "1" sets HomeActivity.private_enabled to "maybetv" when the "from" extra is "tv",
 * or to "maybe" otherwise, and closes the screen. Any other answer shows the error text and clears
 * the field.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class PinActivity extends Activity {
    Button button2;
    TextView textView44;
    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the font Calligraphy uses for views inflated by setContentView below.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        setContentView(R.layout.activity_pin);
        button2 = (Button) findViewById(R.id.button2);
        textView44 = (TextView) findViewById(R.id.textView44);
        editText = (EditText) findViewById(R.id.editText);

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
        // Hides any earlier error before the new check starts.
        textView44.setVisibility(View.INVISIBLE);

        checkPin(editText.getText().toString());
    }

    private  void checkPin(final String myfpin){
        // Written by the background task and read in onPostExecute; stays null if the request or
        // parse fails, which is handled as a wrong PIN.
        final String[] pinresult = new String[1];
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // The PIN and HomeActivity.userSession are appended as query parameters to
                // HomeActivity.apiEntryPoint plus "user/pin/".
                String xml = parser.getXmlFromUrl(HomeActivity.apiEntryPoint+"user/pin/?pin="+myfpin+"&user_loggedsession="+HomeActivity.userSession);


                Document doc = null;
                try {
                    doc = parser.getDomElement(xml);
                } catch (DOMException e1) {

                }

                if(doc!=null){
                    NodeList nl = doc.getElementsByTagName("userpin");
                    // If several userpin elements come back, the last one's pinresult is kept.
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap

                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        pinresult[0] = parser.getValue(e, "pinresult");

                    }
                }

                return null;
            }
            @Override
            protected void onPostExecute(Object v) {
                super.onPostExecute(v);
                // "1".equals also handles a null result without throwing.
                if("1".equals(pinresult[0])){
                    textView44.setVisibility(View.INVISIBLE);
                    String prtype = getIntent().getStringExtra("from");
                    // The "from" extra picks the value: "tv" gives "maybetv", anything else gives
                    // "maybe".
                    if(prtype.equals("tv")) {
                        HomeActivity.private_enabled = "maybetv";
                    }else{
                        HomeActivity.private_enabled = "maybe";
                    }
                    finish();
                }else{
                    textView44.setVisibility(View.VISIBLE);
                    // Clearing the field makes the next four digits form a fresh PIN for
                    // auto-submit.
                    editText.setText("");
                }
            }
        };

        // Runs on the shared thread pool, so a check does not wait behind serial AsyncTasks.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PinActivity.this);



    }

    /**
     * Each digit key 0-9 appends its character and is consumed; every other key gets default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = true;

        switch (keyCode) {

            case KeyEvent.KEYCODE_1:
                pressPinButton("1");
                break;

            case KeyEvent.KEYCODE_2:
                pressPinButton("2");
                break;

            case KeyEvent.KEYCODE_3:
                pressPinButton("3");
                break;

            case KeyEvent.KEYCODE_4:
                pressPinButton("4");
                break;

            case KeyEvent.KEYCODE_5:
                pressPinButton("5");
                break;

            case KeyEvent.KEYCODE_6:
                pressPinButton("6");
                break;

            case KeyEvent.KEYCODE_7:
                pressPinButton("7");
                break;

            case KeyEvent.KEYCODE_8:
                pressPinButton("8");
                break;

            case KeyEvent.KEYCODE_9:
                pressPinButton("9");
                break;

            case KeyEvent.KEYCODE_0:
                pressPinButton("0");
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;

        }
        return ret;

    }

    private void pressPinButton(String numb){
        // Below three characters a digit is just appended; at three or more the new digit is
        // appended and the whole text checked: "123" plus "4" submits "1234", and "1234" plus "5"
        // submits "12345".
        if(editText.getText().toString().length() < 3){
            editText.setText(editText.getText().toString() + numb);
        }else{
            textView44.setVisibility(View.INVISIBLE);
            editText.setText(editText.getText().toString() + numb);
            checkPin(editText.getText().toString());
        }
    }

    /**
     * Submits whatever is typed, without hiding the error text first as button2Click does.
     */
    public void checkPinClick(View view){
        checkPin(editText.getText().toString());
    }
}
