package com.dorbevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does (AApp, then the manifest's launcher activity) and writes a
 * picture of the screen to target/screen.png, then of the editor its add button opens
 * (target/editor.png, with an address typed) and of the site screen the editor's site button
 * opens (target/site.png).
 * Not part of the test run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // On the first start the drawer opens by itself; Back closes it, as a user would.
        main.onBackPressed();
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Each frame drawn moves the drawer's closing animation on.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            root.draw(new Canvas(bitmap));
        }
        write(bitmap, "target/screen.png");
        main.findViewById(R.id.fab).performClick();
        Activity editor = AppTest.next(AEditor.class).get();
        // an address (its link probe ends at once: the port is closed), then another file name,
        // bring up the browser and name list buttons
        ((EditText) editor.findViewById(R.id.edit_addr)).setText("http://127.0.0.1:1/a.zip");
        AppTest.settle(500);
        ((EditText) editor.findViewById(R.id.edit_name)).setText("b.zip");
        AppTest.idle();
        write(draw(editor), "target/editor.png");
        editor.findViewById(R.id.edit_site).performClick();
        write(draw(AppTest.next(ASite.class).get()), "target/site.png");
    }

    static Bitmap draw(Activity screen) {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void write(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }
}
