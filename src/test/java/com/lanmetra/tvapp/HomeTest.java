/*
 * Tests HomeActivity end to end against the test backend. Each test first signs out everywhere and
 * logs in anew, builds the activity, switches sections through its button handlers, and waits for
 * the grids to fill before clicking items and checking the extras of the started intent. The
 * socket tests first wait in joined until a pushed message gets through, then push events and
 * watch which activities start. The static sauljustcome flag gates these dialogs, so tests set and
 * clear it by hand, and tearDown disconnects the static socket so that it does not carry over into
 * the next test.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 9 and the hub: HomeActivity's sections, the screens they open, and the push socket (jobs 26, 27). */
@RunWith(AppRunner.class)
public class HomeTest {
    /**
     * This is the session from login, used by the tests for direct API calls made as the same
     * user.
     */
    private String session;
    private HomeActivity home;
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        // Clears any session left over from another test before a new one is taken.
        TestSupport.signOutEverywhere();
        session = TestSupport.login();
    }

    @After
    public void tearDown() {
        // The socket is static and outlives the activity, so it must be closed here.
        if (HomeActivity.mSocket != null) {
            HomeActivity.mSocket.disconnect();
        }
    }

    private HomeActivity openHome() {
        // setup drives the activity through create, start and resume, which begins the home
        // loading.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        return home;
    }

    private GridView grid(int id, int count) {
        GridView grid = home.findViewById(id);
        // Waits until at least count items are present, and then asserts exactly count, so extra
        // items fail instead of passing.
        TestSupport.waitFor(count + " items", () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= count);
        assertEquals(count, grid.getAdapter().getCount());
        return grid;
    }

    private Intent click(GridView grid, int position, Class<?> screen) {
        // A null view and an id of 0 are enough to reach the item click listener. The intent of
        // the next started activity is then returned.
        grid.performItemClick(null, position, 0);
        return TestSupport.waitForStarted(home, screen);
    }

    private static int ribbonOf(GridView grid, int position) {
        // Building a fresh card with no convertView shows only what that position sets, without
        // anything carried over from a reused card.
        ImageView ribbon = grid.getAdapter().getView(position, null, grid).findViewById(R.id.imgRibbon);
        return shadowOf(ribbon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeShowsFeaturedAndMyListAndOpensItems() {
        XMLParser api = new XMLParser();
        // One favourite plus one title with a saved position are what fill My list below.
        api.getXmlFromUrl(HomeActivity.apiEntryPoint + "user/fav/set/vod/?movie_code=m1004&mode=add&user_loggedsession=" + session);
        api.getXmlFromUrl(HomeActivity.apiEntryPoint + "vod/listener/?movie_code=m1005&movie_lastposition=600000&user_loggedsession=" + session);
        openHome();
        // featured: two movies, a series and a channel
        GridView featured = grid(R.id.gridTop, 4);
        Intent channel = click(featured, 3, TvPlayerActivityNative.class);
        assertEquals("ch-news", channel.getStringExtra("LASTCHANNEL"));
        Intent serie = click(featured, 2, SerieDetails.class);
        assertEquals("s3001", serie.getStringExtra("serie_code"));
        // Clicking the series passes its season count as a string.
        assertEquals("2", serie.getStringExtra("serie_seasons"));
        // my list: the favourite and the title with a saved position
        GridView mylist = grid(R.id.gridMain, 2);
        Intent movie = click(mylist, 1, MovieDetails.class);
        assertEquals("m1005", movie.getStringExtra("movie_code"));
        // The saved position reaches the details screen unchanged, as the string "600000".
        assertEquals("600000", movie.getStringExtra("lastpos"));
        assertEquals("Last Ferry", movie.getStringExtra("movie_name_en"));
        // The favourite is removed and the position reset to 0, so that later tests see My list
        // without these entries.
        api.getXmlFromUrl(HomeActivity.apiEntryPoint + "user/fav/set/vod/?movie_code=m1004&mode=rem&user_loggedsession=" + session);
        api.getXmlFromUrl(HomeActivity.apiEntryPoint + "vod/listener/?movie_code=m1005&movie_lastposition=0&user_loggedsession=" + session);
    }

    @Test
    public void moviesSeriesTvAndSportListAndOpen() {
        openHome();
        home.btnMoviesClick(null);
        grid(R.id.gridTop, 3);
        GridView all = grid(R.id.gridMain, 5);
        // a "-th" code wears the master ribbon, a "-rong" code the rong one
        assertEquals(R.drawable.ribbon_master, ribbonOf(all, 0));
        assertEquals(R.drawable.ribbon_rong, ribbonOf(all, 1));
        Intent movie = click(all, 2, MovieDetails.class);
        assertEquals("Cold Orbit", movie.getStringExtra("movie_name_en"));
        // has_mkv "1" is passed on to the details screen for this title.
        assertEquals("1", movie.getStringExtra("has_mkv"));

        home.btnSeriesClick(null);
        grid(R.id.gridTop, 1);
        Intent serie = click(grid(R.id.gridMain, 2), 1, SerieDetails.class);
        assertEquals("Deep Field", serie.getStringExtra("serie_name"));

        home.btnTvClick(null);
        Intent tv = click(grid(R.id.gridMain, 4), 1, TvPlayerActivityNative.class);
        assertEquals("ch-sport1", tv.getStringExtra("LASTCHANNEL"));
        // Opening a channel also records it as the user's last channel.
        assertEquals("ch-sport1", HomeActivity.userLastChannel);

        home.btnSportClick(null);
        Intent match = click(grid(R.id.gridMain, 2), 0, SportChannelsActivity.class);
        // A match opens with both of its channel codes.
        assertEquals("ch-sport1", match.getStringExtra("match_channel1"));
        assertEquals("ch-sport2", match.getStringExtra("match_channel2"));
    }

    @Test
    public void accountListsPackagesAndPaymentsAndOpensTheirScreens() {
        openHome();
        home.btnAccountClick(null);
        grid(R.id.gridTop, 2);
        GridView payments = grid(R.id.gridMain, 2);
        // Each payment item opens AccountPay with its own mode, tm and coupon in that order.
        assertEquals("tm", click(payments, 0, AccountPay.class).getStringExtra("mode"));
        assertEquals("coupon", click(payments, 1, AccountPay.class).getStringExtra("mode"));
        home.btnAccountPassClick(null);
        TestSupport.waitForStarted(home, AccountPassActivity.class);
        home.btnAccountPinClick(null);
        TestSupport.waitForStarted(home, AccountPinActivity.class);
        home.btnRecClick(null);
        TestSupport.waitForStarted(home, RecActivity.class);
        home.btnSettingsClick(null);
        TestSupport.waitForStarted(home, SettingsActivity.class);
    }

    @Test
    public void vipAsksThePinFirstThenListsTheXxxTitles() {
        openHome();
        home.btnVipClick(null);
        TestSupport.waitForStarted(home, PinActivity.class);
        // Before the PIN is accepted, no VIP list is loaded.
        assertNull(((GridView) home.findViewById(R.id.gridMain)).getAdapter());
        // the PIN screen accepted the PIN and closed
        HomeActivity.private_enabled = "maybe";
        // Cycling pause and resume with private_enabled set makes the home load the VIP list on
        // resume.
        controller.pause().resume();
        Intent vip = click(grid(R.id.gridMain, 2), 1, MovieDetails.class);
        assertEquals("x2002", vip.getStringExtra("movie_code"));
        assertEquals("xxx", vip.getStringExtra("movie_youtubeid"));
    }

    /** Waits until the socket has joined: a pushed message gets through. Then clears what it opened. */
    private void joined() {
        // A connected socket can still not yet be receiving pushes, so the loop below confirms
        // delivery.
        TestSupport.waitFor("socket", () -> HomeActivity.mSocket.connected());
        // Pushes are sent up to 20 times, each time waiting about 500 ms, so about 10 seconds at
        // most, until one sets the flag.
        for (int tries = 0; tries < 20 && !HomeActivity.sauljustcome; tries++) {
            TestSupport.backend().push(session, "privmsg", "hello");
            long end = System.currentTimeMillis() + 500;
            TestSupport.waitFor("a moment", () -> HomeActivity.sauljustcome || System.currentTimeMillis() > end);
        }
        assertTrue("no push got through", HomeActivity.sauljustcome);
        // This one-second pause lets pushes from earlier tries arrive before the dialogs they
        // opened are drained.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor("late pushes", () -> System.currentTimeMillis() > end);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop the dialogs the test pushes opened
        }
        // Clearing the flag reopens the gate for the test's own pushes.
        HomeActivity.sauljustcome = false;
    }

    @Test
    public void pushedMessagesOpenTheDialogOneAtATime() {
        openHome();
        joined();
        TestSupport.backend().push(session, "privmsg", "Maintenance tonight");
        Intent privmsg = TestSupport.waitForStarted(home, SaulDialogActivity.class);
        assertEquals("privmsg", privmsg.getStringExtra("type"));
        assertEquals("Maintenance tonight", privmsg.getStringExtra("msg"));
        // The flag stays set while a dialog shows, and that blocks the next push.
        assertTrue(HomeActivity.sauljustcome);
        // while one shows, another push opens nothing
        TestSupport.backend().push(session, "goal", "ch-sport1||x||Goal!");
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor("the push to arrive", () -> System.currentTimeMillis() > end);
        // Nothing starts while the flag is set, even after waiting a second for the goal push.
        assertNull(shadowOf(home).getNextStartedActivity());
        // Clearing the flag acts as the dialog closing, so the reminder opens a new dialog.
        HomeActivity.sauljustcome = false;
        TestSupport.backend().push(session, "reminder", "ch-news||Market Watch starts now");
        assertEquals("ch-news||Market Watch starts now", TestSupport.waitForStarted(home, SaulDialogActivity.class).getStringExtra("msg"));
    }

    @Test
    public void loginElsewhereOpensLoggedAlertWhoseCountdownLogsOut() {
        openHome();
        joined();
        // another device takes the session over
        new XMLParser().getXmlFromUrl(HomeActivity.apiEntryPointUplay + "user/loginnew/?user_email=" + TestSupport.EMAIL
                + "&user_password=" + TestSupport.PASSWORD + "&forcelogin=1&device_id=other-box");
        Intent logged = TestSupport.waitForStarted(home, LoggedAlert.class);
        assertTrue(logged.getStringExtra("msg").startsWith("logged|"));
        LoggedAlert alert = TestSupport.start(LoggedAlert.class, logged);
        // Advancing the main looper by 11 seconds lets the alert's countdown run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(home.isFinishing());
        TestSupport.waitFor("the socket to close", () -> !HomeActivity.mSocket.connected());
        assertEquals(MainActivity.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
        // The logout also clears the dialog flag.
        assertFalse(HomeActivity.sauljustcome);
    }

    @Test
    public void loggedAlertCancelStaysOnAWorkingHome() {
        openHome();
        joined();
        new XMLParser().getXmlFromUrl(HomeActivity.apiEntryPointUplay + "user/loginnew/?user_email=" + TestSupport.EMAIL
                + "&user_password=" + TestSupport.PASSWORD + "&forcelogin=1&device_id=other-box");
        Intent logged = TestSupport.waitForStarted(home, LoggedAlert.class);
        LoggedAlert alert = TestSupport.start(LoggedAlert.class, logged);
        alert.btnCancelClick(null);
        // an alert that the system closes before its countdown ends logs nobody out either
        ActivityController<LoggedAlert> closed = Robolectric.buildActivity(LoggedAlert.class, logged).setup();
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(alert.isFinishing());
        assertFalse(home.isFinishing());
        assertNull(shadowOf(alert).getNextStartedActivity());
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
        home.btnMoviesClick(null);
        // The home still works, because the movies list loads in full.
        grid(R.id.gridMain, 5);
    }

    @Test
    public void aReusedCardShowsOnlyItsOwnBadgeBandAndEmblems() {
        // m1001-th gets a tag that no badge stands for, and joins m1003 (4k) in My list
        TestSupport.setData("tag1", "sd");
        TestSupport.get("user/fav/set/vod/?movie_code=m1001-th&mode=add");
        TestSupport.get("user/fav/set/vod/?movie_code=m1003&mode=add");
        try {
            openHome();
            GridView mylist = grid(R.id.gridMain, 2);
            // A fresh card for m1003 shows its tag. Reusing that same card for position 0 must
            // then hide the tag.
            View card = mylist.getAdapter().getView(1, null, mylist);
            assertEquals(View.VISIBLE, card.findViewById(R.id.imgtag).getVisibility());
            assertEquals(View.GONE, mylist.getAdapter().getView(0, card, mylist).findViewById(R.id.imgtag).getVisibility());
            // the featured row: the channel's title has a black band, a movie's has none
            GridView featured = grid(R.id.gridTop, 4);
            // A card built for the channel, which has the black band, is reused for a movie, whose
            // title must come back transparent.
            View big = featured.getAdapter().getView(3, null, featured);
            View title = featured.getAdapter().getView(0, big, featured).findViewById(R.id.txt_title);
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) title.getBackground()).getColor());
            home.btnMoviesClick(null);
            GridView movies = grid(R.id.gridMain, 5);
            View thumb = movies.getAdapter().getView(2, null, movies);
            assertEquals(View.GONE, movies.getAdapter().getView(0, thumb, movies).findViewById(R.id.imgtag).getVisibility());
            // the sport list: a football match shows the team emblems, a boxing one does not
            home.btnSportClick(null);
            GridView sport = grid(R.id.gridMain, 2);
            // The boxing match at position 1 hides the emblems. Reusing its card for the football
            // match at position 0 must show them again.
            View match = sport.getAdapter().getView(1, null, sport);
            assertEquals(View.INVISIBLE, match.findViewById(R.id.imageView17).getVisibility());
            assertEquals(View.VISIBLE, sport.getAdapter().getView(0, match, sport).findViewById(R.id.imageView17).getVisibility());
        } finally {
            // The data and My list are restored even if an assertion failed, so other tests are
            // not affected.
            TestSupport.setData("tag1", "fhd");
            TestSupport.get("user/fav/set/vod/?movie_code=m1001-th&mode=rem");
            TestSupport.get("user/fav/set/vod/?movie_code=m1003&mode=rem");
        }
    }

    @Test
    public void settingsLogoutClosesHomeAndShowsTheLogin() {
        openHome();
        // Waiting for the connection first means the socket can be seen to close after logout.
        TestSupport.waitFor("socket", () -> HomeActivity.mSocket.connected());
        SettingsActivity settings = TestSupport.start(SettingsActivity.class, new Intent());
        settings.btnLogoutClick(null);
        // Logout asks for confirmation, and only the positive button logs out.
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        TestSupport.waitFor("the socket to close", () -> !HomeActivity.mSocket.connected());
        // Settings opens the login screen once home has finished and the socket is closed.
        assertEquals(MainActivity.class.getName(), TestSupport.waitForStarted(settings, MainActivity.class).getComponent().getClassName());
    }
}
