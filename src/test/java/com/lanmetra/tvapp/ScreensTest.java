/*
 * Presses the error screen's three buttons, lists the recordings from a folder on external
 * storage, and checks that two further screens open. Navigation is checked through the shadow's
 * next started activity. Each button therefore gets a freshly started ErrorActivity, so one
 * click's intent cannot be mistaken for another's.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Jobs 28 to 30: the error screen's buttons, the recordings list, and the two plain screens. */
@RunWith(AppRunner.class)
public class ScreensTest {

    @Test
    public void errorScreenGoesBackToWifiSettingsOrRestarts() {
        ErrorActivity back = TestSupport.start(ErrorActivity.class, new Intent());
        back.btnErrOkClick(null);
        assertTrue(back.isFinishing());
        ErrorActivity wifi = TestSupport.start(ErrorActivity.class, new Intent());
        wifi.btnErrCheckConnectionClick(null);
        // The connection button opens the system Wi-Fi settings screen by its class name.
        assertEquals("com.android.settings.wifi.WifiSettings", shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
        ErrorActivity restart = TestSupport.start(ErrorActivity.class, new Intent());
        restart.btnErrRestartAppClick(null);
        assertEquals(IntroActivity.class.getName(), shadowOf(restart).getNextStartedActivity().getComponent().getClassName());
        // a box whose settings have no such screen: the error screen just closes
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ErrorActivity noWifi = TestSupport.start(ErrorActivity.class, new Intent());
        noWifi.btnErrCheckConnectionClick(null);
        assertTrue(noWifi.isFinishing());
    }

    @Test
    public void recordingsListTheFolderAndShowTheSelectedOne() throws IOException {
        File rec = new File(Environment.getExternalStorageDirectory(), "streambox/recordings/news-0712");
        // mkdirs returns false when the folder already exists, so a folder left by an earlier run
        // is accepted as well.
        assertTrue(rec.mkdirs() || rec.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(rec, "news.mkv"))) {
            // 3 * 1024 * 1024 zero bytes is exactly 3 MiB, which the screen shows as "3MB".
            out.write(new byte[3 * 1024 * 1024]);
        }
        RecActivity screen = TestSupport.start(RecActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.listView);
        // The list holds the subfolder names under recordings, so the one folder gives one entry
        // named after it.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("news-0712", list.getAdapter().getItem(0));
        // The listener is called directly for entry 0; selecting it fills in the size and date
        // fields.
        list.getOnItemSelectedListener().onItemSelected(list, null, 0, 0);
        assertEquals("3MB", ((TextView) screen.findViewById(R.id.txtFileSize)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.txtFileDate)).getText().length() > 0);
    }

    @Test
    public void rerunAndSpeedTestScreensOpen() {
        // Only checks that each screen inflates a content view.
        assertNotNull(TestSupport.start(RerunActivity.class, new Intent()).findViewById(android.R.id.content));
        assertNotNull(TestSupport.start(peedTestActivity.class, new Intent()).findViewById(android.R.id.content));
    }
}
