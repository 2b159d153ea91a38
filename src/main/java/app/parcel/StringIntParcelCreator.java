/*
 * Rebuilds a StringIntParcel from a field block. It reads the block's end position, then loops
 * over id-tagged fields until the parcel position reaches that end, keeping the last value read
 * for each known id.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelFieldReader;

final class StringIntParcelCreator implements Parcelable.Creator<StringIntParcel> {

    @Override
    public StringIntParcel createFromParcel(Parcel parcel) {
        int end = ParcelFieldReader.readHeader(parcel);
        // A field missing from the block leaves its default, so the result then has a null name or
        // a count of 0.
        String name = null;
        int count = 0;
        // Ids as written by StringIntParcel.writeToParcel: 1 name, 2 count.
        while (parcel.dataPosition() < end) {
            switch (ParcelFieldReader.readFieldId(parcel)) {
                case 1:
                    name = ParcelFieldReader.readString(parcel);
                    break;
                case 2:
                    count = ParcelFieldReader.readInt(parcel);
                    break;
                default:
                    // Unknown ids are skipped by their stored size, so fields added by other
                    // writers do not stop the read.
                    ParcelFieldReader.skipField(parcel);
                    break;
            }
        }
        return new StringIntParcel(name, count);
    }

    @Override
    public StringIntParcel[] newArray(int size) {
        // Every slot of the new array starts as null.
        return new StringIntParcel[size];
    }
}
