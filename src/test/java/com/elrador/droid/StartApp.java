package com.elrador.droid;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import stubs.StandIns;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the stand-ins over a sample
 * folder, boots the app on its launcher activity, lets the splash pass, and prints what the
 * screen shows and where its screenshot was saved. Not a test: surefire's default pattern skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness();
        try {
            final Activity main = harness.launch();
            // The splash shows only the app's name; the screen after it has a button.
            AppHarness.waitFor("the screen after the splash", new Callable<Boolean>() {
                public Boolean call() {
                    return show(main.getWindow().getDecorView(), false);
                }
            });
            View v = main.getWindow().getDecorView();
            System.out.println("Stand-ins serve " + harness.folder + " (account service on "
                    + StandIns.HOST + ":" + harness.standIns.accountPort() + ")");
            System.out.println("Screen: " + main.getClass().getSimpleName());
            show(v, true);
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            File png = new File("target/screen.png");
            FileOutputStream o = new FileOutputStream(png);
            try {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            } finally {
                o.close();
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            harness.stop();
        }
    }

    /** Walks the visible views, printing their texts and buttons; true when a button shows. */
    private static boolean show(View v, boolean print) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        boolean button = v instanceof Button;
        if (print && v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0) {
            System.out.println((button ? "  [button] " : "  ") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                button |= show(g.getChildAt(i), print);
            }
        }
        return button;
    }
}
