/*
 * Tests the two saved-creations screens: the list of output folders and a single folder's images.
 * setUp adds external storage and starts the main screen before any path is built from
 * BA_Main_Display.outputPath. save writes solid-green JPEGs there. start builds a screen and
 * drains its loading. row, rowCount, text and checked read the RecyclerViews, while tapRow,
 * tapAndWait and deleteConfirmed drive taps and the delete dialog. The tests cover listing and
 * thumbnails, opening an item, deleting selected items or nothing, selection after leaving and
 * returning, and the adapter keeping its old list until the background reload posts.
 */
package com.minebex.beforeaftercollageedit.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.TestDevice;
import com.minebex.beforeaftercollageedit.activities.BA_Main_Display;
import com.minebex.beforeaftercollageedit.activities.BA_MyCreationList_Display;
import com.minebex.beforeaftercollageedit.activities.BA_MyCreation_Display;
import com.minebex.beforeaftercollageedit.activities.BA_Preview_Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCreationsTest {
    private static final String FREE_FORM = "Free Form Collages";
    private static final String SIDE_BY_SIDE = "Side By Side Collages";

    @Before
    public void setUp() throws Exception {
        TestDevice.addExternalStorage();
        // Only setup runs here. The controller is dropped, since later code needs only the storage
        // and output path in place.
        Robolectric.buildActivity(BA_Main_Display.class).setup();
    }

    /** Saves images into <outputPath>/<folder>/ as the editors do. */
    private static File save(String folder, String... names) throws Exception {
        for (String name : names) {
            TestDevice.writeJpeg(new File(BA_Main_Display.outputPath, folder + "/" + name), 8, 8, Color.GREEN);
        }
        // The folder itself is returned so tests can check that it is gone after a delete.
        return new File(BA_Main_Display.outputPath, folder);
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        TestDevice.finishBackgroundWork();
        return controller;
    }

    private static ActivityController<BA_MyCreation_Display> startFolder(String name) {
        return start(BA_MyCreation_Display.class,
                new Intent(TestDevice.context(), BA_MyCreation_Display.class).putExtra("name", name));
    }

    private static View row(Activity screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        // findViewHolderForAdapterPosition returns null for rows not laid out. Every list here has
        // at most two rows, so each requested row is bound.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rowCount(Activity screen, int listId) {
        return ((RecyclerView) screen.findViewById(listId)).getAdapter().getItemCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tapRow(Activity screen, int listId, int position) {
        row(screen, listId, position).findViewById(R.id.llSelect).performClick();
        TestDevice.finishBackgroundWork();
    }

    private static boolean checked(Activity screen, int listId, int position) {
        // The box is the first child of lincheckbox. It counts as checked only when visible too,
        // so a hidden box left checked reads false.
        CheckBox box = (CheckBox) ((ViewGroup) row(screen, listId, position).findViewById(R.id.lincheckbox)).getChildAt(0);
        return box.getVisibility() == View.VISIBLE && box.isChecked();
    }

    private static void tapAndWait(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Advancing the main looper 100 ms runs tasks posted with up to that delay before the next
        // check.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Taps delete, checks the question, and answers Yes. */
    private static void deleteConfirmed(Activity screen, String question) {
        screen.findViewById(R.id.deleteall).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.finishBackgroundWork();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The preview that tapping an image opens; its path names the image at that row. Taps come a
     * second apart, as a repeat within one second opens nothing.
     */
    private static Intent opened(Activity folder, int position) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tapRow(folder, R.id.rcMyCollection, position);
        Intent preview = shadowOf(folder).getNextStartedActivity();
        assertEquals(BA_Preview_Display.class.getName(), preview.getComponent().getClassName());
        // The default is true, so a missing extra also fails this check.
        assertFalse(preview.getBooleanExtra("isFromEditor", true));
        return preview;
    }

    @Test
    public void listShowsSavedFoldersOpensOneAndDeletesTheSelected() throws Exception {
        File freeForm = save(FREE_FORM, "Img_1.jpg", "Img_2.jpg");
        File sideBySide = save(SIDE_BY_SIDE, "Img_3.jpg");
        // An empty folder exists on disk, yet the expected list has only the two folders holding
        // images.
        new File(BA_Main_Display.outputPath, "Empty").mkdirs();
        BA_MyCreationList_Display list = start(BA_MyCreationList_Display.class, null).get();

        int id = R.id.rcMyCollectionList;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rowCount(list, id); i++) {
            shown.add(text(row(list, id, i), R.id.txtName) + " " + text(row(list, id, i), R.id.txtTotal));
        }
        // Sorting the "name (count)" strings makes the check independent of the order rows appear
        // in.
        shown.sort(null);
        assertEquals(Arrays.asList(FREE_FORM + " (2)", SIDE_BY_SIDE + " (1)"), shown);
        // The thumbnail is the first child of the row view that holds lincheckbox.
        ImageView thumbnail = (ImageView) ((ViewGroup) row(list, id, 0).findViewById(R.id.lincheckbox).getParent()).getChildAt(0);
        // Glide decodes on its own threads and posts the result to the main thread.
        for (int wait = 0; wait < 100 && thumbnail.getDrawable() == null; wait++) {
            Thread.sleep(50);
            TestDevice.finishBackgroundWork();
        }
        Bitmap thumb = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        int pixel = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
        // The saved images are solid green. These loose bounds on the centre pixel allow for JPEG
        // and scaling colour shift.
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);

        tapRow(list, id, 0);
        Intent folder = shadowOf(list).getNextStartedActivity();
        assertEquals(BA_MyCreation_Display.class.getName(), folder.getComponent().getClassName());
        // The folder screen gets the tapped row's shown name as "name".
        assertEquals(text(row(list, id, 0), R.id.txtName), folder.getStringExtra("name"));

        tapAndWait(list, R.id.select_img);
        assertEquals(View.VISIBLE, list.findViewById(R.id.deleteall).getVisibility());
        tapAndWait(list, R.id.selectall);
        assertTrue(checked(list, id, 0) && checked(list, id, 1));
        // The question is plural because both folders are selected.
        deleteConfirmed(list, "Do you want to delete selected folders?");
        assertFalse(freeForm.exists() || sideBySide.exists());
        // After deleting, the list screen starts itself again.
        assertEquals(BA_MyCreationList_Display.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void folderShowsItsImagesOpensOneAndDeletesTheSelected() throws Exception {
        File folder = save(FREE_FORM, "Img_1.jpg", "Img_2.jpg");
        // A non-image file in the folder: the screen still shows two rows, and the file survives
        // the delete of all selected images.
        new File(folder, "notes.txt").createNewFile();
        BA_MyCreation_Display screen = startFolder(FREE_FORM).get();
        int id = R.id.rcMyCollection;
        assertEquals(FREE_FORM, ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(2, rowCount(screen, id));

        Intent opened = opened(screen, 0);
        // Only the folder and the Img_ prefix are checked, since which image sits at row 0 is not
        // fixed.
        assertTrue(opened.getStringExtra("path").startsWith(folder.getPath() + "/Img_"));
        BA_Preview_Display preview = Robolectric.buildActivity(BA_Preview_Display.class, opened).setup().get();
        preview.findViewById(R.id.imgP).performClick();
        assertTrue(preview.isFinishing());
        // A preview opened with "isFromEditor" false closes on back without starting another
        // screen.
        assertNull(shadowOf(preview).getNextStartedActivity());

        tapAndWait(screen, R.id.select_img);
        tapAndWait(screen, R.id.selectall);
        assertTrue(checked(screen, id, 0) && checked(screen, id, 1));
        deleteConfirmed(screen, "Do you want to delete selected images?");
        assertEquals(Arrays.asList("notes.txt"), Arrays.asList(folder.list()));
    }

    @Test
    public void deleteWithNothingSelectedOnlyTells() throws Exception {
        save(FREE_FORM, "Img_1.jpg");
        Activity list = start(BA_MyCreationList_Display.class, null).get();
        tapAndWait(list, R.id.select_img);
        list.findViewById(R.id.deleteall).performClick();
        assertEquals("Folder not selected", ShadowToast.getTextOfLatestToast());

        Activity folder = startFolder(FREE_FORM).get();
        tapAndWait(folder, R.id.select_img);
        folder.findViewById(R.id.deleteall).performClick();
        assertEquals("Image not selected", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(BA_Main_Display.outputPath, FREE_FORM + "/Img_1.jpg").exists());
    }

    /**
     * Leaves the screen and comes back (the reload in onStart), selects both items by hand, which
     * must read as all selected, then unselects the first and deletes: only the second goes.
     */
    private static void selectAndDeleteAfterReturn(ActivityController<?> controller, int listId,
                                                   IntFunction<File> itemAt, String question) {
        // The full lifecycle round trip runs onStart again, which reloads the list before
        // selection starts.
        controller.pause().stop().restart().start().resume();
        TestDevice.finishBackgroundWork();
        Activity screen = controller.get();
        File keep = itemAt.apply(0);
        File gone = itemAt.apply(1);
        tapAndWait(screen, R.id.select_img);
        tapRow(screen, listId, 0);
        tapRow(screen, listId, 1);
        ImageView selectAll = screen.findViewById(R.id.selectall);
        // After both rows are tapped by hand, the select-all button shows ic_creation_select, the
        // state that reads as all selected.
        assertEquals(R.drawable.ic_creation_select, shadowOf(selectAll.getDrawable()).getCreatedFromResId());
        tapRow(screen, listId, 0);
        deleteConfirmed(screen, question);
        assertTrue(keep.exists());
        assertFalse(gone.exists());
    }

    @Test
    public void selectionLinesUpWithTheFoldersAfterComingBack() throws Exception {
        save(FREE_FORM, "Img_1.jpg");
        save(SIDE_BY_SIDE, "Img_2.jpg");
        ActivityController<BA_MyCreationList_Display> list = start(BA_MyCreationList_Display.class, null);
        selectAndDeleteAfterReturn(list, R.id.rcMyCollectionList, i -> new File(BA_Main_Display.outputPath,
                text(row(list.get(), R.id.rcMyCollectionList, i), R.id.txtName)), "Do you want to delete selected folder?");
    }

    @Test
    public void selectionLinesUpWithTheImagesAfterComingBack() throws Exception {
        save(FREE_FORM, "Img_1.jpg", "Img_2.jpg");
        ActivityController<BA_MyCreation_Display> folder = startFolder(FREE_FORM);
        // itemAt learns each path through opened(), which taps the row before selection mode is on
        // and waits a second between taps.
        selectAndDeleteAfterReturn(folder, R.id.rcMyCollection, i -> new File(opened(folder.get(), i).getStringExtra("path")),
                "Do you want to delete selected image?");
    }

    /**
     * Coming back reloads the screen in the background: until that scan reaches the main thread,
     * the shown list stays the one its adapter was told of.
     */
    @Test
    public void shownListsStayWholeUntilTheReloadArrives() throws Exception {
        save(FREE_FORM, "Img_1.jpg");
        // Both screens start before the new files are written, so each begins with one row.
        List<ActivityController<?>> screens = Arrays.asList(start(BA_MyCreationList_Display.class, null), startFolder(FREE_FORM));
        int[] lists = {R.id.rcMyCollectionList, R.id.rcMyCollection};
        save(FREE_FORM, "Img_2.jpg");
        save(SIDE_BY_SIDE, "Img_3.jpg");
        List<Runnable> scans = new ArrayList<>();
        // AsyncTask runnables are captured into scans instead of run, so each reload's background
        // part runs only when the loop calls it.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        for (int i = 0; i < screens.size(); i++) {
            screens.get(i).pause().stop().restart().start().resume();
            // Running the scan does the background work, but its result is posted to the main
            // looper. Until that is drained, the count stays 1; afterwards it is 2 (two folders or
            // two images).
            scans.forEach(Runnable::run);
            scans.clear();
            assertEquals(1, rowCount(screens.get(i).get(), lists[i]));
            TestDevice.finishBackgroundWork();
            assertEquals(2, rowCount(screens.get(i).get(), lists[i]));
        }
    }
}
