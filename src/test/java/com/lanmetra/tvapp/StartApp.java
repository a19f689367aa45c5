/*
 * Runs the app the way a launcher would, on a 960x540 landscape TV configuration with native
 * graphics, and dumps what each screen shows. It resolves the launcher activity through the
 * package manager and waits for the splash text and image. It then prints and screenshots that
 * screen and advances the looper three seconds so the splash moves on. Finally it builds
 * MainActivity from the started intent and does the same for the visible login form. show() prints
 * the visible texts through print(), which walks the view tree depth first, and renders the decor
 * view into a PNG.
 */
package com.lanmetra.tvapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the backend stand-in, launches the launcher activity
 * (IntroActivity) on a TV-sized screen, follows it to the login screen, prints each screen's
 * texts and saves screenshots in target/screenshots/. Not part of the test run.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        TestSupport.backend();
        // Resolving ACTION_MAIN with the launcher category inside the package gives the manifest's
        // launcher entry. Setting that component hands IntroActivity the intent a home-screen
        // launch would carry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.lanmetra.tvapp");
        launch.setComponent(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.getComponentName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        TextView msg = intro.findViewById(R.id.textView58);
        TestSupport.waitFor("the splash", () -> msg.getText().length() > 0);
        // Each poll also advances the looper by 100 ms, so delayed or posted work for the image
        // can run before the screenshot.
        TestSupport.waitFor("the splash image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((android.widget.ImageView) intro.findViewById(R.id.imageView31)).getDrawable() != null;
        });
        show("splash", intro);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertTrue("the splash did not go on to the login", next != null
                && next.getComponent().getClassName().equals(MainActivity.class.getName()));
        // Robolectric only records the started intent and creates no activity for it, so the login
        // screen is built here from that intent.
        MainActivity login = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.waitFor("the login form", () -> login.findViewById(R.id.loginlayout).getVisibility() == View.VISIBLE);
        show("login", login);
    }

    private static void show(String name, Activity screen) throws IOException {
        System.out.println("=== " + name + " (" + screen.getClass().getSimpleName() + ")");
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        // At the mdpi qualifier one dp is one pixel, so 960 by 540 pixels matches the configured
        // screen. Measuring and laying out here gives draw() that size to render at.
        root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 960, 540);
        Bitmap bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v) {
        // A view that is not visible is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested first because it is also a TextView. An empty field prints its hint
        // in brackets instead of printing nothing.
        if (v instanceof EditText && ((EditText) v).getText().length() == 0) {
            System.out.println("  [" + ((EditText) v).getHint() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        // Children are visited in their index order, so the output follows the layout's order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
