/*
 * Centres a single child view inside itself and forwards each ad getter and setter to the akh held
 * in field a, which the constructor creates before any of them can run. Measuring uses the child's
 * measured size when a visible child exists. Otherwise it asks getAdSize for the pixel size, so an
 * empty view still reserves the ad's space. Layout then places that child in the middle of the
 * view's bounds.
 */
package com.google.android.gms.ads.d;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.akh;
import com.google.android.gms.internal.ayn;
import com.google.android.gms.internal.km;

@ayn
public final class b extends ViewGroup {
    private akh a;

    public final AdListener getAdListener() {
        return this.a.b();
    }

    public final AdSize getAdSize() {
        return this.a.c();
    }

    public final String getAdUnitId() {
        return this.a.e();
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View childAt = getChildAt(0);
        // A child that is View.GONE is not laid out at all.
        if (childAt != null && childAt.getVisibility() != View.GONE) {
            int measuredWidth = childAt.getMeasuredWidth();
            int measuredHeight = childAt.getMeasuredHeight();
            // Centring example: bounds 320 pixels wide and a 300-pixel child give (320 - 300) / 2
            // = 10, so the child spans 10..310; a child wider than the bounds gets a negative left
            // edge.
            int childLeft = ((right - left) - measuredWidth) / 2;
            int childTop = ((bottom - top) - measuredHeight) / 2;
            childAt.layout(childLeft, childTop, measuredWidth + childLeft, measuredHeight + childTop);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height = 0;
        View childAt = getChildAt(0);
        if (childAt == null || childAt.getVisibility() == View.GONE) {
            AdSize adSize = null;
            // A NullPointerException from getAdSize is logged, and the view falls back to 0
            // width.
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                km.b("Unable to retrieve ad size.", e);
            }
            if (adSize != null) {
                Context context = getContext();
                width = adSize.getWidthInPixels(context);
                height = adSize.getHeightInPixels(context);
            } else {
                // Height keeps its initial 0 in this branch.
                width = 0;
            }
        } else {
            measureChild(childAt, widthMeasureSpec, heightMeasureSpec);
            width = childAt.getMeasuredWidth();
            height = childAt.getMeasuredHeight();
        }
        // Both sizes are raised to the suggested minimums, then View.resolveSize fits them to the
        // parent's measure specs, for example capping a wider ad at an AT_MOST limit.
        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
    }

    public final void setAdListener(AdListener adListener) {
        this.a.a(adListener);
    }

    public final void setAdSize(AdSize adSize) {
        // Wraps the single size in a one-element array before handing it to a.
        this.a.a(new AdSize[]{adSize});
    }

    public final void setAdUnitId(String str) {
        this.a.a(str);
    }

    protected b(Context context) {
        super(context);
        this.a = new akh();
    }
}
