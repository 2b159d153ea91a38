/*
 * Checks AppUtils on bitmaps: fitting to a box, decoding with a power-of-two sample size, turning
 * by the EXIF orientation tag, and falling back to a status bar height worked out from density.
 * Robolectric runs in native graphics mode, so bitmaps are really encoded and decoded. Test JPEGs
 * are blank images written to a temporary folder, each carrying a chosen orientation tag.
 */
package com.minebex.beforeaftercollageedit;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.collage.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a blank width x height JPEG at quality 90 and stamps the orientation into its EXIF
     * data. ExifInterface reads and rewrites the finished file, so it runs only after
     * try-with-resources has closed the stream.
     */
    private File jpeg(int width, int height, int orientation) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /**
     * Compares one "WxH" string, so a failure shows both dimensions of each side together.
     */
    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void fitMatchesTheRelativelyWiderSideExactly() {
        // For 1000x500 into 400x400, the width ratio 0.4 is below the height ratio 0.8. Width
        // becomes 400 and height 500 x 0.4 = 200.
        assertSize(400, 200, AppUtils.fitBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), 400, 400));
        // For 500x1000 into 400x300, the height ratio 0.3 is below the width ratio 0.8. That gives
        // a height of 300 and a width of 500 x 0.3 = 150.
        assertSize(150, 300, AppUtils.fitBitmap(Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888), 400, 300));
    }

    @Test
    public void sampledDecodeHalvesByPowersOfTwoAndGivesNullForAMissingFile() throws Exception {
        // 400x300 into 60x60: 5 would fit best, the power of two stops at 4.
        File image = jpeg(400, 300, 1);
        // A sample size of 4 gives 400/4 = 100 by 300/4 = 75.
        assertSize(100, 75, AppUtils.decodeSampledBitmap(image, 60, 60));
        // Both reads of the file are closed again: no descriptor of this process still names it.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(image.getCanonicalPath(), descriptor.getCanonicalPath());
        }
        // Halving to 200x150 would fall under the 300x300 target, so the sample size stays 1 and
        // the full 400x300 comes back.
        assertSize(400, 300, AppUtils.decodeSampledBitmap(jpeg(400, 300, 1), 300, 300));
        // A file that does not exist yields null rather than an exception.
        assertNull(AppUtils.decodeSampledBitmap(new File(folder.getRoot(), "missing.jpg"), 60, 60));
    }

    @Test
    public void exifOrientationRotatesFlipsOrKeepsTheBitmap() throws Exception {
        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A 90 degree turn swaps the 40x20 source to 20x40. The 8x8 JPEG only supplies the tag,
        // and its own size plays no part.
        assertSize(20, 40, AppUtils.rotateBitmapByExif(src, jpeg(8, 8, ExifInterface.ORIENTATION_ROTATE_90).getPath()));
        Bitmap flipped = AppUtils.rotateBitmapByExif(src, jpeg(8, 8, ExifInterface.ORIENTATION_FLIP_HORIZONTAL).getPath());
        // A horizontal flip keeps the size but must return a new bitmap.
        assertNotSame(src, flipped);
        assertSize(40, 20, flipped);
        // Normal orientation hands back the very same object, with no copy made.
        assertSame(src, AppUtils.rotateBitmapByExif(src, jpeg(8, 8, ExifInterface.ORIENTATION_NORMAL).getPath()));
    }

    @Test
    public void statusBarFallsBackTo24DpRoundedUp() {
        Context base = TestDevice.context();
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 1.1f;
        // Resources that find no identifier (0) force the fallback path, and they report the
        // test's own density.
        Resources withoutDimen = new Resources(base.getAssets(), metrics, base.getResources().getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return 0;
            }

            @Override
            public DisplayMetrics getDisplayMetrics() {
                return metrics;
            }
        };
        Context context = new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return withoutDimen;
            }
        };
        // At density 1.1, 24 dp is 26.4 px, which rounds up to 27.
        assertEquals(27, AppUtils.getStatusBarHeight(context));
    }
}
