package nl.nordato.apps;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would, under Robolectric: the manifest's MAIN/LAUNCHER activity is
 * launched and driven to resumed, with the app's services hosted and a local web server that
 * serves the app's feed, files and Shoutcast page standing in for the network. It prints what
 * the screen shows and saves a picture of the window as target/start.png. Run it with:
 * mvn -B -q clean test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ScreenFixture started = new ScreenFixture(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))) {
            Activity screen = started.screen;
            View window = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getTitle());
            RecyclerView list = started.list();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
            }
            System.out.println("Now playing: " + text(window, R.id.track_title)
                    + "  " + text(window, R.id.time_current) + " / " + text(window, R.id.time_total)
                    + (started.shows(R.id.play) ? "  [play]" : "  [pause]")
                    + (screen.findViewById(R.id.seekbar).isEnabled() ? "" : "  (seek bar off)"));

            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File file = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window saved as " + file.getAbsolutePath());
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
