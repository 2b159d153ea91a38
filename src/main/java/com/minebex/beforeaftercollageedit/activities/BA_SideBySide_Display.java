/*
 * Builds a two-photo side-by-side collage, with a before photo and an after photo placed over a
 * chosen background image or solid colour, bitmap stickers and editable text stickers layered on
 * top, and the result saved as one JPEG. Photos arrive through showImageSourceDialog, which starts
 * the camera (request codes 401/402) or the gallery (101/102); onActivityResult decodes the photo,
 * fits it into the matching slot, and hides that slot's add button and border. Four option panels
 * (background, background colour, text style, sticker) are toggled from onClick, which first
 * closes another open panel through onBackPressed; that method closes one panel per call. Each
 * text sticker's font and colour-bar choices live in textStyles at the index equal to the
 * sticker's view id. saveCollage captures editorLayout on the main thread, writes the file in the
 * background, then opens the preview screen and shows an interstitial ad if one has loaded.
 */
package com.minebex.beforeaftercollageedit.activities;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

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
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.bumptech.glide.Glide;
import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.sticker.ResizeIconEvent;
import com.minebex.beforeaftercollageedit.sticker.StickerView;
import com.rtugeek.android.colorseekbar.ColorSeekBar;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import stickers.BitmapSticker;
import stickers.DeleteIconEvent;
import stickers.Sticker;
import stickers.StickerIcon;
import stickers.StickerTouchListener;
import textsticker.TextSticker;
import gesture.ForwardingTouchListener;
import app.collage.AppUtils;
import app.collage.CheckerboardDrawable;
import app.collage.DebouncedClickListener;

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

/**
 * The toolbar back button, both add-photo buttons and the four panel buttons all route to the
 * onClick below, which dispatches on view id; the save button has its own listener.
 */
public class BA_SideBySide_Display extends AppCompatActivity implements View.OnClickListener {
    // variable
    public String tempStamp;
    ImageView saveButton, backButton;
    RelativeLayout mainLayout, editorLayout; FrameLayout editorFrame, textStickerFrame;
    /**
     * A visible addImage1Button or addImage2Button marks a photo slot that is still empty. Photo
     * results hide the button and its border, and the save handler refuses to save while either is
     * visible.
     */
    ImageView backgroundImage, changeBgButton, bgColorButton, addTextButton, addStickerButton, addImage1Button, borderBefore, borderAfter, addImage2Button;
    ImageView beforeImage, afterImage;
    StickerView stickerView;
    TextView hintText;
    LinearLayout bgPanel, bgColorPanel, addTextPanel, stickerPanel;
    RelativeLayout textStickerPanel;
    RecyclerView bgRecycler, fontRecycler, stickerRecycler;
    /**
     * textColorBar edits the current text sticker's colour. bgColorBar fills the background with a
     * solid colour, gated by its tag (see its listener in onCreate).
     */
    ColorSeekBar textColorBar, bgColorBar;
    /**
     * The text sticker that the font list, colour bar and update editor act on; set when a sticker
     * is added or selected.
     */
    TextSticker currentTextView;
    /**
     * bgPaths and stickerPaths hold sorted file paths from the bg and sticker folders under
     * AppUtils.collagesDir. fontPaths holds the font folder's entries in listing order, and index
     * 0 is the font given to new text.
     */
    ArrayList<String> bgPaths, fontPaths, stickerPaths;
    /**
     * One style map per text sticker, with "font" as an index into fontPaths and "color" as a
     * colour-bar position. A sticker's id is its index here, so entries are only appended, in
     * creation order.
     */
    ArrayList<HashMap<String, Integer>> textStyles;
    /**
     * The three handle icons (delete, resize, rotate), applied to stickerView again after each
     * sticker add or selection.
     */
    List stickerIcons;
    /**
     * screenHeight starts as the display height, but onCreate replaces it with the editor height,
     * screenWidth * 900 / 720.
     */
    int screenWidth, screenHeight;
    /**
     * Absolute path of the last written collage. It is set in saveCollage's background step and
     * passed to the preview screen.
     */
    String savedPath;
    BackgroundAdapter bgAdapter;
    FontAdapter fontAdapter;

    // Last image view tapped, shared by all double-tap listeners
    private View lastTouchedView;

    // Interstitial Ad
    private InterstitialAd interstitialAd;
    /**
     * Save-button guard state. hasClicked stays false until the first accepted save tap, so that
     * tap always passes the 2500 ms check.
     */
    private long lastClickTime = 0;
    private boolean hasClicked = false;
    /**
     * Wall-clock millis of the last recorded photo tap, or 0 after a double tap has been consumed.
     * It is a double, compared against System.currentTimeMillis().
     */
    private double lastTapTime = 0.0;

    // Load interstitial ad
    void loadInterstitialAd() {
        // Starts an asynchronous load. The callback stores the ad in interstitialAd on success and
        // clears it on failure, so showInterstitialAd does nothing until a load succeeds.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.pbe_interstitial_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitial) {
                        interstitialAd = interstitial;
                    }
                }
        );
    }

    // Show interstitial ad
    void showInterstitialAd() {
        // Shows the ad only if one is loaded. Once it is displayed the callback clears
        // interstitialAd, so the same ad object is not shown twice, and a later call does nothing
        // unless loadInterstitialAd runs again.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Ad failed to show
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
        }
    }


    // override
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may still be writing the temp file that tempStamp names when this activity
        // is recreated, so the name outlives the instance.
        outState.putString("tempStamp", tempStamp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_side_by_side_display);
        // Restores tempStamp, the millisecond stamp in the camera temp file name temp<stamp>.jpg,
        // first. This lets a camera result delivered to a recreated activity still find its temp
        // file.
        if (savedInstanceState != null) {
            tempStamp = savedInstanceState.getString("tempStamp");
        }

        // Interstitial ad
        loadInterstitialAd();

        // Display size in pixels. Only the width is kept, as the editor's width and the basis of
        // its height.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // toolbar
        backButton = findViewById(R.id.imgP);
        saveButton = findViewById(R.id.imgD);
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Ignores a tap within 2500 ms of the last accepted one; lastClickTime moves only
                // on accepted taps. Example: after a tap accepted at 10000 ms, a tap at 11000 ms
                // returns (1000 < 2500) and a tap at 12600 ms goes through.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2500 && hasClicked) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                hasClicked = true;

                // Closes an open option panel before saving. onBackPressed closes only the first
                // visible one, so at most one panel is dismissed here.
                if (bgPanel.getVisibility() == VISIBLE || bgColorPanel.getVisibility() == VISIBLE ||
                        addTextPanel.getVisibility() == VISIBLE || stickerPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                }
                // An add button that is still visible means that slot has no photo yet, so the
                // user is told to add one instead of saving.
                if (addImage1Button.getVisibility() == VISIBLE || addImage2Button.getVisibility() == VISIBLE) {
                    Toast.makeText(BA_SideBySide_Display.this, "Please add photo and create collage", Toast.LENGTH_SHORT).show();
                } else {
                    saveCollage();
                }
            }
        });

        // main layout
        mainLayout = findViewById(R.id.rlMain);
        editorLayout = findViewById(R.id.rlEditor);
        editorFrame = findViewById(R.id.flEditor);
        textStickerFrame = findViewById(R.id.flEditorText);
        stickerView = findViewById(R.id.stickerViewEditor);
        hintText = findViewById(R.id.txtSuj);
        backgroundImage = findViewById(R.id.imgBg);
        changeBgButton = findViewById(R.id.imgChangeBg);
        bgColorButton = findViewById(R.id.imgBgColor);
        addTextButton = findViewById(R.id.imgAddText);
        addStickerButton = findViewById(R.id.imgAddSticker);

        bgPanel = findViewById(R.id.llBg);
        textStickerPanel = findViewById(R.id.rlTextSticker);
        bgRecycler = findViewById(R.id.rvBg);

        bgColorPanel = findViewById(R.id.llBgColor);
        bgColorBar = findViewById(R.id.csBgColor);
        addTextPanel = findViewById(R.id.llAddText);
        textColorBar = findViewById(R.id.csTxtColor);
        fontRecycler = findViewById(R.id.rvTextFont);
        stickerPanel = findViewById(R.id.llSticker);
        stickerRecycler = findViewById(R.id.rvSticker);

        borderBefore = findViewById(R.id.imgBorderBefore);
        addImage1Button = findViewById(R.id.imgAddImg1);
        beforeImage = findViewById(R.id.cstImgBefore);
        borderAfter = findViewById(R.id.imgBorderAfter);
        addImage2Button = findViewById(R.id.imgAddImg2);
        afterImage = findViewById(R.id.cstImgAfter);

        addImage1Button.setOnClickListener(this);
        addImage2Button.setOnClickListener(this);

        backButton.setOnClickListener(this);
        changeBgButton.setOnClickListener(this);
        bgColorButton.setOnClickListener(this);
        addTextButton.setOnClickListener(this);
        addStickerButton.setOnClickListener(this);

        // Each createTouchListener call returns a new listener, but all share lastTapTime and
        // lastTouchedView, so a double tap is matched across views. The background's listener
        // returns before the double-tap logic, and the two photos are wrapped in
        // ForwardingTouchListener.
        backgroundImage.setOnTouchListener(createTouchListener());
        beforeImage.setOnTouchListener(new ForwardingTouchListener(createTouchListener()));
        afterImage.setOnTouchListener(new ForwardingTouchListener(createTouchListener()));

        // Fixes the editor area at a 720:900 width-to-height ratio, so a 1080 px wide screen gives
        // 1080 × 1350. This height is also the fit target for loaded photos and the size of the
        // solid-colour background bitmap.
        screenHeight = screenWidth * 900 / 720;
        editorLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));

        textColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                // Stores the bar position, not the colour value, under "color". onSelect
                // restores it with setColorBarPosition.
                HashMap<String, Integer> style = textStyles.get(currentTextView.getId());
                // Relies on currentTextView already being set and registered in textStyles, which
                // happens when a text sticker is added or selected.
                currentTextView.setColorText(color);
                style.put("color", colorBarPosition);
                textStyles.set(currentTextView.getId(), style);
            }
        });
        bgColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                // A tag of "0", or an open background panel, makes this callback only set the tag
                // to "1". So the first colour change seen with tag "0" is swallowed, as is a reset
                // from the background list while that panel is open. Otherwise the chosen colour
                // fills a screenWidth × screenHeight bitmap that is shown as the background.
                if (bgColorBar.getTag().toString().equals("0") || bgPanel.getVisibility() == VISIBLE) {
                    bgColorBar.setTag("1");
                } else {
                    Bitmap bm = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);
                    canvas.drawColor(color);
                    backgroundImage.setImageBitmap(bm);
                    // Tag -1 matches no adapter position, so the background list shows no
                    // thumbnail as selected after a solid colour is applied. This branch uses
                    // bgAdapter, which loadBackgrounds assigns only when its task finishes.
                    bgRecycler.setTag("-1");
                    bgRecycler.scrollToPosition(0);
                    bgAdapter.notifyDataSetChanged();
                }
            }
        });

        // loadBackgrounds runs on a background task and finishes later; loadFontsAndStickers runs
        // synchronously here.
        loadBackgrounds();
        loadFontsAndStickers();
    }


    // Override
    @SuppressLint("StaticFieldLeak")
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; a cancelled camera or gallery leaves the slot as it
        // was.
        if (resultCode == RESULT_OK) {
            // Gallery result: 101 fills the before slot and 102 the after slot, matching the codes
            // showImageSourceDialog was given.
            if (requestCode == 101 || requestCode == 102) {
                // select photo from gallery
                Uri photoUri = data.getData();
                // Decodes off the main thread behind a non-cancelable progress dialog; requestCode
                // and photoUri are captured by this anonymous task.
                new AsyncTask<Void, Void, Bitmap>() {
                    ProgressDialog progressDialog = null;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap photoBitmap = null;
                        if (photoUri != null) {
                            try {
                                // try-with-resources closes the content stream before the EXIF and
                                // fit steps run.
                                try (InputStream input = BA_SideBySide_Display.this.getContentResolver().openInputStream(photoUri)) {
                                    photoBitmap = BitmapFactory.decodeStream(input);
                                }
                                // Rotating by EXIF needs a file path for the URI. If either the
                                // lookup or the rotation throws, the unrotated bitmap is kept.
                                try {
                                    photoBitmap = AppUtils.rotateBitmapByExif(photoBitmap, AppUtils.getRealPathFromUri(BA_SideBySide_Display.this, photoUri));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                // Scales the photo to fit the editor size. An exception in the
                                // outer block leaves photoBitmap at its last value, which is null
                                // when decoding itself failed.
                                photoBitmap = AppUtils.fitBitmap(photoBitmap, screenWidth, screenHeight);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return photoBitmap;
                    }

                    @Override
                    protected void onPreExecute() {
                        // The dialog is skipped if the activity is already finishing.
                        if (!isFinishing()) {
                            progressDialog = new ProgressDialog(BA_SideBySide_Display.this);
                            progressDialog.setMessage("Please wait");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap photoBitmap) {
                        super.onPostExecute(photoBitmap);

                        progressDialog.dismiss();

                        // A null bitmap, from an unreadable URI or a failed decode, shows a toast
                        // and leaves the slot unchanged.
                        if (photoBitmap != null) {
                            if (requestCode == 101) {
                                beforeImage.setImageBitmap(photoBitmap);
                                beforeImage.setVisibility(VISIBLE);
                                addImage1Button.setVisibility(GONE);
                                borderBefore.setVisibility(GONE);
                            } else if (requestCode == 102) {
                                afterImage.setImageBitmap(photoBitmap);
                                afterImage.setVisibility(VISIBLE);
                                addImage2Button.setVisibility(GONE);
                                borderAfter.setVisibility(GONE);
                            }

                            // Tag "0" means the hint has not been shown on this screen yet. The
                            // hint fades in, the tag becomes "1" so later photos skip it, and it
                            // fades out after 3000 ms.
                            if (hintText.getTag().toString().equals("0")) {
                                AppUtils.initialized = true;
                                hintText.setVisibility(VISIBLE);
                                hintText.setAnimation(AnimationUtils.loadAnimation(BA_SideBySide_Display.this, R.anim.alpha_show));
                                hintText.setTag("1");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hintText.setAnimation(AnimationUtils.loadAnimation(BA_SideBySide_Display.this, R.anim.alpha_hide));
                                        hintText.setVisibility(GONE);
                                    }
                                }, 3000L);
                            }
                        } else {
                            Toast.makeText(BA_SideBySide_Display.this, "Please select another image", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            } else if (requestCode == 401 || requestCode == 402) {
                // select photo from camera
                File tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + tempStamp + ".jpg");
                String photoPath = tempFile.getAbsolutePath();
                if (photoPath != null) {
                    // Decodes the photo capped at 1080 × 1920 with EXIF rotation applied, then
                    // fits it to the editor size. The temp file is deleted once its pixels are in
                    // memory.
                    Bitmap photoBitmap = loadScaledBitmap(photoPath);
                    photoBitmap = AppUtils.fitBitmap(photoBitmap, screenWidth, screenHeight);
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + tempStamp + ".jpg").delete();

                    // 401 fills the before slot and 402 the after slot, the same pairing used by
                    // onClick and the double-tap listener.
                    if (requestCode == 401) {
                        beforeImage.setImageBitmap(photoBitmap);
                        beforeImage.setVisibility(VISIBLE);
                        addImage1Button.setVisibility(GONE);
                        borderBefore.setVisibility(GONE);
                    } else if (requestCode == 402) {
                        afterImage.setImageBitmap(photoBitmap);
                        afterImage.setVisibility(VISIBLE);
                        addImage2Button.setVisibility(GONE);
                        borderAfter.setVisibility(GONE);
                    }

                    // Same one-time hint as the gallery path, keyed on hintText's tag.
                    if (hintText.getTag().toString().equals("0")) {
                        AppUtils.initialized = true;
                        hintText.setVisibility(VISIBLE);
                        hintText.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_show));
                        hintText.setTag("1");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hintText.setAnimation(AnimationUtils.loadAnimation(BA_SideBySide_Display.this, R.anim.alpha_hide));
                                hintText.setVisibility(GONE);
                            }
                        }, 3000L);
                    }
                } else {
                    Toast.makeText(this, "Please select another image", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes one panel per press in this order: background, background colour, text entry,
        // text style, sticker. With none open, it asks before leaving. onClick, onSelect and the
        // save handler call this to close a panel, relying on the one-per-call behaviour.
        if (bgPanel.getVisibility() == VISIBLE) {
            bgPanel.setVisibility(GONE);
            changeBgButton.setImageResource(R.drawable.img_changebackground_normal);
        } else if (bgColorPanel.getVisibility() == VISIBLE) {
            bgColorPanel.setVisibility(GONE);
            bgColorButton.setImageResource(R.drawable.img_changebackgroundcolor_normal);
        } else if (textStickerPanel.getVisibility() == VISIBLE) {
            textStickerPanel.setVisibility(GONE);
        } else if (addTextPanel.getVisibility() == VISIBLE) {
            // deselectTextStickers also hides addTextPanel and restores the add-text icon.
            deselectTextStickers();
        } else if (stickerPanel.getVisibility() == VISIBLE) {
            stickerPanel.setVisibility(GONE);
            addStickerButton.setImageResource(R.drawable.add_sticker_unpress);
        } else {
            // No panel is open, so the user confirms leaving, since the collage is not saved.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to leave without saving?");
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Calls the superclass method directly to skip this override and its panel
                    // checks.
                    BA_SideBySide_Display.super.onBackPressed();
                }
            });
            builder.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Any click except add-text ends text-sticker editing, and every click clears the
        // bitmap-sticker selection before the switch acts.
        if (v.getId() != addTextButton.getId()) {
            deselectTextStickers();
        }

        stickerView.clearSelection();
        int requestCamera;
        int requestGallery;
        switch (v.getId()) {
            case R.id.imgP:
                onBackPressed();
                break;

            case R.id.imgAddImg1:
                // Closes an open option panel before showing the photo source popup.
                if (bgPanel.getVisibility() == VISIBLE || bgColorPanel.getVisibility() == VISIBLE ||
                        addTextPanel.getVisibility() == VISIBLE || stickerPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                }

                // Camera and gallery request codes for the before slot; onActivityResult maps 401
                // and 101 back to beforeImage.
                requestCamera = 401;
                requestGallery = 101;
                showImageSourceDialog(requestCamera, requestGallery);
                break;


            case R.id.imgAddImg2:
                if (bgPanel.getVisibility() == VISIBLE || bgColorPanel.getVisibility() == VISIBLE ||
                        addTextPanel.getVisibility() == VISIBLE || stickerPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                }

                // Codes for the after slot, mapped back to afterImage.
                requestCamera = 402;
                requestGallery = 102;
                showImageSourceDialog(requestCamera, requestGallery);
                break;

            case R.id.imgChangeBg:
                // First closes a different open panel, then toggles this one. Pressing again while
                // the background panel is open closes it through onBackPressed.
                if (bgColorPanel.getVisibility() == VISIBLE || addTextPanel.getVisibility() == VISIBLE ||
                        stickerPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                }

                if (bgPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                } else {
                    bgPanel.setVisibility(VISIBLE);
                    changeBgButton.setImageResource(R.drawable.img_changebackground_press);
                }
                break;

            case R.id.imgBgColor:
                // Same close-then-toggle pattern, for the background-colour panel.
                if (bgPanel.getVisibility() == VISIBLE || addTextPanel.getVisibility() == VISIBLE ||
                        stickerPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                }

                if (bgColorPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                } else {
                    bgColorPanel.setVisibility(VISIBLE);
                    bgColorButton.setImageResource(R.drawable.img_changebackgroundcolor_press);
                }
                break;

            case R.id.imgAddText:
                // Opening shows the text entry editor; addTextPanel itself appears once a sticker
                // is added or selected.
                if (bgPanel.getVisibility() == VISIBLE || bgColorPanel.getVisibility() == VISIBLE ||
                        stickerPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                }

                if (addTextPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                } else {
                    showAddTextEditor();
                }
                break;

            case R.id.imgAddSticker:
                // Same pattern for the sticker panel; stickers are added by tapping an item in its
                // list.
                if (bgPanel.getVisibility() == VISIBLE || bgColorPanel.getVisibility() == VISIBLE ||
                        addTextPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                }

                if (stickerPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                } else {
                    stickerPanel.setVisibility(VISIBLE);
                    addStickerButton.setImageResource(R.drawable.add_sticker_press);
                }
                break;
        }


    }


    // class adapter
    private class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder> {
        @Override
        public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent; the holder sets its own layout params.
            return new BackgroundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_sticker, null));
        }

        @Override
        public void onBindViewHolder(BackgroundViewHolder holder, int position) {
            Glide.with(BA_SideBySide_Display.this).load(
                    Uri.parse("file://" + bgPaths.get(position))).
                    into(holder.backgroundImage);

            // Highlights the item whose position matches the tag. loadBackgrounds stores the tag
            // as the Integer 1 and this code stores Strings, and both parse the same through
            // toString.
            holder.borderLayout.setBackgroundColor((Integer.parseInt(bgRecycler.getTag().toString()) == position) ?
                    getResources().getColor(R.color.colorPrimary) : Color.TRANSPARENT);

            holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected item does nothing.
                    if (Integer.parseInt(bgRecycler.getTag().toString()) == position) return;
                    // Resets the colour bar to position 0. If that reports a change while bgPanel
                    // is visible, the bar's listener only sets its tag and does not repaint.
                    if (bgColorBar.getColorBarPosition() != 0) {
                        bgColorBar.setColorBarPosition(0);
                    }
                    bgRecycler.setTag(position + "");

                    // Position 0 clears backgroundImage, leaving whatever is behind it visible,
                    // such as the checkerboard that loadBackgrounds sets on editorLayout. Other
                    // positions load that file.
                    if (position == 0) {
                        backgroundImage.setImageDrawable(null);
                    } else {
                        Glide.with(BA_SideBySide_Display.this).load(
                                        Uri.parse("file://" + bgPaths.get(position))).
                                into(backgroundImage);
                    }
                    // Rebinds every item so the highlight moves to the new selection.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return bgPaths.size();
        }

        class BackgroundViewHolder extends RecyclerView.ViewHolder {
            ImageView backgroundImage;
            FrameLayout borderLayout;
            RelativeLayout selectLayout;

            BackgroundViewHolder(View itemView) {
                super(itemView);

                selectLayout = itemView.findViewById(R.id.rlSelect);
                borderLayout = itemView.findViewById(R.id.flBorder);
                backgroundImage = itemView.findViewById(R.id.imgSticker);
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Each item is 60 × 75 dp converted by display density, e.g. 180 × 225 px at
                // density 3, with a 2 px left margin.
                ViewGroup.MarginLayoutParams selectLayoutParams = new FrameLayout.LayoutParams((int)(60.0f * AppUtils.getDisplayDensity(BA_SideBySide_Display.this)), (int)(75.0f * AppUtils.getDisplayDensity(BA_SideBySide_Display.this)));
                selectLayoutParams.setMargins(2, 0, 0, 0);
                selectLayout.setLayoutParams(selectLayoutParams);
            }
        }

    }

    /**
     * Lists fonts, each rendered in its own typeface. The highlight and the click handler read the
     * current text sticker's style map.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FontViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_text_font, null));
        }

        @Override
        public void onBindViewHolder(FontViewHolder holder, int position) {
            // Loads the typeface from its file on each bind.
            holder.fontText.setTypeface(Typeface.createFromFile(fontPaths.get(position)));

            HashMap<String, Integer> style = textStyles.get(currentTextView.getId());
            // Unboxes the stored Integer and compares it with position by value.
            if (style.get("font") == position) {
                holder.selectLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                holder.fontText.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.selectLayout.setBackgroundColor(getResources().getColor(R.color.color_3));
                holder.fontText.setTextColor(getResources().getColor(R.color.black));
            }

            // The click closure keeps the style map of the sticker that was current at bind time.
            // onSelect calls notifyDataSetChanged so that rebinds refer to a newly selected
            // sticker.
            holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (style.get("font") == position) return;
                    // Applies the font, records its index in the style map, and rebinds to move
                    // the highlight.
                    currentTextView.setTypeface(Typeface.createFromFile(fontPaths.get(position)));
                    style.put("font", position);
                    textStyles.set(currentTextView.getId(), style);
                    fontRecycler.setTag(position + "");
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return fontPaths.size();
        }

        class FontViewHolder extends RecyclerView.ViewHolder {
            LinearLayout selectLayout;
            TextView fontText;

            FontViewHolder(View itemView) {
                super(itemView);
                selectLayout = itemView.findViewById(R.id.llSelect);
                fontText = itemView.findViewById(R.id.txtFont);
            }
        }
    }

    /**
     * Lists sticker images. Tapping an item adds a new bitmap sticker to stickerView, so the same
     * image can be added many times.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_sticker, null));
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            Glide.with(BA_SideBySide_Display.this).load(
                    Uri.parse("file://" + stickerPaths.get(position))).
                    into(holder.stickerImage);
            holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        File file = new File(stickerPaths.get(position));
                        // Decodes the image sampled toward 150 × 150 to keep sticker bitmaps
                        // small; any failure is logged and nothing is added.
                        Bitmap stickerBitmap = AppUtils.decodeSampledBitmap(file, 150, 150);
                        BitmapSticker sticker = new BitmapSticker(new BitmapDrawable(stickerBitmap));
                        stickerView.addSticker(sticker);
                        // The icon list is set again after adding.
                        stickerView.refresh(); stickerView.setIcons(stickerIcons);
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

        class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView stickerImage;
            RelativeLayout selectLayout;
            FrameLayout borderLayout;

            StickerViewHolder(View itemView) {
                super(itemView);

                selectLayout = itemView.findViewById(R.id.rlSelect);
                borderLayout = itemView.findViewById(R.id.flBorder);
                stickerImage = itemView.findViewById(R.id.imgSticker);

                // Items are 80 × 80 dp with 1 px side margins.
                ViewGroup.MarginLayoutParams selectLayoutParams = new FrameLayout.LayoutParams((int)(80.0f * AppUtils.getDisplayDensity(BA_SideBySide_Display.this)), (int)(80.0f * AppUtils.getDisplayDensity(BA_SideBySide_Display.this)));
                selectLayoutParams.setMargins(1, 0, 1, 0);
                selectLayout.setLayoutParams(selectLayoutParams);
            }
        }
    }


    // load view
    @SuppressLint("StaticFieldLeak")
    private void loadBackgrounds() {
        // Scans the bg folder on a background thread, then builds the list and applies the default
        // background on the main thread.
        new AsyncTask<Void, Void, Void>() {
            Bitmap bitmap;
            Drawable background;

            @Override
            protected Void doInBackground(Void... params) {
                bgPaths = new ArrayList<>();
                // Keeps names ending in jpg or png. The directory listing order is unspecified, so
                // the list is sorted case-insensitively, which decides what lands at positions 0
                // and 1.
                File f = new File(AppUtils.collagesDir + "/bg");
                if (f.exists()) {
                    for (String path : f.list()) {
                        File file = new File(f.getPath() + "/" + path);
                        if (file.getName().endsWith("jpg") || file.getName().endsWith("png")) {
                            bgPaths.add(file.getPath());
                        }
                    }
                }
                Collections.sort(bgPaths, String::compareToIgnoreCase);
                // Checkerboard placed behind the editor, visible where no background image or
                // colour covers it.
                background = CheckerboardDrawable.create();
                bitmap = BitmapFactory.decodeFile(bgPaths.get(1));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                editorLayout.setBackground(background);
                backgroundImage.setImageDrawable(null);

                // Background list
                bgRecycler.setLayoutManager(new LinearLayoutManager(BA_SideBySide_Display.this, RecyclerView.HORIZONTAL, false));
                bgAdapter = new BackgroundAdapter();
                bgRecycler.setAdapter(bgAdapter);
                // Selects position 1 as the default background and loads that file, so this step
                // needs the bg folder to hold at least two images.
                bgRecycler.setTag(1);
                Glide.with(BA_SideBySide_Display.this).load(
                                Uri.parse("file://" + bgPaths.get(1))).
                        into(backgroundImage);
            }
        }.execute();
    }

    /**
     * Builds the font list, the sticker handle icons, the sticker-selection hook and the sticker
     * list; it runs on the main thread during onCreate.
     */
    private void loadFontsAndStickers() {
        textStyles = new ArrayList<>();
        fontPaths = new ArrayList<>();

        File f = new File(AppUtils.collagesDir + "/font");

        // Fonts are taken in the directory's own listing order, without filtering or sorting, and
        // fontPaths index 0 becomes the default typeface for new text.
        if (f.exists()) {
            for (String path : f.list()) {
                fontPaths.add(new File(f.getPath() + "/" + path).getAbsolutePath());
            }
        }
        fontRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        fontAdapter = new FontAdapter();
        fontRecycler.setAdapter(fontAdapter);

        // Delete, rotate and resize handles, each given its own event handler.
        StickerIcon deleteIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_close), 0);
        deleteIcon.setIconEvent(new DeleteIconEvent());

        StickerIcon flipIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_rotate), 1);
        // This handle rotates the current sticker only when the touch lifts; down and move events
        // are ignored.
        flipIcon.setIconEvent(new StickerTouchListener() {
            @Override public void onActionDown(StickerView stickerView, MotionEvent event) { }
            @Override public void onActionMove(StickerView stickerView, MotionEvent event) { }
            @Override public void onActionUp(StickerView stickerView, MotionEvent event) {
                stickerView.rotateCurrentSticker(event);
            }
        });

        StickerIcon scaleIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_resize), 3);
        scaleIcon.setIconEvent(new ResizeIconEvent());

        stickerIcons = Arrays.asList(new StickerIcon[]{deleteIcon, scaleIcon, flipIcon});
        stickerView.setIcons(stickerIcons);

        // Selecting a bitmap sticker ends text editing, brings the text frame to the front, and
        // applies the handles again.
        stickerView.setOnStickerSelectListener(new StickerView.StickerSelectListener() {
            @Override
            public void onStickerSelected(Sticker sticker) {
                textStickerFrame.bringToFront();
                deselectTextStickers();
                stickerView.refresh();
                stickerView.setIcons(stickerIcons);
            }
        });


        stickerPaths = new ArrayList<>();
        f = new File(AppUtils.collagesDir + "/sticker");
        if (f.exists()) {
            for (String path : f.list()) {
                File file = new File(f.getPath() + "/" + path);
                // Sticker files ending in webp or png, sorted case-insensitively like the
                // backgrounds.
                if (file.getName().endsWith("webp") || file.getName().endsWith("png")) {
                    stickerPaths.add(file.getPath());
                }
            }
        }
        Collections.sort(stickerPaths, String::compareToIgnoreCase);
        stickerRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        stickerRecycler.setAdapter(new StickerAdapter());
    }


    // create object or function
    private static void scanMediaFile(String photoPath, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File mediaFile = new File(photoPath);
        Uri contentUri = Uri.fromFile(mediaFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Shows the shared text-entry panel in add mode and replaces the click listeners on its close
     * and add buttons. showUpdateTextEditor also reassigns these, so the mode opened last is the
     * one that acts.
     */
    private void showAddTextEditor() {
        textStickerPanel.setVisibility(View.VISIBLE);
        final TextView titleText = findViewById(R.id.txtTitleText);
        final ImageView closeButton = findViewById(R.id.imgCloseTextSticker);
        final EditText editText = findViewById(R.id.edtSticker);
        editText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final ImageView addButton = findViewById(R.id.btnAdd);
        titleText.setText("Add Text");
        addButton.setImageResource(R.drawable.img_text_add);
        editText.setError(null);
        // The field starts empty, and the keyboard is forced up after a 150 ms delay.
        editText.setText("");
        new Handler().postDelayed(new Runnable() {
            public void run() {
                editText.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }, 150);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnAdd:
                        // Empty text shows an error and returns before the panel is hidden,
                        // keeping it open.
                        if (!TextUtils.isEmpty(editText.getText())) {
                            currentTextView = new TextSticker(BA_SideBySide_Display.this, createTextListener());
                            currentTextView.setstring(editText.getText().toString());
                            currentTextView.setTypeface(Typeface.createFromFile(fontPaths.get(0)));
                            // The new id equals textStyles.size() before the append below, so it
                            // indexes this sticker's style entry.
                            currentTextView.setId(textStyles.size());
                            textStickerFrame.addView(currentTextView);
                            // Centres the sticker horizontally: a 1080 px screen and a 400 px
                            // sticker give a left margin of 340.
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentTextView.getLayoutParams();
                            params.leftMargin = (screenWidth - params.width) / 2;
                            HashMap<String, Integer> style = new HashMap<>();
                            // New stickers start with font index 0, matching the typeface set
                            // above.
                            style.put("font", 0); style.put("color", 0);
                            textStyles.add(style);
                            // Opens the style panel with the font list reset to the top.
                            textColorBar.setColorBarPosition(7);
                            fontAdapter.notifyDataSetChanged(); fontRecycler.scrollToPosition(0);
                            addTextPanel.setVisibility(View.VISIBLE);
                            addTextButton.setImageResource(R.drawable.img_addtext_press);

                            View currentFocus = getCurrentFocus();
                            if (currentFocus != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            }
                        } else {
                            editText.setError("Please enter text");
                            editText.requestFocus();
                            return;
                        }

                        break;

                    case R.id.imgCloseTextSticker:
                        View currentFocus = getCurrentFocus();
                        if (currentFocus != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                        break;

                    default:
                        return;
                }
                // Add with text and close both end here and hide the entry panel; other views
                // return early.
                textStickerPanel.setVisibility(View.GONE);
            }


        };

        closeButton.setOnClickListener(onClickListener);
        addButton.setOnClickListener(onClickListener);
    }

    /**
     * Same panel in update mode, prefilled with currentTextView's text and the cursor at its end.
     * Update changes only that sticker's text, leaving its id and style entry as they were.
     */
    private void showUpdateTextEditor() {
        textStickerPanel.setVisibility(View.VISIBLE);
        final TextView titleText = findViewById(R.id.txtTitleText);
        final ImageView closeButton = findViewById(R.id.imgCloseTextSticker);
        final EditText editText = findViewById(R.id.edtSticker);
        editText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final ImageView addButton = findViewById(R.id.btnAdd);
        titleText.setText("Update Text");
        addButton.setImageResource(R.drawable.img_text_update);
        editText.setError(null);
        editText.setText(currentTextView.label.getText().toString());
        editText.setSelection(currentTextView.label.getText().toString().length());
        new Handler().postDelayed(new Runnable() {
            public void run() {
                editText.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }, 150);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnAdd:
                        if (!TextUtils.isEmpty(editText.getText())) {
                            currentTextView.setstring(editText.getText().toString());
                            editText.setText("");
                            View currentFocus = getCurrentFocus();
                            if (currentFocus != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            }
                        } else {
                            editText.setError("Please enter text");
                            editText.requestFocus();
                            return;
                        }

                        break;

                    case R.id.imgCloseTextSticker:
                        View currentFocus = getCurrentFocus();
                        if (currentFocus != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                        break;

                    default:
                        return;
                }
                textStickerPanel.setVisibility(View.GONE);
            }
        };
        closeButton.setOnClickListener(onClickListener);
        addButton.setOnClickListener(onClickListener);
    }

    /**
     * Ends editing on every text sticker in textStickerFrame: hides the keyboard, deselects each
     * one, and puts placeholder text back into any left empty. It then hides addTextPanel even
     * when there are no stickers.
     */
    public void deselectTextStickers() {
        int childCount = textStickerFrame.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (textStickerFrame.getChildAt(i) instanceof TextSticker) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                // Looks the sticker up again by its id, which is its textStyles index, in the
                // activity's view tree.
                TextSticker textSticker = findViewById(textStickerFrame.getChildAt(i).getId());
                textSticker.deselect();
                if (textSticker.label.getText().toString().isEmpty()) {
                    textSticker.setstring("Double Tap To Enter Text");
                }
            }
        }
        addTextPanel.setVisibility(GONE);
        addTextButton.setImageResource(R.drawable.img_addtext_normal);
    }

    /**
     * cameraRequestCode is used for the camera and galleryRequestCode for the gallery.
     */
    private void showImageSourceDialog(int cameraRequestCode, int galleryRequestCode) {
        // Title-less popup on a transparent window offering camera, gallery or close; the two
        // codes decide which slot the result fills.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_select_image);

        ImageView buttonCamera = dialog.findViewById(R.id.btnCamera);
        ImageView buttonGallery = dialog.findViewById(R.id.btnGallery);
        ImageView imgClose = dialog.findViewById(R.id.imgClose);


        // popup view click
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new stamp for each camera launch, saved in tempStamp so that onActivityResult
                // can rebuild the same path.
                String timeStamp = String.valueOf(System.currentTimeMillis());
                tempStamp = timeStamp;
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + timeStamp + ".jpg");

                try {
                    // Creates the file up front. An IOException is logged and the camera is still
                    // launched.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to a content URI from the app's FileProvider (authority:
                // package name plus ".provider"), with read permission granted.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(BA_SideBySide_Display.this, getPackageName() + ".provider", file));
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivityForResult(cameraIntent, cameraRequestCode);
                dialog.dismiss();
            }
        });

        buttonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks from external image media; the result's URI is read in onActivityResult.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, galleryRequestCode);

                dialog.dismiss();
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        // Dims the screen behind the popup to 70 %.
        windowParams.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(windowParams);

        dialog.show();
    }

    /**
     * Picks a decode sample size: the rounded smaller of the two size ratios, raised until the
     * sampled pixel count is at most twice the target area. Example: 4000 × 3000 aimed at 1080 ×
     * 810 gives ratios round(3.70) = 4 and 4. 12,000,000 / 16 = 750,000 is under 1,749,600, so 4
     * is kept.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int inSampleSize = 1;

        final int height = options.outHeight, width = options.outWidth;

        if (height > maxHeight || width > maxWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) maxHeight),
                    widthRatio = Math.round((float) width / (float) maxWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        final float totalPixels = width * height;

        final float totalReqPixelsCap = maxWidth * maxHeight * 2;

        // Sampling by n divides the pixel count by n squared.
        while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Builds a touch listener that clears sticker and text selection on touch-down. For the photo
     * views it also detects a double tap: two downs on the same view within 300 ms reopen the
     * source popup for that slot.
     */
    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    stickerView.clearSelection();
                    deselectTextStickers();

                    // The background gets no double-tap handling.
                    if (v == backgroundImage) {
                        return false;
                    }
                    double tapTime = System.currentTimeMillis();
                    // On a second tap, lastTapTime is reset to 0 so a third tap starts over. A
                    // fast tap on the other photo is dropped without being recorded. E.g. before
                    // at 1000 ms, then after at 1200 ms is ignored, and the next tap on after at
                    // 1350 ms counts as a first tap.
                    if (tapTime - lastTapTime < 300) {
                        lastTapTime = 0;
                        if (lastTouchedView != v) return false;
                        if (v == beforeImage) {
                            showImageSourceDialog(401, 101);
                        } else if (v == afterImage) {
                            showImageSourceDialog(402, 102);
                        }
                    } else {
                        lastTouchedView = v;
                        lastTapTime = System.currentTimeMillis();
                    }
                }
                // Returns false so this listener does not consume the event.
                return false;
            }
        };
    }

    /**
     * Saves the collage. The editor view is captured on the main thread in onPreExecute and
     * written as JPEG in the background, and the fields saved and savedPath carry the outcome to
     * onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveCollage() {
        new AsyncTask<Void, Void, File>() {
            Bitmap bitmap;
            boolean saved;
            String folderName = "Side By Side Collages";
            ProgressDialog progressDialog;

            @Override
            protected File doInBackground(Void... unused) {
                try {
                    // Output goes to a "Side By Side Collages" folder under
                    // BA_Main_Display.outputPath, named Img_ plus currentTimestamp() and written
                    // at JPEG quality 100.
                    File directory = new File(BA_Main_Display.outputPath + "/" + folderName + "/");
                    directory.mkdirs();

                    File file = new File(directory.getAbsolutePath(), "Img_" + currentTimestamp() + ".jpg");

                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    savedPath = file.getAbsolutePath();
                    FileOutputStream fout = new FileOutputStream(savedPath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);

                    fout.flush();
                    fout.close();
                    saved = true;
                } catch (Exception e) {
                    saved = false;
                    e.printStackTrace();
                }
                // The File result is unused; onPostExecute reads saved and savedPath instead.
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                progressDialog.dismiss();
                if (saved) {
                    Toast.makeText(BA_SideBySide_Display.this, "Image saved", Toast.LENGTH_SHORT).show();
                    // Registers the new file with the media scanner before moving on.
                    scanMediaFile(savedPath, BA_SideBySide_Display.this);

                    // A non-cancelable dialog waits 1000 ms. Then the preview opens with the file
                    // path, an editor flag and the folder name, the ad is shown, and both this
                    // screen and BA_SelectOption_Display.activity are finished.
                    ProgressDialog progress = new ProgressDialog(BA_SideBySide_Display.this);
                    progress.setMessage("Showing ads..."); // Ad loading
                    progress.setCancelable(false); progress.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();

                            Intent intent = new Intent(BA_SideBySide_Display.this, BA_Preview_Display.class);
                            intent.putExtra("path", savedPath);
                            intent.putExtra("isFromEditor", true);
                            intent.putExtra("name", folderName);
                            startActivity(intent);

                            showInterstitialAd();

                            finish(); BA_SelectOption_Display.activity.finish();
                        }
                    }, 1000);
                } else {
                    Toast.makeText(BA_SideBySide_Display.this, "Try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(BA_SideBySide_Display.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Hides the empty-slot buttons, the borders and all selection handles so they are
                // not part of the captured image; this must come before the capture below.
                addImage1Button.setVisibility(GONE);
                borderBefore.setVisibility(GONE);

                addImage2Button.setVisibility(GONE);
                borderAfter.setVisibility(GONE);

                deselectTextStickers();
                stickerView.clearSelection();

                // Captured here on the main thread, where views may be drawn, before
                // doInBackground runs.
                bitmap = AppUtils.captureView(editorLayout);
            }
        }.execute();
    }


    /**
     * Listener given to each new TextSticker. Edit opens the update editor for currentTextView,
     * select makes the sticker current and opens its style panel, and deselect ends text editing.
     */
    private TextSticker.TextStickerListener createTextListener() {

        return new TextSticker.TextStickerListener() {
            @Override
            public void onEdit(TextSticker textSticker) {
                showUpdateTextEditor();
            }

            @Override
            public void onSelect(TextSticker textSticker) {
                if (bgPanel.getVisibility() == VISIBLE || bgColorPanel.getVisibility() == VISIBLE ||
                        stickerPanel.getVisibility() == VISIBLE) {
                    onBackPressed();
                }
                // deselectTextStickers hides addTextPanel, so the panel is made visible only after
                // that call. Fonts are rebound so their click closures use this sticker's style
                // map, and the font list and colour bar are restored from its entry.
                currentTextView = textSticker;
                deselectTextStickers();
                stickerView.clearSelection();
                fontAdapter.notifyDataSetChanged();
                fontRecycler.scrollToPosition(textStyles.get(currentTextView.getId()).get("font"));
                textColorBar.setColorBarPosition(textStyles.get(currentTextView.getId()).get("color"));
                addTextPanel.setVisibility(View.VISIBLE);
                addTextButton.setImageResource(R.drawable.img_addtext_press);
            }

            @Override
            public void onDeselect(TextSticker textSticker) {
                deselectTextStickers();
            }
        };
    }


    /**
     * Local time as yyyyMMdd_HHmmss in the default locale, used in saved file names; two saves in
     * the same second produce the same name.
     */
    public String currentTimestamp() {
        String dateFormat = "yyyyMMdd_HHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Decodes a camera file fitted within 1080 × 1920 keeping its aspect ratio, rotates it by its
     * EXIF orientation, and recompresses it once as JPEG at quality 85.
     */
    public Bitmap loadScaledBitmap(String photoPath) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(photoPath, options);
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;
        int maxWidth = 1080;
        int maxHeight = 1920;
        // Only oversize photos are shrunk, by whichever side is limiting. Example: 4000 × 3000 is
        // wider than 1080:1920, so it becomes 1080 × 810; 3000 × 6000 is narrower, so it becomes
        // 960 × 1920. A photo within both limits keeps its size.
        if (photoHeight > maxHeight || photoWidth > maxWidth) {
            if ((photoWidth * 1f / photoHeight) < (maxWidth * 1f / maxHeight)) {
                photoWidth = (int) ((maxHeight * 1f / photoHeight) * photoWidth);
                photoHeight = maxHeight;
            } else if ((photoWidth * 1f / photoHeight) > (maxWidth * 1f / maxHeight)) {
                photoHeight = (int) ((maxWidth * 1f / photoWidth) * photoHeight);
                photoWidth = maxWidth;
            } else {
                photoWidth = maxWidth;
                photoHeight = maxHeight;
            }
        }
        // Sample size from the target; for 4000 × 3000 it is 4, which decodes 1000 × 750. The
        // decode below rewrites options.outWidth and outHeight with the sampled size.
        options.inSampleSize = calculateInSampleSize(options, photoWidth, photoHeight);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        try {
            bitmap = BitmapFactory.decodeFile(photoPath, options);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }

        // create a bitmap for the scaled image
        Bitmap scaledBitmap;
        try {
            // Blank bitmap at the exact target size.
            scaledBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            scaledBitmap = null;
        }

        // scale the decoded image onto it
        float ratioX = photoWidth / (float) options.outWidth;
        float ratioY = photoHeight / (float) options.outHeight;
        float middleX = photoWidth / 2.0f;
        float middleY = photoHeight / 2.0f;

        // Scales the sampled image about the target centre. For 1000 × 750 into 1080 × 810 both
        // ratios are 1.08, and the image is drawn at (40, 30) so its centre sits at (540, 405).
        // The scale then stretches it to fill the bitmap.
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        // check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            exif = new ExifInterface(photoPath);

            // EXIF orientations 6, 3 and 8 rotate by 90, 180 and 270 degrees; other values apply
            // no rotation.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true); // rotating bitmap
        } catch (IOException e) {
            e.printStackTrace();
        }

        //code for reducing size of image
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Round-trips the image through an in-memory JPEG at quality 85 and returns the decoded
        // copy.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

        byte[] bytes = out.toByteArray();
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap;
    }


}
