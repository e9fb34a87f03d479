/*
 * Launches KidsPaint with the launcher's MAIN intent, lets queued main-thread work run, then draws
 * the whole window into target/screen.png and prints that path.
 */
package mimetix.kdpaint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts KidsPaint as the launcher does, under Robolectric, and draws its window into
 * target/screen.png. Run it with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("mimetix.kdpaint", KidsPaint.class.getName());
        KidsPaint activity = Robolectric.buildActivity(KidsPaint.class, launcher).setup().get();
        // Runs queued work such as layout and toasts before the window is drawn.
        shadowOf(activity.getMainLooper()).idle();

        // The decor view also holds the action bar, so the image shows the full window.
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/screen.png");
    }
}
