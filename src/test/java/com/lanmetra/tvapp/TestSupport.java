package com.lanmetra.tvapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanmetra.stub.Backend;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import org.w3c.dom.Document;

/** Shared steps of the tests: the running stand-in, a signed-in user, waiting for the app. */
final class TestSupport {
    static final String EMAIL = "demo@lanmetra.example";
    static final String PASSWORD = "demo1234";

    private TestSupport() {
    }

    /** Runs the app's AsyncTasks, so a test can wait for the ones an earlier test left running. */
    private static final ThreadPoolExecutor TASKS = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    /** A path the stand-in does not serve: an entry point set to it gets 404s, as from a failing server. */
    static final String GONE = "http://api.streamvendor.example/gone/";

    /** The app's own entry points, as they stand before any test changes one. */
    private static final String[] ENTRY_POINTS = {HomeActivity.apiEntryPoint, HomeActivity.apiEntryPointSub,
            HomeActivity.apiEntryPointUplay, HomeActivity.versionEntryPoint};

    /** Points the entry points back at the stand-in after a test set one to GONE. */
    static void restoreEntryPoints() {
        HomeActivity.apiEntryPoint = ENTRY_POINTS[0];
        HomeActivity.apiEntryPointSub = ENTRY_POINTS[1];
        HomeActivity.apiEntryPointUplay = ENTRY_POINTS[2];
        HomeActivity.versionEntryPoint = ENTRY_POINTS[3];
    }

    static Backend backend() {
        restoreEntryPoints();
        // an earlier test's background calls (a logout, say) finish before this test signs in
        long end = System.currentTimeMillis() + 60000;
        while (TASKS.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        try {
            return Backend.start();
        } catch (Exception e) {
            throw new AssertionError("stand-in did not start", e);
        }
    }

    /** Signs the demo user in at the stand-in, as MainActivity would, and hands HomeActivity the session. */
    static String login() {
        backend();
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(parser.getXmlFromUrl(HomeActivity.apiEntryPointUplay
                + "user/loginnew/?user_email=" + EMAIL + "&user_password=" + PASSWORD + "&forcelogin=1&device_id=test"));
        HomeActivity.userSession = doc.getElementsByTagName("user_loggedsession").item(0).getTextContent();
        HomeActivity.private_enabled = "no";
        HomeActivity.extplayer = false;
        HomeActivity.mxplayer = false;
        HomeActivity.classicplayer = false;
        HomeActivity.livepause = false;
        HomeActivity.use_rtmp = false;
        HomeActivity.sauljustcome = false;
        return HomeActivity.userSession;
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app's AsyncTasks have been idle for 200 ms (a task just handed over may not run yet), then runs what they posted. */
    static void waitForTasks() {
        long[] idleSince = {System.currentTimeMillis()};
        waitFor("the background tasks", () -> {
            if (TASKS.getActiveCount() > 0) {
                idleSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - idleSince[0] > 200;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Live threads that run code of the screen's own inner classes. */
    static long threadsOf(Class<?> screen) {
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(screen.getName() + "$") && f.getMethodName().equals("run"))).count();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        return c.get();
    }

    /** Waits for the activity to start another screen of the given type and returns that intent. */
    static Intent waitForStarted(Activity from, Class<?> screen) {
        return waitForIntent(from, screen.getSimpleName() + " to open",
                i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
    }

    private static Intent waitForIntent(Activity from, String what, java.util.function.Predicate<Intent> wanted) {
        final Intent[] found = new Intent[1];
        waitFor(what, () -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (wanted.test(i)) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the activity to start an intent with the given action and returns it. */
    static Intent waitForStartedAction(Activity from, String action) {
        return waitForIntent(from, action + " to start", i -> action.equals(i.getAction()));
    }

    /** Clicks a button of the dialog shown last and lets the click reach its listener. */
    static void clickDialog(int which) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends every session at the stand-in. */
    static void signOutEverywhere() {
        login();
        backend().sessions.clear();
        HomeActivity.userSession = "";
    }

    /** Opens a Home section, waits for its grid to list count items and clicks one: the intent Home sends. */
    static Intent fromHome(java.util.function.Consumer<HomeActivity> section, int gridId, int count, int position, Class<?> screen) {
        HomeActivity home = start(HomeActivity.class, new Intent());
        section.accept(home);
        android.widget.GridView grid = home.findViewById(gridId);
        waitFor(count + " items", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        grid.performItemClick(null, position, 0);
        Intent opened = waitForStarted(home, screen);
        HomeActivity.mSocket.disconnect();
        return opened;
    }

    static String get(String apiPath) {
        return new XMLParser().getXmlFromUrl(HomeActivity.apiEntryPoint + apiPath + "&user_loggedsession=" + HomeActivity.userSession);
    }

    /** Sets the text of the stand-in's first data element named tag. */
    static void setData(String tag, String value) {
        Backend backend = backend();
        synchronized (backend.data) {
            backend.data.getElementsByTagName(tag).item(0).setTextContent(value);
        }
    }
}
