/*
 * Drives the account screens against a running test backend. Each test starts activities through
 * TestSupport, fills their EditTexts by id and calls the submit handler directly, then waits
 * either for the txtErr reason or for the screen to finish. Several tests also call the API
 * themselves to check the result, such as a new session, a refused login or a PIN answer. They
 * also put passwords and codes back afterwards so that later tests log in with the same data.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7, 8 and 21: register, forgotten password, feedback, and the account screens. */
@RunWith(AppRunner.class)
public class AccountTest {

    /**
     * Sets the field text directly, without simulating key presses, so the characters reach the
     * form exactly as given.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Submits are answered asynchronously, so this waits for the reason to become visible before
     * it reads the text.
     */
    private static String waitForError(android.app.Activity screen) {
        TextView err = screen.findViewById(R.id.txtErr);
        TestSupport.waitFor("the reason", () -> err.getVisibility() == View.VISIBLE);
        return err.getText().toString();
    }

    /** A new session for the user, or "na" when the stand-in refuses the login. */
    private static String sessionFor(String user, String password) {
        // forcelogin=1 with a fixed device id takes the session over from any other device.
        String xml = new XMLParser().getXmlFromUrl(HomeActivity.apiEntryPointUplay + "user/loginnew/?user_email=" + user
                + "&user_password=" + password + "&forcelogin=1&device_id=test");
        // Keeps only the text of user_loggedsession. The pattern's dots do not cross line breaks,
        // so this relies on the answer arriving as one line.
        return xml.replaceAll(".*<user_loggedsession>([^<]*)<.*", "$1");
    }

    @Test
    public void registerCreatesTheAccountOrShowsTheReason() {
        TestSupport.backend();
        MainActivity login = TestSupport.start(MainActivity.class, new Intent());
        // Passing null is enough because the handler does not use its view. The next line builds
        // RegisterActivity from the intent the login screen sent.
        login.btnRegClick(null);
        RegisterActivity register = TestSupport.start(RegisterActivity.class, TestSupport.waitForStarted(login, RegisterActivity.class));
        type(register, R.id.editText9, "newviewer");
        type(register, R.id.editText10, "s3cret pass");
        type(register, R.id.editText11, "s3cret pass");
        type(register, R.id.editText12, "0899999999");
        type(register, R.id.editText13, "viewer@lanmetra.example");
        register.button2Click(null);
        TestSupport.waitFor("success", () -> register.isFinishing());
        assertEquals("SUCCESS", ShadowToast.getTextOfLatestToast());
        // A 32-character session shows that the account exists. The '+' is sent raw, so it is read
        // as a space and matches the typed password "s3cret pass".
        assertEquals(32, sessionFor("newviewer", "s3cret+pass").length());

        RegisterActivity again = TestSupport.start(RegisterActivity.class, new Intent());
        // "demo" is already registered, so the server refuses it. The phone field is left empty
        // here.
        type(again, R.id.editText9, "demo");
        type(again, R.id.editText10, "x");
        type(again, R.id.editText11, "x");
        type(again, R.id.editText13, "other@lanmetra.example");
        again.button2Click(null);
        assertEquals("This user name or e-mail is already taken", waitForError(again));
        type(again, R.id.editText9, "third");
        // The name is changed so it no longer clashes, but the confirmation "y" differs from "x",
        // so the mismatch reason appears next.
        type(again, R.id.editText11, "y");
        again.button2Click(null);
        assertEquals("The passwords do not match", waitForError(again));
        // A refused form stays open so the user can correct it.
        assertFalse(again.isFinishing());
    }

    @Test
    public void noAnswerIsShownOnTheAccountForms() {
        TestSupport.login();
        // Pointing the account API at an unreachable entry point makes every form's call fail.
        HomeActivity.apiEntryPointSub = TestSupport.GONE;
        RegisterActivity register = TestSupport.start(RegisterActivity.class, new Intent());
        type(register, R.id.editText9, "fourth");
        register.button2Click(null);
        assertEquals("No answer from the server", waitForError(register));
        AccountPassActivity pass = TestSupport.start(AccountPassActivity.class, new Intent());
        // Empty password fields are equal to each other, so the local check passes and the request
        // is attempted.
        pass.button2Click(null);
        assertEquals("No answer from the server", waitForError(pass));
        AccountPinActivity vip = TestSupport.start(AccountPinActivity.class, new Intent());
        vip.button2Click(null);
        assertEquals("No answer from the server", waitForError(vip));
    }

    @Test
    public void forgottenPasswordChecksTheContact() {
        TestSupport.backend();
        MainActivity login = TestSupport.start(MainActivity.class, new Intent());
        login.btnForgetPassClick(null);
        ForgetPassActivity forgot = TestSupport.start(ForgetPassActivity.class, TestSupport.waitForStarted(login, ForgetPassActivity.class));
        type(forgot, R.id.editText6, "demo");
        // A phone number that does not belong to the user is refused with a reason.
        type(forgot, R.id.editText7, "0000000000");
        forgot.button2Click(null);
        assertEquals("Unknown user or contact", waitForError(forgot));
        type(forgot, R.id.editText7, "0812345678");
        forgot.button2Click(null);
        TestSupport.waitFor("success", () -> forgot.isFinishing());
        assertEquals("SUCCESS", ShadowToast.getTextOfLatestToast());
        // a contact is sent as typed, '+' and all
        new XMLParser().getXmlFromUrl(HomeActivity.apiEntryPointSub + "new/user/register/?username=ann&password=x&passwordconfirm=x"
                + "&phone=0811111111&email=ann%2Btv%40lanmetra.example");
        ForgetPassActivity plus = TestSupport.start(ForgetPassActivity.class, new Intent());
        type(plus, R.id.editText6, "ann");
        type(plus, R.id.editText7, "ann+tv@lanmetra.example");
        plus.button2Click(null);
        TestSupport.waitFor("success", () -> plus.isFinishing());
    }

    @Test
    public void feedbackShowsTheContactInfoAndTheStandInGetsTheMessage() {
        TestSupport.login();
        // The '|' separators are expected to be shown as line breaks on the feedback screen.
        HomeActivity.contact_info = "Line: sampletv|Email: contact@sampletv.example";
        // the login and the settings both open it
        MainActivity login = TestSupport.start(MainActivity.class, new Intent());
        login.btnFeedbackClick(null);
        TestSupport.waitForStarted(login, FeedbackActivity.class);
        SettingsActivity settings = TestSupport.start(SettingsActivity.class, new Intent());
        settings.btnFeedbackClick(null);
        FeedbackActivity feedback = TestSupport.start(FeedbackActivity.class, TestSupport.waitForStarted(settings, FeedbackActivity.class));
        assertEquals("Line: sampletv\nEmail: contact@sampletv.example", ((TextView) feedback.findViewById(R.id.textView57)).getText().toString());
        // '&', '<', '>', '+' and '?' would break a query string if they were sent unencoded, so
        // the stored text proves they arrive intact.
        type(feedback, R.id.editText4, "Ann & Tom <viewer@lanmetra.example>");
        type(feedback, R.id.edit_texto, "Channel 3 stutters + freezes?");
        feedback.button2Click(null);
        TestSupport.waitFor("thanks", () -> feedback.isFinishing());
        // The last entry the backend stored is the one this submit produced.
        String stored = TestSupport.backend().feedback.get(TestSupport.backend().feedback.size() - 1);
        // The stored text starts with the contact, then ": appversion: " and the app version, and
        // the message follows after "MESSAGE:\n".
        assertTrue(stored, stored.startsWith("Ann & Tom <viewer@lanmetra.example>: appversion: " + MainActivity.appversion));
        assertTrue(stored, stored.contains("MESSAGE:\nChannel 3 stutters + freezes?"));
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        TestSupport.login();
        AccountPassActivity pass = TestSupport.start(AccountPassActivity.class, new Intent());
        type(pass, R.id.txtPass1, "wrong");
        type(pass, R.id.txtPass2, "newpass1");
        type(pass, R.id.txtPass3, "newpass2");
        pass.button2Click(null);
        // The two new passwords differ, so the screen sets this key synchronously without calling
        // the server, which is why there is no wait here.
        assertEquals("pass_not_match", ((TextView) pass.findViewById(R.id.txtErr)).getText().toString());
        type(pass, R.id.txtPass3, "newpass1");
        pass.button2Click(null);
        assertEquals("Wrong old password", waitForError(pass));
        type(pass, R.id.txtPass1, TestSupport.PASSWORD);
        pass.button2Click(null);
        TestSupport.waitFor("the change", () -> pass.isFinishing());
        // After the change the old password is refused, and the new one yields a session that is
        // used to change it back.
        assertEquals("na", sessionFor(TestSupport.EMAIL, TestSupport.PASSWORD));
        String session = sessionFor(TestSupport.EMAIL, "newpass1");
        // put the old password back
        new XMLParser().getXmlFromUrl(HomeActivity.apiEntryPointSub + "new/user/changepass/?user_loggedsession=" + session
                + "&oldpassword=newpass1&newpassword=" + TestSupport.PASSWORD);
        assertEquals(32, sessionFor(TestSupport.EMAIL, TestSupport.PASSWORD).length());
    }

    @Test
    public void changeVipCodeTakesEffectAtThePinCheck() {
        TestSupport.login();
        AccountPinActivity vip = TestSupport.start(AccountPinActivity.class, new Intent());
        type(vip, R.id.txtPass1, "1234");
        type(vip, R.id.txtPass2, "9876");
        type(vip, R.id.txtPass3, "9876");
        vip.button2Click(null);
        TestSupport.waitFor("the change", () -> vip.isFinishing());
        // The PIN check accepts the new code with pinresult 1 and refuses the old one with 0.
        assertTrue(TestSupport.get("user/pin/?pin=9876").contains("<pinresult>1<"));
        assertTrue(TestSupport.get("user/pin/?pin=1234").contains("<pinresult>0<"));
        // The code is set back to 1234 for later tests.
        new XMLParser().getXmlFromUrl(HomeActivity.apiEntryPointSub + "new/user/vipcode/update/?user_loggedsession="
                + HomeActivity.userSession + "&oldcode=9876&newcode=1234");
    }

    @Test
    public void paymentsAreRefusedWithTheReasonShown() {
        TestSupport.login();
        for (String mode : new String[]{"tm", "coupon"}) {
            AccountPay pay = TestSupport.start(AccountPay.class, new Intent().putExtra("mode", mode));
            // The img1 image is shown only in tm mode and hidden for coupon.
            assertEquals(mode.equals("tm") ? View.VISIBLE : View.GONE, pay.findViewById(R.id.img1).getVisibility());
            type(pay, R.id.editText5, "12345678901234");
            pay.button2Click(null);
            // The server's reason is shown after the fixed prefix, and the screen stays open.
            assertEquals("The code was not accepted: payments are not available", waitForError(pay));
            assertFalse(pay.isFinishing());
        }
    }
}
