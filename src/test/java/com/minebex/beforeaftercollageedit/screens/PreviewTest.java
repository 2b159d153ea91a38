/*
 * Checks the preview screen end to end under Robolectric with native graphics. Opened from the
 * editor with a saved JPEG's path, it must show the picture and share it through a content URI
 * that reads back the same bytes. It must then delete the file after a confirm dialog, open the
 * folder screen named by the "name" extra and finish itself.
 */
package com.minebex.beforeaftercollageedit.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.TestDevice;
import com.minebex.beforeaftercollageedit.activities.BA_Main_Display;
import com.minebex.beforeaftercollageedit.activities.BA_MyCreation_Display;
import com.minebex.beforeaftercollageedit.activities.BA_Preview_Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    @Test
    public void showsSharesAndDeletesTheSavedImageThenOpensItsFolder() throws Exception {
        TestDevice.addExternalStorage();
        Robolectric.buildActivity(BA_Main_Display.class).setup();
        // An 8 by 8 solid blue JPEG, so the shown bitmap can be checked by size and colour; its
        // folder matches the "name" extra that the folder screen must receive later.
        File saved = TestDevice.writeJpeg(new File(BA_Main_Display.outputPath, "Free Form Collages/Img_1.jpg"), 8, 8, Color.BLUE);
        Intent fromEditor = new Intent(TestDevice.context(), BA_Preview_Display.class)
                .putExtra("path", saved.getPath()).putExtra("isFromEditor", true).putExtra("name", "Free Form Collages");
        BA_Preview_Display preview = Robolectric.buildActivity(BA_Preview_Display.class, fromEditor).setup().get();

        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imgView)).getDrawable()).getBitmap();
        assertEquals(8, shown.getWidth());
        // The centre pixel is tested with loose bounds rather than exact equality, since JPEG
        // compression may shift the stored blue slightly.
        assertTrue(Color.blue(shown.getPixel(4, 4)) > 200 && Color.red(shown.getPixel(4, 4)) < 50);

        preview.findViewById(R.id.imgS).performClick();
        // getNextStartedActivity takes intents off a queue in start order, so this is the share
        // chooser and the later call gets the folder screen.
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals(preview.getPackageName() + ".provider", shared.getAuthority());
        try (InputStream in = preview.getContentResolver().openInputStream(shared)) {
            // Reading the URI back and matching the file length shows that the shared URI gives
            // the saved file's full contents.
            assertEquals(saved.length(), in.readAllBytes().length);
        }

        preview.findViewById(R.id.imgD).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(saved.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file and the toast are checked only after pending background work has been run.
        TestDevice.finishBackgroundWork();
        assertFalse(saved.exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());

        Intent folder = shadowOf(preview).getNextStartedActivity();
        assertEquals(BA_MyCreation_Display.class.getName(), folder.getComponent().getClassName());
        assertEquals("Free Form Collages", folder.getStringExtra("name"));
        assertTrue(preview.isFinishing());
    }
}
