/*
 * Offers a list of two subtitle languages, Thai and English. On a click, it sends the chosen value
 * with the user session to the prefsub settings endpoint, then closes the screen. It uses the same
 * layout, item maps and adapter as the audio settings screen; only the endpoint differs.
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

public class SettingsVodSubs extends Activity {
    ListView listView;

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
        // The audio settings layout is used here, so this screen looks the same as the audio
        // picker.
        setContentView(R.layout.activity_settings_vod_audio);
        listView = (ListView) findViewById(R.id.listView);
        final ArrayList<HashMap<String, String>> menuItemsNew = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("value", "Thai");
        map.put("public_name", "Thai");
        menuItemsNew.add(map);
        map = new HashMap<String, String>();
        map.put("value", "English");
        map.put("public_name", "English");
        menuItemsNew.add(map);
        SettingsPickerAdapter adapter = new SettingsPickerAdapter(getApplicationContext(), menuItemsNew);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The request is made inside the click handler and its reply is discarded; the
                // screen closes once getXmlFromUrl returns.
                XMLParser parser = new XMLParser();
                String xmlurl = HomeActivity.apiEntryPoint +
                        "settings/prefsub/set/?user_loggedsession=" + HomeActivity.userSession + "&lang=" + menuItemsNew.get(position).get("value");
                parser.getXmlFromUrl(xmlurl);
                finish();
            }
        });
    }
}
