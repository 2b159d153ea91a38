/*
 * Reaches the collage picker the way a user does, by unpacking through Start and tapping the
 * Makeup tile, then builds the picker from the intent that tile sent. Checks that it lists the
 * category's thumbnails and finishes with the tapped position and the category name.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.collage.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectCollageTest {

    @Test
    public void listsTheCategoryThumbnailsAndReturnsTheTappedOne() throws Exception {
        BA_SelectOption_Display options = TestDevice.startAndSelectOption();
        options.findViewById(R.id.imgMakeup_IV).performClick();
        // The tile starts the picker for a result, so its intent comes from the for-result queue.
        Intent sent = shadowOf(options).getNextStartedActivityForResult().intent;
        BA_SelectCollage_Display screen = Robolectric.buildActivity(BA_SelectCollage_Display.class, sent).setup().get();
        TestDevice.finishBackgroundWork();

        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Expected paths run from 0.png to 5.png in order, and list equality checks that order
            // too.
            expected.add(AppUtils.collagesDir + "/MakeupCollages/thumb/" + i + ".png");
        }
        assertEquals(expected, screen.imagePaths);
        RecyclerView grid = screen.findViewById(R.id.rcSelect);
        assertEquals(6, grid.getAdapter().getItemCount());

        shadowOf(screen.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.POST_NOTIFICATIONS");
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadow.getResultCode());
        // Position 3 is the fourth thumbnail; the -1 default makes a missing extra fail.
        assertEquals(3, shadow.getResultIntent().getIntExtra("pos", -1));
        assertEquals("Makeup Collages", shadow.getResultIntent().getStringExtra("name"));
    }
}
