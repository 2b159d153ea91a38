/*
 * Holds an immutable name and count and writes them to a Parcel as numbered fields, name as field
 * 1 and count as field 2, between beginHeader and finishHeader. CREATOR supplies the reading side.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelFieldWriter;
import app.safeparcel.SafeParcelBase;

public final class StringIntParcel extends SafeParcelBase {
    public static final Parcelable.Creator<StringIntParcel> CREATOR = new StringIntParcelCreator();
    private final int count;
    private final String name;

    public StringIntParcel(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public final int getCount() {
        return this.count;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = ParcelFieldWriter.beginHeader(parcel);
        ParcelFieldWriter.writeString(parcel, 1, this.name, false);
        ParcelFieldWriter.writeInt(parcel, 2, this.count);
        // finishHeader needs the position beginHeader returned, so field writes stay between these
        // calls.
        ParcelFieldWriter.finishHeader(parcel, headerPosition);
    }
}
