/*
 * Home screen of a collage app. onCreate sizes two preview layouts from the full screen height,
 * sets up an output folder under the first external media directory and starts a native ad load.
 * One onClick handles the start, creations and more buttons. Start runs an asset task once,
 * guarded by an AppUtils flag, and opens the option screen. Creations asks for media or storage
 * permissions first and offers a settings dialog if they are denied. The back key shows a rating
 * prompt until rating is finished or the prompt was shown, then exits and sets the static
 * exitRequested flag.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.collage.AppUtils;
import app.collage.CopyAssetsTask;
import app.collage.PermissionHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.minebex.beforeaftercollageedit.R;

import java.io.File;
import java.util.ArrayList;

public class BA_Main_Display extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set true only in onBackPressed, just before finish(); nothing in this class resets it.
     */
    public static boolean exitRequested;
    /**
     * Assigned in onCreate only on API 21 and above: the first external media directory plus the
     * app name as a subfolder. It is static, so the value outlives this activity instance.
     */
    public static String outputPath;
    File outputDir;
    PopupWindow morePopup;
    ImageView myCreationButton;
    ImageView moreButton;
    ImageView startButton;
    ImageView statusImage;
    RelativeLayout photoLayout,photoLayout2;
    /**
     * Guards the automatic rating prompt in onBackPressed. It lives only as long as this instance,
     * so a recreated activity can show the prompt again.
     */
    boolean ratingDialogShown = false;
    /**
     * Builds the rating prompt shown from the back key. It is not cancelable, so back or an
     * outside touch cannot close it; only Later or Rate now can. The window behind is dimmed to
     * 0.8.
     */
    private void showAutoRatingDialog() {
        final Dialog dialog = new Dialog(BA_Main_Display.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_autoratinglayout);
        ImageView rateNowButton = dialog.findViewById(R.id.ratenowBtn);
        ImageView laterBtn = dialog.findViewById(R.id.laternowBtn);
        // Set as soon as the dialog is built, so the next back press exits even if the user picked
        // Later.
        ratingDialogShown = true;
        laterBtn.setOnClickListener(view -> dismissDialog(dialog, view));
        rateNowButton.setOnClickListener(view -> rateNowFromAuto(dialog, view));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.8f;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }
    /**
     * Rating prompt opened from the More popup. Unlike the automatic one it is cancelable, has
     * only a Rate now button, and rating from it does not mark rate-us finished.
     */
    private void showManualRatingDialog() {
        final Dialog dialog = new Dialog(BA_Main_Display.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_manualrating);
        ImageView ratenowBtn = dialog.findViewById(R.id.ratenowBtn);
        ratenowBtn.setOnClickListener(view -> rateNowFromManual(dialog, view));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.8f;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }
    /**
     * Derives the navigation bar height as real display height minus app-usable height. For
     * example, 2340 real and 2208 usable give 132. It returns 0 when the real height is not
     * larger.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightWithoutNavBar = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int heightWithNavBar = metrics.heightPixels;
        if (heightWithNavBar > heightWithoutNavBar) {
            return heightWithNavBar - heightWithoutNavBar;
        }
        return 0;
    }
    /**
     * Target of the Later button. It only closes the dialog, so rate-us stays unfinished;
     * ratingDialogShown still stops a second prompt in this instance.
     */
    private static void dismissDialog(final Dialog dialog, View view) {
        dialog.dismiss();
    }
    private void rateNowFromAuto(Dialog dialog, View view) {
        dialog.dismiss();
        // Marking rate-us finished makes onBackPressed skip the prompt and exit directly from then
        // on.
        AppUtils.setRateUsFinished(true);
        // Opens the store page for this package through a generic VIEW intent built from
        // getPackageName().
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
    }
    private void rateNowFromManual(Dialog dialog, View view) {
        dialog.dismiss();
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
    }
    /**
     * Completion callback of CopyAssetsTask. It sets the assets-loaded flag before navigating, so
     * later start taps go straight to the option screen without running the task again.
     */
    private void openSelectOption() {
        AppUtils.markAssetsLoaded();
        startActivity(new Intent(BA_Main_Display.this, BA_SelectOption_Display.class));
    }
    /**
     * Sends a plain-text message with the app name and store link through a system chooser. It
     * then closes the More popup that held the Share row.
     */
    private void shareApp(View view) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Try this awesome application " + getResources().getString(R.string.app_name) + ". click the link to download now http://play.google.com/store/apps/details?id=" + getPackageName();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share using"));
        // morePopup is always set at this point, because this handler is only attached to a view
        // inside that popup.
        morePopup.dismiss();
    }
    private void showRatingFromMore(View view) {
        morePopup.dismiss();
        showManualRatingDialog();
    }
    private void openPrivacyPolicy(View view) {
        morePopup.dismiss();
        startActivity(new Intent(BA_Main_Display.this, BA_Privacy_Display.class));
    }
    LinearLayout nativeAdContainer;
    private NativeAd nativeAd;
    /**
     * A load can finish after the screen is gone or while it is being recreated; that ad is
     * destroyed at once instead of being kept. A newer ad also destroys the one it replaces, so at
     * most one ad is held at a time. The container is hidden on every callback, including ones
     * discarded here and a failed load.
     */
    private void onNativeAdLoaded(NativeAd nativeAd) {
        nativeAdContainer.setVisibility(View.GONE);
        if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
            nativeAd.destroy();
            return;
        }
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;
        FrameLayout adFrameLayout = findViewById(R.id.fl_adplaceholder);
        // Inflated without a parent and added only after removeAllViews(), so the placeholder
        // frame holds at most one ad view.
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
        populateNativeAdView(nativeAd, adView);
        adFrameLayout.removeAllViews();
        adFrameLayout.addView(adView);
    }
    /**
     * First registers each asset view with the NativeAdView, then fills it or hides it when that
     * asset is null. Missing text, price, store, rating and advertiser views become INVISIBLE and
     * keep their space, while a missing icon is GONE and collapses. setNativeAd comes last, after
     * every view is registered and filled.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }
        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }
    /**
     * Builds a loader for the ad unit id from resources. Success goes through onNativeAdLoaded and
     * failure only hides the container. Video ads start muted, and a single request is made per
     * call.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.pbe_native_id));
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                BA_Main_Display.this.onNativeAdLoaded(nativeAd);
            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                nativeAdContainer.setVisibility(View.GONE);
                String.format("domain: %s, code: %d, message: %s",
                        loadAdError.getDomain(),
                        loadAdError.getCode(),
                        loadAdError.getMessage());
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
    /**
     * If the system would show a rationale, meaning the user denied without blocking further
     * requests, only a toast asks again. Otherwise a dialog that cannot be cancelled offers the
     * app's system details page.
     */
    public void showPermissionSettingsDialog(String namePermission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(BA_Main_Display.this, namePermission)) {
            Toast.makeText(this, "Please allow the permission", Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please allow the permission or you can't use this application");
            builder.setPositiveButton("Open settings", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.fromParts("package", BA_Main_Display.this.getApplicationContext().getPackageName(), null);
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Result code 103 is passed, but this class defines no onActivityResult, so
                    // returning from settings triggers nothing here.
                    startActivityForResult(intent, 103);
                }
            });
            // Later closes the dialog and does nothing else. The user can tap the creations button
            // again to repeat the request.
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }
    /**
     * Scales by densityDpi / 160. For example, at 480 dpi the factor is 3.0, so 355 dp becomes
     * 1065 px; callers cast the result to int, which truncates it.
     */
    public float dpToPx(float dp) {
        return dp * (((float) getResources().getDisplayMetrics().densityDpi) / 160.0f);
    }


    @Override
    public void onBackPressed() {
        // The first back press, if rating is unfinished, shows the prompt. Any later back press,
        // or the first one once rating is finished, sets exitRequested and finishes.
        if (!ratingDialogShown && !AppUtils.isRateUsFinished()) {
            showAutoRatingDialog();
        } else {
            exitRequested = true;
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference against the fields set in onCreate, so any other view
        // that uses this listener is ignored.
        if (v == startButton) {
            if (!AppUtils.isAssetsLoaded()) {
                // The zip name and the password string from resources are passed as given.
                // openSelectOption runs as the task's completion callback and opens the next
                // screen.
                CopyAssetsTask task = new CopyAssetsTask(this, "collages.zip", getString(R.string.pwd),
                        this::openSelectOption
                );
                task.execute();
            } else {
                startActivity(new Intent(BA_Main_Display.this, BA_SelectOption_Display.class));
            }
        } else if (v == myCreationButton) {
            // On Android 13 and above, both media-image read access and notification permission
            // must be granted before the creations list opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String[] permissions = {
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.POST_NOTIFICATIONS

                };

                PermissionHelper.requestPermissions(this, permissions, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(boolean allGranted, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                        if (allGranted) {
                            startActivity(new Intent(BA_Main_Display.this, BA_MyCreationList_Display.class));
                        } else {
                            // When both are denied, only the media-image denial gets the settings
                            // dialog.
                            if (deniedPermissions.contains(android.Manifest.permission.READ_MEDIA_IMAGES)) {
                                showPermissionSettingsDialog(android.Manifest.permission.READ_MEDIA_IMAGES);
                            } else if (deniedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                                showPermissionSettingsDialog(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }
                    }
                });

            } else {
                // Below Android 13, only external storage write access is requested.
                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionHelper.requestPermissions(this, permissions, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(boolean allGranted, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                        if (allGranted) {
                            startActivity(new Intent(BA_Main_Display.this, BA_MyCreationList_Display.class));
                        } else {
                            if (deniedPermissions.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showPermissionSettingsDialog(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                        }
                    }
                });

            }

        } else if (v == moreButton) {

            // A new popup is built on each tap and replaces the field, so the dismiss calls in the
            // row handlers act on the popup currently shown.
            morePopup = new PopupWindow(BA_Main_Display.this);
            morePopup.setBackgroundDrawable(new BitmapDrawable());

            View moreView = getLayoutInflater().inflate(R.layout.ba_morelayout, null);
            morePopup.setContentView(moreView);

            LinearLayout shareLayout = moreView.findViewById(R.id.ShareLayout);
            LinearLayout rateLayout = moreView.findViewById(R.id.RateLayout);
            LinearLayout termsLayout = moreView.findViewById(R.id.termsLayout);

            shareLayout.setOnClickListener(view -> shareApp(view));
            rateLayout.setOnClickListener(view -> showRatingFromMore(view));
            termsLayout.setOnClickListener(view -> openPrivacyPolicy(view));

            morePopup.setFocusable(true);
            morePopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            morePopup.setOutsideTouchable(true);
            // Anchored below the More button, one pixel lower. Focusable and outside-touchable, so
            // touching outside closes it.
            morePopup.showAsDropDown(v, 0, 1);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_main_display);
        // Must be looked up before loadNativeAd(), because both ad callbacks hide this container.
        nativeAdContainer= findViewById(R.id.tv_nativeexit);
        loadNativeAd();
        // An instance is created before the static AppUtils calls below; the reference is not
        // kept.
        new AppUtils(this);
        statusImage = findViewById(R.id.statusimg1);
        // Makes the spacer image match the status bar height.
        statusImage.getLayoutParams().height = AppUtils.getStatusBarHeight(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int navigationBarHeight = getNavigationBarHeight();
        // Usable height plus navigation bar gives the real screen height that drives the size
        // choice below.
        int totalHeight = height + navigationBarHeight;

        photoLayout=findViewById(R.id.photo_layout);
        photoLayout2=findViewById(R.id.photolayout2);

        // Size the preview layouts according to the full screen height
        if (totalHeight > 1920) {
            photoLayout.getLayoutParams().height= (int) dpToPx(355);
            photoLayout2.getLayoutParams().height= (int) dpToPx(182);
        } else if (totalHeight < 1920 && totalHeight > 1280) {
            photoLayout.getLayoutParams().height= (int) dpToPx(350);
            photoLayout2.getLayoutParams().height= (int) dpToPx(170);
        } else {
            photoLayout.getLayoutParams().height= (int) dpToPx(300);
            photoLayout2.getLayoutParams().height= (int) dpToPx(130);
        }
        // Heights were changed in place on the existing LayoutParams, so a new layout pass is
        // requested for them to apply.
        photoLayout.requestLayout();
        photoLayout2.requestLayout();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outputPath = getExternalMediaDirs()[0] + "/" + getResources().getString(R.string.app_name);
        }
        outputDir = new File(outputPath);
        // mkdir() creates only the last folder level, and its result is not checked, so a failure
        // here goes unnoticed.
        if (!outputDir.exists()) {
            outputDir.mkdir();
        }

        moreButton = findViewById(R.id.imgMore);
        startButton = findViewById(R.id.imgStart);
        myCreationButton = findViewById(R.id.imgMyCreation);
        // All three buttons share this activity as their listener, so the work is done in onClick.
        startButton.setOnClickListener(BA_Main_Display.this);
        myCreationButton.setOnClickListener(BA_Main_Display.this);
        moreButton.setOnClickListener(BA_Main_Display.this);
    }
    @Override
    protected void onDestroy() {
        // Releases the one ad that onNativeAdLoaded kept, if any; the ad loaded callback already
        // destroys ads that arrive after teardown.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards each result to PermissionHelper, which calls the callback that was registered
        // in onClick.
        PermissionHelper.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
