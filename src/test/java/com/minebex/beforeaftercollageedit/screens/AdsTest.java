/*
 * Walks the app's screens while no ad is ever served and checks that each banner slot holds a
 * single AdView that stays empty and zero-height, while navigation and back handling keep working.
 * The helper follow builds whatever activity an intent names, runs it through setup and drains
 * background work. followNext feeds follow the intent the previous screen last started, so the
 * test chains screens the way real taps would. The one test goes from the main screen through the
 * next two screens, opens a preview of a saved JPEG, then checks the timed close of the folder and
 * list screens.
 */
package com.minebex.beforeaftercollageedit.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.TestDevice;
import com.minebex.beforeaftercollageedit.activities.BA_Main_Display;
import com.minebex.beforeaftercollageedit.activities.BA_MyCreationList_Display;
import com.minebex.beforeaftercollageedit.activities.BA_MyCreation_Display;
import com.minebex.beforeaftercollageedit.activities.BA_Preview_Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

    private static Activity follow(Intent intent) throws Exception {
        // The class is resolved by reflection from the intent's explicit component and narrowed
        // with asSubclass. An intent naming a non-Activity class fails right here with
        // ClassCastException.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Draining background work after setup lets loading started during the lifecycle finish
        // before any assertion reads the screen.
        TestDevice.finishBackgroundWork();
        return activity;
    }

    private static Activity followNext(Activity from) throws Exception {
        // getNextStartedActivity consumes the oldest intent not yet read. If the screen started
        // nothing, it returns null and follow cannot resolve a component.
        return follow(shadowOf(from).getNextStartedActivity());
    }

    /** The banner slot holds an ad view that shows nothing. */
    private static void assertEmptyBanner(Activity screen) {
        ViewGroup slot = screen.findViewById(R.id.ad_view_container);
        assertEquals(1, slot.getChildCount());
        View banner = slot.getChildAt(0);
        assertTrue(banner instanceof AdView);
        // No children and zero height together mean no ad content was laid out inside the slot.
        assertEquals(0, ((ViewGroup) banner).getChildCount());
        assertEquals(0, banner.getHeight());
    }

    @Test
    public void screensWorkWhileNoAdIsServed() throws Exception {
        BA_Main_Display main = TestDevice.startAndUnpack();
        // The main screen's own placeholder receives nothing at all.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.fl_adplaceholder)).getChildCount());
        Activity selectOption = followNext(main);
        assertEmptyBanner(selectOption);
        selectOption.findViewById(R.id.imgWeightLoss_IV).performClick();
        assertEmptyBanner(followNext(selectOption));

        // The JPEG goes under outputPath in the same folder name passed as "name", so the preview
        // gets a path inside that folder.
        File saved = TestDevice.writeJpeg(new File(BA_Main_Display.outputPath, "Weight Loss Collages/Img_1.jpg"), 8, 8, Color.RED);
        Activity preview = follow(new Intent(main, BA_Preview_Display.class).putExtra("path", saved.getPath())
                .putExtra("isFromEditor", true).putExtra("name", "Weight Loss Collages"));
        assertEmptyBanner(preview);

        // Back after a save and back from the list would show an interstitial; none loads, and
        // each screen still closes after its "Showing Ads..." second.
        preview.findViewById(R.id.imgP).performClick();
        Activity folder = followNext(preview);
        assertTrue(folder instanceof BA_MyCreation_Display);
        assertEmptyBanner(folder);
        folder.findViewById(R.id.imgP).performClick();
        Activity list = follow(new Intent(main, BA_MyCreationList_Display.class));
        assertEmptyBanner(list);
        list.findViewById(R.id.imgP).performClick();
        assertFalse(folder.isFinishing() || list.isFinishing());
        // Before this, neither screen is finishing. Advancing the main looper by one second runs
        // their delayed close, so afterwards both are.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(folder.isFinishing() && list.isFinishing());
        // The static flag read on back stays false after the whole flow.
        assertFalse(BA_Preview_Display.showAdOnBack);
    }
}
