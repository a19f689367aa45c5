/*
 * Robolectric tests for MovieDetails and the screens it leads to: details and related titles, the
 * favourite button, the internal and external players, the trailer and the error screen. Each test
 * logs in first and then reaches MovieDetails through openMovie or TestSupport.fromHome, so the
 * intent matches what Home builds. Per-title state such as last position or favourites is set
 * through TestSupport.get on listener or fav endpoints and put back at the end, because it
 * outlives a single test. HomeActivity.extplayer together with installMx selects the MX Player
 * path, where the stored position is passed in and the returned position is reported back.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 13 and 28: movie details, favourites, the ways to play, the trailer and the error screen. */
@RunWith(AppRunner.class)
public class MovieTest {

    @Before
    public void setUp() {
        TestSupport.login();
    }

    /** MovieDetails as Home opens it for the nth movie of the "all" list. */
    private MovieDetails openMovie(int position) {
        // Goes through the movies button and gridMain on Home and returns the intent Home would
        // start for MovieDetails.
        Intent intent = TestSupport.fromHome(h -> h.btnMoviesClick(null), R.id.gridMain, 5, position, MovieDetails.class);
        return TestSupport.start(MovieDetails.class, intent);
    }

    /**
     * Registers the ad package with the shadow PackageManager; it is the package whose
     * ActivityScreen the external-player intent targets.
     */
    private static void installMx() {
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
    }

    @Test
    public void detailsShowTheTitleRatingProgressAndRelatedTitles() {
        // Stores a last position of 3030000 ms for m1005 so the details show a progress bar. The
        // last line of the test resets it.
        TestSupport.get("vod/listener/?movie_code=m1005&movie_lastposition=3030000");
        MovieDetails details = openMovie(4);
        assertEquals("Last Ferry", ((TextView) details.findViewById(R.id.txtMovieTitle)).getText().toString());
        assertEquals("2013 / Grey Coast / 101 / R", ((TextView) details.findViewById(R.id.txtMovDet)).getText().toString());
        assertEquals(3.1f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        SeekBar progress = details.findViewById(R.id.barProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The bar's max is the runtime in milliseconds: 101 minutes gives 101 * 60 * 1000 =
        // 6060000, so 3030000 is half of it.
        assertEquals(101 * 60 * 1000, progress.getMax());
        assertEquals(3030000, progress.getProgress());
        GridView related = details.findViewById(R.id.gridView);
        // The five related titles load after the screen opens, so the test waits for the adapter.
        TestSupport.waitFor("related titles", () -> related.getAdapter() != null && related.getAdapter().getCount() == 5);
        // the best rated comes first; choosing it replaces this screen
        related.performItemClick(null, 0, 0);
        // The chosen title's code travels in movie_code, and the current details screen finishes.
        Intent next = TestSupport.waitForStarted(details, MovieDetails.class);
        assertEquals("m1003", next.getStringExtra("movie_code"));
        assertTrue(details.isFinishing());
        TestSupport.get("vod/listener/?movie_code=m1005&movie_lastposition=0");
    }

    @Test
    public void titleWithoutPositionHidesProgressAndInfoPopupToggles() {
        MovieDetails details = openMovie(0);
        // Movie 0 has no stored position, so the bar is GONE. The info popup also starts GONE;
        // btnInfoClick shows it with the director and btnClosePopupClick hides it again.
        assertEquals(View.GONE, details.findViewById(R.id.barProgress).getVisibility());
        View popup = details.findViewById(R.id.infoPopup);
        assertEquals(View.GONE, popup.getVisibility());
        details.btnInfoClick(null);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Anan Sukjai", ((TextView) details.findViewById(R.id.txtDirector)).getText().toString());
        details.btnClosePopupClick(null);
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void titleWithoutRuntimeOrRatingOpensWithoutProgressOrStars() {
        // An intent with a lastpos but no runtime or rating extras must open with the progress bar
        // hidden and zero stars.
        MovieDetails details = TestSupport.start(MovieDetails.class, new Intent().putExtra("movie_code", "m1003")
                .putExtra("movie_name_en", "Red Harbor").putExtra("movie_youtubeid", "yt1003").putExtra("lastpos", "120000"));
        assertEquals(View.GONE, details.findViewById(R.id.barProgress).getVisibility());
        assertEquals(0f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0.01f);
    }

    @Test
    public void favouritePressedBeforeTheStatusArrivesIsStored() {
        Intent intent = TestSupport.fromHome(h -> h.btnMoviesClick(null), R.id.gridMain, 5, 3, MovieDetails.class);
        com.lanmetra.stub.Backend backend = TestSupport.backend();
        // The press is made while backend.data is locked, before the screen's favourite status can
        // arrive. Once the lock is released, m1004 must still end up in mylist.
        synchronized (backend.data) {
            // the stand-in answers nothing until the press is made
            TestSupport.start(MovieDetails.class, intent).btnFavClick(null);
        }
        TestSupport.waitFor("the favourite", () -> TestSupport.get("home/get/?row=mylist").contains("<content_code>m1004</content_code>"));
        // Removes the favourite again so later tests start without it.
        TestSupport.get("user/fav/set/vod/?movie_code=m1004&mode=rem");
    }

    @Test
    public void favouriteFlipsTheLabelAndTheStandInKeepsIt() {
        MovieDetails details = openMovie(3);
        Button fav = details.findViewById(R.id.btnFav);
        // The label reads addfav once the status has arrived. Each click flips it, and the mylist
        // row follows the label.
        TestSupport.waitFor("favourite state", () -> fav.getText().toString().equals(details.getString(R.string.addfav)));
        details.btnFavClick(null);
        TestSupport.waitFor("label to flip", () -> fav.getText().toString().equals(details.getString(R.string.remfav)));
        assertTrue(TestSupport.get("home/get/?row=mylist").contains("<content_code>m1004</content_code>"));
        details.btnFavClick(null);
        TestSupport.waitFor("label to flip back", () -> fav.getText().toString().equals(details.getString(R.string.addfav)));
        assertFalse(TestSupport.get("home/get/?row=mylist").contains("<content_code>m1004</content_code>"));
    }

    @Test
    public void playOpensVodPlayer2OrVodPlayerByHasMkv() {
        MovieDetails mp4 = openMovie(0);
        // m1001 opens VodPlayer2 with TYPE vod and CODE m1001-th. Movie 2, m1003, opens VodPlayer
        // with movie_code and is_xxx false.
        mp4.vodPlayClick(null);
        Intent player2 = TestSupport.waitForStarted(mp4, VodPlayer2.class);
        assertEquals("vod", player2.getStringExtra("TYPE"));
        assertEquals("m1001-th", player2.getStringExtra("CODE"));

        MovieDetails mkv = openMovie(2);
        mkv.vodPlayClick(null);
        Intent player = TestSupport.waitForStarted(mkv, VodPlayer.class);
        assertEquals("m1003", player.getStringExtra("movie_code"));
        assertFalse(player.getBooleanExtra("is_xxx", false));
    }

    @Test
    public void externalPlayerGetsUrlAndPositionAndTheReturnedPositionIsReported() {
        // A stored 120000 must be passed to MX as position. The 450000 it returns must be
        // reported, which shows up as lastpos in the playmx answer.
        TestSupport.get("vod/listener/?movie_code=m1003&movie_lastposition=120000");
        installMx();
        HomeActivity.extplayer = true;
        MovieDetails details = openMovie(2);
        details.vodPlayClick(null);
        Intent intent = TestSupport.waitForStartedAction(details, Intent.ACTION_VIEW);
        assertEquals("http://media.example/vod/m1003/720.mkv", intent.getDataString());
        assertEquals("com.mxtech.videoplayer.ad.ActivityScreen", intent.getComponent().getClassName());
        assertEquals(120000, intent.getIntExtra("position", -1));
        shadowOf(details).receiveResult(intent, android.app.Activity.RESULT_OK, new Intent().putExtra("position", 450000));
        TestSupport.waitFor("the position to be stored",
                () -> TestSupport.get("vod/playmx/?has_mkv=1&movie_code=m1003&res=auto").contains("<lastpos>450000<"));
        // Resets the stored position so other tests see m1003 from the start.
        TestSupport.get("vod/listener/?movie_code=m1003&movie_lastposition=0");
    }

    @Test
    public void externalPlayerWithoutAnAnswerOrAResultPlaysAndReportsNothing() {
        TestSupport.get("vod/listener/?movie_code=m1003&movie_lastposition=120000");
        installMx();
        HomeActivity.extplayer = true;
        MovieDetails details = openMovie(2);
        // With no answer to the play request, a Data cannot be loaded toast appears and nothing
        // starts.
        HomeActivity.apiEntryPoint = TestSupport.GONE;
        details.vodPlayClick(null);
        TestSupport.waitFor("the message", () -> "Data cannot be loaded".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.restoreEntryPoints();
        details.vodPlayClick(null);
        Intent played = TestSupport.waitForStartedAction(details, Intent.ACTION_VIEW);
        // A cancelled result with no data must leave the stored 120000 unchanged.
        shadowOf(details).receiveResult(played, android.app.Activity.RESULT_CANCELED, null);
        // Lets any report from the cancelled result run before lastpos is read.
        TestSupport.waitForTasks();
        assertTrue(TestSupport.get("vod/playmx/?has_mkv=1&movie_code=m1003&res=auto").contains("<lastpos>120000<"));
        TestSupport.get("vod/listener/?movie_code=m1003&movie_lastposition=0");
    }

    @Test
    public void vipTitlesPositionFromTheExternalPlayerIsReportedAsVip() {
        installMx();
        HomeActivity.extplayer = true;
        // With private_enabled set to maybe, the VIP row can be used. The position returned for
        // the VIP title x2002 is reported through the xxx endpoints rather than vod.
        HomeActivity.private_enabled = "maybe";
        Intent intent = TestSupport.fromHome(h -> h.btnVipClick(null), R.id.gridMain, 2, 1, MovieDetails.class);
        MovieDetails details = TestSupport.start(MovieDetails.class, intent);
        details.vodPlayClick(null);
        Intent played = TestSupport.waitForStartedAction(details, Intent.ACTION_VIEW);
        shadowOf(details).receiveResult(played, android.app.Activity.RESULT_OK, new Intent().putExtra("position", 300000));
        TestSupport.waitFor("the VIP position to be stored",
                () -> TestSupport.get("xxx/playmx/?has_mkv=1&movie_code=x2002&res=auto").contains("<lastpos>300000<"));
        TestSupport.get("xxx/listener/?movie_code=x2002&movie_lastposition=0");
    }

    @Test
    public void externalPlayerMissingOpensTheStorePage() {
        // With extplayer on but MX not installed, play opens the store page and a toast asks for
        // MX Player.
        HomeActivity.extplayer = true;
        MovieDetails details = openMovie(0);
        details.vodPlayClick(null);
        Intent store = TestSupport.waitForStartedAction(details, Intent.ACTION_VIEW);
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", store.getDataString());
        assertEquals("Please install MX Player", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void knownTrailerPlaysAndMissingOneSaysSo() {
        MovieDetails details = openMovie(0);
        // The trailer activity receives movie_youtubeid and plays the trailer URL for that id. The
        // id na instead gives a No Trailer toast and the activity finishes at once.
        details.btnTrailerClick(null);
        Intent trailer = TestSupport.waitForStarted(details, TrailerActivity.class);
        assertEquals("yt1001", trailer.getStringExtra("movie_youtubeid"));
        TrailerActivity playing = TestSupport.start(TrailerActivity.class, trailer);
        VideoView video = playing.findViewById(R.id.videoView);
        TestSupport.waitFor("trailer url", () -> shadowOf(video).getVideoURIString() != null);
        assertEquals("http://media.example/trailers/yt1001.mp4", shadowOf(video).getVideoURIString());

        TrailerActivity none = TestSupport.start(TrailerActivity.class, new Intent().putExtra("movie_youtubeid", "na"));
        assertEquals("No Trailer", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void detailsWithoutSessionOpenTheErrorScreen() {
        Intent intent = TestSupport.fromHome(h -> h.btnMoviesClick(null), R.id.gridMain, 5, 0, MovieDetails.class);
        // userSession is cleared after the intent is built, so MovieDetails opens ErrorActivity
        // instead of the details.
        HomeActivity.userSession = "";
        MovieDetails details = TestSupport.start(MovieDetails.class, intent);
        TestSupport.waitForStarted(details, ErrorActivity.class);
    }
}
