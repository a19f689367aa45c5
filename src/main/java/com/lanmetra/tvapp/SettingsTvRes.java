/*
 * Lists fixed resolutions in a ListView; a click sends the row's value to the settings endpoint
 * under the name in setting, then closes the screen. Subclasses reuse this flow by changing
 * setting in an instance initializer, which runs before onCreate, or by overriding loadItems to
 * fill menuItemsNew.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Picks the TV quality; the chosen value is sent to settings as q.
 */
public class SettingsTvRes extends Activity {
    ListView listView;
    // the settings parameter this picker sets
    String setting = "q";
    /**
     * Shared with subclasses, which may fill it from a background thread; the click handler reads
     * it by position.
     */
    final ArrayList<HashMap<String, String>> menuItemsNew = new ArrayList<HashMap<String, String>>();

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
        setContentView(R.layout.activity_settings_vod_audio);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                XMLParser parser = new XMLParser();
                // Example: picking 480P with setting q sends set=1, the session, then &q=480.
                String xmlurl = HomeActivity.apiEntryPoint +
                        "settings/?set=1&user_loggedsession=" + HomeActivity.userSession + "&" + setting + "=" + menuItemsNew.get(position).get("value");
                // The response is ignored. The screen closes once the request call returns.
                parser.getXmlFromUrl(xmlurl);
                finish();
            }
        });
        loadItems();
    }

    /**
     * Fills the list with the resolutions; each value is sent as it is.
     */
    void loadItems() {
        // The value is the plain number and the label adds P, e.g. 720 is shown as 720P.
        for (String res : new String[]{"240", "360", "480", "720", "1080"}) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("value", res);
            map.put("public_name", res + "P");
            menuItemsNew.add(map);
        }
        // Set at once, since the entries are built in memory.
        listView.setAdapter(new SettingsPickerAdapter(getApplicationContext(), menuItemsNew));
    }
}
