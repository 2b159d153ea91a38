package com.minebex.beforeaftercollageedit;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.collage.PermissionHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks PermissionHelper on a live Robolectric activity asking for media and camera access, with
 * each callback recorded as a string in answers. Granted permissions answer at once with no
 * prompt. Missing ones are asked for and answered only on the matching result. Short or empty
 * results grant nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String[] BOTH = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA};
    /**
     * A field initialiser, so JUnit's new instance per test gives each test a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** Each answer as "allGranted granted denied". */
    private final List<String> answers = new ArrayList<>();

    private void request() {
        PermissionHelper.requestPermissions(activity, BOTH,
                (all, code, granted, denied) -> answers.add(all + " " + granted + " " + denied));
    }

    @Test
    public void grantedPermissionsAnswerAtOnceWithoutAsking() {
        shadowOf(activity.getApplication()).grantPermissions(BOTH);
        request();
        // With both already granted, one answer lists both and denies nothing.
        assertEquals(Arrays.asList("true " + Arrays.asList(BOTH) + " []"), answers);
        // No system prompt was raised.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionsAreAskedAndAnsweredOnTheResultOnly() {
        request();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(BOTH), Arrays.asList(asked.requestedPermissions));
        assertTrue(answers.isEmpty());

        // A result whose code is 1000 off is not this request's, so it is ignored and nothing is
        // answered.
        PermissionHelper.onRequestPermissionsResult(asked.requestCode + 1000, BOTH, new int[]{0, 0});
        assertTrue(answers.isEmpty());
        PermissionHelper.onRequestPermissionsResult(asked.requestCode, BOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Media granted and camera denied, so the answer is not all granted.
        assertEquals(Arrays.asList("false [" + BOTH[0] + "] [" + BOTH[1] + "]"), answers);
    }

    @Test
    public void mismatchedOrEmptyResultsGrantNothing() {
        request();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // One result for two permissions is a mismatch, and the answer grants and denies nothing.
        PermissionHelper.onRequestPermissionsResult(code, BOTH, new int[]{PackageManager.PERMISSION_DENIED});
        // An interrupted request answers with empty arrays.
        request();
        PermissionHelper.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        // Both bad results still produce an answer, each with empty lists, rather than silence.
        assertEquals(Arrays.asList("false [] []", "false [] []"), answers);
    }
}
