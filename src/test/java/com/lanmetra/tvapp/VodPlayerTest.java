/*
 * Checks VodPlayer's position handling against the local Backend. Each test seeds a known position
 * with a direct listener call through TestSupport.get and runs the player. It then reads the
 * position back from the playmx or episodes answer and finally resets it to 0. The reset matters
 * because the Backend keeps positions per user and title for the whole JVM.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 16: VodPlayer plays mkv titles from the stored position and reports the position on leaving. */
@RunWith(AppRunner.class)
public class VodPlayerTest {

    @Before
    public void setUp() {
        TestSupport.login();
    }

    private static VideoView playing(VodPlayer player, String url) {
        VideoView video = player.findViewById(R.id.videoView);
        TestSupport.waitFor("the video", () -> shadowOf(video).getVideoURIString() != null);
        assertEquals(url, shadowOf(video).getVideoURIString());
        // A plain MediaPlayer is enough to fire the prepared listener, where the player is
        // expected to seek to the stored position.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        return video;
    }

    @Test
    public void movieResumesAtTheStoredPositionAndBackReportsTheNewOne() {
        // Seeds 60000 for m1003, which is the third title (position 2) in the Home grid used
        // below.
        TestSupport.get("vod/listener/?movie_code=m1003&movie_lastposition=60000");
        Intent intent = TestSupport.fromHome(h -> h.btnMoviesClick(null), R.id.gridMain, 5, 2, MovieDetails.class);
        MovieDetails details = TestSupport.start(MovieDetails.class, intent);
        details.vodPlayClick(null);
        VodPlayer player = TestSupport.start(VodPlayer.class, TestSupport.waitForStarted(details, VodPlayer.class));
        assertEquals("Cold Orbit", ((TextView) player.findViewById(R.id.txtTitle)).getText().toString());
        VideoView video = playing(player, "http://media.example/vod/m1003/720.mkv");
        assertEquals(60000, video.getCurrentPosition());
        video.seekTo(95000);
        // Back finishes at once while the report goes out in the background, hence the polling
        // below.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        TestSupport.waitFor("the position to be stored",
                () -> TestSupport.get("vod/playmx/?has_mkv=1&movie_code=m1003&res=auto").contains("<lastpos>95000<"));
        TestSupport.get("vod/listener/?movie_code=m1003&movie_lastposition=0");
    }

    @Test
    public void backBeforeThePlayerStartsKeepsTheStoredPosition() {
        TestSupport.get("vod/listener/?movie_code=m1003&movie_lastposition=450000");
        java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
        // Collects the AsyncTasks instead of running them, so the player never gets its answer
        // before back is pressed. The next backend() call installs the shared executor again.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        VodPlayer player = TestSupport.start(VodPlayer.class, new Intent().putExtra("movie_code", "m1003"));
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Running the held tasks only after finishing checks that a player that never played does
        // not overwrite 450000.
        held.forEach(Runnable::run);
        // The held tasks ran on this thread, so their calls are done and no waiting is needed.
        assertTrue(TestSupport.get("vod/playmx/?has_mkv=1&movie_code=m1003&res=auto").contains("<lastpos>450000<"));
        TestSupport.get("vod/listener/?movie_code=m1003&movie_lastposition=0");
    }

    @Test
    public void episodeUsesTheSeriesPathsAndCompletionReports() {
        // Episode positions are kept per serie code, season and episode, so this seeds 30000 for
        // S1E3.
        TestSupport.get("series/listener/?serie_code=s3001&serie_season=1&serie_episode=3&episode_lastposition=30000");
        Intent intent = new Intent().putExtra("is_serie", true).putExtra("movie_code", "s3001")
                .putExtra("movie_name_en", "Night Market").putExtra("serie_season", "1").putExtra("serie_episode", "3");
        VodPlayer player = TestSupport.start(VodPlayer.class, intent);
        VideoView video = playing(player, "http://media.example/series/s3001/S1E3.mkv");
        assertEquals(30000, video.getCurrentPosition());
        video.seekTo(41000);
        // Completion is expected to end the player and report the position, just as back does.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(player.isFinishing());
        // The episodes answer lists each episode's stored position, so it serves to read the
        // report back.
        TestSupport.waitFor("the episode position to be stored",
                () -> TestSupport.get("series/get/episodes/?serie_code=s3001&season=1").contains("<episode_lastposition>41000<"));
        TestSupport.get("series/listener/?serie_code=s3001&serie_season=1&serie_episode=3&episode_lastposition=0");
    }
}
