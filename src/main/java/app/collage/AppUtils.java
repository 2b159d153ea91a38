/*
 * Static helpers for capturing views, scaling bitmaps with their aspect ratio kept, sampled
 * decoding to save memory, EXIF orientation correction, dp-to-pixel and status bar sizes, content
 * URI path lookup, and two boolean flags in shared preferences. A typical image path is
 * decodeSampledBitmap, then rotateBitmapByExif, which hands off to rotateBitmap or flipBitmap. The
 * preference methods read the static prefs and prefsEditor fields, which only the constructor
 * assigns, so an AppUtils instance must be created first or those calls throw
 * NullPointerException.
 */
package app.collage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import com.minebex.beforeaftercollageedit.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AppUtils {
    public static boolean initialized=false;
    public static File collagesDir;
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;

    /**
     * Opens the private preferences file named by the app_name string and stores it and one editor
     * in static fields; each new instance replaces them for all callers.
     */
    public AppUtils(Context context) {
        prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    public static Bitmap captureView(View view) {
        view.postInvalidate();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // The drawing cache is copied here because destroyDrawingCache below releases the cached
        // bitmap.
        Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
        view.destroyDrawingCache();
        return b;
    }

    /**
     * Scales the bitmap to fit inside screenWidth by screenHeight with its aspect ratio kept; one
     * side matches the target and the other is truncated to an int. Example: 1000x500 into 400x400
     * gives ratio 2 against 1, so width binds, the scale is 0.4 and the result is 400x200.
     */
    public static Bitmap fitBitmap(Bitmap unscaledBitmap, int screenWidth, int screenHeight) {
        float targetRatio = (float) screenWidth / (float) screenHeight;
        float bitmapRatio = (float) unscaledBitmap.getWidth() / (float) unscaledBitmap.getHeight();
        int finalWidth = screenWidth;
        int finalHeight = screenHeight;
        if (bitmapRatio >= targetRatio) {
            float scaleFactor = (float) screenWidth / (float) unscaledBitmap.getWidth();
            finalHeight = (int) (scaleFactor * unscaledBitmap.getHeight());
        } else {
            float scaleFactor = (float) screenHeight / (float) unscaledBitmap.getHeight();
            finalWidth = (int) (scaleFactor * unscaledBitmap.getWidth());
        }
        Bitmap scaledBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);

        float scaleX = ((float) finalWidth) / ((float) unscaledBitmap.getWidth());
        float scaleY = ((float) finalHeight) / ((float) unscaledBitmap.getHeight());

        float pivotPointX = finalWidth / 2.0f;
        float pivotPointY = finalHeight / 2.0f;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(matrix);
        // Scaling about the pivot while drawing the source centred on it maps it exactly onto the
        // new bitmap: in the example it is drawn at (-300, -150), and 0.4 about (200, 100) moves
        // that corner to (0, 0).
        canvas.drawBitmap(unscaledBitmap, pivotPointX - (unscaledBitmap.getWidth() / 2), pivotPointY - (unscaledBitmap.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    public static Bitmap decodeSampledBitmap(File source, int thumbWidth, int thumbHeight) {
        Bitmap bitmap = null;
        // First decode with inJustDecodeBounds=true to check dimensions
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream input = new FileInputStream(source)) {
                BitmapFactory.decodeStream(input, null, options);
            }

            // Calculate ideal sample size
            int sampleSize = 1;
            // Doubles the power-of-two sample size while halving again still leaves both sides at
            // or above the target. Example: 4000x3000 for 500x500 steps 1, 2, 4 and stops because
            // 3000/4/2 is 375, so the decode is about 1000x750.
            while ((options.outWidth / sampleSize / 2) >= thumbWidth
                    && (options.outHeight / sampleSize / 2) >= thumbHeight) {
                sampleSize *= 2;
            }
            // Decode bitmap at inSampleSize
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            // A second stream is opened because the bounds pass already consumed the first.
            try (FileInputStream input = new FileInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static int dpToPxSystem(int dp) {
        // Uses the system resources' density rather than an activity's, and truncates: 10 dp at
        // density 2.75 gives 27.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Mirrors a bitmap horizontally and/or vertically.
     *
     * @param src        Bitmap
     * @param horizontal true to mirror left to right
     * @param vertical   true to mirror top to bottom
     * @return new bitmap
     */
    static Bitmap flipBitmap(Bitmap src, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        // The negative scale mirrors along the chosen axis, and createBitmap builds the filtered
        // result without changing src.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public static float getDisplayDensity(Context activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return dm.density;
    }

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) (dp * r.getDisplayMetrics().density);
    }

    public static String getRealPathFromUri(Context context, Uri contentUri) {
        // A null cursor falls back to the URI's own path; otherwise the DATA column of the first
        // row is read and the cursor closed.
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        String path;
        if (cursor == null)
            path = contentUri.getPath();
        else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            path = cursor.getString(idx);
            cursor.close();
        }
        return path;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Uses the platform's status bar dimension when it exists; otherwise falls back to 24 dp
        // from Android M on and 25 dp before it, rounded up, so 24 dp at density 2.0 gives 48 px.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }

        final int systemSdk = Build.VERSION.SDK_INT;
        final int factor = systemSdk >= Build.VERSION_CODES.M ? 24 : 25;

        return (int) Math.ceil(factor * resources.getDisplayMetrics().density);
    }

    public static boolean isRateUsFinished() {
        return prefs.getBoolean("set_RateUsFinish", false);
    }

    public static boolean isAssetsLoaded() {
        return prefs.getBoolean("isAssets", false);
    }

    /**
     * Returns src itself for normal or unlisted orientations, including transpose and transverse,
     * and a new bitmap otherwise; throws IOException if the EXIF data cannot be read.
     */
    public static Bitmap rotateBitmapByExif(Bitmap src, String path) throws IOException {
        Bitmap orientedBitmap = null;
        ExifInterface ei = new ExifInterface(path);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientedBitmap = rotateBitmap(src, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientedBitmap = rotateBitmap(src, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientedBitmap = rotateBitmap(src, 270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                orientedBitmap = flipBitmap(src, true, false);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                orientedBitmap = flipBitmap(src, false, true);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                orientedBitmap = src;
        }
        return orientedBitmap;
    }

    /**
     * Rotation is about the origin, and createBitmap sizes the result to the rotated bounds, so 90
     * or 270 degrees swaps width and height.
     */
    static Bitmap rotateBitmap(Bitmap src, float degrees) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degrees);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public static void markAssetsLoaded() {
        prefsEditor.putBoolean("isAssets", true);
        prefsEditor.commit();
    }

    public static void setRateUsFinished(boolean isFinished) {
        prefsEditor.putBoolean("set_RateUsFinish", isFinished);
        prefsEditor.commit();
    }
}
