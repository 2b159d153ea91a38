/*
 * Checks where each tile on the option screen leads, using Robolectric's record of started
 * activities, and what a refused permission does. The five category tiles open the collage picker
 * for a result, and its answer opens the template editor. Free Form opens the gallery, whose
 * answer opens the free-form screen, and the last two tiles open their screens directly. deny()
 * refuses the system permission prompt: a first refusal brings a settings dialog, and one made
 * when a rationale is due brings a toast.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minebex.beforeaftercollageedit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectOptionTest {
    /**
     * Extra keys under which the system permission prompt carries the names it asks for and, in
     * its reply, the grant results.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final String[] MEDIA = {"android.permission.READ_MEDIA_IMAGES", "android.permission.POST_NOTIFICATIONS"};

    private BA_SelectOption_Display screen;
    private ShadowActivity shadow;

    /**
     * Runs before each test, so every test gets a freshly set-up screen and its shadow.
     */
    @Before
    public void open() {
        screen = Robolectric.buildActivity(BA_SelectOption_Display.class).setup().get();
        shadow = shadowOf(screen);
    }

    @Test
    public void tilesOpenThePickerThenTheEditorsAndTheGallery() {
        shadowOf(screen.getApplication()).grantPermissions(MEDIA);
        // tiles and names are parallel arrays: tapping tiles[i] must send names[i].
        int[] tiles = {R.id.imgWeightLoss_IV, R.id.imgMakeup_IV, R.id.imgBodyBuilding_IV, R.id.imgHairStyle_IV, R.id.imgHomeMakeover_IV};
        String[] names = {"Weight Loss Collages", "Makeup Collages", "Body Building Collages", "Hairstyle Collages", "Home Makeover Collages"};
        // After the loop this holds the last picker, the Home Makeover one, which the result below
        // answers.
        IntentForResult picker = null;
        for (int i = 0; i < tiles.length; i++) {
            screen.findViewById(tiles[i]).performClick();
            picker = shadow.getNextStartedActivityForResult();
            assertEquals(BA_SelectCollage_Display.class.getName(), picker.intent.getComponent().getClassName());
            // 101 marks the collage picker's request; 102 below marks the gallery's.
            assertEquals(101, picker.requestCode);
            assertEquals(names[i], picker.intent.getStringExtra("name"));
        }
        // The picker hands back its own launch intent with the chosen position.
        shadow.receiveResult(picker.intent, -1, new Intent(picker.intent).putExtra("pos", 4));
        // The result copies the Home Makeover intent and adds pos 4, and the editor must receive
        // both values.
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(BA_Editor_Display.class.getName(), editor.getComponent().getClassName());
        assertEquals(4, editor.getIntExtra("pos", -1));
        assertEquals("Home Makeover Collages", editor.getStringExtra("name"));

        screen.findViewById(R.id.imgFreeForm_IV).performClick();
        IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(BA_CustomGallery_Display.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(102, gallery.requestCode);
        assertEquals(6, gallery.intent.getIntExtra("max_selimg", 0));
        // Both bounds are read with a 0 default, so a missing extra fails.
        assertEquals(1, gallery.intent.getIntExtra("min_selimg", 0));
        ArrayList<String> chosen = new ArrayList<>(Arrays.asList("/a.jpg", "/b.jpg"));
        shadow.receiveResult(gallery.intent, -1, new Intent().putStringArrayListExtra("res_key", chosen));
        Intent freeForm = shadow.getNextStartedActivity();
        assertEquals(BA_FreeForm_Display.class.getName(), freeForm.getComponent().getClassName());
        // The list returned under res_key must be passed on unchanged as imgs.
        assertEquals(chosen, freeForm.getStringArrayListExtra("imgs"));

        screen.findViewById(R.id.imgSideBySide_IV).performClick();
        assertEquals(BA_SideBySide_Display.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.imgTopBottom_IV).performClick();
        assertEquals(BA_TopAndBottom_Display.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionPointsToTheSettings() {
        shadowOf(screen.getApplication()).denyPermissions(MEDIA);
        deny(R.id.imgSideBySide_IV);
        // deny() has already drained both queues, so null means the side-by-side screen was never
        // started.
        assertNull(shadow.getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please allow the permission or you can't use this application",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Open settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a Handler message, so the looper must run
        // before the settings start is recorded.
        ShadowLooper.idleMainLooper();
        IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.intent.getData());

        // Once the user has refused before, the system may explain; the screen only asks again.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(MEDIA[0], true);
        deny(R.id.imgFreeForm_IV);
        assertEquals("Please allow the permission", ShadowToast.getTextOfLatestToast());
        // Null means neither the settings page nor the gallery was started after the second
        // refusal.
        assertNull(shadow.getNextStartedActivityForResult());
    }

    /** Taps a tile and answers the system's permission prompt with a refusal. */
    private void deny(int tile) {
        screen.findViewById(tile).performClick();
        // Robolectric records a for-result start in the plain queue as well; this drops the
        // prompt's plain entry so the later null checks see only starts made after the answer.
        shadow.getNextStartedActivity();
        Intent prompt = shadow.getNextStartedActivityForResult().intent;
        String[] asked = prompt.getStringArrayExtra(NAMES);
        // One denied result per asked name, so the reply matches the prompt's own list.
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // The prompt ends with RESULT_OK even on a refusal; the denial is in the results array,
        // which Activity passes to onRequestPermissionsResult.
        shadow.receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(NAMES, asked).putExtra(RESULTS, results));
    }
}
