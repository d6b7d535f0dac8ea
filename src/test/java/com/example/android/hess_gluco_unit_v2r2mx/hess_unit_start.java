/*
 * Native graphics mode lets window.draw put real pixels into the bitmap, and the xxhdpi qualifier
 * fixes the screen density the picture is drawn at. Six seconds of looper time take the screen
 * past the first scan, which starts 5 s after launch.
 */
package com.example.android.hess_gluco_unit_v2r2mx;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The start: Android's part, played by Robolectric. Turns the Bluetooth adapter on, as a phone's
// is, launches the main screen, lets a few seconds of app time pass, then prints what the screen
// shows and saves a picture of it as target/hess_unit_main_display.png. Asserts nothing.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class hess_unit_start {
    @Test
    public void start() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        hess_unit_main_activity activity = Robolectric.buildActivity(hess_unit_main_activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // The decor view has its size from the layout that setup ran; createBitmap throws if
        // either side is 0.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Relative to the working directory; the target folder must exist, or FileOutputStream
        // throws.
        File png = new File("target/hess_unit_main_display.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Brackets show empty and blank texts; buttons and edit fields are TextViews too, so their
        // texts print as well.
        if (view instanceof TextView) System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
