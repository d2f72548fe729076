/*
 * Robolectric test of how AspectRatioImageView measures in width-and-height mode against a
 * reference ancestor found by id. The reference's 1000 × 800 scaled by 0.5 and 0.2 gives a 500 ×
 * 160 box. The 200 × 100 drawable's 2:1 shape fits that box at 320 × 160, because the height of
 * 160 limits it before the width of 500 does.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void fitsTheDrawableInsideTheScaledReferenceAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout reference = new FrameLayout(activity);
        // This id matches the referenceView attribute "@id/recycler" below.
        reference.setId(R.id.recycler);
        // The sizes the view scales come from these params; the frame itself is never measured or
        // laid out here.
        reference.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.2")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Added as a child so the reference frame is the view's ancestor.
        reference.addView(view);

        // An AT_MOST bound of 1000 each way is larger than the 500 × 160 box, so it does not cut
        // the result.
        int bound = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(bound, bound);

        // The reference gives 500 x 160; the drawable's 2:1 fits that at 320 x 160.
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }
}
