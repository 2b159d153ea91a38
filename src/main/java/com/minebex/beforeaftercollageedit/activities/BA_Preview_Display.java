/*
 * Shows one saved image full screen with a banner ad and offers delete (after a confirmation
 * dialog), share and back. The "path" extra names the image; the "isFromEditor" extra decides
 * where back goes. When true, back opens BA_MyCreation_Display for the "name" folder and sets the
 * static showAdOnBack, which that screen reads once to show an interstitial when the user leaves
 * it.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.collage.AppUtils;

import com.minebex.beforeaftercollageedit.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class BA_Preview_Display extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read and cleared by BA_MyCreation_Display.onBackPressed; set only here when leaving a
     * preview opened from the editor.
     */
    public static boolean showAdOnBack = false;
    ImageView backButton, shareButton, deleteButton, imageView;
    String imagePath;
    private FrameLayout adContainer;
    private AdView bannerAd;

    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (widthPixels / density));
    }

    private static void doNothing(DialogInterface dialog, int which) {
    }

    /**
     * After deleting, a scan broadcast for the path updates the media store, then back is taken
     * just as with the back button.
     */
    private void deleteImage(DialogInterface dialog, int which) {
        new File(imagePath).delete();
        Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
        scanMediaFile(imagePath, this);
        onBackPressed();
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

    private static void scanMediaFile(String path, Context context) {
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // Without the extra, the default false only finishes this screen, returning to whatever
        // started it.
        Boolean isFromEditor = getIntent().getBooleanExtra("isFromEditor", false);
        if (isFromEditor) {
            showAdOnBack = true;
            Log.e("Tag", "From Editor false");
            Intent intent = new Intent(BA_Preview_Display.this, BA_MyCreation_Display.class);
            intent.putExtra("name", getIntent().getStringExtra("name"));
            startActivity(intent);
        } else {
            Log.e("Tag", "From Editor true");
        }
        finish();
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.imgD) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to delete this image?");
            builder.setNegativeButton("No", BA_Preview_Display::doNothing);
            builder.setPositiveButton("Yes", (dialog, which) -> BA_Preview_Display.this.deleteImage(dialog, which));
            builder.show();
        } else if (id == R.id.imgP) {
            onBackPressed();
        } else if (id == R.id.imgS) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", "I created this awesome image using this " + getResources().getString(R.string.app_name) + " App" + "\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
            intent.setType("image/*");
            // The stream URI comes from the FileProvider registered under the package name plus
            // ".provider", so the receiving app can read the file through it.
            intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(imagePath)));
            startActivity(Intent.createChooser(intent, "Share via"));
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_preview_display);
        adContainer = findViewById(R.id.ad_view_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.pbe_banner_id));
        adContainer.addView(bannerAd);
        loadBannerAd();
        // Installs a VM policy built with no detections set, replacing any VM policy already in
        // force.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        try {
            // Finishes the collage selection screen if its static instance is set; any exception,
            // including a null instance, is ignored.
            BA_SelectCollage_Display.instance.finish();
        } catch (Exception unused) {
        }
        new AppUtils(this);
        backButton = findViewById(R.id.imgP);
        shareButton = findViewById(R.id.imgS);
        deleteButton = findViewById(R.id.imgD);
        imageView = findViewById(R.id.imgView);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        imagePath = getIntent().getStringExtra("path");
        // The decoded bitmap is shown as a mutable ARGB_8888 copy.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        imageView.setImageBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }

    @Override
    protected void onDestroy() {
        bannerAd.destroy();
        super.onDestroy();
    }
}
