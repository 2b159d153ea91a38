package com.minebex.beforeaftercollageedit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.minebex.beforeaftercollageedit.activities.BA_Main_Display;
import com.minebex.beforeaftercollageedit.activities.BA_Splash_Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, on the Robolectric device, and writes a screenshot of each
 * screen it reaches to target/screens/. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: the device's external storage, with the app's media folder that a
        // real device creates for it.
        File storage = new File("target/device-storage").getAbsoluteFile();
        new File(storage, "Android/media/com.minebex.beforeaftercollageedit").mkdirs();
        ShadowEnvironment.addExternalDir(storage.getPath());

        Activity splash = Robolectric.buildActivity(BA_Splash_Display.class).setup().get();
        screenshot(splash, "splash");

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BA_Main_Display.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(BA_Main_Display.class, next).setup().get();
        screenshot(main, "main");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
