/*
 * Long-pressing the first pager page must ask whether to set it as wallpaper. Confirming must end
 * in a success toast and in Host.WallpaperService holding R.drawable.bgimg_01.
 */
package god;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;

import com.pricefull.lordganeshamantra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    @Test
    public void longPressOnAPageSetsItAsWallpaper() throws Exception {
        Host host = Host.open();
        ViewPager pager = (ViewPager) host.activity().findViewById(R.id.viewpager);
        pager.getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set as wallpaper?", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times, each round sleeping 20 ms and advancing 10 ms, until any toast
        // appears, because the toast does not show straight after the click.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            host.advance(10);
        }
        assertEquals("Wallpaper changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bgimg_01, Host.WallpaperService.resource);
    }
}
