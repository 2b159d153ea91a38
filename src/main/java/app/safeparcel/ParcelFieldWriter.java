package app.safeparcel;

import android.os.Parcel;

/**
 * Writes a block of fields: an int holding the block's size, then for each field its id, its size
 * and its value. ParcelFieldReader finds the fields by id and skips the ones it does not know.
 */
public final class ParcelFieldWriter {

    private ParcelFieldWriter() {
    }

    /** Reserves the block's size; pass the returned position to finishHeader. */
    public static int beginHeader(Parcel parcel) {
        int position = parcel.dataPosition();
        parcel.writeInt(0);
        return position;
    }

    /** Fills in the size reserved by beginHeader, covering everything written since. */
    public static void finishHeader(Parcel parcel, int position) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(position);
        parcel.writeInt(end - position - 4);
        parcel.setDataPosition(end);
    }

    /** writeNull: a null value is written as an empty field when true, and left out when false. */
    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                parcel.writeInt(id);
                parcel.writeInt(0);
            }
            return;
        }
        parcel.writeInt(id);
        // A field's size is written the same way as the block's.
        int sizePosition = beginHeader(parcel);
        parcel.writeString(value);
        finishHeader(parcel, sizePosition);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        parcel.writeInt(id);
        parcel.writeInt(4);
        parcel.writeInt(value);
    }
}
