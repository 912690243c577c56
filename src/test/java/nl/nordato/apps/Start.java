package nl.nordato.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would, under Robolectric: the manifest's MAIN/LAUNCHER activity is
 * launched and driven to resumed, with the app's services hosted and a local web server
 * standing in for the network. It prints what the screen shows and saves a picture of the
 * window as target/start.png. Run it with: mvn -B -q clean test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        try (LocalWeb web = new LocalWeb()) {
            ServiceHost host = new ServiceHost();
            host.bindable(AudioService.class, "nl.nordato.apps.audio.action.START");
            host.bindable(AudioCacheService.class);
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            host.run();

            System.out.println("Screen: " + screen.getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
            }
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                    + "  " + text(screen.getWindow().getDecorView(), R.id.time_current)
                    + " / " + text(screen.getWindow().getDecorView(), R.id.time_total)
                    + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  [play]" : "  [pause]")
                    + (seekBar.isEnabled() ? "" : "  (seek bar off)"));

            View window = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File file = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window saved as " + file.getAbsolutePath());
            host.shutdown();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
