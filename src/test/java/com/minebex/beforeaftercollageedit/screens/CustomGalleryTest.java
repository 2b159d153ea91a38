/*
 * Tests the custom image picker against a fake MediaStore: a content provider answers the images
 * table from a MatrixCursor that the test fills. image() writes a JPEG on added external storage
 * and appends its row, and open() launches the gallery with the "max_selimg" and "min_selimg"
 * extras, then drains the folder scan. cell, shownNames, tap and tray read and drive the folder
 * grid, the image grid and the selected-items strip. setUp must run before image(), since image()
 * needs both storage and media. The tests cover folder listing and picking, the four sort orders,
 * the selection limits, and loading after the image permission is granted in the prompt or in
 * Settings.
 */
package com.minebex.beforeaftercollageedit.screens;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.TestDevice;
import com.minebex.beforeaftercollageedit.activities.BA_CustomGallery_Display;
import com.minebex.beforeaftercollageedit.activities.GalleryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomGalleryTest {

    /** The device's MediaStore: answers the images table with the rows the test adds. */
    public static class MediaRows extends ContentProvider {
        /**
         * Columns the gallery reads. image() appends one row per file, and query hands back this
         * same cursor instance on each match.
         */
        final MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data",
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "datetaken"});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the external images URI gets rows. Any other URI yields null.
            return uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? rows : null;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations are no-ops returning null or 0, since the tests only read
            // through this provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File storage;
    private MediaRows media;

    @Before
    public void setUp() throws Exception {
        storage = TestDevice.addExternalStorage();
        // Registering under MediaStore.AUTHORITY routes the app's content resolver queries for
        // media images to MediaRows.
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // Both permissions are granted up front so open() loads folders without a prompt. The
        // permission test denies them again itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Writes the image file and its MediaStore row; the folder takes the newest time given. */
    private String image(String folder, String name, long modifiedSeconds) throws Exception {
        File file = TestDevice.writeJpeg(new File(storage, "DCIM/" + folder + "/" + name), 8, 8, Color.RED);
        // setLastModified takes milliseconds, so 2000 s becomes 2,000,000 ms. The parent directory
        // gets the same time, so a later call for the same folder overwrites it.
        file.setLastModified(modifiedSeconds * 1000);
        file.getParentFile().setLastModified(modifiedSeconds * 1000);
        // Ids run 1, 2, 3 … because each is the current row count plus one. Every image in a
        // folder shares the bucket id folder.hashCode(). datetaken is 0 for all rows, so the date
        // orders in the sort test rest on the file times, not on this column.
        media.rows.addRow(new Object[]{media.rows.getCount() + 1, file.getPath(), folder.hashCode(), folder, 0});
        return file.getPath();
    }

    /** Opens the gallery as the select-option screen does, and waits for the folder scan. */
    private BA_CustomGallery_Display open(int max, int min) {
        Intent intent = new Intent(TestDevice.context(), BA_CustomGallery_Display.class)
                .putExtra("max_selimg", max).putExtra("min_selimg", min);
        BA_CustomGallery_Display gallery = Robolectric.buildActivity(BA_CustomGallery_Display.class, intent).setup().get();
        TestDevice.finishBackgroundWork();
        return gallery;
    }

    private static View cell(Activity screen, int gridId, int position) {
        ViewGroup grid = screen.findViewById(gridId);
        // Passing a null convertView makes the adapter build and bind a fresh view for that
        // position. Clicks then go to that view, not to a laid-out child.
        return ((ListAdapter) ((AdapterView<?>) grid).getAdapter()).getView(position, null, grid);
    }

    private static List<String> shownNames(Activity screen, int gridId) {
        Adapter adapter = ((AdapterView<?>) screen.findViewById(gridId)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((GalleryItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static void tap(Activity screen, int gridId, int... positions) {
        for (int position : positions) {
            cell(screen, gridId, position).performClick();
        }
        // Background work is drained once, after all the taps, so every click's queued work has
        // run before the caller checks results.
        TestDevice.finishBackgroundWork();
    }

    private static ViewGroup tray(Activity gallery) {
        return gallery.findViewById(R.id.layoutListItemSelect);
    }

    @Test
    public void listsFoldersThenReturnsThePickedImages() throws Exception {
        String a = image("Camera", "a.jpg", 1000);
        image("Camera", "b.jpg", 1000);
        image("Camera", "c.jpg", 1000);
        String s = image("Screenshots", "s.jpg", 2000);
        BA_CustomGallery_Display gallery = open(6, 1);

        // Screenshots (time 2000) comes before Camera (time 1000), so the newer folder is listed
        // first. Each count is shown in parentheses.
        View first = cell(gallery, R.id.fol_list, 0);
        View second = cell(gallery, R.id.fol_list, 1);
        assertEquals("Screenshots", ((TextView) first.findViewById(R.id.tv_album_name_in_simple_list_item_in_custom_gallery)).getText().toString());
        assertEquals("(1)", ((TextView) first.findViewById(R.id.tv_number_of_photos_in_simple_list_item_in_custom_gallery)).getText().toString());
        assertEquals("Camera", ((TextView) second.findViewById(R.id.tv_album_name_in_simple_list_item_in_custom_gallery)).getText().toString());
        assertEquals("(3)", ((TextView) second.findViewById(R.id.tv_number_of_photos_in_simple_list_item_in_custom_gallery)).getText().toString());

        second.performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.fol_itemlist).getVisibility());
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), shownNames(gallery, R.id.fol_itemlist));
        // Tapping positions 0 and 1 picks a.jpg and b.jpg, filling the tray with two entries.
        // Deleting tray entry 1 (b.jpg) leaves one.
        tap(gallery, R.id.fol_itemlist, 0, 1);
        tray(gallery).getChildAt(1).findViewById(R.id.btnDelete).performClick();
        assertEquals(1, tray(gallery).getChildCount());

        // Back from the image grid hides it and returns to the folder list. The earlier pick of
        // a.jpg survives, so picking s.jpg makes two.
        gallery.onBackPressed();
        assertEquals(View.GONE, gallery.findViewById(R.id.fol_itemlist).getVisibility());
        cell(gallery, R.id.fol_list, 0).performClick();
        tap(gallery, R.id.fol_itemlist, 0);
        assertEquals("selected 2 images", ((TextView) gallery.findViewById(R.id.cusgallery_text)).getText().toString());

        gallery.findViewById(R.id.screen_okdone).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The result lists full paths in pick order under "res_key": a.jpg from Camera first, then
        // s.jpg.
        assertEquals(Arrays.asList(a, s), shadowOf(gallery).getResultIntent().getStringArrayListExtra("res_key"));
    }

    @Test
    public void sortPopupOrdersByNameAndDateBothWays() throws Exception {
        image("Camera", "b.jpg", 3000);
        image("Camera", "c.jpg", 1000);
        image("Camera", "a.jpg", 2000);
        BA_CustomGallery_Display gallery = open(6, 1);
        cell(gallery, R.id.fol_list, 0).performClick();

        // Expected order for each sort index: name ascending, name descending, newest first (b
        // 3000, a 2000, c 1000), then oldest first. The loop also checks that each row's label
        // equals array_sort_value at the same index.
        String[][] expected = {{"a.jpg", "b.jpg", "c.jpg"}, {"c.jpg", "b.jpg", "a.jpg"},
                {"b.jpg", "a.jpg", "c.jpg"}, {"c.jpg", "a.jpg", "b.jpg"}};
        for (int mode = 0; mode < expected.length; mode++) {
            gallery.findViewById(R.id.imgSort).performClick();
            // Each tap on imgSort opens a new dialog, so the latest dialog is the one just shown.
            ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listSelect);
            View row = options.getAdapter().getView(mode, null, options);
            assertEquals(gallery.getResources().getStringArray(R.array.array_sort_value)[mode],
                    ((TextView) row.findViewById(R.id.txtSelect)).getText().toString());
            row.findViewById(R.id.llSelect).performClick();
            TestDevice.finishBackgroundWork();
            assertEquals(Arrays.asList(expected[mode]), shownNames(gallery, R.id.fol_itemlist));
        }
    }

    @Test
    public void refusesPastTheMaximumAndDoneWithTooFew() throws Exception {
        // Seven images in one folder, one more than the maximum of 6 passed to open.
        for (int i = 1; i <= 7; i++) {
            image("Burst", "img" + i + ".jpg", 1000);
        }
        BA_CustomGallery_Display gallery = open(6, 2);
        cell(gallery, R.id.fol_list, 0).performClick();

        tap(gallery, R.id.fol_itemlist, 0);
        gallery.findViewById(R.id.screen_okdone).performClick();
        // With a minimum of 2, Done with a single pick shows the range toast and the screen stays
        // open.
        assertEquals("Select more than 1 image and less than 6 images", ShadowToast.getTextOfLatestToast());
        assertFalse(gallery.isFinishing());

        // These taps try to raise the selection from 1 to 7. The last one is refused with a toast,
        // and the tray stays at 6.
        tap(gallery, R.id.fol_itemlist, 1, 2, 3, 4, 5, 6);
        assertEquals("Select less than 6 images", ShadowToast.getTextOfLatestToast());
        assertEquals(6, tray(gallery).getChildCount());
        gallery.findViewById(R.id.screen_okdone).performClick();
        assertEquals(6, shadowOf(gallery).getResultIntent().getStringArrayListExtra("res_key").size());
    }

    /** Answers the system's prompt for images and notifications that the gallery opened with. */
    private static void answerPrompt(BA_CustomGallery_Display gallery, int images, int notifications) {
        // Consuming this intent keeps later getNextStartedActivity checks limited to what the
        // gallery starts after the prompt.
        shadowOf(gallery).getNextStartedActivity(); // the system's prompt
        ShadowActivity.PermissionsRequest asked = shadowOf(gallery).getLastRequestedPermission();
        // Results go back in requested order. The int array assumes the gallery asked for images
        // first and notifications second.
        gallery.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{images, notifications});
        TestDevice.finishBackgroundWork();
    }

    @Test
    public void foldersLoadOnceImagesAreGrantedHereOrInTheSettings() throws Exception {
        image("Camera", "a.jpg", 1000);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        // Images granted, notifications declined.
        BA_CustomGallery_Display gallery = open(6, 1);
        answerPrompt(gallery, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // Declining notifications alone does not stop the folders from loading: the adapter is set
        // and shows Camera.
        assertNotNull(((AdapterView<?>) gallery.findViewById(R.id.fol_list)).getAdapter());
        assertEquals(Arrays.asList("Camera"), shownNames(gallery, R.id.fol_list));

        // Images refused for good: the dialog opens the settings, where they are granted.
        ActivityController<BA_CustomGallery_Display> refused = Robolectric.buildActivity(BA_CustomGallery_Display.class,
                new Intent().putExtra("max_selimg", 6).putExtra("min_selimg", 1)).setup();
        answerPrompt(refused.get(), PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.finishBackgroundWork();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(refused.get()).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // After the grant, the lifecycle round trip stands in for returning from Settings, and the
        // folders load on the way back.
        refused.pause().stop().restart().start().resume();
        TestDevice.finishBackgroundWork();
        assertNotNull(((AdapterView<?>) refused.get().findViewById(R.id.fol_list)).getAdapter());
        assertEquals(Arrays.asList("Camera"), shownNames(refused.get(), R.id.fol_list));
    }
}
