/*
 * Drives the PIN screen with simulated remote key presses and with its OK button, then checks the
 * typed text, the warning and the shared HomeActivity.private_enabled flag. Each test logs in,
 * then opens PinActivity with a "from" extra that decides what a right PIN unlocks. The tests wait
 * for the screen to finish or for the warning to appear, because the PIN check answers
 * asynchronously.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 20: the PIN screen in front of the VIP titles and channels. */
@RunWith(AppRunner.class)
public class PinTest {

    @Before
    public void setUp() {
        // The PIN is checked against the backend for the current user, so every test needs a
        // logged-in session first.
        TestSupport.login();
    }

    /** Presses the digits on the remote: the keys go to the focused view first. */
    private static void press(PinActivity pin, String digits) {
        pin.getWindow().getDecorView().requestFocus();
        for (char c : digits.toCharArray()) {
            // The digit is turned into a key code by its offset from KEYCODE_0, so '7' gives
            // KEYCODE_0 + 7; only the characters '0' to '9' map to digit keys.
            int code = KeyEvent.KEYCODE_0 + (c - '0');
            pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }

    @Test
    public void fourRightDigitsOpenVip() {
        PinActivity pin = TestSupport.start(PinActivity.class, new Intent().putExtra("from", "vip"));
        press(pin, "123");
        assertEquals("123", ((EditText) pin.findViewById(R.id.editText)).getText().toString());
        // Three digits are not enough to submit, so the screen stays open until the fourth key
        // arrives.
        assertFalse(pin.isFinishing());
        press(pin, "4");
        TestSupport.waitFor("the PIN check", () -> pin.isFinishing());
        // A right PIN from the VIP path leaves "maybe"; from live TV it leaves "maybetv", as the
        // last test checks.
        assertEquals("maybe", HomeActivity.private_enabled);
    }

    @Test
    public void noAnswerCountsAsAWrongPin() {
        // With the API entry point set to TestSupport.GONE, the check gets no answer and the
        // screen handles it like a wrong PIN: it shows the warning and stays open.
        HomeActivity.apiEntryPoint = TestSupport.GONE;
        PinActivity pin = TestSupport.start(PinActivity.class, new Intent().putExtra("from", "vip"));
        press(pin, "1234");
        TestSupport.waitFor("the warning", () -> pin.findViewById(R.id.textView44).getVisibility() == View.VISIBLE);
        assertFalse(pin.isFinishing());
    }

    @Test
    public void wrongPinClearsAndSaysSo() {
        PinActivity pin = TestSupport.start(PinActivity.class, new Intent().putExtra("from", "tv"));
        press(pin, "9999");
        TestSupport.waitFor("the warning", () -> pin.findViewById(R.id.textView44).getVisibility() == View.VISIBLE);
        // A wrong PIN empties the field for the next try and leaves private_enabled at "no".
        assertEquals("", ((EditText) pin.findViewById(R.id.editText)).getText().toString());
        assertEquals("no", HomeActivity.private_enabled);
        // OK sends what was typed; from live TV the right PIN enables the private channels
        ((EditText) pin.findViewById(R.id.editText)).setText("1234");
        pin.button2Click(null);
        TestSupport.waitFor("the PIN check", () -> pin.isFinishing());
        assertTrue(HomeActivity.private_enabled.equals("maybetv"));
    }
}
