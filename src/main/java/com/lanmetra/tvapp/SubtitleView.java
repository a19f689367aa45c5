package com.lanmetra.tvapp;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows SubRip subtitles in step with a MediaPlayer: the cue that covers the player's position,
 * or nothing between cues.
 */
public class SubtitleView extends TextView implements Runnable {
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
    private static final int UPDATE_MS = 200;

    private MediaPlayer player;
    private List<long[]> times = new ArrayList<long[]>();
    private List<String> texts = new ArrayList<String>();
    // Each source gets a new number, so a download that finishes after a newer choice is dropped.
    private int generation;

    public SubtitleView(Context context) {
        super(context);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayer(MediaPlayer mp) {
        player = mp;
    }

    /**
     * "off" clears and stops the subtitles; an "application/x-subrip" url is downloaded, parsed and
     * followed from then on.
     */
    public void setSubSource(final String url, String mime) {
        final int mine = ++generation;
        removeCallbacks(this);
        times = new ArrayList<long[]>();
        texts = new ArrayList<String>();
        setText("");
        if (url == null || url.equals("off") || !"application/x-subrip".equals(mime)) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                final String srt = WebApi.getInstance().webcall(getContext(), url, "GET");
                post(new Runnable() {
                    public void run() {
                        if (mine == generation) {
                            parse(srt);
                            SubtitleView.this.run();
                        }
                    }
                });
            }
        }).start();
    }

    private void parse(String srt) {
        for (String block : srt.replace("\r", "").split("\n\\s*\n")) {
            Matcher m = TIMING.matcher(block);
            if (!m.find()) {
                continue;
            }
            long start = millis(m, 1);
            long end = millis(m, 5);
            String text = block.substring(m.end()).trim();
            times.add(new long[]{start, end});
            texts.add(text);
        }
    }

    private static long millis(Matcher m, int first) {
        return Long.parseLong(m.group(first)) * 3600000L + Long.parseLong(m.group(first + 1)) * 60000L
                + Long.parseLong(m.group(first + 2)) * 1000L + Long.parseLong(m.group(first + 3));
    }

    /**
     * Shows the cue for the current position and looks again shortly after.
     */
    @Override
    public void run() {
        String cue = "";
        try {
            if (player != null && player.isPlaying()) {
                long pos = player.getCurrentPosition();
                for (int i = 0; i < times.size(); i++) {
                    if (pos >= times.get(i)[0] && pos <= times.get(i)[1]) {
                        cue = texts.get(i);
                        break;
                    }
                }
            } else {
                cue = getText().toString();
            }
        } catch (IllegalStateException e) {
            // the player was released; keep what is shown
            cue = getText().toString();
        }
        setText(cue);
        postDelayed(this, UPDATE_MS);
    }
}
