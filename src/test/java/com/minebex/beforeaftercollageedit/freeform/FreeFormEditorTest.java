/*
 * Opens the free form editor the way the select screen does, with the gallery answering a list of
 * photo paths. It checks the saved collage and preview, where photos land for each count, removing
 * or replacing a photo after a double tap, backgrounds and the colour bar, stickers in the saved
 * image, the text panel, gestures and the back button. open keeps one select screen for each test
 * and replaces editor on every call. writePhoto numbers files by photoCount, so each one is new.
 * settle and the timed idles let the editor's background loads finish before checks.
 */
package com.minebex.beforeaftercollageedit.freeform;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.TestDevice;
import com.minebex.beforeaftercollageedit.activities.BA_CustomGallery_Display;
import com.minebex.beforeaftercollageedit.activities.BA_FreeForm_Display;
import com.minebex.beforeaftercollageedit.activities.BA_Main_Display;
import com.minebex.beforeaftercollageedit.activities.BA_Preview_Display;
import com.minebex.beforeaftercollageedit.activities.BA_SelectOption_Display;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.collage.AppUtils;
import app.collage.CheckerboardDrawable;
import textsticker.TextSticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The free form editor, opened as the select screen opens it with the gallery's paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeFormEditorTest {

    /**
     * Created on the first open of a test and reused by later calls.
     */
    private BA_SelectOption_Display option;
    /**
     * The editor from the latest open.
     */
    private BA_FreeForm_Display editor;
    /**
     * Counts photos written, so each writePhoto file name is new.
     */
    private int photoCount;

    @After
    public void resetStatics() {
        // Puts the static flag back to false, so one test's value is not seen by the next.
        AppUtils.initialized = false;
    }

    @Test
    public void savesTheCollageAndOpensThePreview() throws Exception {
        open(Color.RED, Color.BLUE);

        // imgD saves.
        editor.findViewById(R.id.imgD).performClick();
        settle();
        // Save work runs first, then a second passes for the preview to be started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(BA_Preview_Display.class.getName(), preview.getComponent().getClassName());
        assertEquals("Free Form Collages", preview.getStringExtra("name"));
        assertTrue(preview.getBooleanExtra("isFromEditor", false));
        File saved = new File(preview.getStringExtra("path"));
        assertTrue(saved.isFile());
        // Written under outputPath in Free Form Collages, with an Img_ name of eight digits, an
        // underscore and six digits.
        assertEquals(new File(BA_Main_Display.outputPath, "Free Form Collages"), saved.getParentFile());
        assertTrue(saved.getName().matches("Img_\\d{8}_\\d{6}\\.jpg"));
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        View area = editor.findViewById(R.id.rlEditor);
        assertEquals(area.getWidth(), image.getWidth());
        // The height keeps the 720 by 900 shape: 320 wide gives 400.
        assertEquals(area.getWidth() * 900 / 720, image.getHeight());
        // The editor finishes after opening the preview.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void photoCountSetsSizesAndPlaces() throws Exception {
        // The editor area is 320x400 on this device.
        open(Color.RED);
        // One photo is half size, 160 by 200, centred at 80,100.
        assertEquals(List.of("80,100 160x200"), placesOfPhotos());
        open(Color.RED, Color.GREEN, Color.BLUE);
        // Three photos are a third of each side, 106 by 133, stepped down the diagonal.
        assertEquals(List.of("0,0 106x133", "107,133 106x133", "214,267 106x133"), placesOfPhotos());
        open(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // Four photos form a two by two grid of quarters.
        assertEquals(List.of("0,0 160x200", "160,0 160x200", "0,200 160x200", "160,200 160x200"), placesOfPhotos());
        open(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA);
        // Six photos form two columns of three rows, each 160 by 133, with rows starting at 0, 133
        // and 267.
        assertEquals(List.of("0,0 160x133", "160,0 160x133", "0,133 160x133", "160,133 160x133",
                "0,267 160x133", "160,267 160x133"), placesOfPhotos());
    }

    @Test
    public void doubleTapPopupRemovesTheTappedPhoto() throws Exception {
        open(Color.RED, Color.BLUE);
        ViewGroup frame = editor.findViewById(R.id.flEditor);
        View tapped = frame.getChildAt(0);
        View other = frame.getChildAt(1);

        // The double tap opens the photo popup, whose Remove button asks for confirmation.
        doubleTap(tapped);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRemove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure want to remove photo?", shadowOf(confirm).getMessage().toString());
        // Confirming removes only the tapped photo.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, frame.getChildCount());
        // The other photo is kept as the same view, not rebuilt.
        assertSame(other, frame.getChildAt(0));
    }

    @Test
    public void pickerResultsAddAPhotoAndReplaceTheDoubleTappedOne() throws Exception {
        open(Color.RED, Color.BLUE);
        ViewGroup frame = editor.findViewById(R.id.flEditor);

        // Add photo sends a pick request with code 101.
        editor.findViewById(R.id.imgAddPhoto).performClick();
        pick(101, Color.GREEN);
        assertEquals(3, frame.getChildCount());
        ImageView added = (ImageView) frame.getChildAt(2);
        assertEquals(160, added.getLayoutParams().width);
        assertEquals(200, added.getLayoutParams().height);
        // The added photo is sized 160 by 200 and shows green. writePhoto saves PNG, so centre
        // pixels compare exactly equal.
        assertEquals(Color.GREEN, centreOf(added));

        ImageView first = (ImageView) frame.getChildAt(0);
        // Double tapping the first photo and pressing Update sends request code 102. The answer
        // replaces that photo's image in place, and the count stays 3.
        doubleTap(first);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUpdate).performClick();
        pick(102, Color.YELLOW);
        assertEquals(3, frame.getChildCount());
        assertEquals(Color.YELLOW, centreOf(first));
    }

    @Test
    public void backgroundListAndColourBar() throws Exception {
        open(Color.RED);
        ImageView background = editor.findViewById(R.id.imgBg);
        RecyclerView list = editor.findViewById(R.id.rvBg);
        // The editor area draws a checkerboard behind everything.
        assertTrue(editor.findViewById(R.id.rlEditor).getBackground() instanceof CheckerboardDrawable);
        // More than four backgrounds: index 4 is chosen at the start.
        assertEquals("4", list.getTag());
        // The background shows bg/4.png, compared with the centre of its unpacked file.
        assertEquals(centreOfAsset("bg/4.png"), centreOf(background));

        editor.findViewById(R.id.imgChangeBg).performClick();
        settle();
        // Item 0 clears the background image.
        clickItem(list, 0);
        settle();
        assertNull(background.getDrawable());
        clickItem(list, 2);
        settle();
        // After item 2 is chosen, the list's tag and the image both follow it.
        assertEquals("2", list.getTag());
        assertEquals(centreOfAsset("bg/2.png"), centreOf(background));

        // The bar's first report, when it first comes up, only marks it; later ones paint.
        ColorSeekBar bar = editor.findViewById(R.id.csBgColor);
        // The bar is marked 0 until it is shown.
        assertEquals("0", bar.getTag());
        editor.findViewById(R.id.imgBgColor).performClick();
        settle();
        assertEquals("1", bar.getTag());
        // Showing the bar does not change the background.
        assertEquals(centreOfAsset("bg/2.png"), centreOf(background));
        // Position 25 of the bar is pure red.
        bar.setColorBarPosition(25);
        // A later report paints the background with the bar's colour and sets the list's tag to
        // -1, so no list item is chosen.
        assertEquals(Color.RED, centreOf(background));
        assertEquals("-1", list.getTag());

        // A folder left with one background: the editor opens with none chosen.
        File[] backgrounds = new File(AppUtils.collagesDir, "bg").listFiles();
        // Sorted so the first name is kept and every other background file is deleted.
        Arrays.sort(backgrounds);
        for (int i = 1; i < backgrounds.length; i++) {
            backgrounds[i].delete();
        }
        // The select screen is reused to open a new editor with only one background left.
        open(Color.BLUE);
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.rvBg)).getAdapter().getItemCount());
        assertNull(((ImageView) editor.findViewById(R.id.imgBg)).getDrawable());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void addedStickerIsInTheSavedImage() throws Exception {
        open(Color.YELLOW);
        editor.findViewById(R.id.imgAddSticker).performClick();
        settle();
        RecyclerView stickers = editor.findViewById(R.id.rvSticker);
        // Sorted by name, so item 1 is 2.png, the blue square; it lands in the middle.
        clickItem(stickers, 1);
        // At 3x the sticker is smaller than its icons; a touch on its body drags it 150 px right
        // and 120 px down.
        View layer = editor.findViewById(R.id.stickerViewEditor);
        float x = layer.getWidth() / 2f;
        float y = layer.getHeight() / 2f;
        // The drag starts at the centre of the sticker layer, where the sticker was placed.
        TestDevice.touch(layer, MotionEvent.ACTION_DOWN, x, y);
        TestDevice.touch(layer, MotionEvent.ACTION_MOVE, x + 150, y + 120);
        TestDevice.touch(layer, MotionEvent.ACTION_UP, x + 150, y + 120);

        // Saves with the sticker moved.
        editor.findViewById(R.id.imgD).performClick();
        settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        String path = shadowOf(editor).getNextStartedActivity().getStringExtra("path");
        Bitmap image = BitmapFactory.decodeFile(path);
        // The pixel 150 right and 120 down from the image's centre is where the dragged sticker's
        // centre is expected.
        int moved = image.getPixel(image.getWidth() / 2 + 150, image.getHeight() / 2 + 120);
        // The centre of the blue sticker art is the colour to expect there, with each channel
        // within 11 steps.
        int blue = centreOfAsset("sticker/2.png");
        // JPEG shifts colours a little; without the sticker there is the yellow photo.
        assertTrue(Integer.toHexString(moved), Math.abs(Color.red(moved) - Color.red(blue)) < 12
                && Math.abs(Color.green(moved) - Color.green(blue)) < 12
                && Math.abs(Color.blue(moved) - Color.blue(blue)) < 12);
    }

    @Test
    public void textPanelRefusesEmptyTextThenAddsAndEditsASticker() throws Exception {
        open(Color.RED);
        ViewGroup texts = editor.findViewById(R.id.flEditorText);
        EditText entry = editor.findViewById(R.id.edtSticker);
        View add = editor.findViewById(R.id.btnAdd);

        editor.findViewById(R.id.imgAddText).performClick();
        // Pressing Add with the entry empty sets an error and adds nothing.
        add.performClick();
        assertEquals("Please enter text", entry.getError().toString());
        assertEquals(0, texts.getChildCount());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rlTextSticker).getVisibility());

        entry.setText("Before");
        add.performClick();
        // The typed text becomes one TextSticker in the text layer. The entry panel closes and the
        // add text bar shows again.
        assertEquals(1, texts.getChildCount());
        TextSticker sticker = (TextSticker) texts.getChildAt(0);
        assertEquals("Before", sticker.label.getText().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.rlTextSticker).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llAddText).getVisibility());

        // A double tap opens the entry again in update mode, filled with the sticker's text.
        tap(sticker);
        tap(sticker);
        assertEquals("Update Text", ((TextView) editor.findViewById(R.id.txtTitleText)).getText().toString());
        assertEquals("Before", entry.getText().toString());
        entry.setText("After");
        // In update mode, Add changes the same sticker's label rather than adding another.
        add.performClick();
        assertEquals("After", sticker.label.getText().toString());
        assertEquals(1, texts.getChildCount());
    }

    @Test
    public void photoFollowsDragPinchAndTwist() throws Exception {
        open(Color.RED, Color.BLUE);
        ViewGroup frame = editor.findViewById(R.id.flEditor);
        View dragged = frame.getChildAt(0);
        View pinched = frame.getChildAt(1);

        // One finger moving from 50,50 to 80,90 shifts the photo by 30 and 40.
        TestDevice.touch(dragged, MotionEvent.ACTION_DOWN, 50, 50);
        TestDevice.touch(dragged, MotionEvent.ACTION_MOVE, 80, 90);
        TestDevice.touch(dragged, MotionEvent.ACTION_UP, 80, 90);
        assertEquals(30f, dragged.getTranslationX(), 0.01f);
        assertEquals(40f, dragged.getTranslationY(), 0.01f);

        // Fingers 40 px apart spread to 80 px and turn a quarter round about the same middle.
        TestDevice.touch(pinched, MotionEvent.ACTION_DOWN, 60, 100);
        // The second finger goes down as pointer index 1, 40 px right of the first, with both
        // about the middle 80,100.
        TestDevice.touch(pinched, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 100, 100);
        // The fingers move to one above the other, 80 px apart and still about 80,100. The
        // distance doubles and the line between them turns from horizontal to vertical.
        TestDevice.touch(pinched, MotionEvent.ACTION_MOVE, 80, 60, 80, 140);
        // Scale 80 / 40 = 2 on both axes.
        assertEquals(2f, pinched.getScaleX(), 0.01f);
        assertEquals(2f, pinched.getScaleY(), 0.01f);
        // Turning from horizontal to vertical is 90 degrees.
        assertEquals(90f, pinched.getRotation(), 0.01f);
    }

    @Test
    public void backClosesAnOpenPanelFirstThenAsksBeforeLeaving() throws Exception {
        open(Color.RED);
        // Opens the sticker panel.
        editor.findViewById(R.id.imgAddSticker).performClick();

        // The first back only closes the open panel.
        editor.onBackPressed();
        assertEquals(View.GONE, editor.findViewById(R.id.llSticker).getVisibility());
        assertFalse(editor.isFinishing());
        // The second back asks before leaving, and yes finishes the editor.
        editor.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave without saving?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
    }

    /**
     * The app's way in: main screen, Start, the select screen's free form tile, then the gallery's
     * result with the paths of photos written into the device's storage. Later calls reuse the
     * select screen, as picking again from it does.
     */
    private void open(int... colours) throws Exception {
        // Only the first call in a test starts the app and grants permissions.
        if (option == null) {
            option = TestDevice.startAndSelectOption();
            shadowOf(option.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        option.findViewById(R.id.imgFreeForm_IV).performClick();
        Intent toGallery = shadowOf(option).getNextStartedActivity();
        assertEquals(BA_CustomGallery_Display.class.getName(), toGallery.getComponent().getClassName());
        // The tile opens the custom gallery, asking for one to six photos.
        assertEquals(6, toGallery.getIntExtra("max_selimg", 0));
        assertEquals(1, toGallery.getIntExtra("min_selimg", 0));
        ArrayList<String> paths = new ArrayList<>();
        for (int colour : colours) {
            paths.add(writePhoto(colour).getPath());
        }
        // The gallery's answer puts the photos' paths under res_key, which makes the select screen
        // start the editor.
        shadowOf(option).receiveResult(toGallery, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("res_key", paths));
        // Built from the intent the select screen started, so the editor gets the paths as the app
        // passes them.
        editor = Robolectric.buildActivity(BA_FreeForm_Display.class,
                shadowOf(option).getNextStartedActivity()).setup().get();
        settle();
        // Photos are laid out 200 ms after the backgrounds load; the device has been up a while.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle();
    }

    /** The gallery app's answer to the editor's pick request: a photo written to storage. */
    private void pick(int requestCode, int colour) throws Exception {
        // The editor's latest request for a result; its code tells add (101) from replace (102).
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // Answers with a file Uri of a newly written photo.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(writePhoto(colour))));
        settle();
    }

    private File writePhoto(int colour) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the Pictures folder if it does not exist yet.
        dir.mkdirs();
        File file = new File(dir, "photo" + (photoCount++) + ".png");
        // A 200 by 100 bitmap of one colour, saved as PNG so its colours come back exact.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * One "left,top widthxheight" entry for each photo, in child order; for example, "80,100
     * 160x200".
     */
    private List<String> placesOfPhotos() {
        ViewGroup frame = editor.findViewById(R.id.flEditor);
        List<String> places = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View photo = frame.getChildAt(i);
            places.add(photo.getLeft() + "," + photo.getTop() + " " + photo.getWidth() + "x" + photo.getHeight());
        }
        return places;
    }

    private static int centreOf(ImageView view) {
        // Reads the centre of the bitmap the view holds, not of what is drawn on screen. A
        // drawable that is not a BitmapDrawable fails the cast.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The centre pixel of an unpacked art file under files/collages. */
    private static int centreOfAsset(String name) {
        Bitmap bitmap = BitmapFactory.decodeFile(new File(AppUtils.collagesDir, name).getPath());
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void clickItem(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for an item not laid out, so callers settle
        // first.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rlSelect).performClick();
    }

    private static void doubleTap(View photo) {
        tap(photo);
        tap(photo);
    }

    private static void tap(View view) {
        // Touches at 20,20 in the view's own coordinates.
        TestDevice.touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        TestDevice.touch(view, MotionEvent.ACTION_UP, 20, 20);
    }

    /** Lets the editor's background tasks, Glide loads and layout passes finish. */
    private static void settle() throws InterruptedException {
        // Ten rounds of running the main looper and sleeping 50 ms give other threads about half a
        // second to post back. The final idle runs whatever they posted.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
