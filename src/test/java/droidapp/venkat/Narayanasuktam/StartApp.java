/*
 * Launches whatever activity the launcher intent names, lets it run 100 ms and saves a PNG of its
 * decor view. Every media source is given 60 s and no preparation delay. Nothing is asserted: the
 * run fails only if startup, drawing or writing throws. NATIVE graphics mode makes the drawing
 * real pixels, so the PNG shows the actual screen.
 */
package droidapp.venkat.Narayanasuktam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

/** Starts the app from its launcher entry, as a user does, and writes a picture of the screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // A provider answers for every source, so no recording needs registering.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher names a class that is not an
        // Activity.
        Class<? extends Activity> launched = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launched, launcher).create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
