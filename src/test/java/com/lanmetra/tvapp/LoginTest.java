/*
 * Robolectric tests for MainActivity: the version check that runs at login, the login itself, the
 * language flag and logout on back press. setUp signs out everywhere so each test starts without a
 * session. restoreVersion sets last_version back to the app's own version, so a test that offers a
 * newer build does not affect the next one. Tests fill and submit the form through loginWith, then
 * read the resulting dialog through waitForDialogMessage or wait for the started activity.
 * Pointing an entry point at TestSupport.GONE gives a case where that endpoint sends no answer.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 5: update at login, login, language and closing, on MainActivity. */
@RunWith(AppRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestSupport.signOutEverywhere();
    }

    @After
    public void restoreVersion() {
        setLastVersion(MainActivity.appversion);
    }

    private void setLastVersion(String version) {
        // Setting last_version later than MainActivity.appversion makes login show the update
        // dialog before anything else.
        TestSupport.setData("last_version", version);
    }

    private MainActivity loginWith(String email, String password) {
        // editText2 takes the email and editText3 the password; btnLoginClick submits with a null
        // View.
        MainActivity main = TestSupport.start(MainActivity.class, new Intent());
        ((EditText) main.findViewById(R.id.editText2)).setText(email);
        ((EditText) main.findViewById(R.id.editText3)).setText(password);
        main.btnLoginClick(null);
        return main;
    }

    private static String waitForDialogMessage() {
        // Waits until the latest AlertDialog exists and is showing, then returns its message as
        // text.
        TestSupport.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void rightCredentialsOpenHomeWithTheSession() {
        MainActivity main = loginWith(TestSupport.EMAIL, TestSupport.PASSWORD);
        TestSupport.waitForStarted(main, HomeActivity.class);
        // A successful login sets a 32-character session and user_name demo, and MainActivity
        // finishes once Home has started.
        assertEquals(32, HomeActivity.userSession.length());
        assertEquals("demo", HomeActivity.user_name);
        assertTrue(main.isFinishing());
        // the credentials are kept for the next start
        assertEquals(TestSupport.EMAIL, main.getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getString("Username", ""));
    }

    @Test
    public void wrongPasswordShowsTheErrorDialog() {
        MainActivity main = loginWith(TestSupport.EMAIL, "wrong");
        String msg = waitForDialogMessage();
        assertTrue(msg, msg.contains(main.getString(R.string.err_auth_user)));
        // A failed login leaves userSession empty.
        assertEquals("", HomeActivity.userSession);
    }

    @Test
    public void sessionHeldOnAnotherDeviceShowsItsIp() {
        XMLParser parser = new XMLParser();
        // A forced login for device other-box is made first, so the account's session is held
        // elsewhere. The form's login must then show alreadylogged together with the IP recorded
        // for that session, 127.0.0.1.
        parser.getXmlFromUrl(HomeActivity.apiEntryPointUplay + "user/loginnew/?user_email=" + TestSupport.EMAIL
                + "&user_password=" + TestSupport.PASSWORD + "&forcelogin=1&device_id=other-box");
        MainActivity main = loginWith(TestSupport.EMAIL, TestSupport.PASSWORD);
        String msg = waitForDialogMessage();
        assertTrue(msg, msg.contains(main.getString(R.string.alreadylogged)));
        assertTrue(msg, msg.contains("127.0.0.1"));
        assertEquals("", HomeActivity.userSession);
    }

    @Test
    public void savedCredentialsFillTheForm() {
        // Credentials saved under Username and Password in ihdfiveUserInfo fill the form when
        // MainActivity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).edit()
                .putString("Username", TestSupport.EMAIL).putString("Password", TestSupport.PASSWORD).commit();
        MainActivity main = TestSupport.start(MainActivity.class, new Intent());
        assertEquals(TestSupport.EMAIL, ((EditText) main.findViewById(R.id.editText2)).getText().toString());
        assertEquals(TestSupport.PASSWORD, ((EditText) main.findViewById(R.id.editText3)).getText().toString());
        // the update check runs first; no automatic login follows, the form comes back
        TestSupport.waitFor("the form", () -> main.findViewById(R.id.loginlayout).getVisibility() == View.VISIBLE);
        assertFalse(main.isFinishing());
    }

    @Test
    public void newerVersionShowsChangelogAndOkDownloadsTheApk() {
        setLastVersion("20991231");
        MainActivity main = loginWith(TestSupport.EMAIL, TestSupport.PASSWORD);
        String msg = waitForDialogMessage();
        // The update dialog's message carries the changelog lines, and app_is_updated stays false
        // while the update waits for an answer.
        assertTrue(msg, msg.contains("Changes: Faster menus\nSport section with live scores"));
        assertFalse(HomeActivity.app_is_updated);
        // OK downloads the APK and opens it through ACTION_VIEW with the package-archive MIME
        // type. The downloaded file must be non-empty and the dialog closed.
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent install = TestSupport.waitForStartedAction(main, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new java.io.File(install.getData().getPath()).length() > 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedDownloadStartsNoInstaller() {
        setLastVersion("20991231");
        MainActivity main = loginWith(TestSupport.EMAIL, TestSupport.PASSWORD);
        waitForDialogMessage();
        // versionEntryPoint is broken only after the dialog has appeared, so the check succeeds
        // but the download fails. The result is an Update error! toast and no installer.
        HomeActivity.versionEntryPoint = TestSupport.GONE;
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("the error", () -> "Update error!".equals(ShadowToast.getTextOfLatestToast()));
        // Lets the download's background work finish, so that a late activity start would still be
        // caught by the next assert.
        TestSupport.waitForTasks();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noAnswerToTheVersionCheckOrTheLoginKeepsTheForm() {
        // With neither endpoint answering, login ends in the err_auth_user dialog, without opening
        // Home or setting a session.
        HomeActivity.versionEntryPoint = TestSupport.GONE;
        HomeActivity.apiEntryPointUplay = TestSupport.GONE;
        MainActivity main = loginWith(TestSupport.EMAIL, TestSupport.PASSWORD);
        String msg = waitForDialogMessage();
        assertTrue(msg, msg.contains(main.getString(R.string.err_auth_user)));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", HomeActivity.userSession);
    }

    @Test
    public void newerVersionNoGoesOnToLogIn() {
        setLastVersion("20991231");
        MainActivity main = loginWith(TestSupport.EMAIL, TestSupport.PASSWORD);
        waitForDialogMessage();
        // Declining the update carries on with the login and opens Home.
        TestSupport.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        TestSupport.waitForStarted(main, HomeActivity.class);
    }

    @Test
    public void flagTogglesToThaiAndReopensTheLogin() {
        MainActivity main = TestSupport.start(MainActivity.class, new Intent());
        // toggleLang asks first. Confirming saves th under languagesaved and restarts
        // MainActivity, whose button11 then shows the Thai label. Toggling again saves en.
        main.toggleLang(null);
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("th", main.getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getString("languagesaved", ""));
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        MainActivity thai = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        assertEquals("เข้าสู่ระบบ", ((Button) thai.findViewById(R.id.button11)).getText().toString());
        thai.toggleLang(null);
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("en", thai.getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getString("languagesaved", ""));
    }

    @Test
    public void backAsksThenLogsOutAndGoesToTheLauncher() {
        String session = TestSupport.login();
        MainActivity main = TestSupport.start(MainActivity.class, new Intent());
        // Back only shows a confirmation dialog. Confirming starts the home launcher, finishes the
        // activity and ends the session.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertFalse(main.isFinishing());
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());
        // the stand-in no longer knows the session
        TestSupport.waitFor("logout", () -> new XMLParser().getXmlFromUrl(HomeActivity.apiEntryPoint
                + "user/pin/?pin=1234&user_loggedsession=" + session).contains("<pinresult>0<"));
    }
}
