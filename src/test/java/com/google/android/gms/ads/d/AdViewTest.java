/*
 * Robolectric tests of class b at xhdpi, where one dp is two pixels. The first expects the
 * listener, size and unit id to come back as the same objects, and, with no child, a measured size
 * that follows the AdSize. The second expects the first child's width as the measured width and
 * the child centred after layout.
 */
package com.google.android.gms.ads.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AdViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * UNSPECIFIED sets no limit, so the measured size is whatever the view asks for itself.
     */
    private final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    @Test
    public void keepsItsAdPropertiesAndSizesFromThemWithoutAChild() {
        b adView = new b(context);
        AdListener listener = new AdListener() {
        };
        AdSize size = new AdSize(320, 50);
        adView.setAdListener(listener);
        adView.setAdSize(size);
        adView.setAdUnitId("unit-1");
        assertSame(listener, adView.getAdListener());
        assertSame(size, adView.getAdSize());
        assertEquals("unit-1", adView.getAdUnitId());

        adView.measure(unspecified, unspecified);
        // 320 x 50 dp at two pixels per dp gives 640 x 100 px.
        assertEquals(640, adView.getMeasuredWidth());
        assertEquals(100, adView.getMeasuredHeight());
    }

    @Test
    public void centresItsFirstChild() {
        b adView = new b(context);
        View child = new View(context);
        child.setMinimumWidth(300);
        child.setMinimumHeight(40);
        adView.addView(child);
        adView.measure(unspecified, unspecified);
        assertEquals(300, adView.getMeasuredWidth());
        adView.layout(0, 0, 320, 60);
        // Centred in a 320 x 60 box: (320 - 300) / 2 = 10 from the left, (60 - 40) / 2 = 10 from
        // the top, and a right edge of 10 + 300 = 310.
        assertEquals(10, child.getLeft());
        assertEquals(10, child.getTop());
        assertEquals(310, child.getRight());
    }
}
