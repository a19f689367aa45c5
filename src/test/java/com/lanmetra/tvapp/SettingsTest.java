/*
 * Tests the settings screen of a logged-in user. It covers the labels of the server, quality and
 * language buttons, the switches that set static HomeActivity flags, the VIP button, the picker
 * screens each button opens, the speed test and the update check. Each test builds one
 * SettingsActivity through an ActivityController, and calls pause().resume() to make it reload its
 * labels after a picker or another screen has changed a setting. After each test, the restore step
 * writes the backend settings, languages and last_version back, because the tests change them on
 * the shared backend. The label and streamUrl helpers poll, because labels and stream URLs are
 * filled in asynchronously.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22 to 25: the settings screen, its pickers, the speed test and the update check. */
@RunWith(AppRunner.class)
public class SettingsTest {
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        TestSupport.login();
        // setup() takes the activity through create, start and resume, so its views exist and its
        // requests for the user's settings are sent before any test reads them.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
    }

    @After
    public void restore() {
        // Puts back the quality, server and language choices that the pickers and the speed test
        // change, so each test starts from the same settings.
        TestSupport.get("settings/?set=1&s=1&sv=11&q=480&qv=720");
        TestSupport.get("settings/preflang/set/?lang=Thai");
        TestSupport.get("settings/prefsub/set/?lang=English");
        // Resets last_version to the app's own version, so the update check finds nothing new at
        // the start of a test.
        TestSupport.setData("last_version", MainActivity.appversion);
    }

    private String label(int id, String start) {
        Button b = settings.findViewById(id);
        // The wait matches a prefix that reaches into the value, such as "TV Quality: 4" for 480P,
        // so it ends only once the value has been filled in.
        TestSupport.waitFor(start, () -> b.getText().toString().startsWith(start));
        return b.getText().toString();
    }

    @Test
    public void showsTheUsersSettingsAndTheSwitchesSetThePlayers() {
        assertEquals("TV Quality: 480P", label(R.id.btnTvRes, "TV Quality: 4"));
        assertEquals("TV Server: TV Bangkok", label(R.id.btnTvServer, "TV Server: T"));
        assertEquals("VOD Server: VOD Bangkok", label(R.id.btnVodServer, "VOD Server: V"));
        assertEquals("Subtitles: English", label(R.id.btnVodSub, "Subtitles: E"));
        settings.switchRtmpClick(null);
        settings.switchLivePauseClick(null);
        settings.switchMxClick(null);
        settings.switchClassicPlayerClick(null);
        settings.switchExtPlayerClick(null);
        // Each switch toggles its flag. One press from the starting state therefore sets all five
        // flags, and a second press on the MX switch clears that flag again.
        assertTrue(HomeActivity.use_rtmp && HomeActivity.livepause && HomeActivity.mxplayer && HomeActivity.classicplayer && HomeActivity.extplayer);
        settings.switchMxClick(null);
        assertFalse(HomeActivity.mxplayer);
        // overlay delay in seconds, never under one
        HomeActivity.overlayDelay = 2000;
        settings.btnDelayMinusClick(null);
        settings.btnDelayMinusClick(null);
        assertEquals(1000, HomeActivity.overlayDelay);
        settings.btnDelayPlusClick(null);
        assertEquals("2", ((TextView) settings.findViewById(R.id.textView50)).getText().toString());
        // The delay is set to 5000 before the screen closes, so later tests start from that value.
        HomeActivity.overlayDelay = 5000;
        ((EditText) settings.findViewById(R.id.txtFfmpeg)).setText(" -c:v copy");
        // Saving copies the field's text, leading space included, into the static ffmpegCmd and
        // closes the screen.
        settings.saveCmdClick(null);
        assertEquals(" -c:v copy", SettingsActivity.ffmpegCmd);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void vipButtonAsksThePinOrSwitchesVipOff() {
        // While VIP is off, the button only opens the PIN screen. After private_enabled becomes
        // "maybe" and the screen resumes, the button reads "VIP ON", and pressing it then turns
        // VIP off directly.
        settings.btnPinClick(null);
        assertEquals(PinActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        HomeActivity.private_enabled = "maybe";
        controller.pause().resume();
        assertEquals("VIP ON", ((Button) settings.findViewById(R.id.btnPin)).getText().toString());
        settings.btnPinClick(null);
        assertEquals("no", HomeActivity.private_enabled);
        assertEquals("VIP OFF", ((Button) settings.findViewById(R.id.btnPin)).getText().toString());
    }

    /** Opens the picker the button starts, chooses an entry and comes back to settings. */
    private void pick(Runnable click, Class<? extends Activity> picker, int entries, int choice) {
        click.run();
        // getNextStartedActivity takes the intent off the queue, so each pick sees only the intent
        // its own click started.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(picker.getName(), intent.getComponent().getClassName());
        Activity screen = TestSupport.start(picker, intent);
        ListView list = screen.findViewById(R.id.listView);
        TestSupport.waitFor(entries + " entries", () -> list.getAdapter() != null && list.getAdapter().getCount() == entries);
        // Choosing an entry stores it and closes the picker; the pause and resume then make
        // settings reload the label.
        list.performItemClick(null, choice, 0);
        assertTrue(screen.isFinishing());
        controller.pause().resume();
    }

    /** The URL the player gets from the stand-in. */
    private static String streamUrl(Class<? extends Activity> player, Intent intent) {
        // The player starts with the given intent, and the URL it sets on its VideoView shows
        // which quality and server were stored.
        VideoView video = TestSupport.start(player, intent).findViewById(R.id.videoView);
        TestSupport.waitFor("the stream", () -> shadowOf(video).getVideoURIString() != null);
        return shadowOf(video).getVideoURIString();
    }

    @Test
    public void eachPickerStoresTheChoiceAndSettingsShowIt() {
        // Entry 3 of the 5 TV qualities is 720P, and the live player then asks for the 720 stream
        // of ch-news. Entry 4 of the 5 VOD qualities is 1080P, which the VOD player then requests
        // for m1003.
        pick(() -> settings.btnTvResClick(null), SettingsTvRes.class, 5, 3);
        assertEquals("TV Quality: 720P", label(R.id.btnTvRes, "TV Quality: 7"));
        assertEquals("http://media.example/live/ch-news/720.m3u8", streamUrl(TvPlayerActivityNative.class, new Intent().putExtra("LASTCHANNEL", "ch-news")));
        pick(() -> settings.btnTvServerClick(null), SettingsTvServer.class, 2, 1);
        assertEquals("TV Server: TV Chiang Mai", label(R.id.btnTvServer, "TV Server: TV C"));
        pick(() -> settings.btnVodResClick(null), SettingsVodQuality.class, 5, 4);
        assertEquals("VOD Quality: 1080P", label(R.id.btnVodRes, "VOD Quality: 1"));
        assertEquals("http://media.example/vod/m1003/1080.mkv", streamUrl(VodPlayer.class, new Intent().putExtra("movie_code", "m1003")));
        pick(() -> settings.btnVodServerClick(null), SettingsVodServer.class, 2, 1);
        assertEquals("VOD Server: VOD Singapore", label(R.id.btnVodServer, "VOD Server: VOD S"));
        pick(() -> settings.btnVodAudioClick(null), SettingsVodAudio.class, 2, 1);
        assertEquals("Audio: English", label(R.id.btnVodAudio, "Audio: E"));
        pick(() -> settings.btnVodSubClick(null), SettingsVodSubs.class, 2, 0);
        assertEquals("Subtitles: Thai", label(R.id.btnVodSub, "Subtitles: T"));
    }

    @Test
    public void speedTestMeasuresEachServerAndOkStoresTheSuggestions() {
        settings.btnSpeedtestClick(null);
        // The settings button starts the speed test screen, and the test starts that screen with
        // the same intent.
        SpeedTestActivity test = TestSupport.start(SpeedTestActivity.class, shadowOf(settings).getNextStartedActivity());
        test.btnStartTestClick(null);
        TextView log = test.findViewById(R.id.txtLog);
        TestSupport.waitFor("the first server's test", () -> log.getText().toString().startsWith("Starting Speedtest"));
        // Start again while it runs: it says so and the running test goes on
        test.btnStartTestClick(null);
        assertEquals("Please Wait while the speedtest is completed...", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor("the results", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The speeds are matched by ranges, not exact values; for example, TV Bangkok may be
        // anything from 10 to 19.9 Mbps and TV Chiang Mai anything from 4 to 5.9.
        assertTrue(msg, msg.matches("(?s).*TV Bangkok: 1\\d(\\.\\d)? Mbps.*TV Chiang Mai: [45](\\.\\d)? Mbps.*"));
        assertTrue(msg, msg.matches("(?s).*VOD Bangkok: [89](\\.\\d)? Mbps.*VOD Singapore: 2(\\.\\d)? Mbps.*"));
        // In both speed tests, the suggested server of each kind is the faster of its pair. Here
        // that is Bangkok for both TV and VOD, with 1080 suggested for TV quality and 720 for VOD.
        assertTrue(msg, msg.contains("Tv Server TV Bangkok\nVod Server VOD Bangkok\nTv Quality 1080\nVOD Quality 720"));
        // OK stores the suggestions and closes the test, so settings then shows TV Quality 1080P
        // after it resumes.
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("the settings to be saved", () -> test.isFinishing());
        controller.pause().resume();
        assertEquals("TV Quality: 1080P", label(R.id.btnTvRes, "TV Quality: 1"));
    }

    @Test
    public void speedTestScoresAServerWithoutADownloadZeroAndGoesOn() {
        // the first TV server's name does not resolve, the first VOD server takes no download, and
        // the box's language writes decimal commas
        TestSupport.setData("isp_ip", "http://speed-gone.streamvendor.example:8080");
        TestSupport.setData("server_url", "http://127.0.0.1");
        java.util.Locale locale = java.util.Locale.getDefault();
        // The default locale is switched to Germany for the run; the finally block restores it
        // together with the two server addresses, so later tests are not affected.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            SpeedTestActivity test = TestSupport.start(SpeedTestActivity.class, new Intent());
            test.btnStartTestClick(null);
            TestSupport.waitFor("the results", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // A server that gave no download is listed as a plain 0 with no unit.
            assertTrue(msg, msg.matches("(?s).*TV Bangkok: 0\n.*VOD Bangkok: 0\n.*"));
            assertTrue(msg, msg.contains("Tv Server TV Chiang Mai\nVod Server VOD Singapore\n"));
        } finally {
            java.util.Locale.setDefault(locale);
            TestSupport.setData("isp_ip", "http://speed-tv1.streamvendor.example:8080");
            TestSupport.setData("server_url", "http://speed-vod1.streamvendor.example");
        }
    }

    @Test
    public void speedTestWithoutServerListsEndsAndLetsTheUserLeave() {
        // With no answer, no server list is fetched. The log ends with the failure line, and the
        // back key still closes the screen.
        HomeActivity.apiEntryPoint = TestSupport.GONE;
        SpeedTestActivity test = TestSupport.start(SpeedTestActivity.class, new Intent());
        test.btnStartTestClick(null);
        TextView log = test.findViewById(R.id.txtLog);
        TestSupport.waitFor("the end", () -> log.getText().toString().endsWith("Could not retrieve the servers list"));
        test.onBackPressed();
        assertTrue(test.isFinishing());
    }

    @Test
    public void noVersionAnswerIsUpToDateAndAFailedDownloadInstallsNothing() {
        // With no version answer, the check reports the app as already up to date.
        HomeActivity.versionEntryPoint = TestSupport.GONE;
        settings.btnUpdateClick(null);
        TestSupport.waitFor("the answer", () -> "Already Updated to the last version".equals(ShadowToast.getTextOfLatestToast()));
        // restoreEntryPoints puts the normal entry points back before the second check.
        TestSupport.restoreEntryPoints();
        // A stored last_version above the app's own version makes the check offer an update in a
        // dialog.
        TestSupport.setData("last_version", "20991231");
        settings.btnUpdateClick(null);
        TestSupport.waitFor("the new version", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The entry point is cut again after the dialog appears, so the download gets no answer.
        // The app then shows the update error, starts no activity and stays open.
        HomeActivity.versionEntryPoint = TestSupport.GONE;
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("the error", () -> "Update error!".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitForTasks();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(settings.isFinishing());
        // The most recent dialog is no longer showing once the failed download has ended.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updateSaysUpToDateOrRefusesAForeignApk() {
        settings.btnUpdateClick(null);
        TestSupport.waitFor("the answer", () -> "Already Updated to the last version".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.setData("last_version", "20991231");
        settings.btnUpdateClick(null);
        TestSupport.waitFor("the new version", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // With the entry points intact, the downloaded file still ends in the update error: no
        // activity is started and settings stays open.
        TestSupport.waitFor("the refusal", () -> "Update error!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(settings.isFinishing());
    }
}
