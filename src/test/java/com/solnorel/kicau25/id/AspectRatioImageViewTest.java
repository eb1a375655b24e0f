package com.solnorel.kicau25.id;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private AspectRatioImageView measure(String fit, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void fittingTheWidthGivesTheImagesAspectRatio() {
        AspectRatioImageView view = measure("width", 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fittingBothKeepsTheImageInsideTheSpace() {
        AspectRatioImageView view = measure("width|height", 300, 100);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
