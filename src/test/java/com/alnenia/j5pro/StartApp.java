/*
 * Saves one example HTTP profile, launches the app through AppHost and advances the clock one
 * second before rendering. The floating window and the activity's decor view are then measured,
 * drawn into bitmaps and written as PNG files.
 */
package com.alnenia.j5pro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alnenia.j5pro.profile.Profile;
import com.alnenia.j5pro.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): launches the app in Robolectric as Android would, with one example
 * profile saved, lets the floating window service run, and writes what the screen shows to
 * target/floating-window.png and target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        new ProfileManager(host.app).saveProfile(new Profile("example", "Example (HTTP direct)", "ssh.example.org:22",
                "", "", "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]", "user:password", "MODO_HTTP",
                true, false, false, false, "", 0));
        MainActivity activity = host.launch();
        // One second on the clock lets delayed main-looper work run and started services be
        // delivered before drawing.
        host.advance(1000);
        save(host.windows().get(0), "target/floating-window.png");
        save(activity.getWindow().getDecorView(), "target/main-activity.png");
    }

    private static void save(View view, String path) throws Exception {
        // A view never laid out has zero size, so 320 by 480 is used; the bitmap always matches
        // the size the view is laid out at.
        int width = view.getWidth() > 0 ? view.getWidth() : 320;
        int height = view.getHeight() > 0 ? view.getHeight() : 480;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes draw produce real pixels in the bitmap.
        view.draw(new Canvas(bitmap));
        // The target directory must already exist; FileOutputStream throws FileNotFoundException
        // if it doesn't.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path + " (" + width + "x" + height + ")");
    }
}
