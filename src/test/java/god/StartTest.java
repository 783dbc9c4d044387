/*
 * Opens the launcher screen in a fixed 360x640 dp xhdpi configuration with native graphics. It
 * checks the pager, the play button and the bound service, then draws the decor view into a bitmap
 * and saves it as a PNG.
 */
package god;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pricefull.lordganeshamantra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the launcher activity as Android does, with MusicService bound, and writes a
 * picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void opensTheMainScreen() throws Exception {
        Host host = Host.open();
        GodActivity activity = host.activity();
        // Alternates a real 50 ms sleep with host.advance(250), ten times and 2.5 s of advance in
        // all, before the checks run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            host.advance(250);
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertNotNull(activity.getMusicService());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The target directory must already
        // exist, because FileOutputStream does not create directories.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
