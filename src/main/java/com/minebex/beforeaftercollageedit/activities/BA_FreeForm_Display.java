/*
 * A free-form collage editor. It places the photos passed in the "imgs" extra as movable
 * ImageViews in editorFrame, above a background that comes from an image folder or a plain colour.
 * Bitmap stickers go in stickerView and text stickers in textEditorFrame. onCreate binds the
 * views, starts loading an interstitial ad, sizes the editor to the screen width at a 720:900
 * ratio, and starts loadBackgrounds. That task lays out the photos 200 ms after it finishes,
 * reading editorFrame's size at that moment. The background, colour, text and sticker panels are
 * opened one at a time: a toolbar click first calls onBackPressed to close whichever panel is
 * open, and onBackPressed closes one panel per call before it offers to leave. Saving captures
 * editorLayout to a JPEG in a background task, opens the preview screen, shows the ad if one
 * loaded, and finishes both this activity and the option-select activity.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.collage.AppUtils;
import app.collage.CheckerboardDrawable;
import app.collage.DebouncedClickListener;
import gesture.ForwardingTouchListener;

import com.bumptech.glide.Glide;
import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.sticker.ResizeIconEvent;
import com.minebex.beforeaftercollageedit.sticker.StickerView;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import stickers.BitmapSticker;
import stickers.DeleteIconEvent;
import stickers.Sticker;
import stickers.StickerIcon;
import stickers.StickerTouchListener;
import textsticker.TextSticker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Receives clicks from the six toolbar buttons registered in onCreate. Photo touches go through
 * onEditorTouch, sticker selection through onStickerEvent, and text stickers through the listener
 * built by createTextListener.
 */
public class BA_FreeForm_Display extends AppCompatActivity implements View.OnClickListener {
    ImageView closeButton, saveButton, backgroundImage, addPhotoButton, changeBgButton, bgColorButton, addStickerButton, addTextButton;
    TextView hintText;
    /**
     * screenHeight is replaced in onCreate by the 720:900 editor height. photoWidth and
     * photoHeight are last set by layoutPhotos and are reused for photos added later and for the
     * size of the colour background bitmap.
     */
    int screenWidth, screenHeight, photoWidth, photoHeight, photoPadding;
    StickerView stickerView;
    /**
     * All three lists are filled from subfolders of AppUtils.collagesDir. The sorted order of
     * bgPaths defines the positions that bgRecycler's tag refers to.
     */
    ArrayList<String> stickerPaths, fontPaths, bgPaths;
    List stickerIcons;
    FrameLayout editorFrame, textEditorFrame;
    RelativeLayout mainLayout, textStickerLayout, editorLayout;
    LinearLayout bgPanel, addTextPanel, stickerPanel, bgColorPanel;
    ColorSeekBar textColorBar, bgColorBar;
    TextSticker selectedTextSticker;
    RecyclerView stickerRecycler, fontRecycler, bgRecycler;
    String savedPath;
    /**
     * Holds one map per text sticker, with "font" as an index into fontPaths and "color" as a
     * colour bar position. List index i belongs to the sticker whose id is i.
     */
    ArrayList<HashMap<String, Integer>> textStyles;
    FontAdapter fontAdapter;
    BackgroundAdapter bgAdapter;
    /**
     * The photo chosen in the options dialog for replacement; request 102 writes the picked bitmap
     * into it.
     */
    ImageView pendingImageView;
    private ArrayList<String> selectedImages;
    /**
     * lastClickTime and hasClicked throttle the save button. lastTapTime and lastTouchedView
     * detect a double tap on a photo.
     */
    private long lastClickTime = 0;
    private boolean hasClicked = false;
    private double lastTapTime = 0;

    private View lastTouchedView;

    /**
     * Null until a load succeeds, and set back to null once the ad has been shown, so each loaded
     * ad is shown at most once.
     */
    private InterstitialAd interstitialAd;



    /**
     * Each call returns a new listener that sends the event to onEditorTouch. The background image
     * and every photo get one.
     */
    private View.OnTouchListener createTouchListener() {
        return (view, motionEvent) -> onEditorTouch(view, motionEvent);
    }

    @SuppressLint("StaticFieldLeak")
    private void saveCollage() {
        new AsyncTask<Void, Void, File>() {
            ProgressDialog progressDialog;
            Bitmap bitmap;
            boolean saved;
            String folderName = "Free Form Collages";

            @Override
            protected File doInBackground(Void... voidArr) {
                try {
                    // The target is outputPath/Free Form Collages/Img_<timestamp>.jpg, with the
                    // timestamp taken from getTimestamp at one-second resolution.
                    File folder = new File(BA_Main_Display.outputPath + "/" + folderName + "/");
                    folder.mkdirs();
                    File imageFile = new File(folder.getAbsolutePath(), "Img_" + getTimestamp() + ".jpg");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Stored on the activity before writing, because onPostExecute and openPreview
                    // read the path from this field.
                    BA_FreeForm_Display.this.savedPath = imageFile.getAbsolutePath();
                    FileOutputStream fileOutputStream = new FileOutputStream(BA_FreeForm_Display.this.savedPath);
                    // JPEG at quality 100. The stream is flushed and closed only on success; any
                    // exception skips to the catch block.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    saved = true;
                    return null;
                } catch (Exception e) {
                    // Any failure, whether creating the folder, opening the stream or compressing,
                    // ends in the "Try again" toast in onPostExecute.
                    saved = false;
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                // Runs on the UI thread. Only a successful save goes on to scan the file and open
                // the preview.
                progressDialog.dismiss();
                if (saved) {
                    Toast.makeText(BA_FreeForm_Display.this, "Image saved", Toast.LENGTH_SHORT).show();
                    // Broadcasts the new file to the media scanner so other apps can find it.
                    scanMediaFile(BA_FreeForm_Display.this.savedPath, BA_FreeForm_Display.this);
                    // This second, non-cancelable dialog stays up for the one-second wait and is
                    // dismissed by openPreview.
                    final ProgressDialog dialog = new ProgressDialog(BA_FreeForm_Display.this);
                    dialog.setMessage("Showing ads...");
                    dialog.setCancelable(false);
                    dialog.show();
                    dialog.show();

                    // Open the preview after a 1-second delay
                    Handler handler = new Handler();
                    handler.postDelayed(() -> openPreview(dialog), 1000); // 1 second delay

                    return;
                }
                Toast.makeText(BA_FreeForm_Display.this, "Try again", Toast.LENGTH_SHORT).show();
            }

            // Passes the saved path, an isFromEditor flag and the folder name to the preview
            // screen. It then shows the interstitial if one is loaded and finishes this activity
            // together with the static BA_SelectOption_Display.activity.
            private void openPreview(ProgressDialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent(BA_FreeForm_Display.this, BA_Preview_Display.class);
                intent.putExtra("path", BA_FreeForm_Display.this.savedPath);
                intent.putExtra("isFromEditor", true);
                intent.putExtra("name", folderName);
                BA_FreeForm_Display.this.startActivity(intent);
                showInterstitialAd();
                finish();
                BA_SelectOption_Display.activity.finish();
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(BA_FreeForm_Display.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Runs before the capture below, so that text stickers are deselected and the
                // keyboard is hidden at the moment editorLayout is drawn into the bitmap.
                hideTextEditing();
                stickerView.clearSelection();
                bitmap = AppUtils.captureView(editorLayout);
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadBackgrounds() {
        new AsyncTask<Void, Void, Void>() {
            Bitmap firstBitmap;
            Drawable placeholder;

            @Override
            protected Void doInBackground(Void... voidArr) {
                bgPaths = new ArrayList<>();
                File bgFolder = new File(AppUtils.collagesDir + "/bg");
                if (bgFolder.exists()) {
                    for (String name : bgFolder.list()) {
                        File bgFile = new File(bgFolder.getPath() + "/" + name);
                        // Only the name suffix is checked, so any name ending in "jpg" or "png" is
                        // accepted, with or without a dot.
                        if (bgFile.getName().endsWith("jpg") || bgFile.getName().endsWith("png")) {
                            bgPaths.add(bgFile.getPath());
                        }
                    }
                }
                // Case-insensitive sort, so "B.png" and "a.png" come out as a, B. These sorted
                // positions are what bgRecycler's tag and onBackgroundSelected use.
                Collections.sort(bgPaths, String::compareToIgnoreCase);
                placeholder = CheckerboardDrawable.create();
                // A folder with fewer than two backgrounds has no index 1 to decode.
                firstBitmap = bgPaths.size() > 1 ? BitmapFactory.decodeFile(bgPaths.get(1)) : null;
                return null;
            }



            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The checkerboard goes on editorLayout, and the image view is cleared, before any
                // background is chosen.
                editorLayout.setBackground(placeholder);
                backgroundImage.setImageDrawable(null);
                bgRecycler.setLayoutManager(new LinearLayoutManager(BA_FreeForm_Display.this, RecyclerView.HORIZONTAL, false));
                bgAdapter = new BackgroundAdapter();
                // With five or more backgrounds, position 4 is preselected: the tag makes the
                // adapter draw its border and Glide loads it into backgroundImage. With fewer, the
                // tag keeps the value it already has.
                if (bgPaths.size() > 4) {
                    bgRecycler.setTag("4");
                    Glide.with(BA_FreeForm_Display.this).load(Uri.parse("file://" + bgPaths.get(4))).into(backgroundImage);
                }
                bgRecycler.setAdapter(bgAdapter);
                // layoutPhotos reads editorFrame's width and height when it runs, 200 ms after the
                // adapter is set.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    layoutPhotos();
                }, 200);
            }

        }.execute();
    }

    /**
     * Returns a value from 0 to max inclusive, e.g. 540 gives 0..540. max must be at least 0,
     * because Random.nextInt throws for a bound of 0 or less.
     */
    private int randomInt(int max) {
        return new Random().nextInt(max + 1);
    }

    /**
     * Collects fonts in the order File.list returns them, without sorting, so a font's index
     * depends on that order. It then builds the sticker handle icons and collects the sticker
     * images, which are sorted.
     */
    private void setupStickerAndFontViews() {

        textStyles = new ArrayList<>();
        fontPaths = new ArrayList<>();
        File fontFolder = new File(AppUtils.collagesDir + "/font");
        if (fontFolder.exists()) {
            for (String name : fontFolder.list()) {
                fontPaths.add(new File(fontFolder.getPath() + "/" + name).getAbsolutePath());
            }
        }
        fontRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        fontAdapter = new FontAdapter();
        fontRecycler.setAdapter(fontAdapter);
        // The second constructor argument is passed to StickerIcon as given for each of the three
        // icons.
        StickerIcon deleteIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_close), 0);
        deleteIcon.setIconEvent(new DeleteIconEvent());
        StickerIcon rotateIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_rotate), 1);
        rotateIcon.setIconEvent(new StickerTouchListener() {
            @Override
            public void onActionDown(StickerView stickerView, MotionEvent motionEvent) {
            }

            @Override
            public void onActionUp(StickerView stickerView, MotionEvent motionEvent) {
            }

            @Override
            public void onActionMove(StickerView stickerView, MotionEvent motionEvent) {
                // Only move events do anything for the rotate handle; down and up are ignored.
                stickerView.rotateCurrentSticker(motionEvent);
            }
        });
        StickerIcon resizeIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_resize), 3);
        resizeIcon.setIconEvent(new ResizeIconEvent());
        // This same list is applied again after every sticker selection and every sticker
        // addition.
        stickerIcons = Arrays.asList(new StickerIcon[]{deleteIcon, resizeIcon, rotateIcon});
        stickerView.setIcons(stickerIcons);
        stickerView.setOnStickerSelectListener(sticker -> onStickerEvent(sticker));
        stickerPaths = new ArrayList<>();
        File stickerFolder = new File(AppUtils.collagesDir + "/sticker");
        if (stickerFolder.exists()) {
            for (String name : stickerFolder.list()) {
                File stickerFile = new File(stickerFolder.getPath() + "/" + name);
                // Sticker files are matched by a "webp" or "png" name suffix.
                if (stickerFile.getName().endsWith("webp") || stickerFile.getName().endsWith("png")) {
                    stickerPaths.add(stickerFile.getPath());
                }
            }
        }
        Collections.sort(stickerPaths, String::compareToIgnoreCase);
        stickerRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        stickerRecycler.setAdapter(new StickerAdapter());
    }

    /**
     * The "No" answer does nothing; the dialog closes by its own default behaviour.
     */
    private static void ignoreDialog(DialogInterface dialog, int which) {
    }

    /**
     * index is the photo's position in editorFrame when the options dialog opened. The "Yes"
     * answer removes whatever child is at that position.
     */
    private void removePhoto(int index, DialogInterface dialog, int which) {
        editorFrame.removeViewAt(index);
    }

    /**
     * Any view other than updateButton and removeButton, such as the close button, only dismisses
     * the dialog.
     */
    private void handlePhotoOptionClick(ImageView updateButton, int index, ImageView removeButton, Dialog dialog, View view) {
        // The branch is chosen by comparing view ids, so the close button, which matches neither
        // id, falls through to dismiss.
        if (view.getId() == updateButton.getId()) {
            pendingImageView = (ImageView) editorFrame.getChildAt(index);
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // Request 102 is handled in onActivityResult, which replaces the bitmap in
            // pendingImageView.
            startActivityForResult(intent, 102);
        } else if (view.getId() == removeButton.getId()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure want to remove photo?");
            builder.setNegativeButton("No", (dialogInterface, which) -> ignoreDialog(dialogInterface, which));
            builder.setPositiveButton("Yes", (dialogInterface, which) -> removePhoto(index, dialogInterface, which));
            builder.show();
        }
        dialog.dismiss();
    }

    /**
     * Every ACTION_DOWN ends text editing and clears the sticker selection. The background returns
     * early, so it never becomes lastTouchedView and never opens the photo dialog. The method
     * always returns false, so it does not consume the event.
     */
    private boolean onEditorTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            stickerView.clearSelection();
            hideTextEditing();
            if (view == backgroundImage) {
                return false;
            }
            // Raises the touched photo above the others. This also moves it to the last child
            // index of editorFrame, and that is the index the loop below finds.
            view.bringToFront();
            double currentTimeMillis = System.currentTimeMillis();
            // A second tap on the same photo within 300 ms opens its options dialog
            if (currentTimeMillis - lastTapTime < 300) {
                // Resetting to 0 makes the next tap count as a first tap again. For example, taps
                // at 1000 ms and 1200 ms differ by 200 and open the dialog; a third tap at 1350 ms
                // compares against 0 and is stored as a new first tap.
                lastTapTime = 0;
                // A quick second tap on a different photo opens nothing. lastTouchedView is not
                // updated, so that photo needs two more taps.
                if (lastTouchedView != view) {
                    return false;
                }
                int i = 0;
                while (i < editorFrame.getChildCount()) {
                    if (editorFrame.getChildAt(i) == view) {
                        final Dialog dialog = new Dialog(this);
                        dialog.setContentView(R.layout.popup_free_form_edit_remove);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        // Non-cancelable, so only the three buttons in the layout can close it.
                        // Each button goes through handlePhotoOptionClick, which always dismisses.
                        dialog.setCancelable(false);
                        final ImageView dialogCloseButton = dialog.findViewById(R.id.imgClose);
                        final ImageView updateButton = dialog.findViewById(R.id.btnUpdate);
                        final ImageView removeButton = dialog.findViewById(R.id.btnRemove);
                        // Copied into a final local so the lambda captures the index found in this
                        // pass of the loop.
                        final int photoIndex = i;
                        View.OnClickListener listener = clicked -> handlePhotoOptionClick(updateButton, photoIndex, removeButton, dialog, clicked);
                        dialogCloseButton.setOnClickListener(listener);
                        updateButton.setOnClickListener(listener);
                        removeButton.setOnClickListener(listener);
                        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                        // Dims the editor behind the dialog to 80%.
                        attributes.dimAmount = 0.8f;
                        dialog.getWindow().setAttributes(attributes);
                        dialog.show();
                    }
                    i++;
                }
            } else {
                lastTouchedView = view;
                lastTapTime = System.currentTimeMillis();
            }
        }
        return false;
    }

    /**
     * Raises the text layer above the photos, ends text editing, and reapplies the icon list to
     * the newly selected sticker.
     */
    private void onStickerEvent(Sticker sticker) {
        textEditorFrame.bringToFront();
        hideTextEditing();
        stickerView.refresh();
        stickerView.setIcons(stickerIcons);
    }

    private static void ignoreLeaveDialog(DialogInterface dialog, int which) {
    }

    /**
     * Calls the superclass back handling directly, which skips this class's panel checks and
     * leaves the activity.
     */
    private void leaveWithoutSaving(DialogInterface dialog, int which) {
        super.onBackPressed();
    }

    /**
     * Expects selectedTextSticker to be set and textStyles to hold an entry at its id. It stores
     * the bar position rather than the colour, because onSelect restores the bar position from
     * this value.
     */
    private void onTextColorChanged(int colorBarPosition, int alphaBarPosition, int color) {
        HashMap<String, Integer> style = textStyles.get(selectedTextSticker.getId());
        selectedTextSticker.setColorText(color);
        style.put("color", colorBarPosition);
        textStyles.set(selectedTextSticker.getId(), style);
    }

    /**
     * While the tag reads "0" the callback only changes the tag to "1". While bgPanel is open the
     * callback also changes nothing, so a colour change made from the background picker does not
     * replace the picked image.
     */
    private void onBgColorChanged(int colorBarPosition, int alphaBarPosition, int color) {
        // The first callback only marks the bar as initialised
        if (!bgColorBar.getTag().toString().equals("0") && bgPanel.getVisibility() != View.VISIBLE) {
            // Fills a bitmap of photoWidth by photoHeight with the colour, for example 540 by 675
            // after a four-photo layout.
            Bitmap colorBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
            new Canvas(colorBitmap).drawColor(color);
            backgroundImage.setImageBitmap(colorBitmap);
            // "-1" matches no adapter position, so no background tile keeps its highlight after
            // the rebind.
            bgRecycler.setTag("-1");
            bgRecycler.scrollToPosition(0);
            bgAdapter.notifyDataSetChanged();
            return;
        }
        bgColorBar.setTag("1");
    }

    /**
     * Started 5 s after the hint appears in layoutPhotos; it fades the hint and hides it.
     */
    private void hideHintText() {
        hintText.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_hide));
        hintText.setVisibility(View.GONE);
    }

    /**
     * Shared click handler for the text input's add and close buttons. Add with empty text shows
     * an error and keeps the input open. Add with text creates a sticker. Close only hides the
     * keyboard. Both of these then hide the input; any other id is ignored.
     */
    private void onAddTextAction(EditText editText, View view) {
        int id = view.getId();
        if (id != R.id.btnAdd) {
            if (id != R.id.imgCloseTextSticker) {
                return;
            }
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } else if (TextUtils.isEmpty(editText.getText())) {
            editText.setError("Please enter text");
            editText.requestFocus();
            return;
        } else {
            // The id is the current size of textStyles, so the third sticker added gets id 2, and
            // its style map below lands at index 2. The default typeface is fontPaths index 0, so
            // at least one font file must exist.
            selectedTextSticker = new TextSticker(this, createTextListener());
            selectedTextSticker.setstring(editText.getText().toString());
            selectedTextSticker.setTypeface(Typeface.createFromFile(fontPaths.get(0)));
            selectedTextSticker.setId(textStyles.size());
            textEditorFrame.addView(selectedTextSticker);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedTextSticker.getLayoutParams();
            // Centres the sticker horizontally: for a screenWidth of 1080 and a width of 600, the
            // left margin is 240.
            layoutParams.leftMargin = (screenWidth - layoutParams.width) / 2;
            HashMap<String, Integer> style = new HashMap<>();
            // New stickers start on font 0 and colour position 0. These values are what onSelect
            // restores later.
            style.put("font", 0);
            style.put("color", 0);
            textStyles.add(style);
            textColorBar.setColorBarPosition(7);
            // Rebinding makes the font list highlight the new sticker's font 0 before the text
            // panel opens.
            fontAdapter.notifyDataSetChanged();
            fontRecycler.scrollToPosition(0);
            addTextPanel.setVisibility(View.VISIBLE);
            addTextButton.setImageResource(R.drawable.img_addtext_press);
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
        textStickerLayout.setVisibility(View.GONE);
    }

    /**
     * Same dispatch as onAddTextAction, but a non-empty entry replaces the selected sticker's text
     * and clears the field instead of creating a sticker.
     */
    private void onUpdateTextAction(EditText editText, View view) {
        int id = view.getId();
        if (id != R.id.btnAdd) {
            if (id != R.id.imgCloseTextSticker) {
                return;
            }
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } else if (TextUtils.isEmpty(editText.getText())) {
            editText.setError("Please enter text");
            editText.requestFocus();
            return;
        } else {
            selectedTextSticker.setstring(editText.getText().toString());
            editText.setText("");
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
        textStickerLayout.setVisibility(View.GONE);
    }

    private TextSticker.TextStickerListener createTextListener() {
        return new TextSticker.TextStickerListener() {

            @Override
            public void onEdit(TextSticker textSticker) {
                // Edit opens the same input panel in update mode, prefilled with the sticker's
                // current text.
                showUpdateTextPanel();
            }

            @Override
            public void onSelect(TextSticker textSticker) {
                // Only one panel is open at a time, so one onBackPressed call closes it before the
                // text panel opens.
                if (bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                selectedTextSticker = textSticker;
                hideTextEditing();
                stickerView.clearSelection();
                fontAdapter.notifyDataSetChanged();
                // The font index doubles as the adapter position to scroll to, and the stored
                // colour bar position is restored to the bar. Both come from the map at the
                // sticker's id.
                fontRecycler.scrollToPosition(textStyles.get(selectedTextSticker.getId()).get("font"));
                textColorBar.setColorBarPosition(textStyles.get(selectedTextSticker.getId()).get("color"));
                addTextPanel.setVisibility(View.VISIBLE);
                addTextButton.setImageResource(R.drawable.img_addtext_press);
            }

            @Override
            public void onDeselect(TextSticker textSticker) {
                hideTextEditing();
            }
        };
    }

    /**
     * Sends the media-scanner broadcast for one file path.
     */
    private static void scanMediaFile(String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    /**
     * Builds one ImageView per path in the "imgs" extra. Each starts at half the frame's width and
     * height with 10 px padding, and each is placed by gravity according to the number of photos.
     */
    private void layoutPhotos() {
        selectedImages = getIntent().getStringArrayListExtra("imgs");

        for (int i = 0; i < selectedImages.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(new ForwardingTouchListener(createTouchListener()));
            editorFrame.addView(imageView);
            // Glide loads each image asynchronously, so the view is sized and placed before its
            // bitmap arrives.
            Glide.with(this).load(Uri.parse("file://" + selectedImages.get(i))).into(imageView);
            // Reset on every pass, because the cases below shrink only some dimensions. The values
            // left after the loop are the size used for photos added later.
            photoWidth = editorFrame.getWidth() / 2;
            photoHeight = editorFrame.getHeight() / 2;
            photoPadding = 10;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            imageView.setPadding(photoPadding, photoPadding, photoPadding, photoPadding);
            // Size and gravity of each photo depend on how many photos were picked
            switch (selectedImages.size()) {
                // Index 0 never gets a gravity in any case, so it stays at the frame's top-left.
                // With seven or more photos, none match a case, and all of them stay half-size at
                // the top-left.
                case 1:
                    layoutParams.gravity = Gravity.CENTER;
                    break;
                case 2:
                    if (i == 1) {
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                    }
                    break;
                case 3:
                    // Three photos take a third of each dimension along the diagonal: in a
                    // 1080×1350 frame that is 360×450 at top-left, centre and bottom-right.
                    photoWidth = editorFrame.getWidth() / 3;
                    photoHeight = editorFrame.getHeight() / 3;
                    if (i == 1) {
                        layoutParams.gravity = Gravity.CENTER;
                        break;
                    } else if (i == 2) {
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                    }
                    break;
                // Four photos keep half size and fill a 2×2 grid, for example 540×675 each in a
                // 1080×1350 frame.
                case 4:
                    if (i == 1) {
                        layoutParams.gravity = Gravity.RIGHT;
                        break;
                    } else if (i == 2) {
                        layoutParams.gravity = Gravity.BOTTOM;
                        break;
                    } else if (i == 3) {
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                    }
                    break;
                case 5:
                    // Five photos are half wide and a third high (540×450 in a 1080×1350 frame):
                    // two on top, one centred, two at the bottom.
                    photoHeight = editorFrame.getHeight() / 3;
                    if (i == 1) {
                        layoutParams.gravity = Gravity.RIGHT;
                        break;
                    } else if (i == 2) {
                        layoutParams.gravity = Gravity.CENTER;
                        break;
                    } else if (i == 3) {
                        layoutParams.gravity = Gravity.BOTTOM;
                        break;
                    } else if (i == 4) {
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                    }
                    break;
                case 6: {
                    // Six photos fill a grid two wide and three high, using the same 540×450 size
                    // as five photos.
                    photoHeight = editorFrame.getHeight() / 3;

                    if (i == 1) {
                        layoutParams.gravity = Gravity.RIGHT;
                        break;
                    } else if (i == 2) {
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        break;
                    } else if (i == 3) {
                        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                        break;
                    } else if (i == 4) {
                        layoutParams.gravity = Gravity.BOTTOM;
                        break;
                    } else if (i == 5) {
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                    }
                    break;
                }
            }
            // The gravity and size are written to the params after addView, and the view picks
            // them up on its next layout pass.
            layoutParams.width = photoWidth;
            layoutParams.height = photoHeight;
        }
        // The hint appears only while its tag reads "0" and AppUtils.initialized is false. Both
        // are set here, so it is shown at most once while that flag stays true.
        if (hintText.getTag().toString().equals("0") && !AppUtils.initialized) {
            AppUtils.initialized = true;
            hintText.setVisibility(View.VISIBLE);
            hintText.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_show));
            hintText.setTag("1");
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                hideHintText();
            }, 5000);
        }
    }

    /**
     * The add and update panels share the same views: the title, the input field, the button and
     * the close icon. Each call replaces the click listeners, so the button acts for whichever
     * panel was opened last.
     */
    private void showAddTextPanel() {
        textStickerLayout.setVisibility(View.VISIBLE);
        TextView textView = findViewById(R.id.txtTitleText);
        View imgClose = findViewById(R.id.imgCloseTextSticker);
        final EditText editText = findViewById(R.id.edtSticker);
        editText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final ImageView imageView = findViewById(R.id.btnAdd);
        textView.setText("Add Text");
        imageView.setImageResource(R.drawable.img_text_add);
        editText.setError(null);
        editText.setText("");
        // Requests focus again and forces the keyboard 150 ms after the panel becomes visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                ((InputMethodManager) BA_FreeForm_Display.this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }, 150);
        View.OnClickListener listener = view -> onAddTextAction(editText, view);
        imgClose.setOnClickListener(listener);
        imageView.setOnClickListener(listener);
    }

    private void showUpdateTextPanel() {
        textStickerLayout.setVisibility(View.VISIBLE);
        TextView textView = findViewById(R.id.txtTitleText);
        View imgClose = findViewById(R.id.imgCloseTextSticker);
        final EditText editText = findViewById(R.id.edtSticker);
        editText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final ImageView imageView = findViewById(R.id.btnAdd);
        textView.setText("Update Text");
        imageView.setImageResource(R.drawable.img_text_update);
        editText.setError(null);
        // Prefills the field with the sticker's current text and puts the cursor at its end, so a
        // label "Hi" gives a selection at 2.
        editText.setText(selectedTextSticker.label.getText().toString());
        editText.setSelection(selectedTextSticker.label.getText().toString().length());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                ((InputMethodManager) BA_FreeForm_Display.this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }, 150);
        View.OnClickListener listener = view -> onUpdateTextAction(editText, view);
        imgClose.setOnClickListener(listener);
        imageView.setOnClickListener(listener);
    }

    /**
     * Deselects every TextSticker in textEditorFrame and hides the keyboard. A sticker left with
     * an empty label gets placeholder text, so it stays visible and can be tapped. It always hides
     * the text style panel and resets the add-text button icon.
     */
    public void hideTextEditing() {
        int childCount = textEditorFrame.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (textEditorFrame.getChildAt(i) instanceof TextSticker) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                // Looks the sticker up again by its id, which is its textStyles index, rather than
                // using the child reference.
                TextSticker textSticker = findViewById(textEditorFrame.getChildAt(i).getId());
                textSticker.deselect();

                if (textSticker.label.getText().toString().isEmpty()) {
                    textSticker.setstring("Double Tap To Enter Text");
                }
            }
        }
        addTextPanel.setVisibility(View.GONE);
        addTextButton.setImageResource(R.drawable.img_addtext_normal);
    }

    /**
     * Started in onCreate. The callbacks write the loaded ad, or null on failure, into
     * interstitialAd; showInterstitialAd reads it.
     */
    void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.pbe_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }
        });
    }

    // Show interstitial ad
    void showInterstitialAd() {
        // Does nothing when no ad has loaded. The callback is attached after show(), and it clears
        // the reference once the ad is on screen.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {

                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {

                }
            });
        }
    }

    /**
     * The pattern gives eight date digits, an underscore and six time digits in the default
     * locale, so two saves in the same second produce the same text.
     */
    public String getTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * Handles both picker results: 101 adds a new photo and 102 replaces the photo in
     * pendingImageView.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK, and any other request code, are ignored. The image is
        // decoded and scaled off the UI thread.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == 101 || requestCode == 102)) {
            final Uri imageUri = data.getData();
            new AsyncTask<Void, Void, Bitmap>() {
                ProgressDialog progressDialog = null;

                @Override
                protected Bitmap doInBackground(Void... voidArr) {
                    Bitmap bitmap = null;
                    if (imageUri != null) {
                        try {
                            // The stream is closed by try-with-resources. The decoded bitmap is
                            // then scaled by AppUtils.fitBitmap against screenWidth and the
                            // 720:900 screenHeight.
                            try (InputStream input = BA_FreeForm_Display.this.getContentResolver().openInputStream(imageUri)) {
                                bitmap = BitmapFactory.decodeStream(input);
                            }
                            bitmap = AppUtils.fitBitmap(bitmap, screenWidth, screenHeight);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return bitmap;
                }

                private void hideHintAnimated() {
                    hintText.setAnimation(AnimationUtils.loadAnimation(BA_FreeForm_Display.this, R.anim.alpha_hide));
                    hintText.setVisibility(View.GONE);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    progressDialog.dismiss();
                    if (bitmap != null) {
                        // A new photo takes the size that layoutPhotos left in photoWidth and
                        // photoHeight.
                        if (requestCode == 101) {
                            ImageView imageView = new ImageView(BA_FreeForm_Display.this);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageView.setImageBitmap(bitmap);
                            imageView.setOnTouchListener(new ForwardingTouchListener(createTouchListener()));
                            editorFrame.addView(imageView);
                            imageView.setPadding(photoPadding, photoPadding, photoPadding, photoPadding);
                            imageView.getLayoutParams().width = photoWidth;
                            imageView.getLayoutParams().height = photoHeight;
                            // Random offsets keep the photo inside the frame: a 1080 wide frame
                            // and a 540 wide photo give a translationX of 0 to 540. This needs the
                            // photo to be no larger than the frame, because randomInt rejects a
                            // negative bound.
                            imageView.setTranslationX(randomInt(editorFrame.getWidth() - photoWidth));
                            imageView.setTranslationY(randomInt(editorFrame.getHeight() - photoHeight));
                            // Same one-time hint as in layoutPhotos, for the case where the first
                            // photo is added here.
                            if (hintText.getTag().toString().equals("0") && !AppUtils.initialized) {
                                AppUtils.initialized = true;
                                hintText.setVisibility(View.VISIBLE);
                                hintText.setAnimation(AnimationUtils.loadAnimation(BA_FreeForm_Display.this, R.anim.alpha_show));
                                hintText.setTag("1");
                                new Handler().postDelayed(() -> hideHintAnimated(), 5000);
                            }
                        } else if (requestCode == 102) {
                            // Only the bitmap is replaced; the view's size, padding, position and
                            // stacking order stay as they were.
                            pendingImageView.setImageBitmap(bitmap);
                        }
                    } else {
                        Toast.makeText(BA_FreeForm_Display.this,
                                "Please select another image",
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                protected void onPreExecute() {
                    if (!isFinishing()) {
                        progressDialog = new ProgressDialog(BA_FreeForm_Display.this);
                        progressDialog.setMessage("Please wait");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            }.execute();
        }
    }


    @Override
    public void onBackPressed() {
        if (bgPanel.getVisibility() == View.VISIBLE) {
            bgPanel.setVisibility(View.GONE);
            changeBgButton.setImageResource(R.drawable.img_changebackground_normal);
        } else if (bgColorPanel.getVisibility() == View.VISIBLE) {
            bgColorPanel.setVisibility(View.GONE);
            bgColorButton.setImageResource(R.drawable.img_changebackgroundcolor_normal);
        } else if (textStickerLayout.getVisibility() == View.VISIBLE) {
            textStickerLayout.setVisibility(View.GONE);
        } else if (addTextPanel.getVisibility() == View.VISIBLE) {
            hideTextEditing();
        } else if (stickerPanel.getVisibility() == View.VISIBLE) {
            stickerPanel.setVisibility(View.GONE);
            addStickerButton.setImageResource(R.drawable.add_sticker_unpress);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to leave without saving?");
            builder.setNegativeButton("No", (dialog, which) -> ignoreLeaveDialog(dialog, which));
            builder.setPositiveButton("Yes", (dialog, which) -> leaveWithoutSaving(dialog, which));
            builder.show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != addTextButton.getId()) {
            hideTextEditing();
        }
        stickerView.clearSelection();
        switch (view.getId()) {
            case R.id.imgAddPhoto:
                // Any open panel is closed before the gallery picker opens. Its result comes back
                // as request 101.
                if (bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 101);
                break;
            case R.id.imgAddSticker:
                if (bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    return;
                }
                stickerPanel.setVisibility(View.VISIBLE);
                addStickerButton.setImageResource(R.drawable.add_sticker_press);
                break;
            case R.id.imgAddText:
                if (bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (addTextPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    return;
                }
                // Returns instead of breaking; there is nothing after the switch, so both end the
                // method.
                showAddTextPanel();
                return;
            case R.id.imgBgColor:
                if (bgPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (bgColorPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    return;
                }
                bgColorPanel.setVisibility(View.VISIBLE);
                bgColorButton.setImageResource(R.drawable.img_changebackgroundcolor_press);
                break;
            case R.id.imgChangeBg:
                if (bgColorPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (bgPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    return;
                }
                bgPanel.setVisibility(View.VISIBLE);
                changeBgButton.setImageResource(R.drawable.img_changebackground_press);
                break;
            // The close button behaves like the back key.
            case R.id.imgP:
                onBackPressed();
                break;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_free_form_display);

        loadInterstitialAd();


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;


        closeButton = findViewById(R.id.imgP);
        saveButton = findViewById(R.id.imgD);
        // Adds its own 2500 ms window on top of DebouncedClickListener: with taps at 10000, 11000
        // and 12600 ms elapsed time, the second is ignored and the third saves.
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                if (elapsedRealtime - lastClickTime < 2500 && hasClicked) {
                    return;
                }

                lastClickTime = elapsedRealtime;
                hasClicked = true;

                // Closes an open panel first, so the save runs with no panel open.
                if (bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                saveCollage();
            }
        });

        mainLayout = findViewById(R.id.rlMain);
        editorLayout = findViewById(R.id.rlEditor);
        editorFrame = findViewById(R.id.flEditor);
        textEditorFrame = findViewById(R.id.flEditorText);
        stickerView = findViewById(R.id.stickerViewEditor);
        hintText = findViewById(R.id.txtSuj);
        backgroundImage = findViewById(R.id.imgBg);
        addPhotoButton = findViewById(R.id.imgAddPhoto);
        changeBgButton = findViewById(R.id.imgChangeBg);
        bgColorButton = findViewById(R.id.imgBgColor);
        addTextButton = findViewById(R.id.imgAddText);
        addStickerButton = findViewById(R.id.imgAddSticker);
        bgPanel = findViewById(R.id.llBg);
        textStickerLayout = findViewById(R.id.rlTextSticker);
        bgRecycler = findViewById(R.id.rvBg);
        bgColorPanel = findViewById(R.id.llBgColor);
        bgColorBar = findViewById(R.id.csBgColor);
        addTextPanel = findViewById(R.id.llAddText);
        textColorBar = findViewById(R.id.csTxtColor);
        fontRecycler = findViewById(R.id.rvTextFont);
        stickerPanel = findViewById(R.id.llSticker);
        stickerRecycler = findViewById(R.id.rvSticker);

        closeButton.setOnClickListener(this);
        addPhotoButton.setOnClickListener(this);
        changeBgButton.setOnClickListener(this);
        bgColorButton.setOnClickListener(this);
        addTextButton.setOnClickListener(this);
        addStickerButton.setOnClickListener(this);

        backgroundImage.setOnTouchListener(createTouchListener());
        // Replaces the display height with the 720:900 ratio height, so a 1080 px width gives
        // 1350. This value sizes editorLayout and is the height limit later passed to fitBitmap.
        screenHeight = (screenWidth * 900) / 720;
        editorLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));

        // Both bars report the bar position, the alpha position and the colour. The text bar
        // writes to the selected sticker, and the background bar paints backgroundImage.
        textColorBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> onTextColorChanged(colorBarPosition, alphaBarPosition, color));
        bgColorBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> onBgColorChanged(colorBarPosition, alphaBarPosition, color));
        loadBackgrounds();
        setupStickerAndFontViews();
    }

    /**
     * Lists the sticker images. Tapping one decodes it sampled to 150×150 and adds it to
     * stickerView as a BitmapSticker.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        @Override
        public int getItemCount() {
            return stickerPaths.size();
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_sticker, null));
        }

        @Override
        public void onBindViewHolder(StickerViewHolder stickerViewHolder, final int position) {
            Glide.with(BA_FreeForm_Display.this).load(Uri.parse("file://" + stickerPaths.get(position))).into(stickerViewHolder.stickerImage);
            stickerViewHolder.selectRoot.setOnClickListener(view -> addStickerFromItem(position, view));
        }

        private void addStickerFromItem(int position, View view) {
            try {
                // Any decode or add failure is caught and printed, and the sticker view is left
                // unchanged.
                Bitmap stickerBitmap = AppUtils.decodeSampledBitmap(new File(stickerPaths.get(position)), 150, 150);
                stickerView.addSticker(new BitmapSticker(new BitmapDrawable(stickerBitmap)));
                stickerView.refresh();
                stickerView.setIcons(stickerIcons);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class StickerViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout selectRoot;
            FrameLayout borderFrame;
            ImageView stickerImage;

            StickerViewHolder(View view) {
                super(view);
                selectRoot = view.findViewById(R.id.rlSelect);
                borderFrame = view.findViewById(R.id.flBorder);
                stickerImage = view.findViewById(R.id.imgSticker);
                // Each tile is a square of 80 dp, for example 240 px at a density of 3, with a 1
                // px margin on each side.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (80.0f * AppUtils.getDisplayDensity(BA_FreeForm_Display.this)), (int) (80.0f * AppUtils.getDisplayDensity(BA_FreeForm_Display.this)));
                layoutParams.setMargins(1, 0, 1, 0);
                selectRoot.setLayoutParams(layoutParams);
            }
        }

    }

    /**
     * Lists the fonts, each shown in its own typeface. Every bind reads the selected text
     * sticker's style map to highlight the font it uses.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

        @Override
        public int getItemCount() {
            return fontPaths.size();
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FontViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_text_font, null));
        }

        @Override
        public void onBindViewHolder(FontViewHolder fontViewHolder, final int position) {
            fontViewHolder.fontLabel.setTypeface(Typeface.createFromFile(fontPaths.get(position)));
            final HashMap<String, Integer> style = textStyles.get(selectedTextSticker.getId());
            if (style.get("font").intValue() == position) {
                fontViewHolder.selectRoot.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                fontViewHolder.fontLabel.setTextColor(getResources().getColor(R.color.white));
            } else {
                fontViewHolder.selectRoot.setBackgroundColor(getResources().getColor(R.color.color_3));
                fontViewHolder.fontLabel.setTextColor(getResources().getColor(R.color.black));
            }
            // The listener keeps the style map of the sticker that was selected when this row was
            // bound.
            fontViewHolder.selectRoot.setOnClickListener(view -> onFontSelected(style, position, view));
        }

        /**
         * Choosing the current font does nothing. Any other font is applied to the sticker and
         * stored in its style map, and a full rebind moves the highlight.
         */
        private void onFontSelected(HashMap style, int position, View view) {
            if (((Integer) style.get("font")).intValue() == position) {
                return;
            }
            selectedTextSticker.setTypeface(Typeface.createFromFile(fontPaths.get(position)));
            style.put("font", position);
            textStyles.set(selectedTextSticker.getId(), style);
            fontRecycler.setTag("" + position);
            notifyDataSetChanged();
        }

        class FontViewHolder extends RecyclerView.ViewHolder {
            LinearLayout selectRoot;
            TextView fontLabel;

            FontViewHolder(View view) {
                super(view);
                selectRoot = view.findViewById(R.id.llSelect);
                fontLabel = view.findViewById(R.id.txtFont);
            }
        }

    }

    /**
     * Lists the background images. bgRecycler's tag holds the selected position as a string: "-1"
     * after a colour fill, and "4" after loading when there are five or more backgrounds.
     */
    private class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder> {

        @Override
        public int getItemCount() {
            return bgPaths.size();
        }

        @Override
        public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BackgroundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_sticker, null));
        }

        @Override
        public void onBindViewHolder(BackgroundViewHolder backgroundViewHolder, final int position) {
            Glide.with(BA_FreeForm_Display.this).load(Uri.parse("file://" + bgPaths.get(position))).into(backgroundViewHolder.imageView);
            // A border of the primary colour marks the selected tile; the others get colour 0,
            // which is fully transparent.
            backgroundViewHolder.borderFrame.setBackgroundColor(Integer.parseInt(bgRecycler.getTag().toString()) == position ? getResources().getColor(R.color.colorPrimary) : 0);
            backgroundViewHolder.selectRoot.setOnClickListener(view -> onBackgroundSelected(position, view));
        }

        /**
         * Tapping the selected tile does nothing. Otherwise the colour bar is reset to position 0,
         * the tag is updated, and the tiles are rebound so only the new tile has a border.
         */
        private void onBackgroundSelected(int position, View view) {
            if (Integer.parseInt(bgRecycler.getTag().toString()) == position) {
                return;
            }
            if (bgColorBar.getColorBarPosition() != 0) {
                bgColorBar.setColorBarPosition(0);
            }
            bgRecycler.setTag("" + position);
            // Position 0 clears the background image instead of loading that file.
            if (position == 0) {
                backgroundImage.setImageDrawable(null);
            } else {
                Glide.with(BA_FreeForm_Display.this).load(Uri.parse("file://" + bgPaths.get(position))).into(backgroundImage);
            }
            notifyDataSetChanged();
        }

        class BackgroundViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout selectRoot;
            FrameLayout borderFrame;
            ImageView imageView;

            BackgroundViewHolder(View view) {
                super(view);
                selectRoot = view.findViewById(R.id.rlSelect);
                borderFrame = view.findViewById(R.id.flBorder);
                imageView = view.findViewById(R.id.imgSticker);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Tiles are 60 by 75 dp, the same 4:5 ratio as the 720:900 editor, with a 2 px
                // left margin.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (AppUtils.getDisplayDensity(BA_FreeForm_Display.this) * 60.0f), (int) (AppUtils.getDisplayDensity(BA_FreeForm_Display.this) * 75.0f));
                layoutParams.setMargins(2, 0, 0, 0);
                selectRoot.setLayoutParams(layoutParams);
            }
        }

    }
}
