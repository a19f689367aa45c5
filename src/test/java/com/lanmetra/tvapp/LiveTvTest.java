/*
 * Robolectric tests for live TV in TvPlayerActivityNative, for the guide entries that open the two
 * rerun players, and for the sport channel screen. Each test logs in during setUp and then opens
 * the player through open with a LASTCHANNEL extra. It checks which stream was chosen by waiting
 * on the URI that the shadow VideoView reports. HomeActivity switches such as use_rtmp, livepause,
 * mxplayer, extplayer and classicplayer are set before the step they affect, because they change
 * the expected URL or the target activity. Some tests hold back AsyncTask work, or point an entry
 * point at TestSupport.GONE, to see how answers that arrive late or not at all are handled.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 17 to 19: live TV, its guide and reruns, and the sport channels. */
@RunWith(AppRunner.class)
public class LiveTvTest {
    /**
     * Kept so tests can drive the lifecycle (pause, resume, destroy) of the activity that open
     * built. Each call to open replaces it, together with tv and video.
     */
    private ActivityController<TvPlayerActivityNative> controller;
    private TvPlayerActivityNative tv;
    private VideoView video;

    @Before
    public void setUp() {
        // Each test assumes a logged-in state when the player opens.
        TestSupport.login();
    }

    private void open(String channel) {
        // setup() takes the activity through create, start and resume before the test looks at its
        // views.
        controller = Robolectric.buildActivity(TvPlayerActivityNative.class, new Intent().putExtra("LASTCHANNEL", channel)).setup();
        tv = controller.get();
        video = tv.findViewById(R.id.videoView);
    }

    private void waitForUrl(String url) {
        // Tests wait for the exact URI instead of asserting right after open, because the URI is
        // only set once the player's background work completes.
        TestSupport.waitFor(url, () -> url.equals(shadowOf(video).getVideoURIString()));
    }

    /**
     * Registers the pro package with the shadow PackageManager so the external-player path finds
     * it installed. Until this runs, the tests expect the store page instead.
     */
    private static void installMx() {
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.pro";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
    }

    @Test
    public void playsAChannelZapsThroughTheListAndRunsTheWatermark() {
        Application app = RuntimeEnvironment.getApplication();
        open("ch-news");
        waitForUrl("http://media.example/live/ch-news/480.m3u8");
        // Opening the player starts OverlayService, the watermark, as the next started service.
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ListView channels = tv.findViewById(R.id.listChannels);
        // The four-entry channel list is filled after the activity opens, so the test waits before
        // clicking. Position 2 is ch-sport2, and channel down from there lands on ch-sport1.
        TestSupport.waitFor("the channel list", () -> channels.getAdapter() != null && channels.getAdapter().getCount() == 4);
        channels.performItemClick(null, 2, 0);
        waitForUrl("http://media.example/live/ch-sport2/480.m3u8");
        tv.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        waitForUrl("http://media.example/live/ch-sport1/480.m3u8");
        // The channel zapped to is recorded in the static HomeActivity.userLastChannel.
        assertEquals("ch-sport1", HomeActivity.userLastChannel);
        controller.pause().stop().destroy();
        // Tearing the activity down must stop the same OverlayService it started.
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anAnswerForAChannelZappedAwayFromIsDropped() {
        open("ch-news");
        ListView channels = tv.findViewById(R.id.listChannels);
        TestSupport.waitFor("the channel list", () -> channels.getAdapter() != null && channels.getAdapter().getCount() == 4);
        java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
        // From here on each AsyncTask is captured in held instead of run, so the test decides the
        // order in which answers arrive. The two channel-up presses from ch-news then request
        // ch-sport1 and after it ch-sport2.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tv.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        tv.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        // ch-sport1's answers come after ch-sport2's
        for (int i = held.size() - 1; i >= 0; i--) {
            // Each held task runs here on the test thread, in reverse of the order it was queued.
            held.get(i).run();
        }
        ListView guide = tv.findViewById(R.id.listEpg);
        // Twenty-four guide rows, with a first row of Boxing Classics at 00:00, show that
        // ch-sport2's guide stayed in place even though ch-sport1's answer arrived after it.
        TestSupport.waitFor("ch-sport2's guide", () -> guide.getAdapter() != null && guide.getAdapter().getCount() == 24);
        // The stream must also still be ch-sport2's and not the channel zapped away from.
        assertEquals("http://media.example/live/ch-sport2/480.m3u8", shadowOf(video).getVideoURIString());
        View first = guide.getAdapter().getView(0, null, guide);
        assertEquals("00:00: Boxing Classics", ((TextView) first.findViewById(R.id.txtData)).getText().toString());
    }

    @Test
    public void watermarkShowsTheSessionInTwoLines() {
        // buildService(...).create() runs onCreate only, which is enough for codeView to hold the
        // watermark text.
        OverlayService service = Robolectric.buildService(OverlayService.class).create().get();
        String text = service.codeView.getText().toString();
        // With the platform line separators removed, the text must equal the session exactly, so
        // nothing but line breaks is added. The next assert requires at least one break.
        assertEquals(HomeActivity.userSession, text.replace(System.getProperty("line.separator"), ""));
        assertTrue(text.contains(System.getProperty("line.separator")));
    }

    @Test
    public void rtmpSwitchAsksForTheRtmpStream() {
        // With use_rtmp on, the stream is an rtmp URL in which channel and variant are joined by
        // an underscore instead of being separate path segments.
        HomeActivity.use_rtmp = true;
        open("ch-news");
        waitForUrl("rtmp://media.example/live/ch-news_480");
    }

    @Test
    public void privateChannelAsksThePinAndPlaysAfterIt() {
        open("xxx-late");
        // Opening the private channel xxx-late starts PinActivity with from set to tv, and no
        // stream URI is set on the video.
        Intent pin = TestSupport.waitForStarted(tv, PinActivity.class);
        assertEquals("tv", pin.getStringExtra("from"));
        assertNull(shadowOf(video).getVideoURIString());
        // Once private_enabled holds this value, a pause and resume makes the player try again,
        // and this time it plays.
        HomeActivity.private_enabled = "maybetv";
        controller.pause().resume();
        waitForUrl("http://media.example/live/xxx-late/480.m3u8");
    }

    @Test
    public void guideEntriesOpenEitherRerunPlayer() {
        open("ch-news");
        ListView guide = tv.findViewById(R.id.listEpg);
        TestSupport.waitFor("the guide", () -> guide.getAdapter() != null && guide.getAdapter().getCount() == 24);
        View second = guide.getAdapter().getView(1, null, guide);
        // Guide rows read as time, colon, title; entry 1 is Market Watch at 01:00.
        assertEquals("01:00: Market Watch", ((TextView) second.findViewById(R.id.txtData)).getText().toString());

        // With classicplayer off, a guide entry opens RerunPlayerActivity2 with TYPE tvr, the
        // programme title and its start_time as extras.
        guide.performItemClick(null, 1, 0);
        Intent rerun2 = TestSupport.waitForStarted(tv, RerunPlayerActivity2.class);
        assertEquals("tvr", rerun2.getStringExtra("TYPE"));
        assertEquals("Market Watch", rerun2.getStringExtra("title_name_tha"));
        String start = rerun2.getStringExtra("start_time");
        // The rerun URL is built from channel, variant and the start_time from the intent,
        // followed by a fixed -10800 part. For example, start 1700000000 gives
        // .../rerun/ch-news/480/1700000000-10800.m3u8.
        String rerunUrl = "http://media.example/rerun/ch-news/480/" + start + "-10800.m3u8";
        RerunPlayerActivity2 player2 = TestSupport.start(RerunPlayerActivity2.class, rerun2);
        VideoView video2 = player2.findViewById(R.id.videoView);
        TestSupport.waitFor("rerun url", () -> rerunUrl.equals(shadowOf(video2).getVideoURIString()));
        // textView4 shows the title passed in title_name_tha.
        assertEquals("Market Watch", ((TextView) player2.findViewById(R.id.textView4)).getText().toString());

        // classicplayer makes the same click open RerunPlayerActivity instead, and that player
        // must build the same URL.
        HomeActivity.classicplayer = true;
        guide.performItemClick(null, 1, 0);
        Intent classic = TestSupport.waitForStarted(tv, RerunPlayerActivity.class);
        RerunPlayerActivity player = TestSupport.start(RerunPlayerActivity.class, classic);
        VideoView video1 = player.findViewById(R.id.videoView);
        TestSupport.waitFor("rerun url", () -> rerunUrl.equals(shadowOf(video1).getVideoURIString()));
    }

    /**
     * The intent a ch-news guide entry would send, used to open the rerun players directly without
     * going through the guide.
     */
    private static Intent rerun() {
        return new Intent().putExtra("LASTCHANNEL", "ch-news").putExtra("start_time", "1700000000")
                .putExtra("title_name_tha", "Market Watch").putExtra("TYPE", "tvr");
    }

    @Test
    public void rerunSeeksOncePerPressAndItsTimeThreadEndsWithThePlayer() throws InterruptedException {
        ActivityController<RerunPlayerActivity2> c = Robolectric.buildActivity(RerunPlayerActivity2.class, rerun()).setup();
        VideoView video2 = c.get().findViewById(R.id.videoView);
        TestSupport.waitFor("the rerun", () -> shadowOf(video2).getVideoURIString() != null);
        // Duration and onPrepared are set by hand on the shadow so the player treats the stream as
        // prepared with that length.
        shadowOf(video2).setDuration(10800000);
        shadowOf(video2).getOnPreparedListener().onPrepared(null);
        video2.seekTo(60000);
        View seek = c.get().findViewById(R.id.seekBar);
        // One DPAD_RIGHT down and up is one press. Starting from 60000 the position must end at
        // 90000: a single 30000 ms step, not two.
        seek.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        seek.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(90000, video2.getCurrentPosition());
        c.pause().stop().destroy();
        // The sleep gives the player's time thread a chance to end after destroy. threadsOf must
        // then count none for RerunPlayerActivity2.
        Thread.sleep(1200);
        assertEquals(0, TestSupport.threadsOf(RerunPlayerActivity2.class));
    }

    @Test
    public void rerunWithoutAnAnswerSaysSoInEitherPlayer() {
        // With no answer from the API, RerunPlayerActivity2 shows a toast and finishes, while
        // RerunPlayerActivity stays open and sets an empty URI.
        HomeActivity.apiEntryPoint = TestSupport.GONE;
        RerunPlayerActivity2 player2 = TestSupport.start(RerunPlayerActivity2.class, rerun());
        TestSupport.waitFor("the player to close", () -> player2.isFinishing());
        assertEquals("Can't play this video", ShadowToast.getTextOfLatestToast());
        RerunPlayerActivity player = TestSupport.start(RerunPlayerActivity.class, rerun());
        VideoView video1 = player.findViewById(R.id.videoView);
        TestSupport.waitFor("an empty stream", () -> "".equals(shadowOf(video1).getVideoURIString()));
    }

    @Test
    public void okPausesOnlyWithLivePause() {
        KeyEvent ok = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        open("ch-news");
        waitForUrl("http://media.example/live/ch-news/480.m3u8");
        // onPrepared is fired by hand. Without livepause, OK leaves the video in START.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        tv.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, ok);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // With livepause on, each OK switches between PAUSE and START.
        HomeActivity.livepause = true;
        tv.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, ok);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        tv.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, ok);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void mxPlayerSwitchHandsTheStreamOver() {
        // With mxplayer on and no MX installed, opening a channel sends the user to the store page
        // for the ad package.
        HomeActivity.mxplayer = true;
        open("ch-news");
        Intent store = TestSupport.waitForStartedAction(tv, Intent.ACTION_VIEW);
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", store.getDataString());
        installMx();
        open("ch-sport1");
        Intent mx = TestSupport.waitForStartedAction(tv, Intent.ACTION_VIEW);
        assertEquals("http://media.example/live/ch-sport1/480.m3u8", mx.getDataString());
        assertEquals("com.mxtech.videoplayer.pro", mx.getComponent().getPackageName());
        // Once the pro package is registered, the stream goes to it by ACTION_VIEW and the in-app
        // VideoView gets no URI.
        assertNull(shadowOf(video).getVideoURIString());
    }

    @Test
    public void sportChannelsOpenLiveTvOrTheExternalPlayer() {
        // fromHome presses the sport button on Home and goes through gridMain to the intent Home
        // would start for SportChannelsActivity.
        Intent match = TestSupport.fromHome(h -> h.btnSportClick(null), R.id.gridMain, 2, 0, SportChannelsActivity.class);
        SportChannelsActivity sport = TestSupport.start(SportChannelsActivity.class, match);
        // With extplayer off, click2 opens live TV on ch-sport2.
        sport.click2(null);
        assertEquals("ch-sport2", TestSupport.waitForStarted(sport, TvPlayerActivityNative.class).getStringExtra("LASTCHANNEL"));

        // With extplayer on, click1 goes to the store page until MX is installed, and after that
        // hands ch-sport1's stream over by ACTION_VIEW.
        HomeActivity.extplayer = true;
        SportChannelsActivity external = TestSupport.start(SportChannelsActivity.class, match);
        external.click1(null);
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", TestSupport.waitForStartedAction(external, Intent.ACTION_VIEW).getDataString());
        installMx();
        external.click1(null);
        assertEquals("http://media.example/live/ch-sport1/480.m3u8", TestSupport.waitForStartedAction(external, Intent.ACTION_VIEW).getDataString());
        // no answer for the channel: nothing is handed over
        HomeActivity.apiEntryPoint = TestSupport.GONE;
        external.click1(null);
        // Waiting for the toast also makes sure the click's work has finished before the
        // started-activity check.
        TestSupport.waitFor("the message", () -> "Can't load stream".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(external).getNextStartedActivity());
    }
}
