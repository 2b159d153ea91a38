/*
 * Requests runtime permissions and routes each outcome to the callback registered under a fresh
 * request code. If every permission is already held, the result is delivered at once with all
 * entries granted and no system prompt; otherwise the activity must forward its
 * onRequestPermissionsResult here. Callbacks live in a static SparseArray shared by all callers
 * and are removed on first delivery, so each fires at most once.
 */
package app.collage;

import android.app.Activity;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionHelper {

    public interface PermissionCallback {
        void onResult(boolean allGranted, int requestCode,
                      ArrayList<String> granted, ArrayList<String> denied);
    }

    private static final SparseArray<PermissionCallback> callbacks = new SparseArray<>();
    /**
     * Incremented before use, so the first request code is 1001.
     */
    private static int lastRequestCode = 1000;

    private static int nextRequestCode() {
        return ++lastRequestCode;
    }

    /** Public API */
    public static void requestPermissions(Activity activity, String[] permissions,
                                          PermissionCallback callback) {
        int requestCode = nextRequestCode();
        // Registered before the check because the synchronous path below looks the callback up by
        // this code.
        callbacks.put(requestCode, callback);

        if (hasAllPermissions(activity, permissions)) {
            int[] results = new int[permissions.length];
            Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(requestCode, permissions, results);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /** Call this from onRequestPermissionsResult */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // Unknown or already handled codes are ignored. An empty grantResults array, from an
        // interrupted or cancelled request, makes allGranted false with both lists empty.
        PermissionCallback cb = callbacks.get(requestCode);
        if (cb != null) {
            callbacks.remove(requestCode);
            ArrayList<String> granted = new ArrayList<>();
            ArrayList<String> denied = new ArrayList<>();
            splitPermissionResults(permissions, grantResults, granted, denied);
            // The length check matters because allEqualTo returns true for an empty array.
            cb.onResult(grantResults.length > 0 && allEqualTo(grantResults, android.content.pm.PackageManager.PERMISSION_GRANTED),
                    requestCode, granted, denied);
        }
    }

    /** Helpers */
    private static boolean hasAllPermissions(Activity activity, String[] permissions) {
        for (String p : permissions) {
            // Stops at the first permission not granted; an empty array counts as all held.
            if (ContextCompat.checkSelfPermission(activity, p) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean allEqualTo(int[] arr, int value) {
        for (int i : arr) if (i != value) return false;
        return true;
    }

    private static void splitPermissionResults(String[] permissions, int[] grantResults,
                                               ArrayList<String> granted, ArrayList<String> denied) {
        // When the counts differ or permissions is null, both lists stay empty while allGranted
        // still comes from grantResults alone.
        if (permissions == null || permissions.length != grantResults.length) return;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]);
            else denied.add(permissions[i]);
        }
    }
}
