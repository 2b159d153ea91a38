/*
 * Lists the JPG and PNG files of one folder under BA_Main_Display.outputPath in a two-column grid,
 * opens a tapped image in BA_Preview_Display, and lets the user select several images and delete
 * them, with banner and interstitial ads. onCreate wires the views and ads, and onStart reloads
 * the folder on a background task every time the screen becomes visible. imagePaths and
 * selectedStates are parallel lists indexed by adapter position, so every path that rebuilds one
 * must rebuild the other to the same length. selectionMode, allSelected and the visibility of the
 * three header buttons together form the selection state that the button handlers, onBackPressed
 * and the adapter read and change.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minebex.beforeaftercollageedit.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class BA_MyCreation_Display extends AppCompatActivity implements View.OnClickListener {
    /**
     * Paths of the images shown, in the reverse of the order File.list() returned them; replaced
     * wholesale on each reload.
     */
    ArrayList<String> imagePaths;
    String folderName;
    ImageAdapter adapter;
    /**
     * When true, cells show checkboxes and a cell tap toggles its flag instead of opening the
     * preview.
     */
    boolean selectionMode;
    RecyclerView collectionView;
    TextView emptyText;
    ImageView backButton;
    /**
     * Decides which branch toggleSelectAll takes and matches the icon shown on selectAllButton.
     */
    boolean allSelected = false;
    TextView titleText;
    /**
     * One flag per entry of imagePaths at the same index; the adapter and confirmDelete read it by
     * position.
     */
    ArrayList<Boolean> selectedStates = new ArrayList<>();
    private FrameLayout adContainer;
    private AdView bannerAd;
    /**
     * lastClickTime and clickLocked space out preview launches from cell taps.
     */
    private long lastClickTime = 0;
    private boolean clickLocked = false;
    /**
     * Null until the load callback delivers an ad, and set back to null once an ad is shown or
     * fails to load.
     */
    private InterstitialAd interstitialAd;

    /**
     * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
     * 2.625 gives 411 dp after the int cast drops 411.43's fraction.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (widthPixels / density));
    }

    /**
     * Runs from onStart, so returning from the preview or a delete restart rescans the folder and
     * drops any selection.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadImages() {
        new AsyncTask<Void, Void, Void>() {

            ProgressDialog progressDialog = null;
            // Filled on the worker thread while the shown list stays as it is; onPostExecute
            // hands it to imagePaths on the main thread.
            final ArrayList<String> foundPaths = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // No dialog is made while finishing, which is why onPostExecute checks it for null
                // before dismissing.
                if (!BA_MyCreation_Display.this.isFinishing()) {
                    progressDialog = new ProgressDialog(BA_MyCreation_Display.this);
                    progressDialog.setMessage("Please wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Code to load images
                File file = new File(BA_Main_Display.outputPath + "/" + folderName);
                // Creating a missing folder makes a first visit show the empty-state text instead
                // of skipping the listing.
                if (!file.exists()) {
                    file.mkdirs();
                }
                String dir = file.getAbsolutePath();
                File home = new File(dir);
                if (home.exists()) {
                    for (String imageName : home.list()) {
                        File imageFile = new File(home.getPath() + "/" + imageName);
                        // The match is case-sensitive and needs no dot, so "a.JPG" is skipped
                        // while any name ending in "png" is kept.
                        if (imageFile.getName().endsWith("jpg") || imageFile.getName().endsWith("png")) {
                            foundPaths.add(imageFile.getPath());
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                imagePaths = foundPaths;
                Collections.reverse(imagePaths);
                // A fresh layout manager and adapter are set on every reload, so the grid starts
                // at the top.
                collectionView.setLayoutManager(new GridLayoutManager(BA_MyCreation_Display.this, 2));
                adapter = new ImageAdapter();
                collectionView.setAdapter(adapter);

                // Each reload starts the flags empty, then one false flag per image keeps
                // selectedStates the same length as imagePaths.
                selectedStates.clear();
                if (imagePaths.size() > 0) {
                    for (int i = 0; i < imagePaths.size(); i++) {
                        selectedStates.add(false);
                    }
                    collectionView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    selectImageButton.setVisibility(View.VISIBLE);
                } else {
                    collectionView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    selectImageButton.setVisibility(View.GONE);
                }
                // While selecting, the select button stays hidden even though images exist.
                if (selectionMode) {
                    selectImageButton.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * After a 100 ms delay, replaces every flag with true (or false when allSelected was already
     * true) and redraws; both branches keep selection mode and its buttons showing, and an empty
     * list changes nothing.
     */
    private void toggleSelectAll(View view) {
        if (!allSelected) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (imagePaths.size() > 0) {
                        selectedStates.clear();
                        // A new list is assigned to the field; the adapter reads the field on each
                        // bind, so it sees the new flags.
                        selectedStates = new ArrayList<>();
                        for (int i = 0; i < imagePaths.size(); i++) {
                            selectedStates.add(true);
                        }
                        selectionMode = true;
                        allSelected = true;
                        adapter.notifyDataSetChanged();
                        selectImageButton.setVisibility(View.GONE);
                        deleteAllButton.setVisibility(View.VISIBLE);
                        selectAllButton.setVisibility(View.VISIBLE);
                        selectAllButton.setImageResource(R.drawable.ic_creation_select);
                    }
                }
            }, 100L);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (imagePaths.size() > 0) {
                        selectedStates.clear();
                        selectedStates = new ArrayList<>();
                        for (int i = 0; i < imagePaths.size(); i++) {
                            selectedStates.add(false);
                        }
                        selectionMode = true;
                        allSelected = false;
                        adapter.notifyDataSetChanged();
                        selectImageButton.setVisibility(View.GONE);
                        deleteAllButton.setVisibility(View.VISIBLE);
                        selectAllButton.setVisibility(View.VISIBLE);
                        selectAllButton.setImageResource(R.drawable.ic_creation_deselect);
                    }
                }
            }, 100L);
        }
    }

    /**
     * Deletes each listed file that still exists and asks the media scanner to rescan its path so
     * the media store drops it. Then it restarts this activity with the same intent and no
     * transition animation, which makes onStart reload the grid from disk and clears the
     * selection.
     */
    private void deleteSelected(ArrayList selectedPaths, DialogInterface dialog, int which) {
        for (int i = 0; i < selectedPaths.size(); i++) {
            File file = new File((String) selectedPaths.get(i));
            if (file.exists()) {
                file.delete();
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
        }
        Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    private static void doNothing(DialogInterface dialog, int which) {
    }

    /**
     * Collects the paths whose flag is true, picks the singular message when exactly one is
     * selected, and shows a Yes/No dialog; with nothing selected it only shows a toast.
     */
    private void confirmDelete(View view) {
        boolean anySelected = false;
        ArrayList selectedPaths = new ArrayList();
        for (int i = 0; i < selectedStates.size(); i++) {
            if (selectedStates.get(i)) {
                selectedPaths.add(imagePaths.get(i));
                anySelected = true;
            }
        }
        String message = "Do you want to delete selected images?";
        if (selectedPaths.size() == 1) {
            message = "Do you want to delete selected image?";
        }
        if (anySelected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    deleteSelected(selectedPaths, dialog, which);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    doNothing(dialog, which);
                }
            });
            builder.show();
            return;
        }
        Toast.makeText(this, "Image not selected", Toast.LENGTH_SHORT).show();
    }

    private void loadBannerAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        // Get the adaptive ad size.
        AdSize adSize = createAdSize();

        // Set the adaptive ad size to the ad view.
        bannerAd.setAdSize(adSize);

        // Start loading the ad in the background.
        bannerAd.loadAd(adRequest);

    }

    /**
     * A visible delete button means selection mode is on, so back first leaves selection mode,
     * resetting every flag and restoring the normal buttons, instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        if (deleteAllButton.getVisibility() == View.VISIBLE) {
            if (imagePaths.size() > 0) {
                selectedStates.clear();
                selectedStates = new ArrayList<>();
                for (int i = 0; i < imagePaths.size(); i++) {
                    selectedStates.add(false);
                }
            }
            selectionMode = false;
            allSelected = false;
            selectAllButton.setImageResource(R.drawable.ic_creation_deselect);
            adapter.notifyDataSetChanged();
            selectImageButton.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
        } else {
            // BA_Preview_Display sets this static flag when it opens this screen from the editor;
            // it is cleared here so the ad shows only once, after a one-second "Showing Ads..."
            // dialog.
            if (BA_Preview_Display.showAdOnBack) {
                BA_Preview_Display.showAdOnBack = false;
                final ProgressDialog progressdialog;

                progressdialog = new ProgressDialog(this);
                progressdialog.setMessage("Showing Ads...");
                progressdialog.setCancelable(false);
                progressdialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        progressdialog.dismiss();
                        showInterstitialAd();
                        finish();
                    }
                }, 1000);
            } else {
                finish();
            }
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.imgP) {
            onBackPressed();
        }
    }

    /**
     * Images are not listed here; onStart does that, so imagePaths and adapter are set only after
     * the first background load finishes.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_my_creation_display);
        adContainer = findViewById(R.id.ad_view_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.pbe_banner_id));
        adContainer.addView(bannerAd);
        loadBannerAd();
        loadInterstitialAd();
        selectImageButton = findViewById(R.id.select_img);
        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enters selection mode after 100 ms: checkboxes appear on redraw and the select
                // button gives way to the delete and select-all buttons.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        selectionMode = true;
                        adapter.notifyDataSetChanged();
                        selectImageButton.setVisibility(View.GONE);
                        deleteAllButton.setVisibility(View.VISIBLE);
                        selectAllButton.setVisibility(View.VISIBLE);
                    }
                }, 100L);
            }
        });
        selectAllButton = findViewById(R.id.selectall);
        selectAllButton.setOnClickListener(view -> toggleSelectAll(view));

        deleteAllButton = findViewById(R.id.deleteall);
        deleteAllButton.setOnClickListener(view -> confirmDelete(view));

        backButton = findViewById(R.id.imgP);
        titleText = findViewById(R.id.txtTitle);
        collectionView = findViewById(R.id.rcMyCollection);
        emptyText = findViewById(R.id.txtNoPhoto);
        backButton.setOnClickListener(this);
        // The intent extra "name" is both the subfolder to list and the title text.
        folderName = getIntent().getStringExtra("name");
        titleText.setText(folderName);
    }

    @Override
    protected void onDestroy() {
        bannerAd.destroy();
        super.onDestroy();
    }

    protected void onStart() {
        super.onStart();
        loadImages();
    }

    /**
     * Called once from onCreate; the result arrives asynchronously through the callback, so an
     * early back press may find no ad yet.
     */
    void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.pbe_interstitial_id), adRequest,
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

    /**
     * Does nothing when no ad has loaded. The field is set back to null in onAdShowedFullScreenContent(), so the same object
     * is not shown twice.
     */
    void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);

            // The callback is attached after show(); its showed event nulls the field.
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
     * selectImageButton enters selection mode, selectAllButton toggles all flags, and
     * deleteAllButton asks to delete the selected files.
     */
    ImageView selectImageButton, selectAllButton, deleteAllButton;

    /**
     * Reads imagePaths, selectedStates and selectionMode straight from the activity on every bind,
     * so calling notifyDataSetChanged after changing them is enough to redraw.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

        class ImageViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            RelativeLayout checkboxContainer;
            ImageView imageView;
            /**
             * Stored on bind, but the click handlers use the position captured when their listener
             * was created.
             */
            int position;
            RelativeLayout selectLayout;

            ImageViewHolder(View view) {
                super(view);
                selectLayout = view.findViewById(R.id.llSelect);
                imageView = view.findViewById(R.id.imgMyCollection);
                checkboxContainer = view.findViewById(R.id.lincheckbox);
                checkBox = view.findViewById(R.id.imgcheckbox);
                DisplayMetrics outMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                // Sizes each cell to half the screen width minus 10 px, with height scaled by
                // 438/350; e.g. 1080 px wide gives width 530 and height 530 * 438 / 350 = 663
                // after integer division.
                int width = (outMetrics.widthPixels / 2) - 10;
                int imageHeight = (width * 438) / 350;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, imageHeight);
                layoutParams.setMargins(5, 10, 5, 0);
                imageView.setLayoutParams(layoutParams);
            }
        }

        @Override
        public void onBindViewHolder(ImageViewHolder imageViewHolder, int position) {
            Glide.with(BA_MyCreation_Display.this).load(Uri.parse("file://" + imagePaths.get(position))).into(imageViewHolder.imageView);
            imageViewHolder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // The checkbox id is set to the adapter position so its click handler can get the
            // index back with getId.
            imageViewHolder.checkBox.setId(position);
            imageViewHolder.imageView.setId(position);
            imageViewHolder.checkboxContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    imageViewHolder.checkBox.performClick();
                }
            });
            imageViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int id = view.getId();
                    // The checkbox flips its own checked state, so this handler only updates the
                    // flag and the select-all icon without redrawing. The loop stops at the first
                    // false flag; only when none is false does it end with allSelected true.
                    selectedStates.set(id, Boolean.valueOf(!selectedStates.get(id)));
                    for (int i = 0; i < selectedStates.size(); i++) {
                        if (!selectedStates.get(i)) {
                            allSelected = false;
                            selectAllButton.setImageResource(R.drawable.ic_creation_deselect);
                            return;
                        }
                        allSelected = true;
                        selectAllButton.setImageResource(R.drawable.ic_creation_select);
                    }
                }
            });
            // In selection mode a tap toggles this cell's flag and redraws the list. Otherwise it
            // opens the preview; the 1000 ms spacing applies once the first open sets clickLocked.
            imageViewHolder.selectLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (selectionMode) {
                        // Same flag toggle and icon update as the checkbox handler, but a tap on
                        // the cell does not flip the checkbox itself, so the list is redrawn to
                        // show the new state.
                        selectedStates.set(position, Boolean.valueOf(!selectedStates.get(position)));
                        for (int i = 0; i < selectedStates.size(); i++) {
                            if (!selectedStates.get(i)) {
                                allSelected = false;
                                selectAllButton.setImageResource(R.drawable.ic_creation_deselect);
                                break;
                            }
                            allSelected = true;
                            selectAllButton.setImageResource(R.drawable.ic_creation_select);
                        }
                        ImageAdapter.this.notifyDataSetChanged();
                    } else if (SystemClock.elapsedRealtime() - lastClickTime >= 1000 || !clickLocked) {
                        lastClickTime = SystemClock.elapsedRealtime();
                        clickLocked = true;
                        Intent intent = new Intent(BA_MyCreation_Display.this, BA_Preview_Display.class);
                        intent.putExtra("path", imagePaths.get(position));
                        intent.putExtra("isFromEditor", false);
                        startActivity(intent);
                    }
                }
            });
            // Checked state comes from the flag on every bind, so recycled views never keep a
            // previous cell's check.
            imageViewHolder.checkBox.setChecked(selectedStates.get(position));
            imageViewHolder.position = position;
        }

        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_creation, null));
        }

        public int getItemCount() {
            return imagePaths.size();
        }
    }

}
