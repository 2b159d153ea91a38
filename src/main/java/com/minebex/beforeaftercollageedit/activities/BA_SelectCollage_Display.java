/*
 * Shows a two-column grid of collage thumbnails for one category and returns the tapped index to
 * the screen that launched it. onCreate sets up a banner ad, reads the category from the "name"
 * extra and calls loadCollageImages. That method lists the jpg and png files in the category's
 * thumb folder under AppUtils.collagesDir, sorts them and attaches a CollageAdapter that reads
 * imagePaths directly. Tapping a tile asks for media or storage permissions through
 * PermissionHelper. When every requested permission is granted, the launching intent goes back
 * with a "pos" extra and RESULT_OK, and the screen finishes.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.minebex.beforeaftercollageedit.R;

import app.collage.AppUtils;
import app.collage.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BA_SelectCollage_Display extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate, so it holds the most recently created instance until that one finishes.
     */
    public static BA_SelectCollage_Display instance;
    ImageView backButton;
    RecyclerView collageList;
    /**
     * Full file paths of the thumbnails, sorted case-insensitively; an adapter position is an
     * index into this list.
     */
    ArrayList<String> imagePaths;
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Category label from the "name" extra, such as "Makeup Collages"; loadCollageImages strips
     * its spaces to find the folder.
     */
    String folderName;

    // Banner size computed from the screen width in dp
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // widthPixels / density turns pixels into dp. For example, 1080 px at density 2.625 gives
        // about 411.4, truncated to 411 dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (outMetrics.widthPixels / outMetrics.density));
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner size is set before loadAd and is computed once, from the width at the time
        // onCreate runs.
        this.adView.setAdSize(createAdSize());
        this.adView.loadAd(adRequest);
    }

    /**
     * Reacts to a denied permission. If the system would show a rationale, the user has not
     * blocked the prompt for good, so a toast is enough and they can tap again. Otherwise a dialog
     * offers the app's system settings page.
     */
    public void showPermissionDialog(String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            Toast.makeText(this, "Please allow the permission", Toast.LENGTH_SHORT).show();
            return;
        }
        // The positive button opens this app's details page in system settings, where a permission
        // that can no longer be requested can be turned on by hand.
        Dialog dialog = new AlertDialog.Builder(this).setMessage("Please allow the permission or you can't use this application").setPositiveButton("Open settings", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 103);
            }
        }).setNegativeButton("Later", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        }).create();
        // Back and outside taps do not close the dialog, so the user must choose "Open settings"
        // or "Later".
        dialog.setCancelable(false);
        dialog.show();
    }

    public void loadCollageImages() {
        // A fresh list is built on each call, so calling again does not add duplicates to the old
        // entries.
        this.imagePaths = new ArrayList();
        // The path uses the category name with spaces removed. For example, "Makeup Collages"
        // gives <collagesDir>/MakeupCollages/thumb. collagesDir is set in
        // BA_SelectOption_Display.onCreate.
        File folder = new File(AppUtils.collagesDir + "/" + this.folderName.replace(" ", "") + "/thumb");
        // A missing folder leaves imagePaths empty, and the grid then shows no tiles.
        if (folder.exists()) {
            String[] imageNames = folder.list();
            for (String imageName : imageNames) {
                File imageFile = new File(folder.getPath() + "/" + imageName);
                // The suffix test has no dot and is case-sensitive. "a.jpg" and "b.png" pass, but
                // "c.JPG" and "d.jpeg" do not.
                if (imageFile.getName().endsWith("jpg") || imageFile.getName().endsWith("png")) {
                    this.imagePaths.add(imageFile.getPath());
                }
            }
        }
        // The order here fixes what each "pos" value means. For example, "B.png" sorts before
        // "a2.png" by plain compareTo, but after it here, because case is ignored.
        Collections.sort(this.imagePaths, new Comparator<String>() {
            public int compare(String path1, String path2) {
                return path1.compareToIgnoreCase(path2);
            }
        });
        // Two columns match the tile width in CollageViewHolder, which is half the screen width.
        this.collageList.setLayoutManager(new GridLayoutManager(this, 2));
        this.collageList.setAdapter(new CollageAdapter());
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow uses this listener; grid taps are handled in the adapter.
        if (view.getId() == R.id.imgP) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_selectcollage_display);
        this.adContainer = findViewById(R.id.ad_view_container);
        this.adView = new AdView(this);
        this.adView.setAdUnitId(getString(R.string.pbe_banner_id));
        this.adContainer.addView(this.adView);
        loadAd();
        instance = this;
        this.backButton = findViewById(R.id.imgP);
        this.collageList = findViewById(R.id.rcSelect);
        this.backButton.setOnClickListener(this);
        // folderName must be read before loadCollageImages runs, because that method builds the
        // folder path from it.
        this.folderName = getIntent().getStringExtra("name");
        loadCollageImages();
    }

    @Override
    protected void onDestroy() {
        // The banner view is destroyed before super.onDestroy, while the activity is still valid.
        this.adView.destroy();
        // A finished screen is let go; the editor's finish call on it already allows for null.
        if (instance == this && isFinishing()) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to PermissionHelper, the same helper whose
        // requestPermissions call chooseCollage uses.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reads imagePaths from the outer activity rather than a copy of its own. loadCollageImages
     * installs a new adapter after it replaces the list.
     */
    class CollageAdapter extends RecyclerView.Adapter<BA_SelectCollage_Display.CollageAdapter.CollageViewHolder> {
        CollageAdapter() {
        }

        @Override
        public CollageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CollageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame, null));
        }

        @Override
        public void onBindViewHolder(CollageViewHolder holder, int position) {
            Glide.with(BA_SelectCollage_Display.this).load(Uri.parse("file://" + BA_SelectCollage_Display.this.imagePaths.get(position))).into(holder.thumbView);
            // The lambda captures the position at bind time. A recycled holder gets a new listener
            // on its next bind.
            holder.itemLayout.setOnClickListener(v -> chooseCollage(position, v));
        }

        // Returns the chosen position to the caller once the storage permissions are granted
        private void chooseCollage(final int position, View view) {
            BA_SelectCollage_Display.this.collageList.setTag(position+"");
            // On API 33 and above, the request covers READ_MEDIA_IMAGES and POST_NOTIFICATIONS. On
            // older versions, it covers WRITE_EXTERNAL_STORAGE only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionHelper.requestPermissions(BA_SelectCollage_Display.this, new String[]{"android.permission.READ_MEDIA_IMAGES" , "android.permission.POST_NOTIFICATIONS"}, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(boolean allGranted, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                        if (allGranted){
                            // The intent this screen was started with is reused, so the "name"
                            // extra it arrived with goes back next to "pos" for the caller to
                            // read.
                            Intent data = BA_SelectCollage_Display.this.getIntent();
                            data.putExtra("pos", position);
                            // RESULT_OK is the result code BA_SelectOption_Display.onActivityResult
                            // checks before routing to the editor.
                            BA_SelectCollage_Display.this.setResult(RESULT_OK, data);
                            BA_SelectCollage_Display.this.finish();
                        } else if (deniedPermissions.contains("android.permission.READ_MEDIA_IMAGES")){
                            BA_SelectCollage_Display.this.showPermissionDialog("android.permission.READ_MEDIA_IMAGES");
                        } else if (deniedPermissions.contains("android.permission.POST_NOTIFICATIONS")){
                            BA_SelectCollage_Display.this.showPermissionDialog("android.permission.POST_NOTIFICATIONS");
                        }
                    }
                });
            }else {
                PermissionHelper.requestPermissions(BA_SelectCollage_Display.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(boolean allGranted, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                        if (allGranted){
                            Intent data = BA_SelectCollage_Display.this.getIntent();
                            data.putExtra("pos", position);
                            BA_SelectCollage_Display.this.setResult(RESULT_OK, data);
                            BA_SelectCollage_Display.this.finish();
                        } else if (deniedPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")){
                            BA_SelectCollage_Display.this.showPermissionDialog("android.permission.WRITE_EXTERNAL_STORAGE");
                        }
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return BA_SelectCollage_Display.this.imagePaths.size();
        }

        class CollageViewHolder extends RecyclerView.ViewHolder {
             RelativeLayout itemLayout;
             ImageView thumbView;

            CollageViewHolder(View view) {
                super(view);
                this.itemLayout = view.findViewById(R.id.rlSelect);
                this.thumbView = view.findViewById(R.id.imgFrame);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                BA_SelectCollage_Display.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Two tiles share the screen width minus 6 px. For example, 1080 px gives (1080 -
                // 6) / 2 = 537 px wide. The height keeps a 350:438 ratio, so 438 * 537 / 350 = 672
                // px.
                int width = (displayMetrics.widthPixels - 6) / 2;
                int height = (438 * width) / 350;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                // The 4 px margins on every side are in raw pixels, not dp.
                layoutParams.setMargins(4, 4, 4, 4);
                this.thumbView.setLayoutParams(layoutParams);
            }
        }
    }
}
