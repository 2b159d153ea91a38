/*
 * Checks the collage frame tables against the unpacked art. The first test constructs
 * CollageTemplates and then reads its static templatesByName map. It requires exactly the five
 * category keys, six frames in each category and two slot points in each frame. The second test
 * also calls TestDevice.startAndUnpack and reads the frame and slot images under files/collages.
 * It checks that each slot image, placed at its point, stays inside a 720 by 900 frame.
 */
package com.minebex.beforeaftercollageedit.collage;

import android.graphics.BitmapFactory;

import com.minebex.beforeaftercollageedit.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.collage.CollageTemplates;
import app.collage.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTemplatesTest {
    /** The category folders, as BA_SelectOption_Display's names give them without spaces. */
    private static final List<String> CATEGORIES = Arrays.asList("WeightLossCollages", "MakeupCollages",
            "BodyBuildingCollages", "HairstyleCollages", "HomeMakeoverCollages");

    @Test
    public void everyCategoryHasSixFramesOfTwoSlotsEach() {
        // The map is static, and both tests read it only after a CollageTemplates has been
        // constructed.
        new CollageTemplates();
        assertEquals(new HashSet<>(CATEGORIES), CollageTemplates.templatesByName.keySet());
        // Keyed by identity, so put returns non-null only when the very same map object turns up a
        // second time. Two distinct maps holding equal points still count as different.
        Map<Object, Boolean> seen = new IdentityHashMap<>();
        for (String category : CATEGORIES) {
            ArrayList<HashMap<Integer, Point>> frames = CollageTemplates.templatesByName.get(category);
            assertEquals(category, 6, frames.size());
            Set<String> placements = new HashSet<>();
            for (HashMap<Integer, Point> frame : frames) {
                assertEquals(new HashSet<>(Arrays.asList(0, 1)), frame.keySet());
                assertTrue(category + " shares a slot map", seen.put(frame, true) == null);
                // Both points make one key, for example "0,0 360,0". The set size of 6 below then
                // fails when two frames in one category place both slots alike.
                placements.add(frame.get(0).x + "," + frame.get(0).y + " " + frame.get(1).x + "," + frame.get(1).y);
            }
            assertEquals(category + " repeats a placement", 6, placements.size());
        }
    }

    @Test
    public void everySlotShapeFitsItsFrameFromItsPoint() throws Exception {
        TestDevice.startAndUnpack();
        new CollageTemplates();
        File collages = new File(TestDevice.context().getFilesDir(), "collages");
        for (String category : CATEGORIES) {
            for (int pos = 0; pos < 6; pos++) {
                File frame = new File(collages, category + "/frame/" + pos);
                assertTrue(frame + "/img.png", new File(frame, "img.png").isFile());
                for (int slot = 0; slot < 2; slot++) {
                    BitmapFactory.Options shape = new BitmapFactory.Options();
                    shape.inJustDecodeBounds = true;
                    // Slot 0 reads s1.png and slot 1 reads s2.png. With inJustDecodeBounds only
                    // the size is read, and a missing or unreadable file leaves the size not above
                    // zero.
                    BitmapFactory.decodeFile(new File(frame, "s" + (slot + 1) + ".png").getPath(), shape);
                    Point point = CollageTemplates.templatesByName.get(category).get(pos).get(slot);
                    String where = frame + " slot " + slot;
                    // A slot at x 360 with width 360 reaches exactly 720 and passes; a width of
                    // 361 would fail.
                    assertTrue(where, shape.outWidth > 0 && point.x + shape.outWidth <= 720);
                    assertTrue(where, shape.outHeight > 0 && point.y + shape.outHeight <= 900);
                }
            }
        }
    }
}
