/*
 * Replaces only the list source of SettingsTvRes. loadItems fetches listPath on a pool thread,
 * turns each tag element into a value from idKey and a public_name from nameKey, and sets the
 * adapter when done. Clicks still go through the parent's handler, and subclasses change the four
 * path and key fields plus setting.
 */
package com.lanmetra.tvapp;

import android.os.AsyncTask;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Picks the TV server from the API's isp list; the chosen isp_id is sent to settings as s.
 */
public class SettingsTvServer extends SettingsTvRes {
    String listPath = "settings/isp.php";
    String tag = "isp";
    String idKey = "isp_id";
    String nameKey = "isp_name";

    {
        // Instance initializers run after the parent's field initializers, so "s" replaces "q"
        // before onCreate reads it.
        setting = "s";
    }

    @Override
    void loadItems() {
        AsyncTask aTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XMLParser parser = new XMLParser();
                // listPath carries no query string of its own, so the session parameter opens one
                // with "?".
                Document doc = parser.getDomElement(parser.getXmlFromUrl(HomeActivity.apiEntryPoint + listPath + "?user_loggedsession=" + HomeActivity.userSession));
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName(tag);
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("value", parser.getValue(e, idKey));
                        map.put("public_name", parser.getValue(e, nameKey));
                        menuItemsNew.add(map);
                    }
                }
                return null;
            }

            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                listView.setAdapter(new SettingsPickerAdapter(getApplicationContext(), menuItemsNew));
            }
        };
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
}
