/*
 * Runs a collage editor screen in which two image slots are filled from the camera or the gallery,
 * a background is picked from bundled files or a solid color, and text and bitmap stickers are
 * layered on top. Toolbar clicks, double taps on a slot and activity results all route through
 * request codes 401/101 for the first slot and 402/102 for the second. Panel visibility acts as
 * the editor's mode: each tool first closes other panels through onBackPressed, which closes one
 * panel per call. Saving captures the editor layout to a JPEG in the background, then opens a
 * preview activity and any loaded interstitial ad.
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
import android.util.Log;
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

import app.collage.AppUtils;
import app.collage.CheckerboardDrawable;
import app.collage.DebouncedClickListener;
import gesture.ForwardingTouchListener;
import com.bumptech.glide.Glide;
import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.sticker.ResizeIconEvent;
import com.minebex.beforeaftercollageedit.sticker.StickerView;
import stickers.BitmapSticker;
import stickers.DeleteIconEvent;
import stickers.Sticker;
import stickers.StickerIcon;
import stickers.StickerTouchListener;
import textsticker.TextSticker;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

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

/**
 * Acts as the click listener for each toolbar button registered in onCreate, so one switch on view
 * ids in onClick routes them. The save button is the exception and gets its own debounced
 * listener.
 */
public class BA_TopAndBottom_Display extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Names the camera's temporary file. It is set just before the camera starts and read again in
     * onActivityResult to rebuild the same Pictures path. It is also written to the saved instance
     * state, so the name still matches if the activity is recreated in between.
     */
    public String tempTimestamp;

    ImageView backButton;
    ImageView saveButton;
    ImageView backgroundImage;
    ImageView changeBgButton;
    ImageView bgColorButton;
    ImageView addStickerButton;
    ImageView addTextButton;
    ImageView addImage1Button;
    ImageView borderBefore;
    ImageView borderAfter;
    ImageView addImage2Button;

    RelativeLayout editorLayout;
    FrameLayout editorFrame;
    /**
     * Holds the TextSticker views; deselectAllText walks its children, and each new text is added
     * here and centred horizontally.
     */
    FrameLayout textLayer;

    ImageView imageBefore;
    ImageView imageAfter;

    StickerView stickerView;

    TextView suggestionText;

    LinearLayout bgPanel;
    LinearLayout bgColorPanel;
    LinearLayout addTextPanel;
    LinearLayout stickerPanel;

    RelativeLayout textStickerPanel;

    RelativeLayout mainLayout;

    RecyclerView bgRecycler;
    RecyclerView fontRecycler;
    RecyclerView stickerRecycler;

    ColorSeekBar textColorBar;
    ColorSeekBar bgColorBar;

    ArrayList<String> bgPaths;
    /**
     * One style map per text sticker, indexed by the sticker's id. The id is set to the list size
     * just before the map is appended, so the first text has id 0 and entry 0. Keys are "font", an
     * index into fontPaths, and "color", a color bar position. This class only appends or replaces
     * entries, so ids stay valid indexes.
     */
    ArrayList<HashMap<String, Integer>> textStyles;
    ArrayList<String> fontPaths;
    ArrayList<String> stickerPaths;

    TextSticker currentText;

    FontAdapter fontAdapter;
    BackgroundAdapter backgroundAdapter;

    /**
     * The delete, resize and rotate icons, handed to stickerView again after each sticker add or
     * selection.
     */
    List stickerIcons;

    String savedPath;

    int screenWidth;
    int screenHeight;

    /**
     * Shared by every listener from createTouchListener: the view and time of the last recorded
     * tap, used to spot a second tap on the same image within 300 ms.
     */
    private View lastTouchedView;
    /**
     * Save throttle state: once saveClicked is set, a click within 2500 ms of the previous
     * accepted one is ignored.
     */
    private long lastSaveClickTime = 0;
    private boolean saveClicked = false;

    /**
     * Set by the load callback when an ad arrives, and cleared when it is shown or fails to load.
     * This way showInterstitialAd only shows an ad that is ready and not yet used.
     */
    private InterstitialAd interstitialAd;

    private double lastTapTime = 0;

    /**
     * Builds the callbacks that each new TextSticker receives. onSelect makes the tapped text
     * current and restores its stored font and color into the shared font list and color bar, so
     * the style panel reflects that text. onEdit reopens the entry overlay for it.
     */
    private TextSticker.TextStickerListener createTextListener()
    {
        return new TextSticker.TextStickerListener()
        {
            @Override
            public void onEdit(TextSticker textSticker)
            {
                showUpdateTextPanel();
            }

            @Override
            public void onSelect( TextSticker textSticker )
            {
                // If any of these panels is visible, onBackPressed takes one of its panel branches
                // and closes it instead of reaching the leave dialog.
                if(bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE)
                {
                    onBackPressed();
                }

                currentText = textSticker;

                // deselectAllText hides addTextPanel and resets the text button, so it has to run
                // before the panel is shown again below.
                deselectAllText();

                stickerView.clearSelection();

                // Rebinding lets FontAdapter highlight the row whose index matches currentText's
                // stored font, and scrolling brings that row into view.
                fontAdapter.notifyDataSetChanged();
                fontRecycler.scrollToPosition(textStyles.get(currentText.getId()).get("font"));

                textColorBar.setColorBarPosition( textStyles.get(currentText.getId()).get("color") );

                addTextPanel.setVisibility(View.VISIBLE);

                addTextButton.setImageResource(R.drawable.img_addtext_press);
            }

            @Override
            public void onDeselect( TextSticker textSticker )
            {
                deselectAllText();
            }
        };
    }


    /**
     * Sends the media scanner broadcast for the saved file so it is indexed and appears in gallery
     * apps.
     */
    private static void scanMediaFile( String imagePath, Context applicationContext )
    {
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        mediaScanIntent.setData(Uri.fromFile(new File(imagePath)));
        applicationContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * Opens the shared text entry overlay in add mode. showUpdateTextPanel uses the same close and
     * confirm buttons, and each call replaces their listeners, so the mode depends on which method
     * ran last. Confirming with non-empty text creates a new TextSticker using the first font and
     * a fresh style entry.
     */
    private void showAddTextPanel()
    {
        textStickerPanel.setVisibility(View.VISIBLE);

        TextView titleText = findViewById(R.id.txtTitleText);
        ImageView closeButton = findViewById(R.id.imgCloseTextSticker);
        EditText editText = findViewById(R.id.edtSticker);

        editText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        ImageView confirmButton = findViewById(R.id.btnAdd);

        titleText.setText("Add Text");
        confirmButton.setImageResource(R.drawable.img_text_add);

        editText.setError(null);
        editText.setText("");

        // Requests the keyboard 150 ms later, after the overlay has been made visible, rather than
        // in the same pass.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                editText.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
            }
        },150);

        View.OnClickListener completeListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Empty text returns early, so the overlay stays open and shows its error. Both
                // handled buttons break to the line that hides the overlay, and any other view
                // returns without hiding it.
                switch (v.getId())
                {
                    case R.id.btnAdd:
                        if ( TextUtils.isEmpty(editText.getText()) )
                        {
                            editText.setError("Please enter text");
                            editText.requestFocus();
                            return;
                        }
                        else
                        {
                            currentText = new TextSticker(BA_TopAndBottom_Display.this, createTextListener());

                            currentText.setstring(editText.getText().toString());
                            currentText.setTypeface(Typeface.createFromFile(fontPaths.get(0)));

                            // The id must equal the index the style map gets a few lines below.
                            // With two texts already present, the id is 2 and the map is appended
                            // at index 2; appending the map first would shift every lookup by one.
                            currentText.setId(textStyles.size());

                            textLayer.addView(currentText);

                            FrameLayout.LayoutParams textLayoutParams = (FrameLayout.LayoutParams) currentText.getLayoutParams();
                            // Centres the sticker horizontally using its layout params width. On a
                            // 1080 px screen, a 400 px wide sticker gets a left margin of (1080 -
                            // 400) / 2 = 340.
                            textLayoutParams.leftMargin = (screenWidth - textLayoutParams.width) / 2;

                            // Font index 0 matches the typeface set from fontPaths.get(0) above,
                            // so the font list highlights the font the text already uses.
                            HashMap<String, Integer> defaultStyle = new HashMap<>();
                            defaultStyle.put("font", 0);
                            defaultStyle.put("color", 0);
                            textStyles.add(defaultStyle);

                            textColorBar.setColorBarPosition(7);
                            fontAdapter.notifyDataSetChanged();
                            fontRecycler.scrollToPosition(0);

                            addTextPanel.setVisibility(View.VISIBLE);

                            addTextButton.setImageResource(R.drawable.img_addtext_press);

                            View view = getCurrentFocus();
                            if (view != null)
                            {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                        break;

                    case R.id.imgCloseTextSticker:
                        View view = getCurrentFocus();
                        if (view != null)
                        {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        break;

                    default:
                        return;
                }

                // Reached after a successful add or a close; the overlay hides, and any text just
                // created stays in textLayer.
                textStickerPanel.setVisibility(View.GONE);
            }
        };

        closeButton.setOnClickListener(completeListener);
        confirmButton.setOnClickListener(completeListener);
    }

    /**
     * Opens the same overlay in update mode, prefilled with currentText's label and the cursor at
     * its end. It reads currentText, so that field must be non-null when this runs.
     */
    private void showUpdateTextPanel()
    {
        textStickerPanel.setVisibility(View.VISIBLE);

        TextView titleText = findViewById(R.id.txtTitleText);
        ImageView closeButton = findViewById(R.id.imgCloseTextSticker);
        EditText editText = findViewById(R.id.edtSticker);

        editText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        ImageView confirmButton = findViewById(R.id.btnAdd);

        titleText.setText("Update Text");
        confirmButton.setImageResource(R.drawable.img_text_update);

        editText.setError(null);
        editText.setText( currentText.label.getText().toString());
        editText.setSelection( currentText.label.getText().toString().length());

        Handler handler = new Handler();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                editText.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
            }
        },150);

        View.OnClickListener completeListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.btnAdd:
                        if ( TextUtils.isEmpty(editText.getText()) )
                        {
                            editText.setError("Please enter text");
                            editText.requestFocus();
                            return;
                        }
                        else
                        {
                            // Only the string changes; the text's style entry and typeface are
                            // kept, so font and color stay as they were.
                            currentText.setstring(editText.getText().toString());

                            editText.setText("");

                            View view = getCurrentFocus();
                            if (view != null)
                            {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                        break;

                    case R.id.imgCloseTextSticker:
                        View view = getCurrentFocus();
                        if (view != null)
                        {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        break;

                    default:
                        return;
                }

                textStickerPanel.setVisibility(View.GONE);
            }
        };

        closeButton.setOnClickListener(completeListener);
        confirmButton.setOnClickListener(completeListener);
    }

    /**
     * Shows a camera or gallery chooser whose two arguments are only carried through as request
     * codes. onActivityResult maps 401 and 101 to the first image slot, and 402 and 102 to the
     * second.
     */
    private void showSelectImageDialog( int requestCodeCamera, int requestCodeGallery )
    {
        final Dialog dialog = new Dialog(BA_TopAndBottom_Display.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_select_image);

        ImageView cameraButton = dialog.findViewById(R.id.btnCamera);
        ImageView galleryButton = dialog.findViewById(R.id.btnGallery);
        ImageView closeButton = dialog.findViewById(R.id.imgClose);

        cameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // A fresh millisecond timestamp gives each capture its own file name. The field
                // keeps it because the result arrives later, in onActivityResult.
                tempTimestamp = String.valueOf(System.currentTimeMillis());

                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + tempTimestamp + ".jpg");

                try
                {
                    if ( !file.exists() )
                    {
                        file.createNewFile();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The FileProvider authority is the package name plus ".provider". Passing the
                // content Uri as EXTRA_OUTPUT makes the camera app write the full image into this
                // file instead of returning a thumbnail.
                Uri uri = FileProvider.getUriForFile(BA_TopAndBottom_Display.this, BA_TopAndBottom_Display.this.getPackageName() + ".provider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivityForResult(intent, requestCodeCamera);

                dialog.dismiss();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The picked image comes back as the Uri in the result intent's data.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");

                startActivityForResult(intent, requestCodeGallery);

                dialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // Darkens the screen behind the chooser by 70 percent.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * Picks a decode sample factor for the source size stored in options. For a 4000x3000 source
     * and a 1080x810 request, both ratios round to 4, and 12,000,000 / 16 = 750,000 pixels is
     * under the cap of 1080 x 810 x 2 = 1,749,600, so 4 is returned. The result is 1 when the
     * source already fits, and the loop raises it only while the sampled pixel count exceeds the
     * cap.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = width * height;

        // Anything more than 2x the requested pixels we'll sample down
        // further
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Dividing by the square works because a sample factor n shrinks both sides by n; factor 2
        // keeps a quarter of the pixels.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap)
        {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Returns a new listener on each call, but all of them share lastTapTime and lastTouchedView.
     * A tap on one image followed quickly by a tap on the other is therefore not treated as a
     * double tap. Every path returns false, leaving the event unconsumed for other handlers.
     */
    private View.OnTouchListener createTouchListener()
    {
        return new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    stickerView.clearSelection();
                    deselectAllText();

                    // The background only clears selections. It returns before the tap is
                    // recorded, so it never counts toward a double tap.
                    if (view == backgroundImage)
                        return false;

                    // --- Check double tap ---
                    double currentTime = System.currentTimeMillis();
                    // Taps at 1,000 ms and 1,250 ms on the same image give 250 < 300, which opens
                    // the chooser. Resetting lastTapTime to 0 makes a third quick tap start a new
                    // pair rather than open the chooser again.
                    if (currentTime - lastTapTime < 300)
                    { // 300ms double tap
                        lastTapTime = 0; // reset

                        if (lastTouchedView != view)
                            return false; // không phải double tap cùng 1 ảnh

                        // These codes decide which slot the result fills: 401/101 for imageBefore
                        // and 402/102 for imageAfter, the same pairs the toolbar buttons pass in
                        // onClick.
                        int cameraRequest = 0;
                        int galleryRequest = 0;

                        if (view == imageBefore)
                        {
                            cameraRequest = 401;
                            galleryRequest = 101;
                        }
                        else if (view == imageAfter)
                        {
                            cameraRequest = 402;
                            galleryRequest = 102;
                        }
                        else
                        {
                            return false;
                        }

                        showSelectImageDialog(cameraRequest, galleryRequest);
                        return false;
                    }

                    // Update last tap
                    lastTouchedView = view;
                    lastTapTime = System.currentTimeMillis();
                }


                return false;
            }
        };

    }

    /**
     * Saves the editor in three steps. onPreExecute runs on the main thread and hides the add
     * buttons and borders and clears selections before capturing editorLayout, so these are not
     * drawn into the capture. doInBackground writes that bitmap as a quality-100 JPEG and records
     * success in saved. onPostExecute reports the result and, on success, moves on to the preview.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveCollage()
    {
        new AsyncTask<Void, Void, File>()
        {
            ProgressDialog progressDialog;
            String folderName = "Top And Bottom Collages";
            Bitmap bitmap;
            boolean saved;

            @Override
            protected File doInBackground(Void... params)
            {
                try
                {
                    // Files go into a subfolder of BA_Main_Display.outputPath named by folderName,
                    // as Img_ followed by the yyyyMMdd_HHmmss timestamp and .jpg.
                    File folder = new File(BA_Main_Display.outputPath + "/" + folderName + "/");
                    folder.mkdirs();

                    String fileName = "Img_" + createFileTimestamp() + ".jpg";

                    File file = new File(folder.getAbsolutePath(), fileName);

                    if ( !folder.exists() )
                    {
                        folder.mkdirs();
                    }

                    // savedPath is an activity field so that onPostExecute and its delayed
                    // runnable can read the path after the background step.
                    savedPath = file.getAbsolutePath();

                    FileOutputStream fos = new FileOutputStream(savedPath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    fos.flush();
                    fos.close();

                    saved = true;
                }
                catch (Exception e)
                {
                    saved = false;
                    e.printStackTrace();
                }

                // The task's return value is not used; onPostExecute reads saved and savedPath
                // instead.
                return null;
            }

            @Override
            protected void onPostExecute(File file)
            {
                progressDialog.dismiss();

                if (saved)
                {
                    Toast.makeText(BA_TopAndBottom_Display.this, "Image saved", Toast.LENGTH_SHORT).show();
                    scanMediaFile(savedPath, BA_TopAndBottom_Display.this);

                    ProgressDialog adDialog = new ProgressDialog(BA_TopAndBottom_Display.this);
                    adDialog.setMessage("Showing ads...");
                    adDialog.setCancelable(false);
                    adDialog.show();

                    // After a 1,000 ms pause behind a non-cancelable dialog, the preview opens
                    // with the path, an editor flag and the folder name. Any loaded interstitial
                    // is then shown, and both this activity and the one held in
                    // BA_SelectOption_Display.activity are finished.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            adDialog.dismiss();

                            Intent intent = new Intent(BA_TopAndBottom_Display.this, BA_Preview_Display.class);
                            intent.putExtra("path", savedPath);
                            intent.putExtra("isFromEditor", true);
                            intent.putExtra("name", folderName);

                            startActivity(intent);
                            showInterstitialAd();
                            finish();
                            BA_SelectOption_Display.activity.finish();
                        }
                    }, 1000);
                }
                else
                {
                    Toast.makeText(BA_TopAndBottom_Display.this, "Try again", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            protected void onPreExecute()
            {
                progressDialog = new ProgressDialog(BA_TopAndBottom_Display.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();

                addImage1Button.setVisibility(View.GONE);
                borderBefore.setVisibility(View.GONE);
                addImage2Button.setVisibility(View.GONE);
                borderAfter.setVisibility(View.GONE);

                deselectAllText();
                stickerView.clearSelection();

                bitmap = AppUtils.captureView(editorLayout);
            }
        }.execute();
    }

    /**
     * Builds the background list off the main thread from collagesDir/bg, keeping names that end
     * in jpg or png. On the main thread it then sets a checkerboard behind the editor, attaches
     * the adapter and loads entry 3 as the starting background. Because index 3 is read, the
     * folder needs at least four such files.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadBackgrounds()
    {
        new AsyncTask<Void, Void, Void>()
        {
            Drawable bgDrawable;
            Bitmap bitmap;

            @Override
            protected Void doInBackground(Void... params)
            {
                bgPaths = new ArrayList<>();

                File bgFolder = new File(AppUtils.collagesDir + "/bg");
                if (bgFolder.exists())
                {
                    String[] files = bgFolder.list();

                    for (String fileName : files)
                    {
                        File f = new File(bgFolder.getPath() + "/" + fileName);
                        if (f.getName().endsWith("jpg") || f.getName().endsWith("png"))
                            bgPaths.add(f.getPath());
                    }
                }

                // Sorting case-insensitively fixes the order that the adapter's positions refer
                // to. BackgroundAdapter treats position 0 as no picture.
                Collections.sort(bgPaths, String::compareToIgnoreCase);

                bgDrawable = CheckerboardDrawable.create();
                bitmap = BitmapFactory.decodeFile(bgPaths.get(1));

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);

                // The checkerboard shows wherever backgroundImage is empty, as it is after
                // position 0 is picked.
                editorLayout.setBackground(bgDrawable);

                backgroundImage.setImageDrawable(null);

                bgRecycler.setLayoutManager(new LinearLayoutManager(BA_TopAndBottom_Display.this, LinearLayoutManager.HORIZONTAL, false));
                backgroundAdapter = new BackgroundAdapter();
                bgRecycler.setAdapter(backgroundAdapter);

                // The tag is set as an Integer here but as Strings elsewhere; readers parse
                // toString(), so both forms work. Tag 3 highlights the row whose image is loaded
                // below.
                bgRecycler.setTag(3);
                Glide.with(BA_TopAndBottom_Display.this).load(Uri.parse("file://" + bgPaths.get(3))).into(backgroundImage);
            }
        }.execute();
    }

    /**
     * Loads fonts and stickers from folders under collagesDir and wires up the sticker view. Font
     * files are taken in the order File.list returns, with no filter, so a stored font index
     * refers to this run's order, and index 0 is the default for new text. Sticker files ending in
     * webp or png are sorted case-insensitively before the adapter is attached.
     */
    private void setupFontsAndStickers()
    {
        textStyles = new ArrayList<>();
        fontPaths = new ArrayList<>();

        File fontFolder = new File(AppUtils.collagesDir + "/font");
        if ( fontFolder.exists() )
        {
            String[] files = fontFolder.list();
            for (String fileName : files)
            {
                File file = new File(fontFolder.getPath() + "/" + fileName);
                fontPaths.add(file.getAbsolutePath());
            }
        }

        fontRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        fontAdapter = new FontAdapter();
        fontRecycler.setAdapter(fontAdapter);

        // The delete, rotate and resize icons each carry their own event. Rotate acts only on
        // move, passing each move event to stickerView.rotateCurrentSticker.
        StickerIcon deleteIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_close), 0);
        deleteIcon.setIconEvent(new DeleteIconEvent());

        StickerIcon rotateIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_rotate), 1);
        rotateIcon.setIconEvent(new StickerTouchListener()
        {
            @Override
            public void onActionDown(StickerView stickerView, MotionEvent event)
            {
            }

            @Override
            public void onActionUp(StickerView stickerView, MotionEvent event)
            {

            }

            @Override
            public void onActionMove(StickerView stickerView, MotionEvent event)
            {
                stickerView.rotateCurrentSticker(event);
            }
        });

        StickerIcon resizeIcon = new StickerIcon(getDrawable(R.drawable.ic_sticker_resize), 3);
        resizeIcon.setIconEvent(new ResizeIconEvent());

        // Arrays.asList gives a fixed-size list, and this same list is what setIcons receives here
        // and after each add or select.
        stickerIcons = Arrays.asList(deleteIcon, resizeIcon, rotateIcon);

        stickerView.setIcons( stickerIcons );

        // Selecting a bitmap sticker clears any text selection, and deselectAllText also hides the
        // text style panel, so only one kind of selection is active at a time.
        stickerView.setOnStickerSelectListener(new StickerView.StickerSelectListener()
        {
            @Override
            public void onStickerSelected(Sticker sticker)
            {
                textLayer.bringToFront();

                deselectAllText();

                stickerView.refresh();
                stickerView.setIcons(stickerIcons);
            }
        });

        stickerPaths = new ArrayList<>();

        File stickerFolder = new File(AppUtils.collagesDir + "/sticker");
        if (stickerFolder.exists())
        {
            String[] files = stickerFolder.list();

            for (String fileName : files)
            {
                File f = new File(stickerFolder.getPath() + "/" + fileName);
                if (f.getName().endsWith("webp") || f.getName().endsWith("png"))
                    stickerPaths.add(f.getPath());
            }
        }

        Collections.sort(stickerPaths, String::compareToIgnoreCase);

        stickerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerRecycler.setAdapter(new StickerAdapter());
    }

    /**
     * Deselects every TextSticker child of textLayer, hiding the keyboard if a view has focus, and
     * puts a placeholder back into any text left empty. Even with no texts present, it still hides
     * addTextPanel and resets the text button, and onBackPressed relies on this to close that
     * panel.
     */
    public void deselectAllText()
    {
        for ( int i = 0; i < textLayer.getChildCount(); i++ )
        {
            if ( textLayer.getChildAt(i) instanceof TextSticker )
            {
                View view = getCurrentFocus();
                if (view != null)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                TextSticker textSticker = findViewById(textLayer.getChildAt(i).getId());

                textSticker.deselect();

                // An emptied text gets a placeholder string back, so the sticker is not left
                // without a label.
                if ( textSticker.label.getText().toString().isEmpty() )
                {
                    textSticker.setstring("Double Tap To Enter Text");
                }
            }
        }

        addTextPanel.setVisibility(View.GONE);

        addTextButton.setImageResource(R.drawable.img_addtext_normal);
    }

    /**
     * Every button except add-text deselects text first. Add-text is skipped so that
     * addTextPanel's visibility survives until its own case checks it. Otherwise the panel would
     * already be hidden, and a second tap would open the entry overlay instead of closing the
     * panel.
     */
    @Override
    public void onClick(View view)
    {
        if ( view.getId() != addTextButton.getId() )
        {
            deselectAllText();
        }

        stickerView.clearSelection();

        switch ( view.getId() )
        {
            // Clears any open panel before the chooser opens; 401/101 route the result to
            // imageBefore.
            case R.id.imgAddImg1:
                if ( bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE )
                {
                    onBackPressed();
                }

                showSelectImageDialog(401, 101);

                break;

            case R.id.imgAddImg2:
                if ( bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE )
                {
                    onBackPressed();
                }

                showSelectImageDialog(402, 102);

                break;

            case R.id.imgAddSticker:
                if ( bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE )
                {
                    onBackPressed();
                }

                // The sticker button toggles: a second tap closes the panel through onBackPressed,
                // which also restores the unpressed icon.
                if ( stickerPanel.getVisibility() == View.VISIBLE )
                {
                    onBackPressed();
                }
                else
                {
                    stickerPanel.setVisibility(View.VISIBLE);
                    addStickerButton.setImageResource(R.drawable.add_sticker_press);
                }

                break;

            case R.id.imgAddText:
                if ( bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE )
                {
                    onBackPressed();
                }

                if ( addTextPanel.getVisibility() == View.VISIBLE )
                {
                    onBackPressed();
                }
                else
                {
                    showAddTextPanel();
                }

                break;

            case R.id.imgBgColor:
                if ( bgPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE )
                {
                    onBackPressed();
                }

                if ( bgColorPanel.getVisibility() == View.VISIBLE )
                {
                    onBackPressed();
                }
                else
                {
                    bgColorPanel.setVisibility(View.VISIBLE);
                    bgColorButton.setImageResource(R.drawable.img_changebackgroundcolor_press);
                }

                break;

            case R.id.imgChangeBg:
                if ( bgColorPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE )
                {
                    onBackPressed();
                }

                if ( bgPanel.getVisibility() == View.VISIBLE )
                {
                    onBackPressed();
                }
                else
                {
                    bgPanel.setVisibility(View.VISIBLE);
                    changeBgButton.setImageResource(R.drawable.img_changebackground_press);
                }

                break;

            case R.id.imgP:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The camera may still be writing the temp file that tempTimestamp names when this
        // activity is recreated, so the name outlives the instance.
        outState.putString("tempTimestamp", tempTimestamp);
    }

    /**
     * Restores tempTimestamp and starts loading an ad, then looks up views before attaching any
     * listener to them. screenHeight is overwritten with the editor height before anything uses it
     * as an image size. setupFontsAndStickers creates textStyles, fontPaths and fontAdapter, which
     * the text callbacks read later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ba_top_and_bottom_display);
        if (savedInstanceState != null)
        {
            tempTimestamp = savedInstanceState.getString("tempTimestamp");
        }

        loadInterstitialAd();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        backButton = findViewById(R.id.imgP);
        saveButton = findViewById(R.id.imgD);

        saveButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                // For example, after an accepted click at 10,000 ms of elapsed time, a click at
                // 11,200 ms returns here while one at 12,600 ms is accepted. saveClicked stays
                // true after the first accepted click, so from then on only the 2500 ms window
                // decides.
                if (SystemClock.elapsedRealtime() - lastSaveClickTime < 2500 && saveClicked)
                {
                    return; // đang click, bỏ qua
                }

                lastSaveClickTime = SystemClock.elapsedRealtime();
                saveClicked = true;

                if (bgPanel.getVisibility() == View.VISIBLE || bgColorPanel.getVisibility() == View.VISIBLE || addTextPanel.getVisibility() == View.VISIBLE || stickerPanel.getVisibility() == View.VISIBLE)
                    onBackPressed();

                // The add buttons are hidden only when a picture is placed in their slot. If
                // either is still visible, a slot is empty and nothing is saved.
                if (addImage1Button.getVisibility() == View.VISIBLE || addImage2Button.getVisibility() == View.VISIBLE)
                {
                    Toast.makeText(BA_TopAndBottom_Display.this, "Please add photo and create collage", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    saveCollage();
                }

            }
        });


        mainLayout = findViewById(R.id.rlMain);
        editorLayout = findViewById(R.id.rlEditor);
        editorFrame = findViewById(R.id.flEditor);
        textLayer = findViewById(R.id.flEditorText);
        stickerView = findViewById(R.id.stickerViewEditor);

        suggestionText = findViewById(R.id.txtSuj);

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
        imageBefore = findViewById(R.id.cstImgBefore);

        borderAfter = findViewById(R.id.imgBorderAfter);
        addImage2Button = findViewById(R.id.imgAddImg2);
        imageAfter = findViewById(R.id.cstImgAfter);

        addImage1Button.setOnClickListener(this);
        addImage2Button.setOnClickListener(this);
        backButton.setOnClickListener(this);
        changeBgButton.setOnClickListener(this);
        bgColorButton.setOnClickListener(this);
        addTextButton.setOnClickListener(this);
        addStickerButton.setOnClickListener(this);

        // The background gets a plain tap listener; the two image slots get theirs wrapped in
        // ForwardingTouchListener.
        backgroundImage.setOnTouchListener(createTouchListener());

        imageBefore.setOnTouchListener(new ForwardingTouchListener(createTouchListener()));
        imageAfter.setOnTouchListener(new ForwardingTouchListener(createTouchListener()));

        // From here on, screenHeight holds the editor height, not the display height; a 1080 px
        // wide screen gives 1080 * 900 / 720 = 1350. Picked photos are fitted to this size, and
        // color backgrounds are filled at it.
        screenHeight = screenWidth * 900 / 720;

        LinearLayout.LayoutParams editorLayoutParams = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        editorLayout.setLayoutParams(editorLayoutParams);

        // currentText must be set when the bar moves. The bar position is stored for restoring
        // later, and the color is applied to the text.
        textColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener()
        {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color)
            {
                HashMap<String, Integer> style = textStyles.get(currentText.getId());

                currentText.setColorText(color);

                style.put("color", colorBarPosition);
                textStyles.set(currentText.getId(), style);
            }
        });

        bgColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener()
        {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color)
            {
                // While the tag is still "0" or the background list is open, only mark the bar as touched
                if ( !bgColorBar.getTag().toString().equals("0") && bgPanel.getVisibility() != View.VISIBLE )
                {
                    // A color fill is a bitmap the size of the editor, for example 1080x1350,
                    // painted with the chosen color.
                    Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(color);

                    backgroundImage.setImageBitmap(bitmap);

                    // Tag -1 matches no row, so every background border clears; scrolling to 0
                    // shows the start of the list.
                    bgRecycler.setTag("-1");
                    bgRecycler.scrollToPosition(0);
                    backgroundAdapter.notifyDataSetChanged();
                }
                else
                {
                    bgColorBar.setTag("1");
                }
            }
        });

        loadBackgrounds();
        setupFontsAndStickers();
    }

    /**
     * Decodes a camera file at a bounded size. The target fits within 1080 wide or 1920 tall with
     * the aspect kept, and the file is decoded with a sample factor and stretched onto a bitmap of
     * exactly the target size. It is then rotated by its EXIF orientation and passed through a
     * quality-85 JPEG round trip. A 4000x3000 photo targets 1080x810, and an EXIF 90 degree tag
     * turns the result into 810x1080.
     */
    public Bitmap decodeScaledBitmap( String filePath )
    {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, bmOptions);
        int photoHeight = bmOptions.outHeight;
        int photoWidth = bmOptions.outWidth;

        Bitmap bitmap = null;
        int targetHeight = 0;
        int targetWidth = 0;

        // Determine how much to scale down the image
        float originalAspectRatio = photoWidth / 1.0f / (photoHeight / 1.0f);
        // Sources no larger than 1080x1920 on either side keep their size. For sources taller than
        // 9:16, the height is capped: 1000x3000 gives a width of 1920 / 3000 * 1000 = 640, so
        // 640x1920. Otherwise, the width is capped at 1080 and the height follows.
        if (photoHeight > 1920 || photoWidth > 1080)
        {
            if (originalAspectRatio < 0.5625f)
            { // < 9:16
                targetWidth = (int) ((1920 / (photoHeight / 1.0f)) * photoWidth);
                targetHeight = 1920;
            }
            else if (originalAspectRatio > 0.5625f)
            { // > 9:16
                targetHeight = (int) ((1080 / (photoWidth / 1.0f)) * photoHeight);
                targetWidth = 1080;
            }
            else
            { // 9:16
                targetWidth = 1080;
                targetHeight = 1920;
            }
        }
        else
        {
            targetWidth = photoWidth;
            targetHeight = photoHeight;
        }

        // options is the same object as bmOptions, so the bounds from the first pass feed
        // calculateInSampleSize.
        BitmapFactory.Options options = bmOptions;
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

        options.inJustDecodeBounds = false;

        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try
        {
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }

        Bitmap scaledBitmap = null;
        try
        {
            scaledBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }

        // Scale factors from the decoded size, which the second decode wrote into options, to the
        // target size. A 4000x3000 file sampled by 4 decodes to 1000x750, and stretching that onto
        // 1080x810 gives 1.08 on each axis.
        float ratioX = targetWidth / (float) options.outWidth;
        float ratioY = targetHeight / (float) options.outHeight;
        float middleX = targetWidth / 2.0f;
        float middleY = targetHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // Draws the decoded bitmap centred, and the matrix scales it around the centre to fill
        // scaledBitmap.
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        ExifInterface exif;

        try
        {
            exif = new ExifInterface(filePath);

            // Only the three rotation tags change the matrix; any other orientation, or none,
            // leaves it as the identity, so the copy keeps the pixels as they are. A 90 or 270
            // degree rotation swaps width and height, and a failed EXIF read keeps the unrotated
            // bitmap.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                matrix.postRotate(90);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                matrix.postRotate(180);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                matrix.postRotate(270);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true); // rotating bitmap
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The JPEG round trip returns a newly decoded bitmap; the file on disk is not changed
        // here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        byte[] byteArray = out.toByteArray();

        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * Lists sticker thumbnails loaded with Glide. A tap decodes that file, sampled for a 150x150
     * request, and adds it as a BitmapSticker; failures while decoding or adding are only printed.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return stickerPaths.size();
        }

        @Override
        public void onBindViewHolder(StickerAdapter.StickerViewHolder holder, final int position)
        {
            Glide.with(BA_TopAndBottom_Display.this).load(Uri.parse("file://" + stickerPaths.get(position))).into(holder.imageView);

            holder.selectLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        Drawable drawable = new BitmapDrawable(AppUtils.decodeSampledBitmap(new File(stickerPaths.get(position)), 150, 150));
                        stickerView.addSticker(new BitmapSticker(drawable));
                        stickerView.refresh();
                        stickerView.setIcons(stickerIcons);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public StickerAdapter.StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new StickerAdapter.StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_sticker, null));
        }

        class StickerViewHolder extends RecyclerView.ViewHolder
        {
            RelativeLayout selectLayout;
            FrameLayout borderLayout;
            ImageView imageView;

            StickerViewHolder(View view)
            {
                super(view);

                selectLayout = view.findViewById(R.id.rlSelect);
                borderLayout = view.findViewById(R.id.flBorder);
                imageView = view.findViewById(R.id.imgSticker);

                // Each cell is 80 dp square in pixels, for example 220 px at density 2.75, with 1
                // px side margins.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (80.0f * AppUtils.getDisplayDensity(BA_TopAndBottom_Display.this)), (int) (80.0f * AppUtils.getDisplayDensity(BA_TopAndBottom_Display.this)));
                layoutParams.setMargins(1, 0, 1, 0);
                selectLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Lists each font file rendered in its own typeface and highlights the one stored for
     * currentText. Binding reads textStyles at currentText's id, so currentText must be non-null
     * whenever rows are bound.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return fontPaths.size();
        }

        @Override
        public void onBindViewHolder(FontAdapter.FontViewHolder holder, final int position)
        {
            holder.fontName.setTypeface(Typeface.createFromFile(fontPaths.get(position)));

            final HashMap<String, Integer> style = textStyles.get(currentText.getId());

            // The Integer from the map is unboxed against the int position, so this compares
            // values, not references.
            if ( style.get("font") == position )
            {
                holder.selectLayout.setBackgroundColor( getResources().getColor(R.color.colorPrimary) );
                holder.fontName.setTextColor( getResources().getColor(R.color.white) );
            }
            else
            {
                holder.selectLayout.setBackgroundColor( getResources().getColor(R.color.color_3) );
                holder.fontName.setTextColor( getResources().getColor(R.color.black) );
            }

            holder.selectLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Tapping the font already in use does nothing. Otherwise the typeface
                    // changes, the index is stored, and all rows rebind to move the highlight.
                    if ( style.get("font") == position )
                    {
                        return;
                    }

                    currentText.setTypeface(Typeface.createFromFile(fontPaths.get(position)));
                    // style is the same map held in textStyles, so this change already applies
                    // there. The set() call stores the same object again.
                    style.put("font", position);

                    textStyles.set(currentText.getId(), style);

                    fontRecycler.setTag(position + "");

                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public FontAdapter.FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new FontAdapter.FontViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_text_font, null));
        }

        class FontViewHolder extends RecyclerView.ViewHolder
        {
            LinearLayout selectLayout;
            TextView fontName;

            FontViewHolder(View view)
            {
                super(view);

                selectLayout = view.findViewById(R.id.llSelect);
                fontName = view.findViewById(R.id.txtFont);
            }
        }
    }

    /**
     * Lists backgrounds and highlights the row whose position equals bgRecycler's tag parsed as an
     * int; tag -1, set after a color fill, highlights none. Rows reuse the sticker item layout but
     * get their own cell size.
     */
    private class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return bgPaths.size();
        }

        @Override
        public void onBindViewHolder( BackgroundAdapter.BackgroundViewHolder holder, final int position )
        {
            Log.e("Tag", "arrayListBg " + bgPaths);
            Log.e("Tag", "arrayListBg size " + bgPaths.size());
            Glide.with(BA_TopAndBottom_Display.this).load(Uri.parse("file://" + bgPaths.get(position))).into(holder.imageView);

            if ( Integer.parseInt(bgRecycler.getTag().toString()) == position )
            {
                holder.borderLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
            else
            {
                holder.borderLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.selectLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if ( Integer.parseInt(bgRecycler.getTag().toString()) == position )
                    {
                        return;
                    }

                    if ( bgColorBar.getColorBarPosition() != 0 )
                    {
                        bgColorBar.setColorBarPosition(0);
                    }

                    bgRecycler.setTag(position + "");

                    // Position 0 clears the picture so the checkerboard behind the editor shows.
                    // Tapping row 5 instead sets the tag to "5", loads bgPaths entry 5 and
                    // rebinds, so only row 5 has a border.
                    if ( position == 0 )
                    {
                        backgroundImage.setImageDrawable(null);
                    }
                    else
                    {
                        Glide.with(BA_TopAndBottom_Display.this).load(Uri.parse("file://" + bgPaths.get(position))).into(backgroundImage);
                    }

                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public BackgroundAdapter.BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new BackgroundAdapter.BackgroundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_sticker, null));
        }

        class BackgroundViewHolder extends RecyclerView.ViewHolder
        {
            RelativeLayout selectLayout;
            FrameLayout borderLayout;
            ImageView imageView;

            BackgroundViewHolder( View view )
            {
                super(view);

                selectLayout = view.findViewById(R.id.rlSelect);
                borderLayout = view.findViewById(R.id.flBorder);

                imageView = view.findViewById(R.id.imgSticker);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Background cells are 60x75 dp, for example 165x206 px at density 2.75, with a 2
                // px left margin.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (60.0f * AppUtils.getDisplayDensity(BA_TopAndBottom_Display.this)), (int) (75.0f * AppUtils.getDisplayDensity(BA_TopAndBottom_Display.this)));
                layoutParams.setMargins(2, 0, 0, 0);
                selectLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Handles the image chooser results, ignoring anything but RESULT_OK. Gallery results (101,
     * 102) are decoded off the main thread from the content Uri, rotated by EXIF when a file path
     * can be found, and fitted to the editor size. Camera results (401, 402) are decoded on the
     * main thread from the temp file with decodeScaledBitmap, then fitted, and the temp file is
     * deleted. Either way, the chosen slot shows the picture and its add button and border are
     * hidden.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if ( resultCode == RESULT_OK )
        {
            if ( requestCode == 101 || requestCode == 102 )
            {
                Uri imageUri = data.getData();

                new AsyncTask<Void, Void, Bitmap>()
                {
                    ProgressDialog progressDialog = null;

                    @Override
                    protected Bitmap doInBackground(Void... params)
                    {
                        Bitmap bitmap = null;

                        // A null Uri skips decoding, so onPostExecute receives null and asks for
                        // another image.
                        if ( imageUri != null )
                        {
                            try
                            {
                                try (InputStream input = getContentResolver().openInputStream(imageUri))
                                {
                                    bitmap = BitmapFactory.decodeStream(input);
                                }

                                try
                                {
                                    // EXIF rotation needs a file path; if resolving it or rotating
                                    // fails, the unrotated bitmap is kept.
                                    bitmap = AppUtils.rotateBitmapByExif(bitmap, AppUtils.getRealPathFromUri(BA_TopAndBottom_Display.this, imageUri));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                // fitBitmap receives screenHeight, which onCreate set to the
                                // editor height.
                                bitmap = AppUtils.fitBitmap(bitmap, screenWidth, screenHeight);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap)
                    {
                        super.onPostExecute(bitmap);

                        progressDialog.dismiss();

                        if ( bitmap != null )
                        {
                            if (requestCode == 101)
                            {
                                imageBefore.setImageBitmap(bitmap);
                                imageBefore.setVisibility(View.VISIBLE);
                                addImage1Button.setVisibility(View.GONE);
                                borderBefore.setVisibility(View.GONE);
                            }
                            else if (requestCode == 102)
                            {
                                imageAfter.setImageBitmap(bitmap);
                                imageAfter.setVisibility(View.VISIBLE);
                                addImage2Button.setVisibility(View.GONE);
                                borderAfter.setVisibility(View.GONE);
                            }

                            // The suggestion tag gates a one-time hint. The first picture placed
                            // while the tag reads "0" fades the hint in for 3,000 ms and sets the
                            // tag to "1", so later pictures skip it.
                            if (suggestionText.getTag().toString().equals("0"))
                            {
                                AppUtils.initialized = true;

                                suggestionText.setVisibility(View.VISIBLE);
                                suggestionText.setAnimation(AnimationUtils.loadAnimation(BA_TopAndBottom_Display.this, R.anim.alpha_show));

                                suggestionText.setTag("1");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        suggestionText.setAnimation(AnimationUtils.loadAnimation(BA_TopAndBottom_Display.this, R.anim.alpha_hide));
                                        suggestionText.setVisibility(View.GONE);
                                    }
                                }, 3000);

                            }
                        }
                        else
                        {
                            Toast.makeText(BA_TopAndBottom_Display.this, "Please select another image", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        if (!isFinishing()) {
                            progressDialog = new ProgressDialog(BA_TopAndBottom_Display.this);
                            progressDialog.setMessage("Please wait");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }
                }.execute();
            }
            else if (requestCode == 401 || requestCode == 402)
            {
                // Rebuilds the same path the camera button created, so it relies on tempTimestamp,
                // which onCreate restores if the activity was recreated.
                String imagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + tempTimestamp + ".jpg").getAbsolutePath();

                if (imagePath != null)
                {
                    Bitmap bitmap = decodeScaledBitmap(imagePath);
                    bitmap = AppUtils.fitBitmap(bitmap, screenWidth, screenHeight);

                    // The temp file is removed after decoding; from then on the picture exists
                    // only as the bitmap in memory.
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + tempTimestamp + ".jpg").delete();

                    if (requestCode == 401)
                    {
                        imageBefore.setImageBitmap(bitmap);
                        imageBefore.setVisibility(View.VISIBLE);
                        addImage1Button.setVisibility(View.GONE);
                        borderBefore.setVisibility(View.GONE);
                    }
                    else if (requestCode == 402)
                    {
                        imageAfter.setImageBitmap(bitmap);
                        imageAfter.setVisibility(View.VISIBLE);
                        addImage2Button.setVisibility(View.GONE);
                        borderAfter.setVisibility(View.GONE);
                    }

                    if (suggestionText.getTag().toString().equals("0"))
                    {
                        AppUtils.initialized = true;

                        suggestionText.setVisibility(View.VISIBLE);
                        suggestionText.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_show));

                        suggestionText.setTag("1");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                suggestionText.setAnimation(AnimationUtils.loadAnimation(BA_TopAndBottom_Display.this, R.anim.alpha_hide));
                                suggestionText.setVisibility(View.GONE);
                            }
                        }, 3000);

                    }

                } else
                {
                    Toast.makeText(this, "Please select another image", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Closes at most one panel per press, checking the background list, color bar, text entry
     * overlay, text style panel and sticker panel in that order. With none of them open, it asks
     * for confirmation. No only dismisses the dialog, and Yes passes the press on to the default
     * handling.
     */
    @Override
    public void onBackPressed()
    {
        if ( bgPanel.getVisibility() == View.VISIBLE )
        {
            bgPanel.setVisibility(View.GONE);

            changeBgButton.setImageResource(R.drawable.img_changebackground_normal);
        }
        else if (bgColorPanel.getVisibility() == View.VISIBLE)
        {
            bgColorPanel.setVisibility(View.GONE);

            bgColorButton.setImageResource(R.drawable.img_changebackgroundcolor_normal);
        }
        else if ( textStickerPanel.getVisibility() == View.VISIBLE )
        {
            textStickerPanel.setVisibility(View.GONE);
        }
        else if ( addTextPanel.getVisibility() == View.VISIBLE )
        {
            deselectAllText();
        }
        else if (stickerPanel.getVisibility() == View.VISIBLE)
        {
            stickerPanel.setVisibility(View.GONE);

            addStickerButton.setImageResource(R.drawable.add_sticker_unpress);
        }
        else
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Do you want to leave without saving?");
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                }
            });
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    BA_TopAndBottom_Display.super.onBackPressed();
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Requests an interstitial using the ad unit id from resources when the screen is created. The
     * callbacks only keep or clear the field, so an ad is shown only if it has loaded by the time
     * a save completes.
     */
    void loadInterstitialAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
                this, getString(R.string.pbe_interstitial_id), adRequest, new InterstitialAdLoadCallback()
                {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        // Handle the error
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad)
                    {
                        interstitialAd = ad;
                    }
                });
    }

    /**
     * Shows the ad only if one is loaded; clearing the field once it is on screen keeps the same
     * ad from being shown again.
     */
    void showInterstitialAd()
    {
        if (interstitialAd != null)
        {
            interstitialAd.show(this);

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdDismissedFullScreenContent()
                {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError)
                {
                }

                @Override
                public void onAdShowedFullScreenContent()
                {
                    interstitialAd = null;
                }
            });
        }
    }

    /**
     * Formats the current local time as yyyyMMdd_HHmmss, 15 characters, for use in saved file
     * names.
     */
    public String createFileTimestamp()
    {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }

}
