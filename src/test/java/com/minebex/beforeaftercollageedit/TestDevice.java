package com.minebex.beforeaftercollageedit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.minebex.beforeaftercollageedit.activities.BA_Main_Display;
import com.minebex.beforeaftercollageedit.activities.BA_SelectOption_Display;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * The host's part that the tests supply: the device's external storage, and waiting for the
 * app's background tasks.
 */
public final class TestDevice {
    private TestDevice() {
    }

    /**
     * Gives the device external storage with the app's media folder, as a real device has, and
     * runs the app's AsyncTasks' background work at once on the calling thread.
     */
    public static File addExternalStorage() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File storage = Files.createTempDirectory("device-storage").toFile();
        new File(storage, "Android/media/com.minebex.beforeaftercollageedit").mkdirs();
        new File(storage, Environment.DIRECTORY_PICTURES).mkdirs();
        ShadowEnvironment.addExternalDir(storage.getPath());
        // One storage root, as on a device: the public folders (Pictures) lie in it as well.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // FileProvider keeps the roots it first read in a static map, which outlives a test
        // because Robolectric reuses its class loader; a new device starts without them.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return storage;
    }

    /** Runs what background work posted to the main thread. */
    public static void finishBackgroundWork() {
        ShadowLooper.idleMainLooper();
    }

    /** Opens the main screen and taps Start, which unpacks collages.zip into files/collages. */
    public static BA_Main_Display startAndUnpack() throws Exception {
        addExternalStorage();
        BA_Main_Display main = Robolectric.buildActivity(BA_Main_Display.class).setup().get();
        main.findViewById(R.id.imgStart).performClick();
        finishBackgroundWork();
        return main;
    }

    /** Unpacks as startAndUnpack does and opens the screen that Start leads to. */
    public static BA_SelectOption_Display startAndSelectOption() throws Exception {
        Intent next = Shadows.shadowOf(startAndUnpack()).getNextStartedActivity();
        return Robolectric.buildActivity(BA_SelectOption_Display.class, next).setup().get();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes a one-colour JPEG, as a camera or the editors' save would. */
    public static File writeJpeg(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Sends one touch event to the view; xy holds each finger's view-local point. */
    public static boolean touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
