/*
 * Round-trips StringIntParcel and StringPairParcel through a Parcel. Also builds a field block by
 * hand with ParcelFieldWriter, to check that readers find fields by id in any order, skip ids they
 * do not know, and leave the parcel just past the block.
 */
package com.minebex.beforeaftercollageedit;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.parcel.StringIntParcel;
import app.parcel.StringPairParcel;
import app.safeparcel.ParcelFieldWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T extends Parcelable> T readBack(Parcel parcel, Parcelable.Creator<T> creator) {
        // Rewinds to the start, since writing leaves the position at the end.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static byte[] bytes(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Returns the raw bytes, so two parcels can be compared.
        return parcel.marshall();
    }

    @Test
    public void parcelsReadBackWithTheSameValues() {
        Parcel parcel = Parcel.obtain();
        new StringIntParcel("Weight Loss", 6).writeToParcel(parcel, 0);
        StringIntParcel counted = readBack(parcel, StringIntParcel.CREATOR);
        assertEquals("Weight Loss", counted.getName());
        assertEquals(6, counted.getCount());

        StringPairParcel pair = new StringPairParcel("before", "after");
        byte[] written = bytes(pair);
        // Swapping the two strings changes the bytes, so the pair is written in order, not as a
        // set.
        assertFalse(Arrays.equals(written, bytes(new StringPairParcel("after", "before"))));
        parcel = Parcel.obtain();
        pair.writeToParcel(parcel, 0);
        // Writing back what was read gives identical bytes, so nothing was dropped or reordered on
        // the way.
        assertArrayEquals(written, bytes(readBack(parcel, StringPairParcel.CREATOR)));
    }

    @Test
    public void unknownAndReorderedFieldsReadBackAndTheBlockEndIsKept() {
        Parcel parcel = Parcel.obtain();
        // The value beginHeader returns is handed to finishHeader to close the block.
        int header = ParcelFieldWriter.beginHeader(parcel);
        // Id 9 is unknown to StringIntParcel and must be skipped, not read as a field.
        ParcelFieldWriter.writeString(parcel, 9, "from a newer version", true);
        ParcelFieldWriter.writeInt(parcel, 2, 3);
        // The name comes after the count here, the reverse of a normal write.
        ParcelFieldWriter.writeString(parcel, 1, "Makeup", false);
        ParcelFieldWriter.finishHeader(parcel, header);
        // This value sits after the block, and reading it back proves the reader stopped at the
        // block's end.
        parcel.writeString("next value");

        StringIntParcel read = readBack(parcel, StringIntParcel.CREATOR);
        assertEquals("Makeup", read.getName());
        assertEquals(3, read.getCount());
        assertEquals("next value", parcel.readString());
    }
}
