/*
 * Reads a StringPairParcel back from a field block. It takes the end position from the header,
 * then dispatches each field by id until that end is reached, and builds the parcel from whatever
 * was found.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelFieldReader;

final class StringPairParcelCreator implements Parcelable.Creator<StringPairParcel> {

    @Override
    public StringPairParcel createFromParcel(Parcel parcel) {
        int end = ParcelFieldReader.readHeader(parcel);
        // Both strings stay null when their id is absent, or when ParcelFieldReader.readString
        // reads a size of 0.
        String first = null;
        String second = null;
        // Ids as written by StringPairParcel.writeToParcel: 1 first, 2 second.
        while (parcel.dataPosition() < end) {
            switch (ParcelFieldReader.readFieldId(parcel)) {
                case 1:
                    first = ParcelFieldReader.readString(parcel);
                    break;
                case 2:
                    second = ParcelFieldReader.readString(parcel);
                    break;
                default:
                    // Any other id is passed over by its size, so the loop keeps its place in the
                    // block.
                    ParcelFieldReader.skipField(parcel);
                    break;
            }
        }
        return new StringPairParcel(first, second);
    }

    @Override
    public StringPairParcel[] newArray(int size) {
        // New arrays hold only nulls until filled.
        return new StringPairParcel[size];
    }
}
