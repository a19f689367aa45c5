/*
 * Starts IntroActivity under Robolectric against the local Backend and checks how the splash
 * answer decides what comes next. With the level at normal, the message appears and MainActivity
 * opens after three seconds of main-looper time. With the splash element renamed away, the app
 * still goes on. With any other level, it waits for a DPAD_CENTER press. The level lives in the
 * Backend's document, which outlives each test, so restore resets it.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: the splash screen shows the server's message, then goes on to the login. */
@RunWith(AppRunner.class)
public class SplashTest {

    private void setLevel(String level) {
        TestSupport.setData("splashscreenlevel", level);
    }

    @After
    public void restore() {
        // Runs after every test, including the one that sets maintenance, so tests in any order
        // start from the level that moves on by itself.
        setLevel("normal");
    }

    @Test
    public void normalLevelShowsMessageAndGoesOnByItself() {
        TestSupport.backend();
        IntroActivity intro = TestSupport.start(IntroActivity.class, new Intent());
        TextView msg = intro.findViewById(R.id.textView58);
        // waitFor keeps running the main looper until the Backend's message has arrived, and fails
        // after ten seconds.
        TestSupport.waitFor("splash message", () -> msg.getText().length() > 0);
        assertEquals("Welcome to Lanmetra TV", msg.getText().toString());
        // This is checked before any looper time passes: the splash must not move on as soon as
        // the message shows.
        assertNull(shadowOf(intro).getNextStartedActivity());
        // Advances Robolectric's main-looper clock by three seconds, which is expected to run the
        // delayed move to the login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void noSplashAnswerGoesOnByItself() {
        com.lanmetra.stub.Backend backend = TestSupport.backend();
        org.w3c.dom.Node splash = backend.data.getElementsByTagName("splash").item(0);
        synchronized (backend.data) {
            // With no element named splash, the Backend's splash path finds none and answers 500,
            // so the app gets no splash answer. The lock is the one the Backend's request handler
            // holds while it reads.
            backend.data.renameNode(splash, null, "splash-off");
        }
        try {
            IntroActivity intro = TestSupport.start(IntroActivity.class, new Intent());
            TestSupport.waitFor("the login", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return shadowOf(intro).peekNextStartedActivity() != null;
            });
            assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        } finally {
            synchronized (backend.data) {
                backend.data.renameNode(splash, null, "splash");
            }
        }
    }

    @Test
    public void otherLevelWaitsForOk() {
        setLevel("maintenance");
        IntroActivity intro = TestSupport.start(IntroActivity.class, new Intent());
        TextView msg = intro.findViewById(R.id.textView58);
        TestSupport.waitFor("splash message", () -> msg.getText().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The three seconds that were enough at normal level must start nothing here.
        assertNull(shadowOf(intro).getNextStartedActivity());
        intro.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
