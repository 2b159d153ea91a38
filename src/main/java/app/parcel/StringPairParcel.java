/*
 * Holds two immutable strings and writes them to a Parcel as field 1 and field 2, bracketed by
 * beginHeader and finishHeader with the returned position. No getters are exposed; CREATOR
 * supplies the reading side.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelFieldWriter;
import app.safeparcel.SafeParcelBase;

public final class StringPairParcel extends SafeParcelBase {
    public static final Parcelable.Creator<StringPairParcel> CREATOR = new StringPairParcelCreator();
    private final String first;
    private final String second;

    public StringPairParcel(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = ParcelFieldWriter.beginHeader(parcel);
        ParcelFieldWriter.writeString(parcel, 1, this.first, false);
        ParcelFieldWriter.writeString(parcel, 2, this.second, false);
        ParcelFieldWriter.finishHeader(parcel, headerPosition);
    }
}
