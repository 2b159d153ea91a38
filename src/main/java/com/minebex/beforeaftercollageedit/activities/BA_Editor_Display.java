/*
 * Runs a two-photo collage editor. A frame image fills an editor area of fixed ratio, two photo
 * slots are sized and placed from template points in a 720 by 900 design space, and bitmap and
 * text stickers sit on top. Photos come from the camera or gallery through onActivityResult, are
 * scaled and EXIF-rotated, and go into the slot whose request code started the pick. Each select
 * button's tag and visibility are shared state that most handlers read to show slot markers and to
 * allow saving. Saving captures the editor frame to a JPEG, opens the preview screen and shows an
 * interstitial ad loaded in onCreate.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.collage.AppUtils;
import app.collage.CollageTemplates;
import app.collage.DebouncedClickListener;
import app.collage.Point;

import gesture.MultiTouchGestureDetector;
import gesture.RotationTracker;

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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BA_Editor_Display
        extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener {

    /**
     * Reference size of the frame artwork. Template points and slot image sizes are given in this
     * 720x900 space and are scaled by screenWidth/designWidth and canvasHeight/designHeight.
     */
    int designWidth  = 720;
    int designHeight = 900;

    /**
     * State for the save button's 2500 ms repeat guard; saveClicked becomes true on the first
     * accepted save tap.
     */
    private long lastSaveClickTime = 0L;
    private boolean saveClicked = false;

    /**
     * Collage name as received in the intent. Asset folder lookups use it with spaces removed,
     * while the output folder in saveCollage uses it as it is. savedPath is set on the save task's
     * background thread and passed on to the preview.
     */
    String collageName;
    String savedPath;
    /**
     * Timestamp part of the camera temp file name temp<stamp>.jpg in the public Pictures folder,
     * restored in onCreate when the activity is recreated.
     */
    public String tempStamp;

    ImageView backButton;
    ImageView saveButton;

    FrameLayout  editorFrame;
    StickerView  stickerView;
    ImageView    backgroundImage;

    /**
     * Each slot is a frame sized and placed from the template, holding a photo view that can be
     * dragged, scaled and rotated, and a select button whose tag (read as "0" for no photo, set to
     * "1" once a photo is loaded) and visibility mark the slot's state.
     */
    FrameLayout               thumb1Frame;
    ImageView                 thumb1Image, select1Button;
    FrameLayout               thumb2Frame;
    ImageView                 thumb2Image, select2Button;

    ImageView changeFrameButton, changeImageButton, addStickerButton, addTextButton;
    RelativeLayout textStickerLayout;
    TextSticker currentTextView;
    LinearLayout addTextPanel, stickerPanel;
    RecyclerView fontList, stickerList;
    ColorSeekBar colorSeekBar;

    private InterstitialAd interstitialAd;

    /**
     * Style of each text sticker, indexed by the sticker's view id. Key "font" is an index into
     * fontPaths and key "color" is a ColorSeekBar bar position.
     */
    ArrayList<HashMap<String, Integer>> textStates;
    /**
     * Absolute paths of the font files; a text's stored font is a position in this list.
     */
    ArrayList<String> fontPaths;
    /**
     * Sticker image paths shown by StickerAdapter, sorted by name in setupStickers.
     */
    ArrayList<String> stickerPaths;
    FontAdapter fontAdapter;
    /**
     * Handle icons for the sticker view, reinstalled after each sticker is added or selected.
     */
    List stickerIcons;

    /**
     * Last photo loaded into each slot, kept so loadFrameBitmaps can set it again after a frame
     * change.
     */
    Bitmap thumb1Bitmap, thumb2Bitmap;

    /**
     * Editor area size in pixels: the display width and a height derived from the design ratio in
     * onCreate.
     */
    int screenWidth, canvasHeight;
    /**
     * Index of the current frame inside the collage's frame folder, from the intent's "pos" or
     * from the frame picker result.
     */
    int frameIndex;

    // Drag, pinch-zoom and rotate for the two photo slots
    private class ImageTouchListener implements View.OnTouchListener {
        /**
         * Each flag turns off one kind of motion. With canTranslate false, onTouch returns right
         * after feeding the detector, so neither the one-finger drag nor the slot marker toggling
         * runs.
         */
        public boolean  canRotate    = true;
        public boolean  canTranslate = true;
        public boolean  canScale     = true;
        /**
         * Id of the finger that drives the one-finger drag. lastX/lastY hold that finger's grab
         * point in the view's own coordinates and are reset on ACTION_DOWN and when that finger
         * lifts.
         */
        private int     activePointerId = MotionEvent.INVALID_POINTER_ID;
        private float   lastX, lastY;
        /**
         * Limits for the view's scale, applied after each multiplication: 9 times a factor of 1.2
         * gives 10.8, which is clamped to 10.
         */
        public float    minScale = 0.5f;
        public float    maxScale = 10.0f;
        private MultiTouchGestureDetector gestureDetector = new MultiTouchGestureDetector(new ScaleRotateCallback());

        /**
         * Wraps a rotation back into -180..180 with one correction of 360: 170 + 20 = 190 becomes
         * -170, and -185 becomes 175.
         */
        private float normalizeAngle(float angle) {
            if (angle > 180f) angle -= 360f;
            else if (angle < -180f) angle += 360f;
            return angle;
        }

        /**
         * A view's touch listener gets coordinates in the view's own untransformed space. The
         * delta is therefore mapped through the view's matrix (scale and rotation; mapVectors
         * ignores translation) before it is added to the translation in parent space. At scale 2
         * with no rotation, a 10 px local move shifts the view by 20 px.
         */
        private void translateView(View view, float dx, float dy) {
            float[] pts = { dx, dy };
            view.getMatrix().mapVectors(pts);
            view.setTranslationX(view.getTranslationX() + pts[0]);
            view.setTranslationY(view.getTranslationY() + pts[1]);
        }

        /**
         * Moving the pivot of a scaled or rotated view shifts what it draws. The local origin is
         * mapped through the matrix before and after the change, and the translation is reduced by
         * the difference, so the content stays where it was on screen. It returns early when the
         * pivot is already in place.
         */
        private void setPivotKeepPosition(View view, float px, float py) {
            if (view.getPivotX() == px && view.getPivotY() == py) return;
            float[] pointsBefore = { 0f, 0f };
            view.getMatrix().mapPoints(pointsBefore);
            view.setPivotX(px);
            view.setPivotY(py);
            float[] pointsAfter = { 0f, 0f };
            view.getMatrix().mapPoints(pointsAfter);
            float offsetX = pointsAfter[0] - pointsBefore[0];
            float offsetY = pointsAfter[1] - pointsBefore[1];
            view.setTranslationX(view.getTranslationX() - offsetX);
            view.setTranslationY(view.getTranslationY() - offsetY);
        }

        /**
         * Order matters. The pivot is fixed first so scale and rotation happen about the gesture's
         * start focus, and the pan is mapped through the matrix at the current scale before the
         * new scale is set. Scale is clamped to the state's limits, and rotation is kept in
         * -180..180.
         */
        private void applyTransform(View view, TransformState s) {
            setPivotKeepPosition(view, s.pivotX, s.pivotY);
            translateView(view, s.dx, s.dy);
            float scale = view.getScaleX() * s.scaleFactor;
            scale = Math.max(s.minScale, Math.min(s.maxScale, scale));
            view.setScaleX(scale);
            view.setScaleY(scale);
            float rotation = normalizeAngle(view.getRotation() + s.rotationDelta);
            view.setRotation(rotation);
        }

        /**
         * Turns two-finger detector callbacks into one TransformState per event and applies it to
         * the touched view. The start focus and rotation tracker it uses are set in onScaleBegin.
         */
        private class ScaleRotateCallback extends MultiTouchGestureDetector.GestureListener {

            private float startFocusX, startFocusY;
            private RotationTracker rotationTracker = new RotationTracker();

            @Override
            public boolean onScale(View view, MultiTouchGestureDetector detector) {
                TransformState state = new TransformState();
                // Disabled kinds of motion get neutral values, a factor of 1 for scale and 0 for
                // rotation and pan, so applyTransform leaves them as they are.
                state.scaleFactor = canScale ? detector.getScaleFactor() : 1f;
                state.rotationDelta = canRotate ? RotationTracker.computeDelta(rotationTracker, detector.getRotationAngle()) : 0f;
                // startFocusX/startFocusY are set only in onScaleBegin. Two-finger pan is therefore
                // measured from the focus at gesture start, in the same way as the one-finger
                // drag.
                state.dx = canTranslate ? detector.getFocusX() - startFocusX : 0f;
                state.dy = canTranslate ? detector.getFocusY() - startFocusY : 0f;
                // The pivot stays at the focus from gesture start, so scaling and rotation turn
                // around the point where the fingers first met the view.
                state.pivotX = startFocusX;
                state.pivotY = startFocusY;
                state.minScale = minScale;
                state.maxScale = maxScale;
                applyTransform(view, state);
                return false;
            }

            /**
             * Records the starting focus and seeds the rotation tracker with the starting angle,
             * so each rotation delta in onScale is computed against this tracker.
             */
            @Override
            public boolean onScaleBegin(View view, MultiTouchGestureDetector detector) {
                startFocusX = detector.getFocusX();
                startFocusY = detector.getFocusY();
                rotationTracker.set(detector.getRotationAngle());
                return true;
            }
        }

        /**
         * Holder for one event's changes and the scale limits, filled in onScale and read by
         * applyTransform.
         */
        private class TransformState {
            public float scaleFactor;
            public float rotationDelta;
            public float dx, dy;
            public float pivotX, pivotY;
            public float minScale, maxScale;
        }

        public ImageTouchListener() { }

        /**
         * The detector sees every event first. The one-finger drag below is skipped while the
         * detector reports a gesture in progress, so a two-finger gesture does not also drag.
         */
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            gestureDetector.onTouchEvent(v, ev);

            if (!canTranslate) return true;

            float currentX, currentY;

            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                // A tap on a slot toggles its marker. A hidden marker is shown, and the other
                // slot's marker is hidden if that slot holds a photo. A shown marker is hidden
                // only when its own slot holds a photo, so an empty slot's add button stays
                // visible.
                case MotionEvent.ACTION_DOWN: {
                    if (v == thumb1Image) {
                        if (select1Button.getVisibility() == View.GONE) {
                            select1Button.setVisibility(View.VISIBLE);
                            if (select2Button.getTag().toString().equals("1"))
                                select2Button.setVisibility(View.GONE);
                        } else if (select1Button.getTag().toString().equals("1"))
                            select1Button.setVisibility(View.GONE);
                    }
                    else if (v == thumb2Image) {
                        if (select2Button.getVisibility() == View.GONE) {
                            select2Button.setVisibility(View.VISIBLE);
                            if (select1Button.getTag().toString().equals("1"))
                                select1Button.setVisibility(View.GONE);
                        } else if (select2Button.getTag().toString().equals("1"))
                            select2Button.setVisibility(View.GONE);
                    }

                    // The grab point is set only here and on pointer handoff, not on each move.
                    // After translateView the view has moved under the finger, so the finger keeps
                    // landing near the same local point, and each delta is measured from the
                    // original grab point.
                    currentX = ev.getX();
                    currentY = ev.getY();

                    lastX = currentX;
                    lastY = currentY;

                    activePointerId = ev.getPointerId(0);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // findPointerIndex returns -1 when the tracked id is not in this event, for
                    // example after ACTION_UP set it to INVALID_POINTER_ID, and then no drag
                    // happens.
                    int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex != -1) {
                        currentX = ev.getX(pointerIndex);
                        currentY = ev.getY(pointerIndex);

                        if (!gestureDetector.isInProgress()) {
                            translateView(v, currentX - lastX, currentY - lastY);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                }
                // Reads the index of the lifted finger from the action bits. If it was the drag
                // finger, tracking moves to index 1 when index 0 lifted and to index 0 otherwise,
                // and the grab point is reset to that finger so the view does not jump.
                case MotionEvent.ACTION_POINTER_UP: {
                    int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                    int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        int newPointerIndex = (pointerIndex == 0 ? 1 : 0);
                        lastX = ev.getX(newPointerIndex);
                        lastY = ev.getY(newPointerIndex);
                        activePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }

            return true;
        }
    }

    /**
     * Shows frame frameIndex of the current collage and fits both photo slots to it. The
     * background image goes through Glide. The slot images s1.png and s2.png are decoded off the
     * main thread only for their scaled sizes, and the slot positions come from CollageTemplates.
     * It runs from onCreate and again after a frame change (request 103).
     */
    @SuppressLint("StaticFieldLeak")
    private void loadFrameBitmaps(){

        Glide.with(BA_Editor_Display.this)
                .load(Uri.parse("file://" + AppUtils.collagesDir.getAbsolutePath() + "/" + collageName.replace(" ", "") + "/frame/" + frameIndex + "/img.png"))
                .into(backgroundImage);

        new AsyncTask<Void, Void, Void>() {
            Bitmap thumb1, thumb2;

            @Override
            protected Void doInBackground(Void... voids) {

                thumb1 = BitmapFactory.decodeFile(AppUtils.collagesDir + "/" + collageName.replace(" ", "") + "/frame/" + frameIndex + "/s1.png");
                // Sizes go from design space to the editor. With screenWidth 1080, canvasHeight is
                // 900*1080/720 = 1350, so a 300x400 s1.png becomes 1080*300/720 = 450 by
                // 1350*400/900 = 600. Both factors are 1.5 because canvasHeight comes from the
                // same ratio.
                thumb1 = Bitmap.createScaledBitmap(thumb1, screenWidth*thumb1.getWidth()/designWidth, canvasHeight*thumb1.getHeight()/designHeight, false);

                thumb2 = BitmapFactory.decodeFile(AppUtils.collagesDir + "/" + collageName.replace(" ", "") + "/frame/" + frameIndex + "/s2.png");
                thumb2 = Bitmap.createScaledBitmap(thumb2, screenWidth*thumb2.getWidth()/designWidth, canvasHeight*thumb2.getHeight()/designHeight, false);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                new CollageTemplates();
                // templatesByName is looked up by the collage name without spaces and then by
                // frameIndex; the resulting map holds the Point for slot 0 and slot 1.
                HashMap<Integer, Point> map = CollageTemplates.templatesByName.get(collageName.replace(" ", "")).get(frameIndex);

                Point point = map.get(0);
                FrameLayout.LayoutParams thumb1FrameParams = new FrameLayout.LayoutParams(thumb1.getWidth(), thumb1.getHeight());
                // Points are in design units and get the same scaling: x = 60 gives a left margin
                // of 1080*60/720 = 90 px. Multiplying before dividing keeps precision in integer
                // math.
                thumb1FrameParams.leftMargin = screenWidth*point.x/designWidth;
                thumb1FrameParams.topMargin = (canvasHeight*point.y)/designHeight;
                thumb1Frame.setLayoutParams(thumb1FrameParams);
                thumb1Frame.invalidate();

                point = map.get(1);
                FrameLayout.LayoutParams thumb2FrameParams = new FrameLayout.LayoutParams(thumb2.getWidth(), thumb2.getHeight());
                thumb2FrameParams.leftMargin = screenWidth*point.x/designWidth;
                thumb2FrameParams.topMargin = (canvasHeight*point.y)/designHeight;
                thumb2Frame.setLayoutParams(thumb2FrameParams);
                thumb2Frame.invalidate();

                // Photos chosen before a frame switch are set again so they appear in the resized
                // slots. On the first load both fields are still null and the slots keep what the
                // layout shows.
                if(thumb1Bitmap != null)
                    thumb1Image.setImageBitmap(thumb1Bitmap);
                if(thumb2Bitmap != null)
                    thumb2Image.setImageBitmap(thumb2Bitmap);
            }
        }.execute();
    }

    /**
     * Back closes the innermost open layer first, in this order: the text style panel, the text
     * entry overlay, then the sticker panel. Only when all three are closed does it ask before
     * leaving. Other handlers call this method to close whichever panel is open.
     */
    @Override
    public void onBackPressed() {
        if (addTextPanel.getVisibility() == View.VISIBLE) {
            hideTextEditing();
        } else if(textStickerLayout.getVisibility() == View.VISIBLE) {
            textStickerLayout.setVisibility(View.GONE);
        } else if (stickerPanel.getVisibility() == View.VISIBLE) {
            stickerPanel.setVisibility(View.GONE);
            addStickerButton.setImageResource(R.drawable.add_sticker_unpress);
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("Do you want to leave without saving?");
            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The superclass method is called directly, because calling this override
                    // again with all panels closed would only show the dialog again.
                    BA_Editor_Display.super.onBackPressed();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Handles the toolbar buttons and the two slot select buttons. Every click clears the sticker
     * selection. Every click except add-text hides text editing first, so the add-text case can
     * still see whether its panel is open and toggle it.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() != addTextButton.getId()) {
            hideTextEditing();
        }
        stickerView.clearSelection();
        switch (v.getId()) {
            case R.id.imgP:
                onBackPressed();
                break;
            // A tag of "1" means the slot already holds a photo, so its button is only a selection
            // mark and a tap does nothing here. An empty slot opens the picker with camera code
            // 401 and gallery code 101, which onActivityResult maps back to slot 1.
            case R.id.imgThumbSelect1: {
                if (select1Button.getTag().toString().equals("1")) return;
                showImagePickerDialog(401, 101);
            }
            break;
            // Same rule for slot 2, with camera code 402 and gallery code 102.
            case R.id.imgThumbSelect2:{
                if (select2Button.getTag().toString().equals("1")) return;
                showImagePickerDialog(402, 102);
            }
            break;
            // Closes an open text or sticker panel, hides the markers of filled slots and opens
            // the frame picker for this collage. Its result returns as request 103 carrying the
            // new frame's "pos".
            case R.id.imgChangeFrame: {
                if (addTextPanel.getVisibility() == View.VISIBLE
                        || stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (select1Button.getVisibility() == View.VISIBLE || select2Button.getVisibility() == View.VISIBLE) {
                    if (select1Button.getTag().toString().equals("1")) {
                        select1Button.setVisibility(View.GONE);
                    }
                    if (select2Button.getTag().toString().equals("1")) {
                        select2Button.setVisibility(View.GONE);
                    }
                }
                Intent intent = new Intent(BA_Editor_Display.this, BA_SelectCollage_Display.class);
                intent.putExtra("name", collageName);
                startActivityForResult(intent, 103);
            }
            return;
            // Replaces the photo of the selected slot, meaning a filled slot whose marker is
            // visible; slot 1 is used if both qualify. With no such slot it only shows a hint.
            case R.id.imgChangeImage: {
                if (addTextPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (select1Button.getTag().toString().equals("1") && select1Button.getVisibility() == View.VISIBLE){
                    showImagePickerDialog(401, 101);
                } else if (select2Button.getTag().toString().equals("1") && select2Button.getVisibility() == View.VISIBLE){
                    showImagePickerDialog(402, 102);
                } else {
                    Toast.makeText(BA_Editor_Display.this, "Please select image", Toast.LENGTH_SHORT).show();
                }
            }
            return;
            // Works as a toggle: a second tap while the sticker panel is open closes it through
            // onBackPressed and returns before the panel could be shown again.
            case R.id.imgAddSticker: {

                if (select1Button.getVisibility() == View.VISIBLE || select2Button.getVisibility() == View.VISIBLE) {
                    if (select1Button.getTag().toString().equals("1")) {
                        select1Button.setVisibility(View.GONE);
                    }
                    if (select2Button.getTag().toString().equals("1")) {
                        select2Button.setVisibility(View.GONE);
                    }
                }
                if (addTextPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }

                if (stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    return;
                }
                addStickerButton.setImageResource(R.drawable.add_sticker_press);
                stickerPanel.setVisibility(View.VISIBLE);
            }
            return;
            // Closes an open sticker panel, then toggles text: an open style panel is closed,
            // otherwise the text entry overlay opens.
            case R.id.imgAddText: {
                if (select1Button.getVisibility() == View.VISIBLE || select2Button.getVisibility() == View.VISIBLE) {
                    if (select1Button.getTag().toString().equals("1")) {
                        select1Button.setVisibility(View.GONE);
                    }
                    if (select2Button.getTag().toString().equals("1")) {
                        select2Button.setVisibility(View.GONE);
                    }
                }

                if (stickerPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (addTextPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    return;
                }
                showAddTextEditor();
            }
            return;
            default:
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may still be writing the temp file that tempStamp names when this activity
        // is recreated, so the name outlives the instance.
        outState.putString("tempStamp", tempStamp);
    }

    /**
     * Views are bound before setupStickers and loadFrameBitmaps use the lists and slot views.
     * screenWidth, canvasHeight, collageName and frameIndex are set before loadFrameBitmaps scales
     * and looks up the slots.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_editor_display);
        if (savedInstanceState != null) {
            tempStamp = savedInstanceState.getString("tempStamp");
        }

        loadInterstitialAd();

        backButton = findViewById(R.id.imgP);

        saveButton = findViewById(R.id.imgD);
        // Saving has two guards: the DebouncedClickListener base and a 2500 ms window on the
        // elapsed-realtime clock. For example, after a save at 10000 ms a tap at 11000 ms is
        // dropped, since 1000 < 2500 and saveClicked is already true.
        saveButton.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onSingleClick(View v) {

                if (SystemClock.elapsedRealtime() - lastSaveClickTime < 2500L && saveClicked) {
                    return;
                }
                lastSaveClickTime = SystemClock.elapsedRealtime();
                saveClicked = true;

                // Markers of filled slots are hidden first. A marker still visible afterwards
                // belongs to a slot without a photo, and that blocks saving with a hint.
                if (select1Button.getVisibility() == View.VISIBLE || select2Button.getVisibility() == View.VISIBLE) {
                    if (select1Button.getTag().toString().equals("1")) {
                        select1Button.setVisibility(View.GONE);
                    }
                    if (select2Button.getTag().toString().equals("1")) {
                        select2Button.setVisibility(View.GONE);
                    }
                }

                if (!(select1Button.getVisibility() == View.VISIBLE
                        || select2Button.getVisibility() == View.VISIBLE)){
                    saveCollage();
                } else {
                    Toast.makeText(BA_Editor_Display.this, "Please add photo to save", Toast.LENGTH_SHORT).show();
                }
            }
        });

        editorFrame = findViewById(R.id.flEditor);
        stickerView = findViewById(R.id.stickerViewEditor);
        backgroundImage = findViewById(R.id.imgBg);
        thumb1Frame = findViewById(R.id.flThumb1);
        thumb1Image = findViewById(R.id.imgThumb1);
        select1Button =  findViewById(R.id.imgThumbSelect1);
        select1Button.setOnClickListener(this);
        thumb2Frame = findViewById(R.id.flThumb2);
        thumb2Image = findViewById(R.id.imgThumb2);
        select2Button =  findViewById(R.id.imgThumbSelect2);
        select2Button.setOnClickListener(this);

        textStickerLayout =  findViewById(R.id.rlTextSticker);
        changeFrameButton =  findViewById(R.id.imgChangeFrame);
        addStickerButton =  findViewById(R.id.imgAddSticker);
        addTextButton =  findViewById(R.id.imgAddText);
        changeImageButton =  findViewById(R.id.imgChangeImage);

        addTextPanel =  findViewById(R.id.llAddText);
        fontList = findViewById(R.id.rvTextFont);
        colorSeekBar = findViewById(R.id.csTxtColor);
        stickerPanel =  findViewById(R.id.llSticker);
        stickerList = findViewById(R.id.rvSticker);

        backButton.setOnClickListener(this);
        changeFrameButton.setOnClickListener(this);
        addStickerButton.setOnClickListener(this);
        addTextButton.setOnClickListener(this);
        changeImageButton.setOnClickListener(this);

        // The editor frame uses the activity's own onTouch, while each photo view gets its own
        // ImageTouchListener instance, so the two slots keep separate pointer and gesture state.
        editorFrame.setOnTouchListener(this);
        thumb1Image.setOnTouchListener(new ImageTouchListener());
        thumb2Image.setOnTouchListener(new ImageTouchListener());

        // Each color bar change is applied to currentTextView and recorded in its textStates
        // entry.
        colorSeekBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> {
            applyTextColor(colorBarPosition, alphaBarPosition, color);
        });

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // screenWidth becomes the editor width and the unit for scaling every design-space size.
        screenWidth = outMetrics.widthPixels;
        canvasHeight = outMetrics.heightPixels;
        canvasHeight -= AppUtils.dpToPxSystem(120);
        // the editor area keeps the aspect ratio of the design size
        canvasHeight = (designHeight*screenWidth)/designWidth;

        // The editor area is screenWidth by canvasHeight, centered in its parent: a width of 1080
        // gives a height of 1350.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(screenWidth, canvasHeight);
        param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        editorFrame.setLayoutParams(param);

        // The launching screen passes the frame index as "pos" (default 0) and the collage name,
        // which may contain spaces.
        frameIndex = getIntent().getIntExtra("pos", 0);
        collageName = getIntent().getStringExtra("name");

        setupStickers();
        loadFrameBitmaps();
    }

    /**
     * On touch-down this clears text editing and the sticker selection. It returns false so the
     * event is not consumed and the view's own touch handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            hideTextEditing();
            stickerView.clearSelection();

            if (v == thumb1Image) {
                // A tag of "0" means the slot has no photo yet, so a tap opens the picker instead
                // of toggling the marker.
                if (select1Button.getTag().toString().equals("0")){
                    showImagePickerDialog(401, 101);
                    return false;
                }

                if (select1Button.getVisibility() == View.GONE) {
                    select1Button.setVisibility(View.VISIBLE);
                    if (select2Button.getTag().toString().equals("1"))
                        select2Button.setVisibility(View.GONE);
                } else if (select1Button.getTag().toString().equals("1"))
                    select1Button.setVisibility(View.GONE);
            }
            else if (v == thumb2Image) {
                if (select2Button.getTag().toString().equals("0")){
                    showImagePickerDialog(402, 102);
                    return false;
                }
                if (select2Button.getVisibility() == View.GONE) {
                    select2Button.setVisibility(View.VISIBLE);
                    if (select1Button.getTag().toString().equals("1"))
                        select1Button.setVisibility(View.GONE);
                } else if (select2Button.getTag().toString().equals("1"))
                    select2Button.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Opens the text entry overlay in add mode and creates a new TextSticker when the input is
     * confirmed. The overlay views are shared with showEditTextEditor, so the listeners set here
     * replace whatever that method installed.
     */
    private void showAddTextEditor() {

        textStickerLayout.setVisibility(View.VISIBLE);
        TextView title =  findViewById(R.id.txtTitleText);
        ImageView cancel =  findViewById(R.id.imgCloseTextSticker);
        EditText textEt =  findViewById(R.id.edtSticker);
        textEt.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final ImageView done =  findViewById(R.id.btnAdd);
        title.setText("Add Text");
        done.setImageResource(R.drawable.img_text_add);
        textEt.setError(null);
        textEt.setText("");

        // Focus is requested again 150 ms later through a Handler on the main thread, and the soft
        // keyboard is then toggled with SHOW_FORCED for the field's window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                textEt.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(textEt.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }, 150);

        View.OnClickListener onClickListener = (v) -> {
            switch (v.getId()) {
                case R.id.btnAdd:
                    if (TextUtils.isEmpty(textEt.getText())) {
                        textEt.setError("Please enter text");
                        textEt.requestFocus();
                        return;
                    }
                    // Empty input keeps the overlay open by returning before the final hide. Valid
                    // text creates a sticker with the first font in fontPaths, so the font folder
                    // must contain at least one file.
                    currentTextView = new TextSticker(this, createTextListener());
                    currentTextView.setstring(textEt.getText().toString());
                    currentTextView.setTypeface(Typeface.createFromFile(fontPaths.get(0)));
                    // The sticker's id is its index in textStates: it equals the list size here
                    // and the matching entry is appended below, so the first text gets id 0 and
                    // entry 0. FontAdapter, applyTextColor and onSelect all look up the style by
                    // this id.
                    currentTextView.setId(textStates.size());
                    editorFrame.addView(currentTextView);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) currentTextView.getLayoutParams();
                    // Centers the sticker horizontally from the width in its layout params: the
                    // margin is (screenWidth - width) / 2.
                    layoutParams.leftMargin = (screenWidth - layoutParams.width)/2;

                    HashMap<String, Integer> map = new HashMap<>();
                    map.put("font", 0);
                    map.put("color", 0);
                    textStates.add(map);
                    // The new text starts at font 0. The font list is redrawn to move its
                    // highlight and scrolled to the start, and the style panel opens for the new
                    // text.
                    colorSeekBar.setColorBarPosition(7);
                    fontAdapter.notifyDataSetChanged();
                    fontList.scrollToPosition(0);

                    addTextPanel.setVisibility(View.VISIBLE);
                    addTextButton.setImageResource(R.drawable.img_addtext_press);

                    {
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }

                    break;
                case R.id.imgCloseTextSticker: {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                break;
            }
            // Runs after a valid add or a cancel and closes the overlay; the empty-text case has
            // already returned.
            textStickerLayout.setVisibility(View.GONE);
        };

        cancel.setOnClickListener(onClickListener);
        done.setOnClickListener(onClickListener);
    }

    /**
     * Links sticker events to the editor. onEdit opens the update overlay, onSelect makes the
     * sticker current and restores its style controls, and onDeselect closes text editing.
     */
    private TextSticker.TextStickerListener createTextListener() {
        return new TextSticker.TextStickerListener() {
            @Override
            public void onEdit(TextSticker textSticker) {
                BA_Editor_Display.this.showEditTextEditor();
            }

            @Override
            public void onSelect(TextSticker textSticker) {
                if (BA_Editor_Display.this.stickerPanel.getVisibility() == View.VISIBLE) {
                    BA_Editor_Display.this.onBackPressed();
                }
                currentTextView = textSticker;
                BA_Editor_Display.this.hideTextEditing();
                stickerView.clearSelection();
                if (BA_Editor_Display.this.select1Button.getVisibility() == View.VISIBLE || BA_Editor_Display.this.select2Button.getVisibility() == View.VISIBLE) {
                    if (BA_Editor_Display.this.select1Button.getTag().toString().equals("1")) {
                        BA_Editor_Display.this.select1Button.setVisibility(View.GONE);
                    }
                    if (BA_Editor_Display.this.select2Button.getTag().toString().equals("1")) {
                        BA_Editor_Display.this.select2Button.setVisibility(View.GONE);
                    }
                }
                // The font list is rebound so its highlight follows this sticker's stored font,
                // and the list and color bar move to the stored font index and color bar position.
                fontAdapter.notifyDataSetChanged();
                fontList.scrollToPosition(textStates.get(currentTextView.getId()).get("font"));
                colorSeekBar.setColorBarPosition(textStates.get(currentTextView.getId()).get("color"));
                addTextPanel.setVisibility(View.VISIBLE);
                addTextButton.setImageResource(R.drawable.img_addtext_press);
            }

            @Override
            public void onDeselect(TextSticker textSticker) {
                BA_Editor_Display.this.hideTextEditing();
            }
        };
    }

    /**
     * Reuses the text entry overlay in update mode for currentTextView, filled with its label and
     * with the cursor at the end. Confirming only passes the new string to setstring; textStates
     * is left as it is.
     */
    private void showEditTextEditor() {

        textStickerLayout.setVisibility(View.VISIBLE);
        TextView title =  findViewById(R.id.txtTitleText);
        ImageView cancel =  findViewById(R.id.imgCloseTextSticker);
        EditText textEt =  findViewById(R.id.edtSticker);
        textEt.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final ImageView done =  findViewById(R.id.btnAdd);
        title.setText("Update Text");
        done.setImageResource(R.drawable.img_text_update);
        textEt.setError(null);
        textEt.setText(currentTextView.label.getText().toString());
        textEt.setSelection(currentTextView.label.getText().toString().length());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                textEt.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(textEt.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }, 150);

        // Same flow as the add listener, except that valid input updates the existing sticker and
        // clears the field.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnAdd:
                        if (TextUtils.isEmpty(textEt.getText())) {
                            textEt.setError("Please enter text");
                            textEt.requestFocus();
                            return;
                        }
                        currentTextView.setstring(textEt.getText().toString());
                        textEt.setText("");
                        {
                            View view = getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                        break;
                    case R.id.imgCloseTextSticker:
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        break;
                }
                textStickerLayout.setVisibility(View.GONE);
            }
        };

        cancel.setOnClickListener(onClickListener);
        done.setOnClickListener(onClickListener);
    }

    /**
     * Offers camera or gallery for one slot. The caller passes the request code for each choice,
     * and onActivityResult tells the slots apart by these codes: 401/101 for slot 1 and 402/102
     * for slot 2 as called in this class.
     */
    private void showImagePickerDialog(int cameraRequest, int galleryCode) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_select_image);

        View cameraButton = dialog.findViewById(R.id.btnCamera);
        View galleryButton = dialog.findViewById(R.id.btnGallery);
        ImageView closeButton = dialog.findViewById(R.id.imgClose);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new stamp names the temp file and is kept in tempStamp, so onActivityResult
                // can build the same path once the camera returns. The empty file is created if
                // missing; a creation failure is only logged and the camera still starts.
                tempStamp = String.valueOf(System.currentTimeMillis());
                File photoFile = (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + tempStamp + ".jpg"));
                try {
                    if (!photoFile.exists())
                        photoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to a content URI from this app's FileProvider, whose authority
                // is the package name plus ".provider".
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(BA_Editor_Display.this, BA_Editor_Display.this.getPackageName() + ".provider", photoFile));
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                BA_Editor_Display.this.startActivityForResult(cameraIntent, cameraRequest);

                dialog.dismiss();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image's URI comes back in the result intent's data and is read
                // through the content resolver in onActivityResult.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, galleryCode);

                dialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Dims the screen behind the dialog by 0.7 on the 0 to 1 dim scale.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount=0.7f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * Picks a decode sample size from the full size in options and a target size, then keeps
     * raising it until the sampled pixel count is at most twice the target's. Example: 4000x3000
     * against 1080x810 gives round(3000/810) = 4 and round(4000/1080) = 4, so 4; 12,000,000 / 16 =
     * 750,000 is below 1080*810*2 = 1,749,600, so 4 stays.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height =options.outHeight;
        final int width = options.outWidth;
        int inSampleSize;
        // An image already within the target decodes at full size (1); otherwise the smaller of
        // the rounded height and width ratios is kept.
        if (height <= reqHeight && width <= reqWidth) {
            inSampleSize = 1;
        } else {
            inSampleSize = Math.round((float)height/(float)reqHeight);
            final int widthRatio = Math.round((float)width/(float)reqWidth);

            if (inSampleSize >= widthRatio) {
                inSampleSize = widthRatio;
            }
        }
        float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Each step divides the pixel count by the square of the sample size, and the loop stops
        // at the first value under the cap.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Renders the editor area to a bitmap on the main thread, writes it in the background and on
     * success hands over to the preview screen. The capture happens in onPreExecute after text
     * editing, the sticker selection and both markers are cleared, so none of them appear in the
     * saved image.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveCollage() {
        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
            ProgressDialog dialog;
            Bitmap bitmap;
            boolean saved;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(BA_Editor_Display.this);
                dialog.setMessage("Please wait");
                dialog.setCancelable(false);
                dialog.show();

                hideTextEditing();
                stickerView.clearSelection();

                select1Button.setVisibility(View.GONE);
                select2Button.setVisibility(View.GONE);

                bitmap = AppUtils.captureView(editorFrame);
            }

            @Override
            protected File doInBackground(Void... params) {
                try {
                    // The output folder is outputPath plus collageName with any spaces kept, and
                    // the file name is Img_ plus formatTimestamp() with a .jpg extension.
                    File outDir = new File(BA_Main_Display.outputPath + "/" + collageName + "/");
                    outDir.mkdirs();
                    File savePath = new File(outDir.getAbsolutePath(), "Img_" + formatTimestamp() + ".jpg");

                    if (!outDir.exists())
                        outDir.mkdirs();

                    savedPath = savePath.getAbsolutePath();

                    FileOutputStream out = new FileOutputStream(savedPath);
                    // Writes JPEG at quality 100. Any exception leaves saved false, and
                    // onPostExecute then shows "Try again".
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    saved = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    saved = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                dialog.dismiss();
                if (saved) {

                    Toast.makeText(BA_Editor_Display.this, "Image saved", Toast.LENGTH_SHORT).show();

                    ProgressDialog progressDialog = new ProgressDialog(BA_Editor_Display.this);
                    progressDialog.setMessage("Showing ads...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // After one second it finishes the select-collage screen (any exception
                    // ignored), announces the file to the media scanner, opens the preview with
                    // the path, finishes the select-option screen, shows the ad if one is loaded
                    // and finishes this activity.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            progressDialog.dismiss();
                            try {
                                BA_SelectCollage_Display.instance.finish();
                            } catch (Exception e) {
                            }
                            Intent previewIntent = new Intent(BA_Editor_Display.this, BA_Preview_Display.class);
                            scanMediaFile(savedPath, BA_Editor_Display.this);
                            previewIntent.putExtra("path", savedPath);
                            previewIntent.putExtra("isFromEditor", true);
                            previewIntent.putExtra("name", collageName);
                            startActivity(previewIntent);
                            BA_SelectOption_Display.activity.finish();

                            showInterstitialAd();

                            finish();
                        }
                    }, 1000);

                } else {
                    Toast.makeText(BA_Editor_Display.this, "Try again", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Sends a media scanner broadcast with a file URI so the saved JPEG gets indexed in the media
     * store.
     */
    private static void scanMediaFile(String path, Context context) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        scanFileIntent.setData(contentUri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Local date and time in yyyyMMdd_HHmmss form, eight digits, an underscore and six digits,
     * used in saved file names.
     */
    public String formatTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * Routes picker results by request code: 101/102 are gallery picks for slot 1/2, 401/402 are
     * camera shots for slot 1/2, and 103 is a frame change. Any result other than RESULT_OK
     * returns at once, so the slot keeps its photo and tag.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 101:
            case 102:
            {
                final Uri imageUri = data.getData();

                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                    ProgressDialog dialog = null;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap = null;

                        if (imageUri != null) {

                            try {
                                // try-with-resources closes the stream even if decoding throws,
                                // and the outer catch turns any failure into a null result.
                                try (InputStream input = BA_Editor_Display.this.getContentResolver().openInputStream(imageUri)) {
                                    bitmap = BitmapFactory.decodeStream(input);
                                }
                                try {
                                    // EXIF rotation uses a real file path for the URI. Its failure
                                    // is caught on its own, so the unrotated bitmap is still
                                    // fitted to screenWidth by canvasHeight and used.
                                    bitmap = AppUtils.rotateBitmapByExif(bitmap, AppUtils.getRealPathFromUri(BA_Editor_Display.this, imageUri));
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                                bitmap = AppUtils.fitBitmap(bitmap, screenWidth, canvasHeight);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return bitmap;

                    }

                    @Override
                    protected void onPreExecute() {
                        // The progress dialog is created only while the activity is not finishing.
                        if (!BA_Editor_Display.this.isFinishing()) {
                            dialog = new ProgressDialog(BA_Editor_Display.this);
                            dialog.setMessage("Please wait");
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        dialog.dismiss();
                        if (result != null) {
                            // A loaded photo fills the slot, and the select button becomes a
                            // selection mark with tag "1", hidden until the slot is tapped. This
                            // tag is what the rest of the class reads as "slot filled". A null
                            // result only shows a hint.
                            if (requestCode == 101){
                                thumb1Bitmap = result;

                                thumb1Image.setImageBitmap(result);
                                select1Button.setImageResource(R.drawable.img_select);
                                select1Button.setTag("1");
                                select1Button.setVisibility(View.GONE);

                            } else if (requestCode == 102){
                                thumb2Bitmap = result;
                                thumb2Image.setImageBitmap(result);
                                select2Button.setImageResource(R.drawable.img_select);
                                select2Button.setTag("1");
                                select2Button.setVisibility(View.GONE);
                            }
                        } else {
                            Toast.makeText(BA_Editor_Display.this, "Please select another image", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                task.execute();
            } break;
            // The camera branch decodes synchronously on the main thread. The temp file named by
            // tempStamp is decoded and scaled by decodeScaledBitmap, fitted to the editor size and
            // then deleted.
            case 401:
            case 402:
                String picturePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + tempStamp + ".jpg").getAbsolutePath();
                if (picturePath != null) {
                    Bitmap bitmap = AppUtils.fitBitmap(decodeScaledBitmap(picturePath), screenWidth, canvasHeight);
                    (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + tempStamp + ".jpg")).delete();

                    if (requestCode == 401) {
                        thumb1Bitmap = bitmap;
                        thumb1Image.setImageBitmap(bitmap);
                        select1Button.setImageResource(R.drawable.img_select);
                        select1Button.setTag("1");
                        select1Button.setVisibility(View.GONE);

                    } else if (requestCode == 402) {
                        thumb2Bitmap = bitmap;
                        thumb2Image.setImageBitmap(bitmap);
                        select2Button.setImageResource(R.drawable.img_select);
                        select2Button.setTag("1");
                        select2Button.setVisibility(View.GONE);
                    }

                } else {
                    Toast.makeText(BA_Editor_Display.this, "Invalid image formate", Toast.LENGTH_SHORT).show();
                }

                break;
            // The frame picker returns the chosen index as "pos". Reloading resizes both slots and
            // sets the current photos again.
            case 103: {

                frameIndex = data.getIntExtra("pos", 0);
                loadFrameBitmaps();
            } break;
        }

    }

    /**
     * Decodes a camera file to at most 1080x1920 while keeping its aspect ratio, applies EXIF
     * rotation and returns a copy re-encoded as JPEG at quality 85. Bounds are read first, then a
     * subsampled decode is drawn onto a canvas of the exact target size.
     */
    public Bitmap decodeScaledBitmap(String imagePath) {

        Bitmap bitmap = null;
        Bitmap sampledBitmap = null;
        Matrix scaleMatrix = null;
        Canvas canvas = null;
        BitmapFactory.Options bitmapFactoryOptions = null;
        ByteArrayOutputStream bos;
        byte[] array;
        int newWidth=0;
        int newHeight=0;
        final float maxHeight = 1920;
        final float maxWidth = 1080;

        // First pass: with inJustDecodeBounds only outWidth and outHeight are filled and no pixels
        // are decoded.
        bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inJustDecodeBounds = true;
        sampledBitmap = BitmapFactory.decodeFile(imagePath, bitmapFactoryOptions);

        newHeight = bitmapFactoryOptions.outHeight;
        newWidth = bitmapFactoryOptions.outWidth;

        // The ratio decides which side is bound. A 4000x3000 photo has ratio 1.33, above 1080/1920
        // = 0.5625, so width is capped: newHeight = 1080/4000*3000 = 810 and newWidth = 1080. A
        // 1000x1500 image is within bounds and keeps its size.
        float imgRatio = newWidth / (float) newHeight;

        // fit into 1080x1920 keeping the aspect ratio
        if (newHeight > maxHeight || newWidth > maxWidth) {
            if (imgRatio < maxWidth / maxHeight) {
                newWidth = (int) ((maxHeight / newHeight) * newWidth);
                newHeight = (int) maxHeight;
            } else if (imgRatio > maxWidth / maxHeight) {
                newHeight = (int) ((maxWidth / newWidth) * newHeight);
                newWidth = (int) maxWidth;
            } else {
                newHeight = (int) maxHeight;
                newWidth = (int) maxWidth;
            }
        }

        // The second pass decodes with the sample size from calculateSampleSize; for the 4000x3000
        // case that is 4, which gives 1000x750.
        bitmapFactoryOptions.inSampleSize = calculateSampleSize(bitmapFactoryOptions, newWidth, newHeight);
        bitmapFactoryOptions.inJustDecodeBounds = false;
        bitmapFactoryOptions.inDither = false;
        bitmapFactoryOptions.inPurgeable = true;
        bitmapFactoryOptions.inInputShareable = true;
        bitmapFactoryOptions.inTempStorage = new byte[16*1024];

        try {
            sampledBitmap=BitmapFactory.decodeFile(imagePath, bitmapFactoryOptions);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        try {
            // Target canvas of exactly newWidth by newHeight.
            bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the second decode, outWidth and outHeight hold the sampled size, so the ratios
        // bridge sample to target: 1080/1000 = 1.08 and 810/750 = 1.08. The sample is drawn
        // centered and scaled about the center so it fills the canvas, with filtering for smoother
        // resampling.
        float ratioX = newWidth / (float) bitmapFactoryOptions.outWidth;
        float ratioY = newHeight / (float) bitmapFactoryOptions.outHeight;
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;
        scaleMatrix = new Matrix();

        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        canvas = new Canvas(bitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(sampledBitmap, middleX - sampledBitmap.getWidth() / 2, middleY - sampledBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));


        try {
            // Orientation tags for 90, 180 and 270 rotate the result; any other value leaves the
            // matrix as identity and the bitmap unrotated. A failure to read EXIF also keeps the
            // unrotated bitmap.
            ExifInterface exif = new ExifInterface(imagePath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The JPEG round trip at quality 85 decodes back into a new bitmap, so the returned image
        // carries JPEG compression.
        bos=new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        array = bos.toByteArray();
        return BitmapFactory.decodeByteArray(array, 0, array.length);
    }

    void showInterstitialAd() {
        // Nothing happens when no object was stored. The field is set to null in onAdShowedFullScreenContent(), and
        // loadInterstitialAd runs only from onCreate.
        if (interstitialAd != null) {
            interstitialAd.show(BA_Editor_Display.this);
            // Only onAdShowedFullScreenContent acts; dismissing the ad or failing to show it
            // leaves the field as it is.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
        }
    }

    /**
     * Builds the font and sticker lists from the collages folder and sets up the sticker view's
     * handle icons and selection handling. It creates textStates and fontPaths before the adapters
     * that read them are attached.
     */
    private void setupStickers(){

        textStates = new ArrayList<>();
        fontPaths =  new ArrayList<>();
        File fontDir = new File(AppUtils.collagesDir + "/font");
        if(fontDir.exists()){
            // Every file in the font folder counts as a font, in the order File.list returns them,
            // which is not guaranteed to be sorted. A missing folder leaves the list empty.
            for(String fileName : fontDir.list()){
                File f = new File(fontDir.getPath() + "/" + fileName);
                fontPaths.add(f.getAbsolutePath());
            }
        }
        fontList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        fontAdapter = new FontAdapter();
        fontList.setAdapter(fontAdapter);

        // Each icon gets a drawable, a position argument and an event. Delete and resize use
        // ready-made events, and the rotate icon passes move events to rotateCurrentSticker.
        StickerIcon deleteIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_close), 0);
        deleteIcon.setIconEvent(new DeleteIconEvent());

        StickerIcon rotateAndZoomIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_rotate), 1);
        rotateAndZoomIcon.setIconEvent(new StickerTouchListener() {
            @Override
            public void onActionDown(StickerView stickerView, MotionEvent motionEvent) {}

            @Override
            public void onActionUp(StickerView stickerView, MotionEvent motionEvent) {}

            @Override
            public void onActionMove(StickerView stickerView, MotionEvent motionEvent) {
                stickerView.rotateCurrentSticker(motionEvent);
            }
        });

        StickerIcon resize = new StickerIcon(getDrawable(R.drawable.ic_sticker_resize), 3);
        resize.setIconEvent(new ResizeIconEvent());

        stickerIcons = Arrays.asList(deleteIcon, resize, rotateAndZoomIcon);
        stickerView.setIcons(stickerIcons);
        // Selecting a sticker hides the markers of filled slots and text editing, then redraws the
        // view and installs the same icon list again.
        stickerView.setOnStickerSelectListener(new StickerView.StickerSelectListener() {
            @Override
            public void onStickerSelected(Sticker sticker) {
                if(select1Button.getVisibility() == View.VISIBLE || select2Button.getVisibility() == View.VISIBLE){
                    if(select1Button.getTag().toString().equals("1"))
                        select1Button.setVisibility(View.GONE);
                    if(select2Button.getTag().toString().equals("1"))
                        select2Button.setVisibility(View.GONE);
                }
                hideTextEditing();
                stickerView.refresh();
                stickerView.setIcons(stickerIcons);
            }
        });

        // Only names ending in webp or png are listed. They are sorted ignoring case, so "a.png"
        // comes before "B.png".
        stickerPaths = new ArrayList<>();
        File stickerDir = new File(AppUtils.collagesDir + "/sticker");
        if(stickerDir.exists()){
            for(String fileName : stickerDir.list()){
                File f = new File(stickerDir.getPath() + "/" + fileName);
                if(f.getName().endsWith("webp") || f.getName().endsWith("png"))
                    stickerPaths.add(f.getPath());
            }
        }
        Collections.sort(stickerPaths, (sticker1, sticker2) -> sticker1.compareToIgnoreCase(sticker2));

        stickerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerList.setAdapter(new StickerAdapter());
    }

    /**
     * Shows one item per font file, drawn in its own typeface, and highlights the font stored for
     * currentTextView. Binding reads textStates under that sticker's id, so a current text sticker
     * with a state entry is expected.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder>{

        class FontViewHolder extends RecyclerView.ViewHolder{
            LinearLayout container;
            TextView label;

            FontViewHolder(View view){
                super(view);

                container = view.findViewById(R.id.llSelect);
                label = view.findViewById(R.id.txtFont);
            }
        }

        @NonNull
        @Override
        public FontViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_text_font, null);
            return new FontViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FontViewHolder holder, int position) {
            holder.label.setTypeface(Typeface.createFromFile(fontPaths.get(position)));

            HashMap<String, Integer> textState = textStates.get(currentTextView.getId());
            if( textState.get("font") == position ) {
                holder.container.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                holder.label.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.container.setBackgroundColor(getResources().getColor(R.color.color_3));
                holder.label.setTextColor(getResources().getColor(R.color.black));
            }

            // The listener keeps this bind's position and textState. A tap on the highlighted font
            // does nothing; otherwise the sticker's typeface and stored index change, the position
            // is kept as the list's tag, and the whole list rebinds to move the highlight.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(textState.get("font") == position) {
                        return;
                    } else {
                        currentTextView.setTypeface(Typeface.createFromFile(fontPaths.get(position)));
                        textState.put("font", position);
                        textStates.set(currentTextView.getId(), textState);
                        fontList.setTag("" + position);
                        fontAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return fontPaths.size();
        }
    }

    /**
     * Lists sticker files as thumbnails. A tap decodes the file for a 150x150 target and adds it
     * to the sticker view as a BitmapSticker.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder>{
        class StickerViewHolder extends RecyclerView.ViewHolder{

            RelativeLayout container;
            FrameLayout border;
            ImageView image;

            StickerViewHolder(View view){
                super(view);

                container = view.findViewById(R.id.rlSelect);
                border = view.findViewById(R.id.flBorder);
                image = view.findViewById(R.id.imgSticker);

                // The size in pixels is 80 times the display density, so 240 px at density 3. The
                // 4 in setMargins is raw pixels.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        (int)(80 * AppUtils.getDisplayDensity(BA_Editor_Display.this)),
                        (int)(80 * AppUtils.getDisplayDensity(BA_Editor_Display.this)));
                params.setMargins(0, 0, 4, 0);
                container.setLayoutParams(params);
            }
        }

        @NonNull
        @Override
        public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_sticker, null);
            return new StickerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {

            Glide.with(BA_Editor_Display.this)
                    .load(Uri.parse("file://" + stickerPaths.get(position)))
                    .into(holder.image);

            holder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // Decode or add failures are only logged, so a bad file adds nothing.
                        // Icons are set again after adding so the new sticker gets the same
                        // handles.
                        Bitmap bitmap = AppUtils.decodeSampledBitmap(new File(stickerPaths.get(position)), 150, 150);
                        stickerView.addSticker(new BitmapSticker(new BitmapDrawable(bitmap)));
                        stickerView.refresh();
                        stickerView.setIcons(stickerIcons);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return stickerPaths.size();
        }
    }

    /**
     * Applies a color bar change to the current text sticker and records the bar position, not the
     * color, in its textStates entry. onSelect uses that position to restore the bar when the
     * sticker is selected again.
     */
    private void applyTextColor(int colorBarPosition, int alphaBarPosition, int color) {

        HashMap<String, Integer> textState = textStates.get(currentTextView.getId());
        currentTextView.setColorText(color);
        textState.put("color", colorBarPosition);
        textStates.set(currentTextView.getId(), textState);
    }

    /**
     * Leaves text editing. For each TextSticker in the editor frame it hides the keyboard,
     * deselects the sticker and fills an empty label with a placeholder; then the style panel
     * closes and the add-text button shows its normal icon. With no text stickers, only these last
     * two steps take effect.
     */
    public void hideTextEditing() {
        for(int childIndex =0;childIndex < editorFrame.getChildCount();childIndex++ ){
            View nextChild = editorFrame.getChildAt(childIndex);
            if( nextChild instanceof TextSticker) {
                View view = getCurrentFocus();

                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // The child is found again through its id, which is the sticker's textStates index
                // set when it was added.
                TextSticker textSticker = findViewById(editorFrame.getChildAt(childIndex).getId());
                textSticker.deselect();
                if(textSticker.label.getText().toString().isEmpty()){
                    textSticker.setstring("Double Tap To Enter Text");
                }
            }
        }
        addTextPanel.setVisibility(View.GONE);
        addTextButton.setImageResource(R.drawable.img_addtext_normal);
    }

    void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        // onAdFailedToLoad clears interstitialAd and onAdLoaded stores the object it receives. showInterstitialAd
        // checks this field for null.
        InterstitialAd.load(this,getString(R.string.pbe_interstitial_id), adRequest,
                new InterstitialAdLoadCallback() {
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
}
