/*
 * Category menu for the collage features, with eight tiles and a back arrow. onCreate loads a
 * banner ad, sets AppUtils.collagesDir for BA_SelectCollage_Display to read, sizes the tiles into
 * two columns and routes every tap to onClick. Five category tiles open BA_SelectCollage_Display
 * for request 101 with the category name. The free form tile first obtains permissions through
 * PermissionHelper, then opens BA_CustomGallery_Display for request 102. The side by side and top
 * and bottom tiles obtain the same permissions, then start their screens directly.
 * onActivityResult turns a successful 101 into BA_Editor_Display and a successful 102 into
 * BA_FreeForm_Display, and onRequestPermissionsResult forwards results to PermissionHelper.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.minebex.beforeaftercollageedit.R;

import app.collage.AppUtils;
import app.collage.PermissionHelper;

import java.io.File;
import java.util.ArrayList;

public class BA_SelectOption_Display extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate to the latest instance, and cleared in onDestroy once it has finished.
     */
    public static Activity activity;
    ImageView backButton;
    ImageView bodyBuildingIcon;
    RelativeLayout bodyBuildingLayout;
    private FrameLayout adContainer;
    private AdView adView;
    ImageView freeFormIcon;
    RelativeLayout freeFormLayout;
    ImageView hairStyleIcon;
    RelativeLayout hairStyleLayout;
    ImageView homeMakeoverIcon;
    RelativeLayout homeMakeoverLayout;
    ImageView makeupIcon;
    RelativeLayout makeupLayout;
    /**
     * Screen size in pixels, read once in onCreate; only the width is used, to size the tiles.
     */
    int screenHeight;
    int screenWidth;
    ImageView sideBySideIcon;
    RelativeLayout sideBySideLayout;
    ImageView topBottomIcon;
    RelativeLayout topBottomLayout;
    ImageView weightLossIcon;
    RelativeLayout weightLossLayout;

    // Banner size computed from the screen width in dp
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // widthPixels / density gives the width in dp. For example, 1440 px at density 3.5 gives
        // about 411.4, cast down to 411.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (outMetrics.widthPixels / outMetrics.density));
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The size is fixed before the request and is not recomputed later, for example after a
        // rotation.
        this.adView.setAdSize(createAdSize());
        this.adView.loadAd(adRequest);
    }

    /**
     * Handles a denied permission. When a rationale would be shown, the user can still be asked
     * again, so only a toast appears. Otherwise a dialog that cannot be cancelled leads to the
     * app's settings page.
     */
    public void showPermissionDialog(String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            Toast.makeText(this, "Please allow the permission", Toast.LENGTH_SHORT).show();
            return;
        }
        Dialog dialog = new AlertDialog.Builder(this).setMessage("Please allow the permission or you can't use this application").setPositiveButton("Open settings", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 103 reaches onActivityResult, which does nothing with it.
                startActivityForResult(intent, 103);
            }
        }).setNegativeButton("Later", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        }).create();
        // Back and outside taps do not close the dialog; only its two buttons do.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Only a result code of RESULT_OK is routed. Request 101 comes from BA_SelectCollage_Display and
     * leads to the editor. Request 102 comes from the gallery and leads to free form. Any other
     * code, including 103 from the settings dialog, is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent;
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results, such as backing out of the collage grid or the gallery, do nothing
        // here.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                intent = new Intent(this, BA_Editor_Display.class);
                // "pos" is the tapped index in the sorted thumbnail list; 0 is used if the extra
                // is missing.
                intent.putExtra("pos", data.getIntExtra("pos", 0));
                // The category name comes back inside the returned intent, because
                // BA_SelectCollage_Display returns the intent it was started with.
                intent.putExtra("name", data.getStringExtra("name"));
            } else if (requestCode == 102) {
                intent = new Intent(this, BA_FreeForm_Display.class);
                // The gallery's "res_key" string list is passed on under "imgs".
                intent.putExtra("imgs", data.getExtras().getStringArrayList("res_key"));
            } else {
                return;
            }
            // One startActivity serves both branches; the else above returns before it for any
            // other request code.
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The back arrow takes the else branch; every tile id is handled in the switch.
        if (id != R.id.imgP) {
            // name keeps "" only on paths that return before the shared tail reads it.
            String name = "";
            Intent intent;
            switch (id) {
                // Each category case only picks the target and label, then breaks to the shared
                // tail at the end of the switch.
                case R.id.imgBodyBuilding_IV: {
                    intent = new Intent(this, BA_SelectCollage_Display.class);
                    name = "Body Building Collages";
                    break;
                }
                case R.id.imgHairStyle_IV: {
                    intent = new Intent(this, BA_SelectCollage_Display.class);
                    name = "Hairstyle Collages";
                    break;
                }
                case R.id.imgHomeMakeover_IV: {
                    intent = new Intent(this, BA_SelectCollage_Display.class);
                    name = "Home Makeover Collages";
                    break;
                }
                case R.id.imgFreeForm_IV: {
                    // API 33 and above asks for READ_MEDIA_IMAGES and POST_NOTIFICATIONS; older
                    // versions ask for WRITE_EXTERNAL_STORAGE. The same split is used for the side
                    // by side and top and bottom tiles.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        PermissionHelper.requestPermissions(this, new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.POST_NOTIFICATIONS"}, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean allGranted, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                                if (allGranted){
                                    Intent intent = new Intent(BA_SelectOption_Display.this, BA_CustomGallery_Display.class);
                                    // The gallery is told to allow between 1 and 6 images.
                                    intent.putExtra("max_selimg", 6);
                                    intent.putExtra("min_selimg", 1);
                                    // Request code 102 makes onActivityResult open free form with
                                    // the chosen images.
                                    startActivityForResult(intent, 102);
                                }else if (deniedPermissions.contains("android.permission.READ_MEDIA_IMAGES")){
                                    BA_SelectOption_Display.this.showPermissionDialog("android.permission.READ_MEDIA_IMAGES");
                                }else if (deniedPermissions.contains("android.permission.POST_NOTIFICATIONS")){
                                    BA_SelectOption_Display.this.showPermissionDialog("android.permission.POST_NOTIFICATIONS");
                                }
                            }
                        });
                    }else {
                        PermissionHelper.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean allGranted, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                                if (allGranted){
                                    Intent intent = new Intent(BA_SelectOption_Display.this, BA_CustomGallery_Display.class);
                                    intent.putExtra("max_selimg", 6);
                                    intent.putExtra("min_selimg", 1);
                                    startActivityForResult(intent, 102);
                                }else if (deniedPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")){
                                    BA_SelectOption_Display.this.showPermissionDialog("android.permission.WRITE_EXTERNAL_STORAGE");
                                }
                            }
                        });
                    }
                    // Returns early: this case leaves intent unset and starts its screen later
                    // from the callback, so it must skip the shared tail.
                    return;
                }
                case R.id.imgMakeup_IV: {
                    intent = new Intent(this, BA_SelectCollage_Display.class);
                    name = "Makeup Collages";
                    break;
                }
                case R.id.imgSideBySide_IV: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        PermissionHelper.requestPermissions(this, new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.POST_NOTIFICATIONS"}, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean allGranted, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                                if (allGranted){
                                    // These layouts start directly rather than for a result, so
                                    // onActivityResult never sees them.
                                    BA_SelectOption_Display.this.startActivity(new Intent(BA_SelectOption_Display.this, BA_SideBySide_Display.class));
                                }else if (deniedPermissions.contains("android.permission.READ_MEDIA_IMAGES")){
                                    BA_SelectOption_Display.this.showPermissionDialog("android.permission.READ_MEDIA_IMAGES");
                                }else if (deniedPermissions.contains("android.permission.POST_NOTIFICATIONS")){
                                    BA_SelectOption_Display.this.showPermissionDialog("android.permission.POST_NOTIFICATIONS");
                                }
                            }
                        });
                    }else {
                        PermissionHelper.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean allGranted, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                                if (allGranted){
                                    BA_SelectOption_Display.this.startActivity(new Intent(BA_SelectOption_Display.this, BA_SideBySide_Display.class));
                                } else if (deniedPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")){
                                    BA_SelectOption_Display.this.showPermissionDialog("android.permission.WRITE_EXTERNAL_STORAGE");
                                }
                            }
                        });
                    }
                    // Returns early for the same reason as the free form case.
                    return;
                }
                case R.id.imgTopBottom_IV: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        PermissionHelper.requestPermissions(this, new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.POST_NOTIFICATIONS"}, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean allGranted, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                                if (allGranted){
                                    BA_SelectOption_Display.this.startActivity(new Intent(BA_SelectOption_Display.this, BA_TopAndBottom_Display.class));
                                }else if (deniedPermissions.contains("android.permission.READ_MEDIA_IMAGES")){
                                    BA_SelectOption_Display.this.showPermissionDialog("android.permission.READ_MEDIA_IMAGES");
                                }else if (deniedPermissions.contains("android.permission.POST_NOTIFICATIONS")){
                                    BA_SelectOption_Display.this.showPermissionDialog("android.permission.POST_NOTIFICATIONS");
                                }
                            }
                        });
                    }else {
                        PermissionHelper.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean allGranted, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                                if (allGranted){
                                    BA_SelectOption_Display.this.startActivity(new Intent(BA_SelectOption_Display.this, BA_TopAndBottom_Display.class));
                                } else if (deniedPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")){
                                    BA_SelectOption_Display.this.showPermissionDialog("android.permission.WRITE_EXTERNAL_STORAGE");
                                }
                            }
                        });
                    }
                    return;
                }
                case R.id.imgWeightLoss_IV: {
                    intent = new Intent(this, BA_SelectCollage_Display.class);
                    name = "Weight Loss Collages";
                    break;
                }
                // An unknown id starts nothing; the return keeps intent, which is still unset,
                // from reaching the shared tail.
                default: {
                    return;
                }
            }
            // The label goes out as "name". For example, "Weight Loss Collages" is read from the
            // folder WeightLossCollages, with its spaces removed.
            intent.putExtra("name", name);
            // Request code 101 makes onActivityResult forward the picked collage to the editor.
            startActivityForResult(intent, 101);
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_selectoption_display);
        this.adContainer = findViewById(R.id.ad_view_container);
        this.adView = new AdView(this);
        this.adView.setAdUnitId(getString(R.string.pbe_banner_id));
        this.adContainer.addView(this.adView);
        loadAd();
        // The static field is set after the ad view, just before collagesDir.
        activity = this;
        // Points to a "collages" folder inside the app's internal files directory. This must run
        // before BA_SelectCollage_Display opens, because that screen builds its folder path from
        // it. The folder is not created here.
        AppUtils.collagesDir = new File(getFilesDir(), "collages");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        this.backButton = findViewById(R.id.imgP);
        this.weightLossLayout = findViewById(R.id.imgWeightLoss);
        this.makeupLayout = findViewById(R.id.imgMakeup);
        this.bodyBuildingLayout = findViewById(R.id.imgBodyBuilding);
        this.hairStyleLayout = findViewById(R.id.imgHairStyle);
        this.sideBySideLayout = findViewById(R.id.imgSideBySide);
        this.topBottomLayout = findViewById(R.id.imgTopBottom);
        this.homeMakeoverLayout = findViewById(R.id.imgHomeMakeover);
        this.freeFormLayout = findViewById(R.id.imgFreeForm);
        this.weightLossIcon = findViewById(R.id.imgWeightLoss_IV);
        this.bodyBuildingIcon = findViewById(R.id.imgBodyBuilding_IV);
        this.makeupIcon = findViewById(R.id.imgMakeup_IV);
        this.hairStyleIcon = findViewById(R.id.imgHairStyle_IV);
        this.sideBySideIcon = findViewById(R.id.imgSideBySide_IV);
        this.topBottomIcon = findViewById(R.id.imgTopBottom_IV);
        this.homeMakeoverIcon = findViewById(R.id.imgHomeMakeover_IV);
        this.freeFormIcon = findViewById(R.id.imgFreeForm_IV);
        this.backButton.setOnClickListener(this);
        this.weightLossIcon.setOnClickListener(this);
        this.makeupIcon.setOnClickListener(this);
        this.bodyBuildingIcon.setOnClickListener(this);
        this.hairStyleIcon.setOnClickListener(this);
        this.sideBySideIcon.setOnClickListener(this);
        this.topBottomIcon.setOnClickListener(this);
        this.homeMakeoverIcon.setOnClickListener(this);
        this.freeFormIcon.setOnClickListener(this);
        // Each tile is half the screen minus 15 dp. For example, on a 1080 px screen where
        // dpToPx(this, 15) returns 39, the width is 540 - 39 = 501 px. The height keeps a 320:285
        // ratio, so 285 * 501 / 320 = 446 px.
        int smallImageWidth = (this.screenWidth / 2) - AppUtils.dpToPx(this, 15);
        int smallImageHeight = (285 * smallImageWidth) / 320;
        // Left column tiles
        LinearLayout.LayoutParams leftColumnParams = new LinearLayout.LayoutParams(smallImageWidth, smallImageHeight);
        // The left margin is 10 dp and the right margin is 5 dp. With the right column's 5 dp and
        // 10 dp, the two tiles plus margins fill about the whole width.
        leftColumnParams.setMargins(AppUtils.dpToPx(this, 10), 0, AppUtils.dpToPx(this, 5), 0);
        this.weightLossLayout.setLayoutParams(leftColumnParams);
        this.makeupLayout.setLayoutParams(leftColumnParams);
        this.sideBySideLayout.setLayoutParams(leftColumnParams);
        this.homeMakeoverLayout.setLayoutParams(leftColumnParams);
        // Right column tiles
        LinearLayout.LayoutParams rightColumnParams = new LinearLayout.LayoutParams(smallImageWidth, smallImageHeight);
        // These are the mirror margins of the left column, with 5 dp inside and 10 dp at the
        // screen edge. This params object is also shared, by four tiles.
        rightColumnParams.setMargins(AppUtils.dpToPx(this, 5), 0, AppUtils.dpToPx(this, 10), 0);
        this.bodyBuildingLayout.setLayoutParams(rightColumnParams);
        this.hairStyleLayout.setLayoutParams(rightColumnParams);
        this.topBottomLayout.setLayoutParams(rightColumnParams);
        this.freeFormLayout.setLayoutParams(rightColumnParams);
    }

    @Override
    protected void onDestroy() {
        // The banner view is released before super.onDestroy.
        this.adView.destroy();
        // A finished screen is let go. One that the system destroys while an editor is above it
        // stays, so the editor can still finish it.
        if (activity == this && isFinishing()) {
            activity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each PermissionHelper.requestPermissions call in onClick is paired with this hand-off of
        // the system's permission result.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
