/*
 * Checks that AuraFx.apply, with all five effect arguments set to "none", returns a new and
 * mutable bitmap whose pixels equal the source's. Native graphics mode makes the pixel data real.
 */
package com.privelor.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuraFxTest {

    @Test public void withEveryEffectOffThePictureKeepsItsPixels() {
        Bitmap src = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Every pixel gets a colour from its position: red x*4 (0 to 252), green y*5 (0 to 235)
        // and blue fixed at 77. A shifted or resampled copy would therefore not match.
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) src.setPixel(x, y, 0xFF000000 | (x * 4) << 16 | (y * 5) << 8 | 77);

        Bitmap out = AuraFx.apply(src, "none", "none", "none", "none", "none");

        assertNotSame(src, out);
        assertTrue("the studio draws onto it", out.isMutable());
        assertArrayEquals(pixels(src), pixels(out));
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }
}
