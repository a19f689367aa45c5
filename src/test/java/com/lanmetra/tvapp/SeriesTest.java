/*
 * Walks the series screens from the home grid: the details screen with its seasons, the episode
 * grid of a season, the choice of player for an episode, and the favourite button. The helpers
 * chain into each other. openSerie clicks the series button on HomeActivity and then tile 2 of
 * gridMain. openSeason clicks a season tile on those details and starts the SerieEpisodes activity
 * it launched. episodes waits until the grid's adapter holds the expected count, because the lists
 * load asynchronously. Watch position and favourites live on the backend, so they are set through
 * TestSupport.get and are put back where a test changes them.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 14 and the series half of 11 and 12: details, seasons, episodes and the ways to play one. */
@RunWith(AppRunner.class)
public class SeriesTest {

    @Before
    public void setUp() {
        TestSupport.login();
    }

    private SerieDetails openSerie() {
        // fromHome runs the click on the home screen, selects tile 2 of gridMain and returns the
        // intent it started for SerieDetails; the helper then starts that activity itself.
        Intent intent = TestSupport.fromHome(h -> h.btnSeriesClick(null), R.id.gridMain, 2, 0, SerieDetails.class);
        return TestSupport.start(SerieDetails.class, intent);
    }

    private SerieEpisodes openSeason(String season) {
        SerieDetails details = openSerie();
        GridView seasons = details.findViewById(R.id.gridView);
        // Season tiles are zero-based, so season "1" is position 0 and season "2" is position 1.
        seasons.performItemClick(null, Integer.parseInt(season) - 1, 0);
        return TestSupport.start(SerieEpisodes.class, TestSupport.waitForStarted(details, SerieEpisodes.class));
    }

    private static GridView episodes(SerieEpisodes screen, int count) {
        GridView grid = screen.findViewById(R.id.gridViewEp);
        // The adapter can be null or still short while the episodes load, so the wait checks for
        // both.
        TestSupport.waitFor(count + " episodes", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    @Test
    public void detailsListSeasonsAndEpisodesWithProgress() {
        // Stores a last position of 1320000 for episode 2 of season 1, which the grid then shows
        // as the progress of its second tile.
        TestSupport.get("series/listener/?serie_code=s3001&serie_season=1&serie_episode=2&episode_lastposition=1320000");
        SerieDetails details = openSerie();
        assertEquals("Night Market", ((TextView) details.findViewById(R.id.txtMovieTitle)).getText().toString());
        assertEquals(2, ((GridView) details.findViewById(R.id.gridView)).getAdapter().getCount());
        SerieEpisodes season1 = openSeason("1");
        GridView grid = episodes(season1, 3);
        assertEquals("Thai", ((TextView) season1.findViewById(R.id.textView14)).getText().toString());
        View watched = grid.getAdapter().getView(1, null, grid);
        SeekBar progress = watched.findViewById(R.id.barProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The bar's progress is the stored position as is, with no scaling.
        assertEquals(1320000, progress.getProgress());
        // Episode 1 has no stored position, so its bar is hidden.
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.barProgress).getVisibility());
        // the other season's tile opens that season
        ((GridView) season1.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        Intent season2 = TestSupport.waitForStarted(season1, SerieEpisodes.class);
        assertEquals("2", season2.getStringExtra("selected_season"));
        episodes(TestSupport.start(SerieEpisodes.class, season2), 2);
        // Puts the stored position back to 0, so episode 2 shows no progress in other tests.
        TestSupport.get("series/listener/?serie_code=s3001&serie_season=1&serie_episode=2&episode_lastposition=0");
    }

    @Test
    public void episodesPlayInVodPlayer2OrVodPlayerByHasMkv() {
        SerieEpisodes season1 = openSeason("1");
        GridView grid = episodes(season1, 3);
        // Position 1 is episode 2, which goes to VodPlayer2 with string extras. Position 2 is
        // episode 3, which goes to VodPlayer with is_serie set and its episode number as a string.
        grid.performItemClick(null, 1, 0);
        Intent mp4 = TestSupport.waitForStarted(season1, VodPlayer2.class);
        assertEquals("serie", mp4.getStringExtra("TYPE"));
        assertEquals("s3001", mp4.getStringExtra("CODE"));
        assertEquals("1", mp4.getStringExtra("SEASON"));
        assertEquals("2", mp4.getStringExtra("EPISODE"));
        grid.performItemClick(null, 2, 0);
        Intent mkv = TestSupport.waitForStarted(season1, VodPlayer.class);
        assertTrue(mkv.getBooleanExtra("is_serie", false));
        assertEquals("s3001", mkv.getStringExtra("movie_code"));
        assertEquals("3", mkv.getStringExtra("serie_episode"));
    }

    @Test
    public void externalPlayerPathSendsTheEpisodesHasMkv() {
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        // Installing the external player's package lets the app find it, and extplayer makes
        // episode playback an ACTION_VIEW intent that carries the episode's .mkv URL.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        HomeActivity.extplayer = true;
        SerieEpisodes season1 = openSeason("1");
        episodes(season1, 3).performItemClick(null, 2, 0);
        Intent intent = TestSupport.waitForStartedAction(season1, Intent.ACTION_VIEW);
        assertEquals("http://media.example/series/s3001/S1E3.mkv", intent.getDataString());
        // no answer for the episode: nothing is handed over
        HomeActivity.apiEntryPoint = TestSupport.GONE;
        episodes(season1, 3).performItemClick(null, 2, 0);
        TestSupport.waitFor("the message", () -> "Data cannot be loaded".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(season1).getNextStartedActivity());
    }

    @Test
    public void favouriteASeries() {
        SerieDetails details = openSerie();
        Button fav = details.findViewById(R.id.btnFav);
        // The label reads the add text once the favourite state has loaded. Pressing the button
        // flips it to the remove text and adds s3001 to the mylist row; a second press flips it
        // back.
        TestSupport.waitFor("favourite state", () -> fav.getText().toString().equals(details.getString(R.string.addfav)));
        details.btnFavClick(null);
        TestSupport.waitFor("label to flip", () -> fav.getText().toString().equals(details.getString(R.string.remfav)));
        assertTrue(TestSupport.get("home/get/?row=mylist").contains("<content_code>s3001</content_code>"));
        details.btnFavClick(null);
        TestSupport.waitFor("label to flip back", () -> fav.getText().toString().equals(details.getString(R.string.addfav)));
    }

    @Test
    public void favouriteBeforeTheStatusIsStoredAndWithoutAnAnswerStaysAsItWas() {
        Intent intent = TestSupport.fromHome(h -> h.btnSeriesClick(null), R.id.gridMain, 2, 0, SerieDetails.class);
        com.lanmetra.stub.Backend backend = TestSupport.backend();
        // While this lock on the backend's data is held the backend cannot answer, so the press
        // happens before the favourite status has loaded. The add still goes through once the lock
        // is released.
        synchronized (backend.data) {
            // the stand-in answers nothing until the press is made
            TestSupport.start(SerieDetails.class, intent).btnFavClick(null);
        }
        TestSupport.waitFor("the favourite", () -> TestSupport.get("home/get/?row=mylist").contains("<content_code>s3001</content_code>"));
        // Removes the favourite directly on the backend, so the next details screen loads the
        // series as not a favourite.
        TestSupport.get("user/fav/set/serie/?serie_code=s3001&mode=rem");
        SerieDetails details = TestSupport.start(SerieDetails.class, intent);
        TestSupport.waitForTasks();
        Button fav = details.findViewById(R.id.btnFav);
        assertEquals(details.getString(R.string.addfav), fav.getText().toString());
        HomeActivity.apiEntryPoint = TestSupport.GONE;
        // With no answer, the press leaves the label on the add text.
        details.btnFavClick(null);
        TestSupport.waitForTasks();
        assertEquals(details.getString(R.string.addfav), fav.getText().toString());
    }
}
