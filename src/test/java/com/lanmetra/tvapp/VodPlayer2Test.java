/*
 * Checks VodPlayer2 against the stream answers of the local Backend, with the demo user signed in
 * before each test. A test reaches the player either through Home's movie grid and MovieDetails
 * (movie()) or through a series intent. It then waits until the VideoView's shadow holds the
 * expected URI, which the Backend builds from title code, quality, audio and burnt-in subtitle.
 * Where a playing position matters, runningPlayer() supplies a prepared, started MediaPlayer for
 * the prepared listener.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Job 15: VodPlayer2 with the stand-in's stream data. */
@RunWith(AppRunner.class)
public class VodPlayer2Test {
    private VodPlayer2 player;
    private VideoView video;

    @Before
    public void setUp() {
        TestSupport.login();
    }

    private void open(Intent intent) {
        player = TestSupport.start(VodPlayer2.class, intent);
        video = player.findViewById(R.id.videoView);
    }

    private String waitForUrl(String url) {
        // Returns only once the shadow holds exactly this URI, running the main looper meanwhile.
        // Any other URI keeps it waiting until the ten-second failure.
        TestSupport.waitFor(url, () -> url.equals(shadowOf(video).getVideoURIString()));
        return url;
    }

    private static MediaPlayer runningPlayer() {
        // Registers a 600000 ms (ten-minute) duration and no preparation delay for this source
        // with ShadowMediaPlayer. The synchronous prepare() below can then complete, and start()
        // leaves the player playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://test/video"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource("http://test/video");
            mp.prepare();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        mp.start();
        return mp;
    }

    private Intent movie() {
        // Opens Movies on Home and waits for the five-item grid. It clicks the first title and
        // follows MovieDetails' play button to the intent it sends to VodPlayer2.
        Intent details = TestSupport.fromHome(h -> h.btnMoviesClick(null), R.id.gridMain, 5, 0, MovieDetails.class);
        MovieDetails screen = TestSupport.start(MovieDetails.class, details);
        screen.vodPlayClick(null);
        return TestSupport.waitForStarted(screen, VodPlayer2.class);
    }

    @Test
    public void streamDataSetsTheVideoAndTheListsAndAChoiceAsksAgain() {
        open(movie());
        // With res auto, the Backend takes the user's default quality. With audio auto, it takes
        // the title's first audio language and adds no subtitle suffix.
        waitForUrl("http://media.example/stream/m1001-th/720_Thai.mp4");
        assertEquals("River Lights", ((TextView) player.findViewById(R.id.textView4)).getText().toString());
        ListView audio = player.findViewById(R.id.listView2);
        ListView subs = player.findViewById(R.id.listView3);
        ListView quality = player.findViewById(R.id.listView4);
        // The Backend lists one srt entry per subtitle language plus one burnt-in entry for the
        // first language.
        assertEquals(2, audio.getAdapter().getCount());
        // off, then Thai as srt and burnt in, then English
        assertEquals(4, subs.getAdapter().getCount());
        assertEquals(3, quality.getAdapter().getCount());
        audio.performItemClick(null, 1, 0);
        assertEquals("Audio: English", ((TextView) player.findViewById(R.id.textView7)).getText().toString());
        waitForUrl("http://media.example/stream/m1001-th/720_English.mp4");
        // The first quality in the list is 480, and the English audio choice is kept.
        quality.performItemClick(null, 0, 0);
        waitForUrl("http://media.example/stream/m1001-th/480_English.mp4");
        // a burnt-in subtitle is a new stream
        subs.performItemClick(null, 2, 0);
        // The burnt-in entry appends a sub-th suffix, while the chosen quality and audio stay.
        waitForUrl("http://media.example/stream/m1001-th/480_English_sub-th.mp4");
    }

    @Test
    public void srtSubtitlesFollowThePosition() {
        open(movie());
        waitForUrl("http://media.example/stream/m1001-th/720_Thai.mp4");
        MediaPlayer mp = runningPlayer();
        // Handing the running MediaPlayer to the prepared listener gives the activity a player
        // whose position seekTo() sets.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        ListView subs = player.findViewById(R.id.listView3);
        subs.performItemClick(null, 1, 0);
        TextView cue = player.findViewById(R.id.subs_box);
        // The Backend's srt file has cue n from (n-1)*4000+1000 to (n-1)*4000+3500 ms. So 9500
        // lies in cue 3, which runs from 9000 to 11500.
        mp.seekTo(9500);
        TestSupport.waitFor("the first cue", () -> {
            // Each poll advances the looper by 200 ms, so the activity's timed position checks get
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return cue.getText().length() > 0;
        });
        assertEquals("m1001-th [th] line 3", cue.getText().toString());
        // 12000 falls in the gap between cue 3's end at 11500 and cue 4's start at 13000, so the
        // box must be empty.
        mp.seekTo(12000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("", cue.getText().toString());
        // 13500 lies inside cue 4, which runs from 13000 to 15500.
        mp.seekTo(13500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("m1001-th [th] line 4", cue.getText().toString());
        // off clears them
        subs.performItemClick(null, 0, 0);
        assertEquals("", cue.getText().toString());
    }

    @Test
    public void pauseSeekAspectRatioAndBackReportsThePosition() {
        open(movie());
        waitForUrl("http://media.example/stream/m1001-th/720_Thai.mp4");
        shadowOf(video).getOnPreparedListener().onPrepared(runningPlayer());
        player.btnPlayClick(null);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        player.btnPlayClick(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        video.seekTo(60000);
        // Fast forward and rewind each move 30000 ms: 60000 goes to 90000 and back to 60000.
        player.btnFfClick(null);
        assertEquals(90000, video.getCurrentPosition());
        player.btnFrClick(null);
        assertEquals(60000, video.getCurrentPosition());
        int fullHeight = player.getWindowManager().getDefaultDisplay().getHeight();
        player.txtAspectRatioClick(null);
        assertEquals("Aspect Ratio: 16:9", ((TextView) player.findViewById(R.id.textView9)).getText().toString());
        assertEquals((int) (fullHeight * .8), video.getLayoutParams().height);
        // the first back closes the controls, the second leaves and reports
        player.onBackPressed();
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // The report is sent after finishing, so the stored position is polled. The playmx
        // answer's lastpos comes from the same per-user store that the listener path writes.
        TestSupport.waitFor("the position to be stored",
                () -> TestSupport.get("vod/playmx/?has_mkv=0&movie_code=m1001-th&res=auto").contains("<lastpos>60000<"));
        // Resets the position, since the Backend keeps positions for the whole JVM. Without this,
        // a later test on this title would start from 60000.
        TestSupport.get("vod/listener/?movie_code=m1001-th&movie_lastposition=0");
    }

    @Test
    public void nextAndPreviousEpisodeGoThroughTheCheck() {
        open(new Intent().putExtra("TYPE", "serie").putExtra("CODE", "s3001").putExtra("SEASON", "1").putExtra("EPISODE", "2"));
        waitForUrl("http://media.example/stream/s3001-S1E2/720_Thai.mp4");
        // Next and previous only move once the Backend's episode check answers yes.
        player.btnNextClick(null);
        waitForUrl("http://media.example/stream/s3001-S1E3/720_Thai.mp4");
        player.btnPrevClick(null);
        waitForUrl("http://media.example/stream/s3001-S1E2/720_Thai.mp4");
        player.btnPrevClick(null);
        waitForUrl("http://media.example/stream/s3001-S1E1/720_Thai.mp4");
        // there is no episode before the first
        player.btnPrevClick(null);
        // The Backend's check answers no for an episode number below 1, so after the looper runs,
        // the URI must still be episode 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://media.example/stream/s3001-S1E1/720_Thai.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void episodeChecksWithoutAnAnswerKeepTheEpisode() {
        open(new Intent().putExtra("TYPE", "serie").putExtra("CODE", "s3001").putExtra("SEASON", "1").putExtra("EPISODE", "2"));
        waitForUrl("http://media.example/stream/s3001-S1E2/720_Thai.mp4");
        // Points the API at a path the Backend answers with 404, so both episode checks fail. The
        // backend() call in the next setUp points it back.
        HomeActivity.apiEntryPoint = TestSupport.GONE;
        player.btnNextClick(null);
        player.btnPrevClick(null);
        // Waits until the AsyncTasks have been idle for 200 ms and runs what they posted, so a
        // late result would show in the assertions below.
        TestSupport.waitForTasks();
        assertEquals("http://media.example/stream/s3001-S1E2/720_Thai.mp4", shadowOf(video).getVideoURIString());
        assertFalse(player.isFinishing());
    }

    @Test
    public void theTimeLabelHasOneThreadPerSourceThatEndsWithThePlayer() throws InterruptedException {
        ActivityController<VodPlayer2> c = Robolectric.buildActivity(VodPlayer2.class, movie()).setup();
        player = c.get();
        video = player.findViewById(R.id.videoView);
        waitForUrl("http://media.example/stream/m1001-th/720_Thai.mp4");
        shadowOf(video).setDuration(600000);
        shadowOf(video).getOnPreparedListener().onPrepared(runningPlayer());
        ((ListView) player.findViewById(R.id.listView4)).performItemClick(null, 0, 0);
        waitForUrl("http://media.example/stream/m1001-th/480_Thai.mp4");
        // A second prepare for the new source. The label thread started for the first source must
        // end, leaving exactly one.
        shadowOf(video).getOnPreparedListener().onPrepared(runningPlayer());
        // This is real time, not looper time, because the label threads run outside the main
        // looper.
        Thread.sleep(1200);
        // threadsOf counts live threads that have a run frame of a VodPlayer2 inner class.
        assertEquals(1, TestSupport.threadsOf(VodPlayer2.class));
        c.pause().stop().destroy();
        Thread.sleep(1200);
        assertEquals(0, TestSupport.threadsOf(VodPlayer2.class));
    }

    @Test
    public void nextAfterTheLastEpisodeCloses() {
        open(new Intent().putExtra("TYPE", "serie").putExtra("CODE", "s3001").putExtra("SEASON", "1").putExtra("EPISODE", "3"));
        waitForUrl("http://media.example/stream/s3001-S1E3/720_Thai.mp4");
        // The test expects the check for the episode after 3 to fail, and the player then to
        // finish instead of keeping the episode.
        player.btnNextClick(null);
        TestSupport.waitFor("the player to close", () -> player.isFinishing());
    }
}
