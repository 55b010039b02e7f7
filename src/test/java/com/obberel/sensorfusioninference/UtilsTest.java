/*
 * Checks two Utils helpers under Robolectric. calculateRadiusOffset must equal 10dp converted with
 * the display metrics, or 0 for null resources, and obtainStyledColor must return the theme's
 * accent color.
 */
package com.obberel.sensorfusioninference;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void radiusOffsetReadsTheDimensAndStyledColorFallsBack() {
        Context context = AppHost.app();
        float dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        assertEquals(dotSize, Utils.calculateRadiusOffset(context.getResources()), 0.001f);
        assertEquals(0f, Utils.calculateRadiusOffset(null), 0f);

        context.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        assertEquals(context.getResources().getColor(android.support.v7.appcompat.R.color.accent_material_light),
                Utils.obtainStyledColor(context, android.support.v7.appcompat.R.attr.colorAccent, 7));
        // The theme does not set backgroundTint, so the default 7 comes back.
        assertEquals(7, Utils.obtainStyledColor(context, android.support.design.R.attr.backgroundTint, 7));
    }
}
