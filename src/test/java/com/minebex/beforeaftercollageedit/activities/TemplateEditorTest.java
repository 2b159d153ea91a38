/*
 * Drives the template collage editor as a user would, through taps, dialogs and touch events, on a
 * 360 px wide mdpi screen. open() first unpacks the collages through TestDevice, then starts the
 * editor on one frame of the Weight Loss category. pickFromGallery and shoot answer its gallery
 * and camera requests with one-colour JPEGs; the camera's goes into the temp file named from the
 * editor's tempStamp. The tests check the saved image and preview hand-off, a camera shot across
 * recreation, slot placement, gestures, decode scaling, the empty-slot and leave guards, text and
 * stickers.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.collage.AppUtils;
import textsticker.TextSticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor at 360 px wide, so its 4:5 area (360x450) fits the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TemplateEditorTest {
    /**
     * Category sent as the name extra; saves land in a folder of this name under
     * BA_Main_Display.outputPath.
     */
    private static final String NAME = "Weight Loss Collages";

    /**
     * Kept so a test can recreate the editor in the middle of a flow.
     */
    private ActivityController<BA_Editor_Display> controller;
    private BA_Editor_Display editor;

    @Test
    public void fillsBothSlotsSavesAndOpensThePreview() throws Exception {
        // Frame 1 has two slots: slot 1 gets a red gallery photo and slot 2 a blue camera shot.
        open(1);
        pickFromGallery(R.id.imgThumbSelect1, Color.RED);

        IntentForResult shot = shoot(R.id.imgThumbSelect2, Color.BLUE);
        File temp = cameraFile();
        // The camera answers with null data, so the editor must read the shot from the temp file,
        // which it then deletes.
        shadowOf(editor).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertFalse(temp.exists());

        save();
        // Advances the main looper's clock by one second, so work the save posts with a delay runs
        // before the preview is looked for.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(BA_Preview_Display.class.getName(), preview.getComponent().getClassName());
        File saved = new File(preview.getStringExtra("path"));
        assertEquals(new File(BA_Main_Display.outputPath, NAME), saved.getParentFile());
        assertTrue(saved.getName().matches("Img_\\d{8}_\\d{6}\\.jpg"));
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        // The output has the editor area's size, 360x450, not the 600x800 or 800x600 size of the
        // photos.
        assertEquals(360, image.getWidth());
        assertEquals(450, image.getHeight());
        // Samples each slot's centre, found from its margins, in the saved image; a threshold of
        // 200 leaves room for JPEG loss.
        assertTrue(Color.red(centreColour(image, R.id.flThumb1)) > 200);
        assertTrue(Color.blue(centreColour(image, R.id.flThumb2)) > 200);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void cameraShotFillsItsSlotAfterTheEditorIsRecreated() throws Exception {
        open(0);
        IntentForResult shot = shoot(R.id.imgThumbSelect1, Color.BLUE);
        File temp = cameraFile();
        // The system recreates the editor while the camera app is in front.
        editor = controller.recreate().get();
        // The new instance never started the camera, so the result is delivered by request code
        // rather than matched to a recorded intent.
        shadowOf(editor).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        // temp was named from the old instance's stamp, so the new instance deleting it shows that
        // tempStamp survives recreation.
        assertFalse(temp.exists());
        assertEquals(View.GONE, editor.findViewById(R.id.imgThumbSelect1).getVisibility());
        assertTrue(Color.blue(editor.thumb1Bitmap.getPixel(editor.thumb1Bitmap.getWidth() / 2, editor.thumb1Bitmap.getHeight() / 2)) > 200);
    }

    @Test
    public void slotsSitAtTheTemplatePointsScaledToTheEditor() throws Exception {
        open(1);
        // WeightLossCollages frame 1 puts the slots at (91, 61) and (201, 503) of 720x900.
        assertSlot(R.id.flThumb1, 45, 30, "s1.png");
        // The 360 px editor is half of 720, so each point halves and drops the fraction: 91 to 45,
        // 61 to 30, 201 to 100 and 503 to 251.
        assertSlot(R.id.flThumb2, 100, 251, "s2.png");
        // Glide loads the frame on its own threads.
        ImageView frame = editor.findViewById(R.id.imgBg);
        // Polls for at most 250 rounds of 20 ms, about five real seconds, idling the looper each
        // round so Glide's main-thread delivery can run.
        for (int i = 0; i < 250 && frame.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(frame.getDrawable());
    }

    @Test
    public void photoFollowsDragPinchAndTwist() throws Exception {
        open(0);
        View photo = editor.findViewById(R.id.imgThumb1);
        TestDevice.touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        TestDevice.touch(photo, MotionEvent.ACTION_MOVE, 30, 50);
        TestDevice.touch(photo, MotionEvent.ACTION_UP, 30, 50);
        // Moving from (10,10) to (30,50) is a move of (20,40), applied one for one as translation.
        assertEquals(20, photo.getTranslationX(), 0.01);
        assertEquals(40, photo.getTranslationY(), 0.01);

        TestDevice.touch(photo, MotionEvent.ACTION_DOWN, 20, 50);
        // Pointer index 1 packed into the action marks the second finger's arrival; the two
        // fingers start 60 px apart at the same height.
        TestDevice.touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 50, 80, 50);
        TestDevice.touch(photo, MotionEvent.ACTION_MOVE, 0, 30, 100, 70);
        // The fingers spread from 60 to about 107.7 px and turn by atan(40/100).
        assertEquals(107.7f / 60, photo.getScaleX(), 0.01);
        // atan(0.4) is about 21.8 degrees, measured from a start angle of 0 when both fingers were
        // at y 50.
        assertEquals(21.8, photo.getRotation(), 0.1);
    }

    @Test
    public void largePhotoIsDecodedWithinTheSaveSize() throws Exception {
        open(0);
        File big = TestDevice.writeJpeg(new File(editor.getCacheDir(), "big.jpg"), 2400, 1800, Color.GREEN);
        Bitmap decoded = editor.decodeScaledBitmap(big.getPath());
        // 2400x1800 comes back scaled by 0.45 to 1080x810, so the long side is 1080 and the 4:3
        // shape is kept.
        assertEquals(1080, decoded.getWidth());
        assertEquals(810, decoded.getHeight());

        ExifInterface exif = new ExifInterface(big.getPath());
        // EXIF orientation 6 means the picture must turn 90 degrees clockwise, so the decode swaps
        // width and height.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        decoded = editor.decodeScaledBitmap(big.getPath());
        assertEquals(810, decoded.getWidth());
        assertEquals(1080, decoded.getHeight());
    }

    @Test
    public void emptySlotIsNotSavedAndBackAsksFirst() throws Exception {
        open(0);
        pickFromGallery(R.id.imgThumbSelect1, Color.RED);
        save();
        // Frame 0's other slot is still empty, so the save is refused with a toast.
        assertEquals("Please add photo to save", ShadowToast.getTextOfLatestToast());
        // The refusal comes before the category folder is even made.
        assertFalse(new File(BA_Main_Display.outputPath, NAME).exists());

        editor.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave without saving?", shadowOf(dialog).getMessage().toString());
        // Back only asks the question; the editor finishes only after the positive button.
        assertFalse(editor.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void textNeedsWordsThenTakesFontAndColour() throws Exception {
        open(0);
        editor.findViewById(R.id.imgAddText).performClick();
        View entry = editor.findViewById(R.id.rlTextSticker);
        EditText field = editor.findViewById(R.id.edtSticker);
        editor.findViewById(R.id.btnAdd).performClick();
        // An empty field is flagged on the EditText, and the entry panel stays open.
        assertEquals("Please enter text", field.getError().toString());
        assertEquals(View.VISIBLE, entry.getVisibility());
        // textStates holds one map per added text, so 0 means the refused add stored nothing.
        assertEquals(0, editor.textStates.size());

        field.setText("Before");
        editor.findViewById(R.id.btnAdd).performClick();
        TestDevice.finishBackgroundWork();
        assertEquals(View.GONE, entry.getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llAddText).getVisibility());
        // The new text is the editor frame's last child.
        TextSticker text = (TextSticker) editor.editorFrame.getChildAt(editor.editorFrame.getChildCount() - 1);
        assertEquals("Before", text.label.getText().toString());

        RecyclerView fonts = editor.findViewById(R.id.rvTextFont);
        // There is one font entry per file in the unpacked font folder.
        assertEquals(new File(AppUtils.collagesDir, "font").list().length, fonts.getAdapter().getItemCount());
        Typeface first = text.label.getTypeface();
        fonts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.llSelect).performClick();
        assertNotSame(first, text.label.getTypeface());
        // The text's state records the font by its adapter position.
        assertEquals(1, (int) editor.textStates.get(0).get("font"));

        // The middle of the colour bar is yellow.
        View bar = editor.findViewById(R.id.csTxtColor);
        TestDevice.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        assertEquals(Color.YELLOW, text.label.getCurrentTextColor());
        // The stored colour is the bar position, 50 at its middle, not the colour value.
        assertEquals(50, (int) editor.textStates.get(0).get("color"));
    }

    /**
     * At xxhdpi the 360 dp width is 1080 px, three times the size used by the mdpi tests.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void stickerIsAddedAndRemovedWithItsDeleteIcon() throws Exception {
        open(0);
        editor.findViewById(R.id.imgAddSticker).performClick();
        TestDevice.finishBackgroundWork();
        RecyclerView list = editor.findViewById(R.id.rvSticker);
        assertEquals(new File(AppUtils.collagesDir, "sticker").list().length, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlSelect).performClick();

        // At 3x the sticker lands in the middle of the area 43 px wide, smaller than its icons; a
        // touch on its body drags it 200 px right and 100 px down.
        View stickers = editor.findViewById(R.id.stickerViewEditor);
        float x = stickers.getWidth() / 2f;
        float y = stickers.getHeight() / 2f;
        // A down that lands on the sticker is taken, so true here means the sticker body caught
        // it.
        assertTrue(TestDevice.touch(stickers, MotionEvent.ACTION_DOWN, x, y));
        TestDevice.touch(stickers, MotionEvent.ACTION_MOVE, x + 200, y + 100);
        TestDevice.touch(stickers, MotionEvent.ACTION_UP, x + 200, y + 100);
        // Its delete icon is on the top left corner, 21 px up and left of the middle.
        assertTrue(TestDevice.touch(stickers, MotionEvent.ACTION_DOWN, x + 200 - 29, y + 100 - 29));
        TestDevice.touch(stickers, MotionEvent.ACTION_UP, x + 200 - 29, y + 100 - 29);
        // With the sticker gone, a down at its last spot is no longer taken.
        assertFalse(TestDevice.touch(stickers, MotionEvent.ACTION_DOWN, x + 200, y + 100));
    }

    /** Opens the editor as the category screen does once a collage is chosen. */
    /** Taps the slot's select button and Camera; the camera app writes its photo to the temp file. */
    private IntentForResult shoot(int selectButton, int colour) throws Exception {
        editor.findViewById(selectButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
        IntentForResult shot = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // Writes the shot to the file the editor expects the camera to fill; the callers then
        // deliver the result themselves.
        TestDevice.writeJpeg(cameraFile(), 800, 600, colour);
        return shot;
    }

    /**
     * Rebuilds the path the editor gives the camera: temp, its tempStamp and .jpg, in the public
     * Pictures folder, which TestDevice puts on the same storage root.
     */
    private File cameraFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + editor.tempStamp + ".jpg");
    }

    /**
     * Unpacks the collages first, then starts the editor with a fresh intent; pos picks the frame
     * folder, so pos 1 loads frame/1.
     */
    private void open(int pos) throws Exception {
        TestDevice.startAndSelectOption();
        Intent intent = new Intent(TestDevice.context(), BA_Editor_Display.class).putExtra("pos", pos).putExtra("name", NAME);
        controller = Robolectric.buildActivity(BA_Editor_Display.class, intent).setup();
        editor = controller.get();
        TestDevice.finishBackgroundWork();
    }

    /** Taps a slot's add button, chooses the gallery and returns a photo as a gallery app would. */
    private void pickFromGallery(int selectButton, int colour) throws Exception {
        editor.findViewById(selectButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery).performClick();
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returned as a file: URI in the pick's data, the way a gallery app's reply carries it.
        File photo = TestDevice.writeJpeg(new File(editor.getCacheDir(), "photo.jpg"), 600, 800, colour);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestDevice.finishBackgroundWork();
    }

    private void save() {
        // A user takes more than the save button's one-second debounce to get here.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        editor.findViewById(R.id.imgD).performClick();
        // Runs the save's main-thread work before the caller checks its toast or its output.
        TestDevice.finishBackgroundWork();
    }

    /**
     * Margins must equal the scaled template point, and the size must be half the shape PNG's
     * pixel size; only bounds are decoded, so no pixels are loaded.
     */
    private void assertSlot(int slot, int left, int top, String shape) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editor.findViewById(slot).getLayoutParams();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(AppUtils.collagesDir + "/WeightLossCollages/frame/1/" + shape, bounds);
        assertEquals(left, params.leftMargin);
        assertEquals(top, params.topMargin);
        assertEquals(bounds.outWidth / 2, params.width);
        assertEquals(bounds.outHeight / 2, params.height);
    }

    /**
     * Uses the slot's margins and size as its place in the saved image, which holds because the
     * save is at the editor's own pixel size.
     */
    private int centreColour(Bitmap image, int slot) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editor.findViewById(slot).getLayoutParams();
        return image.getPixel(params.leftMargin + params.width / 2, params.topMargin + params.height / 2);
    }
}
