/*
 * Draws the checkerboard into a 200x200 bitmap and samples single pixels to check the colour of
 * each square and that the pattern repeats across the whole bounds.
 */
package com.minebex.beforeaftercollageedit;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.collage.CheckerboardDrawable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckerboardDrawableTest {

    @Test
    public void squaresAlternateAndTheTileRepeats() {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        CheckerboardDrawable drawable = CheckerboardDrawable.create();
        drawable.setBounds(0, 0, 200, 200);
        drawable.draw(new Canvas(bitmap));
        int dark = 0xFFC2C2C2, light = 0xFFF3F3F3;
        // Squares are 40 px, so (39,39) still lies in the first dark square and (40,0) starts a
        // light one. (80,80) and (199,199) fall in squares whose indices add to an even number, so
        // they are dark; (120,0) falls in an odd one, so it is light.
        int[][] expected = {{0, 0, dark}, {40, 40, dark}, {39, 39, dark}, {40, 0, light}, {0, 40, light},
                {80, 0, dark}, {120, 0, light}, {80, 80, dark}, {199, 199, dark}};
        for (int[] p : expected) {
            // Hex strings make a failure show readable ARGB values.
            assertEquals("(" + p[0] + "," + p[1] + ")", Integer.toHexString(p[2]),
                    Integer.toHexString(bitmap.getPixel(p[0], p[1])));
        }
    }
}
