/*
 * Lists as a two-column grid the folders under BA_Main_Display.outputPath that hold at least one
 * file whose name contains .png or .jpg, searched recursively. The user can select and delete
 * these folders, or tap one to open it in BA_MyCreation_Display. Each onStart runs an AsyncTask
 * that scans the disk off the main thread and then builds a new CreationAdapter. The adapter, the
 * selection buttons and back handling share creationFolders and selectedStates, which must stay
 * index-aligned with one flag per folder, and they share selectionMode and allSelected. A banner
 * ad is loaded in onCreate, and an interstitial is loaded early and shown when the user leaves
 * with back.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.LinearLayout;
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

/**
 * Only the back arrow is routed through this class's onClick; the other buttons get their own
 * listeners in onCreate.
 */
public class BA_MyCreationList_Display extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set true in onCreate and false in onDestroy of the last live instance. It is static, so a
     * restart, whose new onCreate runs before the old onDestroy, leaves it true.
     */
    public static boolean activityVisible;
    /**
     * Counts instances that have passed onCreate but not onDestroy; onDestroy derives
     * activityVisible from it.
     */
    private static int liveInstances;
    /**
     * Replaced with a new empty list each time loadFolders starts.
     */
    ArrayList<Integer> folderIds;
    /**
     * Null until the first load's onPostExecute assigns it; the adapter count, select-all and back
     * handling read its size and so assume a load has completed.
     */
    ArrayList<File> creationFolders;
    RecyclerView creationList;
    CreationAdapter adapter;
    ImageView backButton;
    /**
     * When true, every bound row shows its checkbox and a row tap toggles that row's flag instead
     * of opening the folder. The select and select-all buttons set it, and back clears it.
     */
    boolean selectionMode;
    ImageView selectButton;
    ImageView deleteAllButton;
    ImageView selectAllButton;
    /**
     * True only when every flag in selectedStates was true at the last toggle; it decides whether
     * select-all selects or clears, and which icon that button shows.
     */
    boolean allSelected = false;
    TextView noPhotoText;
    /**
     * Entry i is the selection flag for creationFolders.get(i); confirmDelete pairs the two lists
     * by that index.
     */
    ArrayList<Boolean> selectedStates = new ArrayList<>();
    private FrameLayout adContainer;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    private long lastClickTime = 0;
    private boolean clickGuard = false;

    /**
     * Reads the current display width and returns the anchored adaptive banner size for that
     * width, so the banner spans the screen in the present orientation.
     */
    private  AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp for AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize. Example: 1080 px at density 2.625 gives 411 dp, with
        // the fraction truncated.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The scan runs on a worker thread and the adapter is rebuilt on the main thread. Because
     * onStart calls this, the list is re-read each time the activity becomes visible again, such
     * as after returning from an opened folder.
     */
    private void loadFolders() {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog = null;
            // Filled on the worker thread while the shown list stays as it is; onPostExecute
            // hands it to creationFolders on the main thread.
            final ArrayList<File> foundFolders = new ArrayList<>();

            protected void onPreExecute() {
                super.onPreExecute();
                BA_MyCreationList_Display.this.folderIds = new ArrayList<>();
                // The dialog is skipped when the activity is finishing, so progressDialog can stay
                // null. onPostExecute checks for that.
                if (!BA_MyCreationList_Display.this.isFinishing()) {
                    progressDialog = new ProgressDialog(BA_MyCreationList_Display.this);
                    progressDialog.setMessage("Please wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }

            protected Void doInBackground(Void... params) {
                // Creates the output folder if it is absent, so a first run shows the empty state.
                // If mkdirs fails, the exists check below skips the scan.
                File outputFile = new File(BA_Main_Display.outputPath);
                if (!outputFile.exists()) {
                    outputFile.mkdirs();
                }
                String outputParentPath = outputFile.getAbsolutePath();
                File parentFile = new File(outputParentPath);
                if (parentFile.exists()) {
                    // Only direct children are candidates, but countImages looks deeper into each
                    // one, so a folder whose only image sits in a subfolder still qualifies.
                    for (String childName : parentFile.list()) {
                        File childFile = new File(parentFile.getPath() + "/" + childName);
                        if (childFile.isDirectory() && countImages(childFile) > 0) {
                            foundFolders.add(childFile);
                        }
                    }
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                creationFolders = foundFolders;
                // A new two-column layout manager and adapter are built on each load; the view
                // holder sizes each thumbnail to half the screen width to fit these columns.
                creationList.setLayoutManager(new GridLayoutManager(BA_MyCreationList_Display.this, 2));
                adapter = new CreationAdapter();
                creationList.setAdapter(adapter);
                // Each reload starts the flags empty, then adds one false flag per folder.
                selectedStates.clear();
                // An empty result hides the grid and the select button and shows noPhotoText
                // instead.
                if (creationFolders.size() > 0) {
                    for (int i = 0; i < creationFolders.size(); i++) {
                        selectedStates.add(false);
                    }
                    creationList.setVisibility(View.VISIBLE);
                    noPhotoText.setVisibility(View.GONE);
                    selectButton.setVisibility(View.VISIBLE);
                } else {
                    creationList.setVisibility(View.GONE);
                    noPhotoText.setVisibility(View.VISIBLE);
                    selectButton.setVisibility(View.GONE);
                }
                // A reload during selection mode keeps the select button hidden, because the
                // delete and select-all buttons are already showing. The flags have been reset to
                // false.
                if (selectionMode) {
                    selectButton.setVisibility(View.GONE);
                }
            }
        };
        loadTask.execute(new Void[0]);
    }

    /**
     * Counts entries whose lowercased name contains ".png" or ".jpg" anywhere, not only at the
     * end, and adds the count of every subdirectory. Example: a.jpg, b.PNG and sub/c.png give 3. A
     * directory whose name contains .jpg counts as one and also adds its contents. When listFiles
     * returns null the result is 0.
     */
    private int countImages(File folder) {
        int count = 0;
        File[] listFiles = folder.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (file.getName().toLowerCase().contains(".png") || file.getName().toLowerCase().contains(".jpg")) {
                    count++;
                }
                if (file.isDirectory()) {
                    count += countImages(file);
                }
            }
        }
        return count;
    }

    /**
     * After a 100 ms delay on the main looper, flips between every folder selected and none,
     * depending on allSelected. Both branches enter selection mode, show the delete and select-all
     * buttons and swap the icon. Nothing happens when there are no folders.
     */
    private void toggleSelectAll(View view)
    {
        if(!allSelected)
        {
            new Handler().postDelayed(new Runnable() {
                @SuppressLint("WrongConstant")
                public void run() {
                    if(BA_MyCreationList_Display.this.creationFolders.size() > 0)
                    {
                        // Whatever its size, this loop leaves selectedStates as an empty list, so
                        // the loop after it gives exactly one flag per folder.
                        for (int i = 0; i < BA_MyCreationList_Display.this.selectedStates.size(); i++)
                        {
                            selectedStates.clear();
                            selectedStates = new ArrayList<>();
                        }

                        for (int i = 0; i < creationFolders.size(); i++) {
                            selectedStates.add(true);
                        }
                        BA_MyCreationList_Display.this.selectionMode = true;
                        BA_MyCreationList_Display.this.allSelected = true;
                        BA_MyCreationList_Display.this.adapter.notifyDataSetChanged();
                        BA_MyCreationList_Display.this.selectButton.setVisibility(View.GONE);
                        BA_MyCreationList_Display.this.deleteAllButton.setVisibility(View.VISIBLE);
                        BA_MyCreationList_Display.this.selectAllButton.setVisibility(View.VISIBLE);
                        // ic_creation_select marks the all-selected state and ic_creation_deselect
                        // every other state; the checkbox and row listeners use the same pairing.
                        BA_MyCreationList_Display.this.selectAllButton.setImageResource(R.drawable.ic_creation_select);
                    }
                }
            }, 100);
        }
        else
        {
            new Handler().postDelayed(new Runnable() {
                @SuppressLint("WrongConstant")
                public void run() {
                    if(BA_MyCreationList_Display.this.creationFolders.size() > 0)
                    {
                        for (int i = 0; i < BA_MyCreationList_Display.this.selectedStates.size(); i++)
                        {
                            selectedStates.clear();
                            selectedStates = new ArrayList<>();
                        }

                        for (int i = 0; i < creationFolders.size(); i++) {
                            selectedStates.add(false);
                        }
                        BA_MyCreationList_Display.this.selectionMode = true;
                        BA_MyCreationList_Display.this.allSelected = false;
                        BA_MyCreationList_Display.this.adapter.notifyDataSetChanged();
                        BA_MyCreationList_Display.this.selectButton.setVisibility(View.GONE);
                        BA_MyCreationList_Display.this.deleteAllButton.setVisibility(View.VISIBLE);
                        BA_MyCreationList_Display.this.selectAllButton.setVisibility(View.VISIBLE);
                        BA_MyCreationList_Display.this.selectAllButton.setImageResource(R.drawable.ic_creation_deselect);
                    }
                }
            }, 100);
        }

    }

    /**
     * Deletes each chosen folder tree and then restarts this activity with its own intent and no
     * transition animation, so the list is rebuilt from disk. The toast appears whatever
     * deleteRecursive returns.
     */
    private void deleteSelected(ArrayList selectedFiles, DialogInterface dialogInterface, int which) {
        for (int i = 0; i < selectedFiles.size(); i++) {
            deleteRecursive((File) selectedFiles.get(i));
        }
        Toast.makeText(BA_MyCreationList_Display.this, "Deleted", Toast.LENGTH_SHORT).show();

        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * The dialog closes by itself on No; the flags and selection mode stay as they were.
     */
    private static void onDeleteCancelled(DialogInterface dialogInterface, int which) {
    }

    /**
     * Collects the folders whose flag is true, pairing each index of selectedStates with
     * creationFolders. Exactly one folder gives the singular message, and none gives a toast with
     * no dialog.
     */
    private void confirmDelete(View view) {
        boolean somethingSelected = false;
        String message;
        ArrayList<File> selectedFiles = new ArrayList<>();

        for (int i = 0; i < selectedStates.size(); i++) {
            if (selectedStates.get(i)) {
                selectedFiles.add(creationFolders.get(i));
                somethingSelected = true;
            }
        }

        if (selectedFiles.size() == 1) {
            message = "Do you want to delete selected folder?";
        } else {
            message = "Do you want to delete selected folders?";
        }

        if (somethingSelected) {
            // The Yes lambda captures selectedFiles, so it deletes the folders chosen when the
            // dialog opened, even if flags change later.
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton("Yes", (dialogInterface, which) -> deleteSelected(selectedFiles, dialogInterface, which))
                    .setNegativeButton("No", (dialogInterface, which) -> onDeleteCancelled(dialogInterface, which))
                    .show();
        } else {
            Toast.makeText(this, "Folder not selected", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);
    }

    /**
     * Works depth first, deleting children before their directory because File.delete fails on a
     * non-empty directory. It stops at the first child that fails and returns false, leaving the
     * remaining entries in place. Example: a folder holding a.jpg and b.jpg loses both files and
     * then itself, and the call returns true.
     */
    public boolean deleteRecursive(File f) {
        if (f.isDirectory()) {
            for (String child : f.list()) {
                if (!deleteRecursive(new File(f, child))) {
                    return false;
                }
            }
        }
        return f.delete();
    }

    /**
     * Binds one row per entry of creationFolders and reads selectionMode and selectedStates at
     * bind time, so notifyDataSetChanged after a flag or mode change redraws every checkbox.
     */
    private class CreationAdapter extends RecyclerView.Adapter<CreationAdapter.CreationViewHolder> {
        CreationAdapter() {
        }

        public CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CreationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_creation_list, null));
        }

        public void onBindViewHolder(final CreationViewHolder holder, final int position) {
            holder.nameText.setText(creationFolders.get(position).getName());
            // Re-scans the folder tree on the main thread each time a row is bound.
            holder.countText.setText("(" + countImages(creationFolders.get(position)) + ")");
            // The thumbnail is the first direct child whose name ends with jpg or png,
            // case-sensitive, loaded by Glide from a file URI. A folder counted only through a
            // subfolder or an uppercase extension gets no image loaded in this bind.
            File[] images = creationFolders.get(position).listFiles();
            for (File image : images) {
                if (image.getName().endsWith("jpg") || image.getName().endsWith("png")) {
                    Glide.with(BA_MyCreationList_Display.this).load(Uri.parse("file://" + image.getAbsolutePath())).into(holder.thumbnail);
                    break;
                }
            }
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            // The view ids carry the position so the checkbox listener can find its flag through
            // v.getId().
            holder.checkBox.setId(position);
            holder.thumbnail.setId(position);
            // A tap on the area around the checkbox is forwarded as a click, which toggles the box
            // and runs its listener.
            holder.checkBoxContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    holder.checkBox.performClick();
                }
            });
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Flips this row's flag and then recomputes allSelected. The loop breaks at
                    // the first false flag. Example: [true,false,true] stops at index 1 with
                    // allSelected false and the deselect icon. An empty list leaves both as they
                    // were.
                    int clickedPos = v.getId();
                    if (selectedStates.get(clickedPos)) {
                        selectedStates.set(clickedPos, false);
                    } else {
                        selectedStates.set(clickedPos, true);
                    }

                    for (int i = 0; i < selectedStates.size(); i++) {
                        if (selectedStates.get(i) == true) {
                            allSelected = true;
                            selectAllButton.setImageResource(R.drawable.ic_creation_select);
                        } else {
                            allSelected = false;
                            selectAllButton.setImageResource(R.drawable.ic_creation_deselect);
                            break;
                        }
                    }

                }
            });
            // In selection mode a row tap toggles the flag at the bound position and rebinds every
            // row so the checkbox shows it. Otherwise the tap opens the folder, subject to the
            // click guard.
            holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (selectionMode) {
                        if (selectedStates.get(position)) {
                            selectedStates.set(position, false);
                        } else {
                            selectedStates.set(position, true);
                        }
                        for (int i = 0; i < selectedStates.size(); i++) {
                            if (selectedStates.get(i) == true) {
                                allSelected = true;
                                selectAllButton.setImageResource(R.drawable.ic_creation_select);
                            } else {
                                allSelected = false;
                                selectAllButton.setImageResource(R.drawable.ic_creation_deselect);
                                break;
                            }
                        }
                        notifyDataSetChanged();
                        return;
                    }
                    // Repeat opens within 1000 ms are ignored once clickGuard is set by the first
                    // open.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000 && clickGuard) {
                        return;
                    } else {
                        lastClickTime = SystemClock.elapsedRealtime();
                        clickGuard = true;
                    }
                    Intent intent = new Intent(BA_MyCreationList_Display.this, BA_MyCreation_Display.class);
                    // Only the folder's name goes in the extra, not its path.
                    intent.putExtra("name", creationFolders.get(position).getName());
                    startActivity(intent);
                }
            });
            // Runs after the listeners are attached; setChecked does not fire an OnClickListener,
            // so binding never changes a flag.
            holder.checkBox.setChecked(selectedStates.get(position));
            holder.position = position;
        }

        public int getItemCount() {
            return creationFolders.size();
        }

         /**
          * Holds one row's views. The constructor fixes the thumbnail size from the display width
          * once per holder.
          */
         class CreationViewHolder extends RecyclerView.ViewHolder {
             TextView countText;
             CheckBox checkBox;
             RelativeLayout checkBoxContainer;
             TextView nameText;
             ImageView thumbnail;
             LinearLayout selectLayout;
             int position;
             //constructor
             CreationViewHolder(View itemView) {
                 super(itemView);

                 selectLayout = itemView.findViewById(R.id.llSelect);
                 thumbnail = itemView.findViewById(R.id.img1);
                 nameText = itemView.findViewById(R.id.txtName);
                 checkBoxContainer = itemView.findViewById(R.id.lincheckbox);
                 checkBox = itemView.findViewById(R.id.imgcheckbox);
                 countText = itemView.findViewById(R.id.txtTotal);

                 DisplayMetrics displaymetrics = new DisplayMetrics();
                 getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                 // Half the screen width minus 10 px, with height in a 438 to 350 ratio. Example:
                 // 1080 px gives 530 wide and 530*438/350 = 663 high, truncated. The margins of 5,
                 // 10 and 5 are in pixels.
                 int widthofImage = (displaymetrics.widthPixels / 2) - 10;
                 int heightofImage = (widthofImage * 438) / 350;

                 ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(widthofImage, heightofImage);
                 params.setMargins(5,10,5, 0);
                 thumbnail.setLayoutParams(params);
             }
         }
    }

    /**
     * Works in two stages. When the delete button shows, back only leaves selection mode, resets
     * the flags and buttons, and stays on screen. Otherwise a progress dialog waits 1000 ms, then
     * the interstitial is shown if one has loaded and the activity finishes.
     */
    public void onBackPressed() {
        if (deleteAllButton.getVisibility() == View.VISIBLE) {
            // With no folders the flags are left as they were.
            if (creationFolders.size() > 0) {
                selectedStates.clear();
                selectedStates = new ArrayList<>();
                for (int i = 0; i < creationFolders.size(); i++) {
                    selectedStates.add(false);
                }
            }
            selectionMode = false;
            allSelected = false;
            selectAllButton.setImageResource(R.drawable.ic_creation_deselect);
            adapter.notifyDataSetChanged();
            selectButton.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
            return;
        }
        // Not cancelable, so a second back press cannot dismiss it during the wait.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Showing Ads...");
        dialog.setCancelable(false);
        dialog.show();

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        showInterstitialAd();
                        finish();
                    }
                }, 1000);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.imgP) {
            onBackPressed();
        }
    }

    /**
     * Sets up the layout, the banner and interstitial loads, the instance count and the button
     * listeners. The folders are not read here: onStart runs after this, so creationList,
     * noPhotoText and the buttons are assigned before loadFolders uses them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_my_creation_list_display);
        adContainer = findViewById(R.id.ad_view_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.pbe_banner_id));
        adContainer.addView(bannerAd);
        loadBannerAd();
        loadInterstitialAd();
        liveInstances++;
        activityVisible = true;
        selectButton = findViewById(R.id.select_img);
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After 100 ms, enters selection mode and swaps the buttons without touching any
                // flag.
                new Handler().postDelayed(new Runnable() {
                    @SuppressLint("WrongConstant")
                    public void run() {
                        BA_MyCreationList_Display.this.selectionMode = true;
                        BA_MyCreationList_Display.this.adapter.notifyDataSetChanged();
                        BA_MyCreationList_Display.this.selectButton.setVisibility(View.GONE);
                        BA_MyCreationList_Display.this.deleteAllButton.setVisibility(View.VISIBLE);
                        BA_MyCreationList_Display.this.selectAllButton.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }
        });
        selectAllButton = findViewById(R.id.selectall);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleSelectAll(v);
            }
        });
        deleteAllButton = findViewById(R.id.deleteall);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDelete(v);
            }
        });
        backButton = findViewById(R.id.imgP);
        creationList = findViewById(R.id.rcMyCollectionList);
        noPhotoText = findViewById(R.id.txtNoPhoto);
        backButton.setOnClickListener(this);
    }

    /**
     * The banner is destroyed before super.onDestroy. Example: during a restart the count goes
     * from 1 to 2 in the new onCreate and back to 1 here, so activityVisible becomes false only
     * when the count reaches 0.
     */
    protected void onDestroy() {
        bannerAd.destroy();
        super.onDestroy();
        activityVisible = --liveInstances > 0;
    }

    protected void onStart() {
        super.onStart();
        loadFolders();
    }

    /**
     * Loads asynchronously, and the field is set only in a callback. A failure clears it, so
     * showInterstitialAd shows nothing.
     */
    void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.pbe_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            public void onAdFailedToLoad(LoadAdError adError) {
                interstitialAd = null;
            }
        });
    }

    /**
     * interstitialAd is non-null only after loadInterstitialAd's onAdLoaded callback stored it. When it is
     * null nothing is shown and the caller still finishes.
     */
    void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            // Once the ad is showing, onAdShowedFullScreenContent clears the field so the same ad
            // is not shown again.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }

                // Neither this callback nor the dismissal callback below loads another ad.
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                public void onAdDismissedFullScreenContent() {
                }
            });
        }
    }
}
