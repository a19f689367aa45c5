/*
 * Runs the app's login screen on a TV remote: it restores saved credentials and a language choice,
 * checks a remote version feed, and then either offers an APK download and install or sends the
 * credentials to a login endpoint. After `onCreate`, `loadloginuserinfo` may start
 * `checkForUpdates`; the login button also starts it, after clearing `noautologin`, and the update
 * check then goes on to `checkLogin` or shows an update dialog that leads to `Update`. Background
 * tasks write the login result into instance fields and into static fields of `HomeActivity`,
 * which the task's `onPostExecute` reads back on the UI thread. One private preferences file holds
 * the keys Username, Password, noautologin and languagesaved, and these are read and written in
 * several places.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A single activity holds the form, all the dialogs and all the network tasks; each dialog styles
 * its own buttons for focus-driven navigation.
 */
public class MainActivity extends Activity {

    String macBox = "";
    String macHash = "";
    /**
     * Two-letter language code taken from the saved "languagesaved" value, or from the device
     * locale when nothing is saved. It picks the flag icon and is flipped between "th" and "en" by
     * `toggleLangOk`.
     */
    public static String lang;
    EditText editText2;
    EditText editText3;
    Button button11;
    Button button12;
    Button btnReg;
    TextView btnForgetPass;

    LinearLayout loginlayout;
    ProgressBar progressBar2;

    ImageView ico1;
    ImageView ico2;
    ImageView ico3;
    ImageView ico4;


    ImageView icoLang;



    /**
     * Filled by the `checkLogin` background task from the server answer. The empty default means
     * that no answer at all is treated the same as the "na" failure value.
     */
    String user_loggedsession = "";
    String user_avatar ="";
    String user_status = "";


    TextView txtMsg;
    /**
     * Gates the step after the version check: when false, `checkLogin` runs; when true, only the
     * login form is shown again.
     */
    Boolean noautologin = false;

    /**
     * Compared numerically with the server's last_version after `Long.parseLong`, so it has to
     * stay a string of digits.
     */
    public static String appversion = "20170415";
    public static String appsubversion = "app_public/tv";

    /**
     * Wrapping the base context lets the Calligraphy library apply its fonts to the views that
     * this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is set before `setContentView`, so the views inflated from the layout
        // pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/6635_sukhumvitset_medium_webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );


        // A thread policy that permits everything means StrictMode does not flag disk or network
        // calls made on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);




        // `requestWindowFeature` has to run before `setContentView`; the platform throws if a
        // window feature is requested after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);


        String localelanglang=Locale.getDefault().getLanguage();
        // "NOPE" is a sentinel meaning no language has been saved. In that case the device
        // language, for example "en", is used instead.
        lang = this.getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getString("languagesaved", "NOPE").toString();
        if (lang.equals("NOPE")) {lang=localelanglang;}
        Log.e("lang", lang);


        editText2 = (EditText) findViewById(R.id.editText2);
        editText3 = (EditText) findViewById(R.id.editText3);
        button11 = (Button) findViewById(R.id.button11);
        button12 = (Button) findViewById(R.id.button12);
        btnReg = (Button) findViewById(R.id.btnReg);
        btnForgetPass  = (TextView) findViewById(R.id.btnForgetPass);

        loginlayout = (LinearLayout) findViewById(R.id.loginlayout);
        progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);

        ico1 = (ImageView) findViewById(R.id.ico1);
        ico2 = (ImageView) findViewById(R.id.ico2);
        ico3 = (ImageView) findViewById(R.id.ico3);
        ico4 = (ImageView) findViewById(R.id.ico4);
        icoLang = (ImageView) findViewById(R.id.icoLang);

        // Every language other than "th" gets the English flag, so a device set to "fr" with
        // nothing saved also shows `lang_en`.
        if (lang.equals("th")) {
            icoLang.setImageDrawable(getResources().getDrawable(R.drawable.lang_th));
        } else {
            icoLang.setImageDrawable(getResources().getDrawable(R.drawable.lang_en));
        }

        txtMsg = (TextView) findViewById(R.id.txtMsg);


        // Focus listeners stand in for hover on a D-pad remote: the focused button gets the accent
        // colour at full opacity, and an unfocused one gets a dark background at 0.6 alpha.
        // `button12` and `btnReg` repeat the same pattern.
        button11.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                     if (hasFocus) {
                        button11.setBackgroundColor(Color.parseColor("#33b5e5"));
                        button11.setAlpha((float)1);
                     } else {
                         button11.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                         button11.setAlpha((float)0.6);}
                }
        } );

        button12.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button12.setBackgroundColor(Color.parseColor("#33b5e5"));
                    button12.setAlpha((float)1);
                } else {
                    button12.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    button12.setAlpha((float)0.6);}
            }
        } );
        btnReg.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnReg.setBackgroundColor(Color.parseColor("#33b5e5"));
                    btnReg.setAlpha((float)1);
                } else {
                    btnReg.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    btnReg.setAlpha((float)0.6);}
            }
        } );

        // This one is a `TextView` rather than a button, so focus changes its text colour instead
        // of its background.
        btnForgetPass.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnForgetPass.setTextColor(Color.parseColor("#33b5e5"));
                } else {
                    btnForgetPass.setTextColor(getResources().getColor(android.R.color.white));
                }
            }
        } );

        // Each contact icon swaps to its highlighted drawable and shows a hint in the shared
        // `txtMsg` while focused. On focus loss it restores the plain drawable and clears and
        // hides the text.
        ico1.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ico1.setImageDrawable(getResources().getDrawable(R.drawable.register_hilight));
                    txtMsg.setText("Click to Register");
                    txtMsg.setVisibility(View.VISIBLE);

                } else {
                    ico1.setImageDrawable(getResources().getDrawable(R.drawable.register));
                    txtMsg.setText("");
                    txtMsg.setVisibility(View.INVISIBLE);
                }
            }
        } );

        ico2.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ico2.setImageDrawable(getResources().getDrawable(R.drawable.line_hilight));
                    txtMsg.setText("line: sampletv");
                    txtMsg.setVisibility(View.VISIBLE);
                } else {
                    ico2.setImageDrawable(getResources().getDrawable(R.drawable.line));
                    txtMsg.setText("");
                    txtMsg.setVisibility(View.INVISIBLE);
                }
            }
        } );

        ico3.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ico3.setImageDrawable(getResources().getDrawable(R.drawable.facebook_hilight));
                    txtMsg.setText("facebook: sampletv");
                    txtMsg.setVisibility(View.VISIBLE);
                } else {
                    ico3.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
                    txtMsg.setText("");
                    txtMsg.setVisibility(View.INVISIBLE);
                }
            }
        } );

        ico4.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ico4.setImageDrawable(getResources().getDrawable(R.drawable.email_hilight));
                    txtMsg.setText("email: contact@sampletv.example");
                    txtMsg.setVisibility(View.VISIBLE);
                } else {
                    ico4.setImageDrawable(getResources().getDrawable(R.drawable.email));
                    txtMsg.setText("");
                    txtMsg.setVisibility(View.INVISIBLE);
                }
            }
        } );
        // The current `lang` is read on every focus change, so after a toggle the highlight still
        // matches the chosen language.
        icoLang.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    if(lang.equals("th")){
                        icoLang.setImageDrawable(getResources().getDrawable(R.drawable.lang_th_hilight));
                    }else{
                        icoLang.setImageDrawable(getResources().getDrawable(R.drawable.lang_en_hilight));
                    }

                    txtMsg.setText("");
                    txtMsg.setVisibility(View.VISIBLE);
                } else {
                    if(lang.equals("th")){
                        icoLang.setImageDrawable(getResources().getDrawable(R.drawable.lang_th));
                    }else{
                        icoLang.setImageDrawable(getResources().getDrawable(R.drawable.lang_en));
                    }

                    txtMsg.setText("");
                    txtMsg.setVisibility(View.INVISIBLE);
                }
            }
        } );


        // Focus is placed on `button11` before `loadloginuserinfo` can hide the form and start the
        // update check. `deleteOldApk` then removes any installer left from an earlier download.
        button11.requestFocus();
        loadloginuserinfo();
        deleteOldApk();
    }

    /**
     * Passes every key straight to the default handling; the Back key still arrives at
     * `onBackPressed`.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Resets `HomeActivity.private_enabled` to "no" every time this screen comes to the front,
     * including when returning to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Home Activity
        HomeActivity.private_enabled = "no";

    }

    /**
     * Replaces the default Back behaviour, since `super` is not called, with a confirmation
     * dialog. No closes the dialog through the null listener. Yes sends the logout request in the
     * background, opens the launcher home screen and finishes this activity.
     */
    @Override
    public void onBackPressed() {


        // `Html.fromHtml(...).toString()` keeps only the plain text, so the font tags do not
        // colour the message; the `<br>` tags become line breaks.
        String dialogstr = Html.fromHtml("<font color='#ffffff'><b>"+getResources().getString(R.string.app_close_title)+"</b><br><br>" + getResources().getString(R.string.app_close_text) + "</font>").toString();
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
        customBuilder.setMessage(dialogstr);
        customBuilder.setNegativeButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_no)+"</font>"), null);

        customBuilder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_ok)+"</font>"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface arg0, int arg1) {
                //called when "Yes" is clicked
                callLogout();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            }
        });

        AlertDialog dialog = customBuilder.create();
        dialog.show();

        // `getButton` gives the dialog's buttons only after `show()`, so the styling and focus
        // listeners below have to follow `dialog.show()`.
        final Button b1 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        final Button b2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b1.setBackgroundColor(Color.parseColor("#333333"));
        b1.setFocusable(true);
        b2.setBackgroundColor(Color.parseColor("#333333"));
        b2.setFocusable(true);

        b1.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    b1.setBackgroundColor(Color.parseColor("#33b5e5"));
                } else {
                    b1.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        } );

        b2.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    b2.setBackgroundColor(Color.parseColor("#33b5e5"));
                } else {
                    b2.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        } );

    }



    /**
     * Puts the saved credentials into the fields. The stored noautologin value is read, but the
     * line after it sets the flag to true regardless, so a startup update check that passes only
     * shows the form and never logs in by itself.
     */
    private void loadloginuserinfo() {

        SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        String savedLogin =  settings.getString("Username", "") .toString();
        String savedPassword  =  settings.getString("Password", "") .toString();
        String noautologins  =  settings.getString("noautologin", "nope") .toString();

        editText2.setText(savedLogin);
        editText3.setText(savedPassword);
        if (noautologins.equals("yes")){noautologin=true;}else{noautologin=false;}

        noautologin=true;

        // A username of two or more characters starts the version check with the form hidden
        // behind the progress bar. For example "ab" starts the check, while "a" or an empty value
        // leaves the form visible.
        if (editText2.getText().toString().length()>1){
            button11.requestFocus();
            loginlayout.setVisibility(View.INVISIBLE);
            progressBar2.setVisibility(View.VISIBLE);
            checkForUpdates();
        }

    }

    /**
     * Called only after a successful login in `checkLogin`. `commit()` writes synchronously, and
     * the noautologin key is reset to "nope".
     */
    private void savelogininfo() {
        SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Username", editText2.getText().toString() );
        editor.putString("Password", editText3.getText().toString());
        editor.putString("noautologin", "nope");
        editor.commit();

    }

    /**
     * Removes the installer at the same path that `Update` writes to and the install intent reads
     * from. If the file does not exist, `delete` returns false and the result is ignored.
     */
    private void deleteOldApk() {
        final String PATH1 = Environment.getExternalStorageDirectory() + "/download/app.apk";
        File file = new File(PATH1);
        file.delete();
    }

    /**
     * Reads the version feed in the background and then, on the UI thread, either offers the
     * update or continues toward login. Both results travel through one-element arrays because the
     * anonymous task can only capture final variables.
     */
    private void checkForUpdates() {



        // no answer leaves the installed version as the last one
        final String[] last_version = {appversion};
        final String[] changelog = new String[1];

        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {


                XMLParser parser = new XMLParser();

                // 가져옴
                String xml = parser.getXmlFromUrl(HomeActivity.versionEntryPoint + "versionpub/index.php");
                Log.e("XML", xml);

                Document doc = null;



                // A parse failure reported as `DOMException` is swallowed, so `doc` stays null and
                // the default version is kept.
                try {doc = parser.getDomElement(xml);} catch (DOMException e) {}

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("app");
                    // When the feed holds several app elements, the values of the last one win.
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);

                        last_version[0] = parser.getValue(e, "last_version");
                        changelog[0] = parser.getValue(e, "changelog");

                    }
                }

                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                // Both values have to be digit strings, because `parseLong` throws
                // `NumberFormatException` otherwise. For example, 20170415 against a server value
                // of 20170501 is smaller, so the update branch runs.
                long long_appversion = Long.parseLong(appversion);
                long long_last_version = Long.parseLong(last_version[0]);

                if (long_appversion < long_last_version) {
                    // Records in `HomeActivity` that the installed build is behind the server.
                    HomeActivity.app_is_updated=false;

                    loginlayout.setVisibility(View.VISIBLE);
                    progressBar2.setVisibility(View.INVISIBLE);

                    // The changelog uses '|' as its line separator; for example "fix A|fix B"
                    // becomes two lines once `<br>` is turned into line breaks.
                    String changelogstr=changelog[0].replace("|","<br>");

                    String dialogstr = Html.fromHtml("<font color='#ffffff'><b>"+getResources().getString(R.string.new_version_title)+"</b><br><br>" + getResources().getString(R.string.new_version_text) + changelogstr + "</font>").toString();

                    AlertDialog.Builder customBuilder = new AlertDialog.Builder(MainActivity.this);
                    customBuilder.setMessage(dialogstr);
                    // Declining the update continues to login only when the check was started by
                    // the login button, which set `noautologin` to false.
                    customBuilder.setNegativeButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_no)+"</font>"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface arg0, int arg1) {
                            if (noautologin==false){
                              checkLogin();
                            }

                        }
                    });

                    // Accepting starts the download and install; no login is attempted on this
                    // path.
                    customBuilder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_ok)+"</font>"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface arg0, int arg1) {
                            //called when "Yes" is clicked
                            Update(HomeActivity.versionEntryPoint + "apks/last/app-release.apk");


                        }
                    });

                    AlertDialog dialog = customBuilder.create();
                    dialog.show();

                    final Button b1 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    final Button b2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    b1.setBackgroundColor(Color.parseColor("#333333"));
                    b1.setFocusable(true);
                    b2.setBackgroundColor(Color.parseColor("#333333"));
                    b2.setFocusable(true);

                    b1.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                b1.setBackgroundColor(Color.parseColor("#33b5e5"));
                            } else {
                                b1.setBackgroundColor(Color.parseColor("#333333"));
                            }
                        }
                    } );

                    b2.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                b2.setBackgroundColor(Color.parseColor("#33b5e5"));
                            } else {
                                b2.setBackgroundColor(Color.parseColor("#333333"));
                            }
                        }
                    } );



                } else {
                    // Equal or newer installed versions, including the case with no server answer,
                    // take this branch.
                    HomeActivity.app_is_updated=true;



                    if (noautologin==false){
                        checkLogin();
                    }else{

                        // Shows the form again and puts focus back on `button11` for the remote.
                        loginlayout.setVisibility(View.VISIBLE);
                        progressBar2.setVisibility(View.INVISIBLE);
                        button11.requestFocus();
                    }

                }



            }
        };
        aTask.execute();

    }


    /**
     * Sends the entered email and password as query parameters, together with the device's
     * `ANDROID_ID`, to the login endpoint with forcelogin=0. The answer decides between opening
     * `HomeActivity`, the already-logged dialog and the error dialog.
     */
    private void checkLogin() {

        // A one-element array so the anonymous task can hand the returned IP back to
        // `onPostExecute`.
        final String[] user_loggedsession_ip = {""};

        final String android_id = Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        loginlayout.setVisibility(View.INVISIBLE);
        progressBar2.setVisibility(View.VISIBLE);

        // `URLEncoder.encode` without a charset uses the platform default; the encoding is needed
        // so characters like '&' or '@' cannot break the query string.
        final String[] mail = {URLEncoder.encode(editText2.getText().toString())};
        final String pass = URLEncoder.encode(editText3.getText().toString());

        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {


                XMLParser parser = new XMLParser();

                // ?parameter1=x&parameter2=y 이런식으로 URL안에 parameter위치를 나열하면 작동한다.
                String txmls=HomeActivity.apiEntryPointUplay + "user/loginnew/?user_email="+ mail[0] +"&user_password="+ pass +"&forcelogin=0&device_id="+android_id;
                String xml = parser.getXmlFromUrl(txmls);

                Document doc = null;



                try {doc = parser.getDomElement(xml);} catch (DOMException e) {}

                if (doc != null) {
                    // Values from the last user element win. The `HomeActivity` statics are
                    // written here on the background thread, before `onPostExecute` runs.
                    NodeList nl = doc.getElementsByTagName("user");
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);

                        //Main Activity
                        user_loggedsession = parser.getValue(e, "user_loggedsession");
                        user_avatar = parser.getValue(e, "user_avatar");
                        user_status = parser.getValue(e, "user_status");

                        //HomeActivity
                        HomeActivity.user_ip = parser.getValue(e, "user_ip");
                        HomeActivity.user_name = parser.getValue(e, "user_name");
                        HomeActivity.contact_info = parser.getValue(e, "contact_info");
                        user_loggedsession_ip[0] = parser.getValue(e, "user_loggedsession_ip");

                    }
                }




                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                // The form comes back before branching, so it sits behind any error dialog and is
                // ready for another attempt.
                loginlayout.setVisibility(View.VISIBLE);
                progressBar2.setVisibility(View.INVISIBLE);

                // no session in the answer (no answer at all) is a failed login too
                if (user_loggedsession.equals("na") || user_loggedsession.isEmpty()) {

                    // The server marks an account already in use by returning "alreadylogged" in
                    // `user_avatar`; that dialog shows the IP of the other session.
                    if (user_avatar.equals("alreadylogged")){

                        openAlreadyLoggedDialog(user_loggedsession_ip[0]);

                    }else {
                        openErrDialog();
                    }

                } else {

                       // On success the credentials are saved, the session and avatar are handed
                       // to `HomeActivity` through static fields, and this activity finishes so
                       // Back does not return to the login form.
                       savelogininfo();

                    HomeActivity.userSession = user_loggedsession;
                    HomeActivity.userAvatar = user_avatar;

                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(intent);
                    finish();

                }

            }
        };
        aTask.execute();

    }



    /**
     * Tells the user that the account is logged in elsewhere and shows `lastip` between the two
     * message strings; OK only closes the dialog.
     */
    private void openAlreadyLoggedDialog(String lastip) {


        String dialogstr = Html.fromHtml("<font color='#ffffff'><b>"+getResources().getString(R.string.alreadylogged)+"</b><br><br>"
                + lastip + "<br><br>"+ getResources().getString(R.string.alreadylogged2)+"</font>").toString();
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(MainActivity.this);
        customBuilder.setMessage(dialogstr);

        customBuilder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_ok)+"</font>"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface arg0, int arg1) {

            }
        });

        AlertDialog dialog = customBuilder.create();
        dialog.show();

        final Button b1 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        final Button b2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b1.setBackgroundColor(Color.parseColor("#333333"));
        b1.setFocusable(true);
        b2.setBackgroundColor(Color.parseColor("#333333"));
        b2.setFocusable(true);

        b1.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    b1.setBackgroundColor(Color.parseColor("#33b5e5"));
                } else {
                    b1.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        } );

        b2.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    b2.setBackgroundColor(Color.parseColor("#33b5e5"));
                } else {
                    b2.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        } );



    }

    /**
     * Shows the authentication error message; OK only closes the dialog, leaving the form as it
     * is.
     */
    private void openErrDialog() {


        String dialogstr = Html.fromHtml("<font color='#ffffff'><b>"+getResources().getString(R.string.err_auth_box_title)+"</b><br><br>"
                + getResources().getString(R.string.err_auth_user)+"</font>").toString();
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(MainActivity.this);
        customBuilder.setMessage(dialogstr);

        customBuilder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_ok)+"</font>"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface arg0, int arg1) {

            }
        });

        AlertDialog dialog = customBuilder.create();
        dialog.show();

        final Button b1 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        final Button b2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b1.setBackgroundColor(Color.parseColor("#333333"));
        b1.setFocusable(true);
        b2.setBackgroundColor(Color.parseColor("#333333"));
        b2.setFocusable(true);

        b1.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    b1.setBackgroundColor(Color.parseColor("#33b5e5"));
                } else {
                    b1.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        } );

        b2.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    b2.setBackgroundColor(Color.parseColor("#33b5e5"));
                } else {
                    b2.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        } );


    }



    /**
     * Reads the whole file into one string in chunks of 1024 characters. try-with-resources closes
     * the reader even when a read throws, and the `IOException` is passed on to the caller.
     */
    public static String loadFileAsString(String filePath) throws java.io.IOException {
        StringBuffer fileData = new StringBuffer(1000);
        try (BufferedReader reader = new BufferedReader(
                new FileReader(filePath))) {
            char[] buf = new char[1024];
            int numRead=0;
            while((numRead=reader.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
                buf = new char[1024];
            }
        }
        return fileData.toString();
    }

    /**
     * Reads the eth0 hardware address, uppercases it and keeps the first 17 characters, the length
     * of six hex pairs with five separators, which drops the trailing newline. It returns null
     * when the file cannot be read.
     */
    public String getMacAddress() {
        String macAddress = null;

            try {
                macAddress = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            } catch (IOException e) {
                e.printStackTrace();
            }



        return macAddress;
    }


    public void btnAuthTryAgainClick(View view) {
    authBox();
    }

    private void authBox() {

    }



    /**
     * Shows a horizontal progress dialog whose maximum is 55, downloads the APK into the download
     * folder in the background, and then opens the package installer for it. The dialog cannot be
     * cancelled, so the user waits for either the installer or the error toast.
     */
    public void Update(final String apkurl) {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(false);
        dialog.setMessage(getResources().getString(R.string.downloadupdate));
        dialog.setCancelable(false);
        dialog.setMax(55);
        dialog.setProgressStyle(dialog.STYLE_HORIZONTAL);
        dialog.setProgressDrawable(getResources().getDrawable(R.drawable.redprogressbar));
        dialog.show();

        AsyncTask updateTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                try {

                    URL url = new URL(apkurl);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.setDoOutput(false);
                    c.connect();
                    // The file is saved as download/app.apk, the same path that `deleteOldApk`
                    // removes and the install intent opens. `mkdirs` creates the folder when it is
                    // missing.
                    String PATH = Environment.getExternalStorageDirectory() + "/download/";
                    File file = new File(PATH);
                    file.mkdirs();
                    File outputFile = new File(file, "app.apk");
                    try (FileOutputStream fos = new FileOutputStream(outputFile); InputStream is = c.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int len1 = 0;

                        long fileSizeInMB=1;
                        while( (len1 = is.read(buffer)) != -1) {

                            // Progress counts whole megabytes already on disk, measured before the
                            // current chunk is written. For example, 3,145,728 bytes gives
                            // 3,145,728 / 1024 / 1024 = 3, so the bar stands at 3 of 55.
                            fileSizeInMB = outputFile.length() / 1024 / 1024;
                            dialog.setProgress((int) fileSizeInMB);
                            fos.write(buffer, 0, len1);
                        }
                    } finally {
                        c.disconnect();
                    }
                    // Returning true marks success; the null return below is what `onPostExecute`
                    // checks for failure.
                    return true;

                } catch (IOException e) {
                    e.printStackTrace();
                    // a toast has to be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Update error!", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                dialog.dismiss();
                // a failed download (null) was told by the toast: no installer for it
                if (result == null) {
                    return;
                }
                // Opens the downloaded file with the APK MIME type, so the system installer
                // handles it. This activity then finishes.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/download/app.apk")), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        };

        updateTask.execute();

    }

    /**
     * Starts the same download that the update dialog's OK button starts, without a version check.
     */
    public void btnUpdateClick(View view) {
        Update(HomeActivity.versionEntryPoint + "apks/last/app-release.apk");
    }


    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters. Both checked
     * exceptions are wrapped as runtime errors.
     */
    public static String md5(final String string) {
        byte[] hash;

        try  {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);

        for (byte b : hash)
        {
            // Bytes below 0x10 get a leading zero, so each byte always gives two characters. For
            // example 0x0A becomes "0a", and the byte -1 masked to 0xFF becomes "ff".
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    public void btnManualAuthClick(View view) {




    }

    /**
     * Clearing `noautologin` first makes the version check continue into `checkLogin` when the app
     * is current or the update is declined.
     */
    public void btnLoginClick(View view) {

        noautologin=false;
        checkForUpdates();

    }

    /**
     * The new screen is started on top of this one, which stays in the back stack; the register
     * and forgotten-password handlers below work the same way.
     */
    public void btnFeedbackClick(View view) {
        Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
        startActivity(intent);
    }


    public void btnRegClick(View view) {
        Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
        startActivity(intent);
    }



    public void btnForgetPassClick(View view) {
        Intent intent = new Intent(getApplicationContext(), ForgetPassActivity.class);
        startActivity(intent);
    }




    public void dummyClick(View view) {
    }



    /**
     * Lets both text fields take focus from touch and from the remote after the login area is
     * clicked.
     */
    public void loginFieldClick(View view) {
        editText2.setFocusable(true);
        editText2.setFocusableInTouchMode(true);
        editText3.setFocusable(true);
        editText3.setFocusableInTouchMode(true);
    }

    /**
     * Asks for confirmation before switching language; only the OK button calls `toggleLangOk`,
     * and No does nothing.
     */
    public void toggleLang(View view) {


        String dialogstr = Html.fromHtml("<font color='#ffffff'><b>"+getResources().getString(R.string.changelangconfirm)+"</font>").toString();
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(MainActivity.this);
        customBuilder.setMessage(dialogstr);
        customBuilder.setNegativeButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_no)+"</font>"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        customBuilder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>"+getResources().getString(R.string.generic_ok)+"</font>"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface arg0, int arg1) {
                //called when "Yes" is clicked
                toggleLangOk();
            }
        });

        AlertDialog dialog = customBuilder.create();
        dialog.show();

        final Button b1 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        final Button b2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b1.setBackgroundColor(Color.parseColor("#333333"));
        b1.setFocusable(true);
        b2.setBackgroundColor(Color.parseColor("#333333"));
        b2.setFocusable(true);

        b1.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    b1.setBackgroundColor(Color.parseColor("#33b5e5"));
                } else {
                    b1.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        } );

        b2.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    b2.setBackgroundColor(Color.parseColor("#33b5e5"));
                } else {
                    b2.setBackgroundColor(Color.parseColor("#333333"));
                }
            }
        } );



    }
    /**
     * Flips the language between "th" and "en"; any current value other than "th" becomes "th", so
     * a device set to "fr" switches to Thai. The new code is saved before `setLocale` restarts the
     * screen.
     */
    private void toggleLangOk() {
        String languageToLoad;
        if(lang.equals("th"))
        {
            languageToLoad  = "en"; // your language
        }else{
            languageToLoad  = "th"; // your language
        }
        lang=languageToLoad;

        if(languageToLoad.equals("th"))
        {
            icoLang.setImageDrawable(getResources().getDrawable(R.drawable.lang_th_hilight));

        }else{
            icoLang.setImageDrawable(getResources().getDrawable(R.drawable.lang_en_hilight));

        }

        SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("languagesaved", languageToLoad);
        editor.commit();
        setLocale(lang);

    }
    /**
     * Updates the app's resource configuration to the new locale, then starts a fresh
     * `MainActivity` and finishes this one, so every string is loaded again. The new `onCreate`
     * reads the saved language back from preferences, and the parameter hides the static `lang`
     * inside this method.
     */
    public void setLocale(String lang) {

        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(this, MainActivity.class);
        startActivity(refresh);
        finish();

    }




    /**
     * Sends the logout request for the current `HomeActivity` session and ignores the answer. The
     * thread-pool executor lets it run alongside other tasks instead of waiting in the default
     * serial queue; the request is started just before the activity finishes.
     */
    private void callLogout() {

        AsyncTask aTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {


                XMLParser parser = new XMLParser();


                parser.getXmlFromUrl(HomeActivity.apiEntryPoint + "user/logout/?user_loggedsession=" + HomeActivity.userSession);
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);


            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

    }

}
