/*
 * Drives the side by side and the top and bottom editors from the select screen's tiles. It
 * answers their photo requests as the camera and gallery apps would, then checks the saved
 * collage, the preview it opens, which slot a photo lands in, and the text, sticker and background
 * panels. Before each test, startApp opens the select screen, grants permissions and registers
 * MediaRows under the media store authority, so gallery Uris resolve to files the test wrote. open
 * and openController reuse that one select screen, and camera and gallery both go through pick,
 * which answers the latest popup.
 */
package com.minebex.beforeaftercollageedit.editors;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.TestDevice;
import com.minebex.beforeaftercollageedit.activities.BA_Main_Display;
import com.minebex.beforeaftercollageedit.activities.BA_Preview_Display;
import com.minebex.beforeaftercollageedit.activities.BA_SelectOption_Display;
import com.minebex.beforeaftercollageedit.activities.BA_SideBySide_Display;
import com.minebex.beforeaftercollageedit.activities.BA_TopAndBottom_Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import textsticker.TextSticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side by side and the top and bottom editors, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoPhotoEditorsTest {
    /**
     * Solid colours for the two photos; assertSlots tells the slots apart by them.
     */
    private static final int BEFORE = Color.RED;
    private static final int AFTER = Color.BLUE;

    private BA_SelectOption_Display selectOption;
    /**
     * Registered fresh in startApp for each test, and pick adds each gallery photo to it.
     */
    private MediaRows media;

    /** The media store's rows, as the gallery app's pick returns them. */
    public static class MediaRows extends ContentProvider {
        /**
         * Row ids are 1-based positions in this list. add returns id files.size() after adding,
         * and file subtracts one, so the first photo is id 1 at index 0.
         */
        final List<File> files = new ArrayList<>();

        Uri add(File file) {
            files.add(file);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
        }

        /**
         * An id that add never returned, such as 0 or one past the end, makes get throw
         * IndexOutOfBoundsException.
         */
        private File file(Uri uri) {
            return files.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and order, and always answers one row with the DATA
         * column set to the file's path.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }
        /**
         * Opens the stored file read only, whatever mode is asked for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Every row is reported as a JPEG, matching what pick writes.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are refused: insert gives null, and delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void startApp() throws Exception {
        selectOption = TestDevice.startAndSelectOption();
        // The test grants both permissions itself, so every step below runs with them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        // The authority "media" is the one MediaStore Uris use, so EXTERNAL_CONTENT_URI with an
        // appended id is served by this MediaRows.
        media = Robolectric.buildContentProvider(MediaRows.class).create("media").get();
    }

    @Test
    public void sideBySideSavesBeforeLeftAndAfterRight() throws Exception {
        // Before comes from the camera and after from the gallery. The top and bottom test swaps
        // the sources, so both sources are tried in both slots.
        Activity editor = open(BA_SideBySide_Display.class);
        camera(editor, R.id.imgAddImg1, BEFORE);
        gallery(editor, R.id.imgAddImg2, AFTER);
        // true selects the left and right probe points.
        assertSlots(saveAndPreview(editor, "Side By Side Collages"), BEFORE, AFTER, true);
    }

    @Test
    public void topAndBottomSavesBeforeTopAndAfterBottom() throws Exception {
        Activity editor = open(BA_TopAndBottom_Display.class);
        gallery(editor, R.id.imgAddImg1, BEFORE);
        camera(editor, R.id.imgAddImg2, AFTER);
        // false selects the top and bottom probe points.
        assertSlots(saveAndPreview(editor, "Top And Bottom Collages"), BEFORE, AFTER, false);
    }

    @Test
    public void cameraPhotoFillsItsSlotAfterTheEditorIsRecreated() throws Exception {
        for (Class<? extends Activity> type : editors()) {
            ActivityController<? extends Activity> controller = openController(type);
            // The add button shows the popup_select_image dialog, whose camera button starts the
            // capture request.
            controller.get().findViewById(R.id.imgAddImg1).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
            // Kept so the request code and intent are still at hand after the editor is replaced.
            ShadowActivity.IntentForResult shot = shadowOf(controller.get()).getNextStartedActivityForResult();
            // The photo is written before recreation, as the camera app does while the editor is
            // in the background.
            shoot(controller.get(), shot.intent, BEFORE);
            // The system recreates the editor while the camera app is in front.
            Activity editor = controller.recreate().get();
            // The result reaches only the recreated instance and carries no data intent, as a
            // capture with EXTRA_OUTPUT returns. The editor can therefore find the photo only from
            // what survived recreation.
            shadowOf(editor).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
            // A hidden add button and a red bitmap in the before view show the photo went into
            // slot one. Requiring a red channel above 200 leaves room for JPEG loss.
            assertEquals(View.GONE, editor.findViewById(R.id.imgAddImg1).getVisibility());
            Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.cstImgBefore)).getDrawable()).getBitmap();
            assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200);
        }
    }

    @Test
    public void savingWithAnEmptySlotOnlyAsksForThePhoto() throws Exception {
        for (Class<? extends Activity> type : editors()) {
            Activity editor = open(type);
            // Only the first slot is filled, so the save is refused.
            gallery(editor, R.id.imgAddImg1, BEFORE);
            tapSave(editor);
            assertEquals("Please add photo and create collage", ShadowToast.getTextOfLatestToast());
            // Nothing is started, so no preview opens.
            assertNull(shadowOf(editor).getNextStartedActivity());
        }
        // Both output folders are still absent, so no file was written by either editor.
        assertFalse(new File(BA_Main_Display.outputPath, "Side By Side Collages").exists());
        assertFalse(new File(BA_Main_Display.outputPath, "Top And Bottom Collages").exists());
    }

    @Test
    public void doubleTapOnAPhotoReplacesItInItsOwnSlot() throws Exception {
        for (Class<? extends Activity> type : editors()) {
            Activity editor = open(type);
            gallery(editor, R.id.imgAddImg1, BEFORE);
            gallery(editor, R.id.imgAddImg2, AFTER);
            View editorLayout = editor.findViewById(R.id.rlEditor);
            boolean sideBySide = type == BA_SideBySide_Display.class;
            // x and y are the centre of the before slot. Side by side that is a quarter across and
            // half down; top and bottom it is half across and a quarter down. On a 320 by 400
            // layout that gives 80,200 or 160,100.
            int x = editorLayout.getWidth() / (sideBySide ? 4 : 2);
            int y = editorLayout.getHeight() / (sideBySide ? 2 : 4);
            // Two taps in a row at the same point make the double tap that opens the photo popup
            // again.
            tap(editorLayout, x, y);
            tap(editorLayout, x, y);
            // The popup is answered from the gallery with green. Only the before slot may change,
            // so after stays blue.
            pick(editor, R.id.btnGallery, Color.GREEN);
            // Drawn straight from the live layout, with no save.
            assertSlots(draw(editorLayout), Color.GREEN, AFTER, sideBySide);
        }
    }

    @Test
    public void textPanelRefusesEmptyTextAndAddsTheTyped() throws Exception {
        for (Class<? extends Activity> type : editors()) {
            Activity editor = open(type);
            editor.findViewById(R.id.imgAddText).performClick();
            EditText input = editor.findViewById(R.id.edtSticker);
            // Pressed with the entry still empty.
            editor.findViewById(R.id.btnAdd).performClick();
            assertEquals("Please enter text", input.getError());
            assertEquals(View.VISIBLE, editor.findViewById(R.id.rlTextSticker).getVisibility());
            ViewGroup textLayer = editor.findViewById(R.id.flEditorText);
            // No sticker was added while the text was empty.
            assertEquals(0, textLayer.getChildCount());

            input.setText("Before");
            editor.findViewById(R.id.btnAdd).performClick();
            // Runs the posted work, so the panel's hiding and the new sticker are in place before
            // the checks.
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, editor.findViewById(R.id.rlTextSticker).getVisibility());
            assertEquals("Before", ((TextSticker) textLayer.getChildAt(0)).label.getText().toString());
            RecyclerView fonts = editor.findViewById(R.id.rvTextFont);
            // One font entry for each file unpacked under files/collages/font.
            assertEquals(new File(TestDevice.context().getFilesDir(), "collages/font").list().length,
                    fonts.getAdapter().getItemCount());
        }
    }

    @Test
    public void stickerIsAddedAndRemovedByItsDeleteIcon() throws Exception {
        for (Class<? extends Activity> type : editors()) {
            Activity editor = open(type);
            View stickers = editor.findViewById(R.id.stickerViewEditor);
            editor.findViewById(R.id.imgAddSticker).performClick();
            // Lets the sticker list bind its rows, so getChildAt(0) is a row.
            ShadowLooper.idleMainLooper();
            RecyclerView list = editor.findViewById(R.id.rvSticker);
            list.getChildAt(0).findViewById(R.id.rlSelect).performClick();
            // Closing the panel clears the selection, so only the sticker itself is drawn.
            editor.findViewById(R.id.imgAddSticker).performClick();
            int cx = stickers.getWidth() / 2;
            int cy = stickers.getHeight() / 2;
            Bitmap drawn = draw(stickers);
            // The layer is see-through where there is no sticker, so a non-zero alpha at its
            // centre shows the new sticker sits there.
            assertNotEquals(0, Color.alpha(drawn.getPixel(cx, cy)));

            // The first tap selects the sticker, which brings up its corner icons.
            tap(editor.findViewById(R.id.rlEditor), cx, cy);
            // The delete icon sits on the top left corner of the sticker's 128 px box; a touch
            // just outside the box reaches it (one inside would drag the sticker).
            tap(editor.findViewById(R.id.rlEditor), cx - 64 - 4, cy - 64 - 4);
            // A transparent centre again means the sticker is gone, not merely deselected.
            assertEquals(0, Color.alpha(draw(stickers).getPixel(cx, cy)));
        }
    }

    @Test
    public void backgroundListAndColourBar() throws Exception {
        for (Class<? extends Activity> type : editors()) {
            Activity editor = open(type);
            editor.findViewById(R.id.imgChangeBg).performClick();
            ShadowLooper.idleMainLooper();
            RecyclerView list = editor.findViewById(R.id.rvBg);
            // One entry for each file under files/collages/bg.
            assertEquals(new File(TestDevice.context().getFilesDir(), "collages/bg").list().length,
                    list.getAdapter().getItemCount());
            ImageView background = editor.findViewById(R.id.imgBg);
            // Glide decodes the first background on its own threads.
            for (int i = 0; i < 200 && background.getDrawable() == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertNotNull(background.getDrawable());
            // Item 0 clears the background image.
            list.getChildAt(0).findViewById(R.id.rlSelect).performClick();
            assertNull(background.getDrawable());

            // The bar reports its colour once when it first comes up; that only marks it.
            editor.findViewById(R.id.imgBgColor).performClick();
            ShadowLooper.idleMainLooper();
            View bar = editor.findViewById(R.id.csBgColor);
            // The tag "1" is the mark left by the bar's first report, and the background stays
            // empty.
            assertEquals("1", bar.getTag().toString());
            assertNull(background.getDrawable());

            long now = SystemClock.uptimeMillis();
            // A press at the bar's last pixel, halfway down, picks the colour at its right end.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
            Bitmap drawn = draw(background);
            assertEquals(Color.MAGENTA, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
            // The background keeps the 720 by 900 shape: a 320 wide editor gives 400.
            assertEquals(editor.findViewById(R.id.rlEditor).getWidth() * 900 / 720, drawn.getHeight());
        }
    }

    /**
     * Side by side comes first, so each loop runs it before top and bottom.
     */
    private static List<Class<? extends Activity>> editors() {
        List<Class<? extends Activity>> list = new ArrayList<>();
        list.add(BA_SideBySide_Display.class);
        list.add(BA_TopAndBottom_Display.class);
        return list;
    }

    private Activity open(Class<? extends Activity> type) {
        // Drops the controller; only the recreation test needs it.
        return openController(type).get();
    }

    /** Taps the editor's tile on the option screen and opens the screen it starts. */
    private ActivityController<? extends Activity> openController(Class<? extends Activity> type) {
        // The tile for the wanted editor; any class other than side by side gets the top and
        // bottom tile.
        int tile = type == BA_SideBySide_Display.class ? R.id.imgSideBySide_IV : R.id.imgTopBottom_IV;
        selectOption.findViewById(tile).performClick();
        // Consumes the intent the tile started, so each call reads its own.
        Intent started = shadowOf(selectOption).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Built from the started intent, so the editor gets the same extras the app sends. setup
        // takes it through create, start and resume until it is visible.
        ActivityController<? extends Activity> editor = Robolectric.buildActivity(type, started).setup();
        // Work started while opening is finished before the caller touches the editor.
        TestDevice.finishBackgroundWork();
        return editor;
    }

    /** The camera app writes its photo to the editor's EXTRA_OUTPUT and returns RESULT_OK. */
    private void camera(Activity editor, int addButton, int colour) throws Exception {
        editor.findViewById(addButton).performClick();
        // pick returns the started intent, so the source can be checked after the result is in.
        Intent capture = pick(editor, R.id.btnCamera, colour);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    }

    /** The gallery app returns the media store Uri of an image. */
    private void gallery(Activity editor, int addButton, int colour) throws Exception {
        editor.findViewById(addButton).performClick();
        Intent pick = pick(editor, R.id.btnGallery, colour);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
    }

    /** Chooses camera or gallery in the open popup_select_image and returns a photo of one colour. */
    private Intent pick(Activity editor, int source, int colour) throws Exception {
        Dialog popup = ShadowDialog.getLatestDialog();
        // Fails at once if the add button or double tap opened no popup.
        assertTrue("popup_select_image is open", popup.isShowing());
        popup.findViewById(source).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        Intent result = null;
        // The camera answer carries no data; the photo is in the EXTRA_OUTPUT file.
        if (source == R.id.btnCamera) {
            shoot(editor, started, colour);
        } else {
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // A 200 by 300 JPEG under Pictures. The name uses the current row count, giving
            // photo0.jpg, photo1.jpg and so on, so names don't clash within a test.
            File file = TestDevice.writeJpeg(new File(pictures, "photo" + media.files.size() + ".jpg"), 200, 300, colour);
            // The data Uri is the media store row for the file, as a gallery pick returns.
            result = new Intent().setData(media.add(file));
        }
        // Delivered to the editor as the result for the intent it started.
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, result);
        TestDevice.finishBackgroundWork();
        return started;
    }

    /** The camera app writes a photo of one colour to the capture request's EXTRA_OUTPUT. */
    private static void shoot(Activity editor, Intent capture, int colour) throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        // The EXTRA_OUTPUT Uri is opened through the editor's content resolver, so whichever
        // provider owns that Uri receives the bytes.
        try (OutputStream out = editor.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** Saves, checks the file and the preview it opens, and returns the saved image. */
    private Bitmap saveAndPreview(Activity editor, String folder) {
        View editorLayout = editor.findViewById(R.id.rlEditor);
        tapSave(editor);
        // Gives the preview time to be started after the save.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertNotNull("the preview opens", preview);
        assertEquals(BA_Preview_Display.class.getName(), preview.getComponent().getClassName());
        File file = new File(preview.getStringExtra("path"));
        // The file sits in the editor's folder under outputPath, with an Img_ name of eight
        // digits, an underscore, six digits and .jpg.
        assertEquals(new File(BA_Main_Display.outputPath, folder), file.getParentFile());
        assertTrue(file.getName().matches("Img_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(folder, preview.getStringExtra("name"));
        assertTrue(preview.getBooleanExtra("isFromEditor", false));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // Same width as the editor area, and height equal to width times 900 / 720; for example,
        // 320 wide gives 400 high.
        assertEquals(editorLayout.getWidth(), saved.getWidth());
        assertEquals(editorLayout.getWidth() * 900 / 720, saved.getHeight());
        return saved;
    }

    private static void tapSave(Activity editor) {
        // The save button ignores taps within a second of the last, counted from uptime 0.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // imgD is the save button.
        editor.findViewById(R.id.imgD).performClick();
        // Save work runs to its end before the caller looks for the preview or a toast.
        TestDevice.finishBackgroundWork();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and point; idling afterwards runs what the tap posts.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Bitmap draw(View view) {
        // createBitmap needs a laid out view, since a zero width or height throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The before photo fills the left (or top) half, the after photo the other. */
    private static void assertSlots(Bitmap image, int before, int after, boolean sideBySide) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Probes the centre of each half. On a 320 by 400 image, side by side reads 80,200 and
        // 240,200, and top and bottom reads 160,100 and 160,300.
        assertColour(before, image.getPixel(sideBySide ? w / 4 : w / 2, sideBySide ? h / 2 : h / 4));
        assertColour(after, image.getPixel(sideBySide ? w * 3 / 4 : w / 2, sideBySide ? h / 2 : h * 3 / 4));
    }

    /** JPEG keeps a solid colour within a few steps. */
    private static void assertColour(int expected, int actual) {
        // Red, green and blue must each be within 23 steps, and alpha is not compared. For
        // example, expected ff0000 passes with f50a03.
        assertTrue(String.format("expected %08x, was %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 24
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }
}
