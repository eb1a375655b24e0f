/*
 * Checks how AspectRatioImageView sizes itself around a 200×100 bitmap for each fit setting, and
 * when a target ancestor caps its size. Each test goes through measure, which builds a fresh
 * activity and view with the given attributes, puts the view inside a 400×400 FrameLayout carrying
 * android.R.id.content, and measures it with an exact width and an at-most height. The assertions
 * then read the measured size back.
 */
package com.solnorel.kicau25.id;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private AspectRatioImageView measure(String fit, int width, int height) {
        // Shorthand for the tests that set only the fit attribute, passed in its string form such
        // as "width" or "width|height".
        return measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit), width, height);
    }

    private AspectRatioImageView measure(AttributeSetBuilder attributes, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        FrameLayout target = new FrameLayout(activity);
        target.setId(android.R.id.content);
        // The capped tests scale from this 400×400 size: a widthRatio of 0.5 gives 200, and a
        // heightRatio of 0.125 gives 50.
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        target.addView(view);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        // Targeting the bitmap's own density keeps the drawable's intrinsic size at exactly
        // 200×100 pixels, so the expected sizes below follow from a 2:1 ratio.
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        // The width is forced and the height is only an upper bound, so the view can choose a
        // smaller height to keep the ratio.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void fittingTheWidthGivesTheImagesAspectRatio() {
        AspectRatioImageView view = measure("width", 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide × (100 / 200) gives 150 high, which is well under the 1000 cap.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fittingBothKeepsTheImageInsideTheSpace() {
        AspectRatioImageView view = measure("width|height", 300, 100);
        // Fitting the width alone would give 300×150, which is over the 100 cap, so the height
        // becomes 100 and the width 100 × 2 = 200.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aWidthCappedByTheTargetAncestorKeepsTheImagesAspectRatio() {
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.targetView, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5"), 300, 1000);
        // The target's 400 × 0.5 = 200 is below the exact 300, so the width is 200 and the height
        // is 200 / 2 = 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aHeightCappedByTheTargetAncestorKeepsTheImagesAspectRatio() {
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "height")
                .addAttribute(R.attr.targetView, "@android:id/content").addAttribute(R.attr.heightRatio, "0.125"), 1000, 300);
        // 400 × 0.125 = 50 high, and the width follows the ratio: 50 × 2 = 100, even though the
        // spec offers 1000.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }
}
