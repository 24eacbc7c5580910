/*
 * Robolectric run that starts MainActivity, waits until its recyclerView has rows, waits a little
 * more, then draws the whole window into a PNG under target/screenshots. NATIVE graphics mode
 * makes the drawing produce real pixels, and the qualifiers fix the screen at 360×640 dp at xhdpi,
 * which is 720×1280 px.
 */
package kz.brareno.brareno;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users start it: MainActivity under Robolectric, against the shop server
 * stand-in, and leaves a picture of the screen in target/screenshots/main.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * JUnit sets up this rule before each test and tears it down after it.
     */
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();

    @Test
    public void start() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Blocks until the list's adapter reports at least one row.
        ShopServerRule.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        // Gives the images time to arrive.
        for (int i = 0; i < 50; i++) {
            // Each round passes a condition that is already true and then sleeps 20 ms, so the 50
            // rounds take at least one second.
            ShopServerRule.waitFor(() -> true);
            Thread.sleep(20);
        }
        screenshot(activity, "main");
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots when it is missing, so the output stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
