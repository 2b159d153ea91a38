package com.minebex.beforeaftercollageedit;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.minebex.beforeaftercollageedit.activities.BA_Main_Display;
import com.minebex.beforeaftercollageedit.activities.BA_MyCreationList_Display;
import com.minebex.beforeaftercollageedit.activities.BA_Privacy_Display;
import com.minebex.beforeaftercollageedit.activities.BA_SelectOption_Display;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.collage.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the main screen through Robolectric. It covers the start button that unpacks the collage
 * assets once behind a progress dialog, and the media and notification permission flow before the
 * creations list. It also covers the menu's share, rate and privacy items and the back button's
 * rating prompt. Each test opens a fresh main screen after adding external storage. The static
 * exit flag is cleared after each test, because it outlives the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The store link that the share text ends with and that the rate buttons open.
     */
    private static final String STORE = "http://play.google.com/store/apps/details?id=com.minebex.beforeaftercollageedit";
    /**
     * Requested together, and the denial tests answer them in this order.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS};

    @After
    public void resetExit() {
        BA_Main_Display.exitRequested = false;
    }

    private static BA_Main_Display openMain() throws Exception {
        TestDevice.addExternalStorage();
        return Robolectric.buildActivity(BA_Main_Display.class).setup().get();
    }

    private static String nextScreen(BA_Main_Display main) {
        // Removes the next started activity from the shadow's queue, so two calls read two
        // separate launches.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private static void tapMore(BA_Main_Display main, int item) {
        // Opens the overflow popup, then clicks the item inside the latest popup window's content.
        main.findViewById(R.id.imgMore).performClick();
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void startUnpacksTheCollagesOnceBehindAProgressDialog() throws Exception {
        BA_Main_Display main = openMain();
        main.findViewById(R.id.imgStart).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A ProgressDialog covers the unpacking while it runs.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TestDevice.finishBackgroundWork();
        assertFalse(progress.isShowing());
        File files = main.getFilesDir();
        // Once unpacked, the weight loss set's thumbnail folder holds six files.
        assertEquals(6, new File(files, "collages/WeightLossCollages/thumb").list().length);
        assertTrue(AppUtils.isAssetsLoaded());
        assertEquals(BA_SelectOption_Display.class.getName(), nextScreen(main));

        // The copied archive is collages.zip. After it is deleted, a second start must not copy it
        // again, since the assets are already marked loaded.
        File copy = new File(files, "collages.zip");
        assertTrue(copy.delete());
        main.findViewById(R.id.imgStart).performClick();
        TestDevice.finishBackgroundWork();
        assertFalse(copy.exists());
        assertEquals(BA_SelectOption_Display.class.getName(), nextScreen(main));
    }

    @Test
    public void myCreationsOpensWhenMediaAndNotificationsAreGranted() throws Exception {
        BA_Main_Display main = openMain();
        shadowOf(main.getApplication()).grantPermissions(MEDIA);
        main.findViewById(R.id.imgMyCreation).performClick();
        assertEquals(BA_MyCreationList_Display.class.getName(), nextScreen(main));
    }

    private static BA_Main_Display denyMyCreations(boolean rationale) throws Exception {
        BA_Main_Display main = openMain();
        // The media permission's rationale flag decides which denial path the screen takes.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(MEDIA[0], rationale);
        main.findViewById(R.id.imgMyCreation).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(MEDIA.length, asked.requestedPermissions.length);
        shadowOf(main).getNextStartedActivityForResult(); // the system's permission prompt
        // Media denied and notifications granted, so one denial is enough to keep the creations
        // list closed.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        return main;
    }

    @Test
    public void myCreationsDeniedShowsAToastWhileTheUserCanStillBeAsked() throws Exception {
        // Rationale true means the system may still ask again.
        denyMyCreations(true);
        assertEquals("Please allow the permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myCreationsDeniedForGoodOffersTheAppSettings() throws Exception {
        BA_Main_Display main = denyMyCreations(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leads to this app's page in the system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.finishBackgroundWork();
        // That page is started for a result, so it sits in the for-result queue, not the plain
        // one.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package: URI points the settings page at this app.
        assertEquals("package:com.minebex.beforeaftercollageedit", settings.getDataString());
    }

    @Test
    public void moreSharesRatesAndOpensThePrivacyPolicy() throws Exception {
        BA_Main_Display main = openMain();
        tapMore(main, R.id.ShareLayout);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));

        tapMore(main, R.id.RateLayout);
        // The rate dialog's rate now button opens the store listing.
        ShadowDialog.getLatestDialog().findViewById(R.id.ratenowBtn).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        tapMore(main, R.id.termsLayout);
        assertEquals(BA_Privacy_Display.class.getName(), nextScreen(main));
    }

    @Test
    public void backAsksForARatingOnceThenExits() throws Exception {
        BA_Main_Display main = openMain();
        // The first back press shows the rating dialog instead of leaving.
        main.onBackPressed();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // Later closes the dialog and leaves the screen open.
        rating.findViewById(R.id.laternowBtn).performClick();
        assertFalse(rating.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The second back press finishes the screen and raises the static exit flag.
        assertTrue(main.isFinishing());
        assertTrue(BA_Main_Display.exitRequested);
    }

    @Test
    public void rateNowOnBackOpensTheStoreAndStopsAsking() throws Exception {
        BA_Main_Display main = openMain();
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ratenowBtn).performClick();
        // Rate now also records that rating is done, besides opening the store.
        assertTrue(AppUtils.isRateUsFinished());
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyShowsThePolicyAssetAndBackCloses() throws Exception {
        BA_Main_Display main = openMain();
        tapMore(main, R.id.termsLayout);
        BA_Privacy_Display privacy = Robolectric.buildActivity(BA_Privacy_Display.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = privacy.findViewById(R.id.webViewPrivacy);
        assertEquals("file:///android_asset/JIT_privacypolicy.html", shadowOf(web).getLastLoadedUrl());
        // The page loads from the bundled asset, and opening that asset directly shows it ships
        // with the app.
        privacy.getAssets().open("JIT_privacypolicy.html").close();
        // Clicking imgP finishes the privacy screen.
        privacy.findViewById(R.id.imgP).performClick();
        assertTrue(privacy.isFinishing());
    }
}
