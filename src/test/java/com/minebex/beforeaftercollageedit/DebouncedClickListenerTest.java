package com.minebex.beforeaftercollageedit;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.collage.DebouncedClickListener;

import static org.junit.Assert.assertEquals;

/**
 * Drives a DebouncedClickListener on Robolectric's clock to check which clicks reach onSingleClick
 * and from which earlier tap each gap is measured.
 */
@RunWith(RobolectricTestRunner.class)
public class DebouncedClickListenerTest {
    private int clicks;

    private void clickAfter(View view, long millis) {
        // Moves the system clock forward before clicking, so the listener sees exactly these gaps.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        view.performClick();
    }

    @Test
    public void clicksWithinASecondOfTheLastTapAreIgnored() {
        View view = new View(TestDevice.context());
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                clicks++;
            }
        });
        // The first click comes 5000 ms in, far from any earlier tap, so it counts.
        clickAfter(view, 5000);
        assertEquals(1, clicks);
        clickAfter(view, 1000);
        // Only 1000 ms after the counted click, this one is dropped.
        assertEquals(1, clicks);
        // 1600 ms after the last taken click, but only 600 ms after the ignored one
        clickAfter(view, 600);
        assertEquals(1, clicks);
        // 1001 ms after the ignored click, so the gap is measured from the last tap, whether it
        // was taken or not.
        clickAfter(view, 1001);
        assertEquals(2, clicks);
    }
}
