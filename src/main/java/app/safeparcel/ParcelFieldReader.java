package app.safeparcel;

import android.os.Parcel;

/**
 * Reads back a block written by ParcelFieldWriter. After readFieldId, exactly one of readString,
 * readInt or skipField must follow, since each of them reads the field's size first.
 */
public final class ParcelFieldReader {

    private ParcelFieldReader() {
    }

    /** Returns the position where the block ends. */
    public static int readHeader(Parcel parcel) {
        int size = parcel.readInt();
        return parcel.dataPosition() + size;
    }

    public static int readFieldId(Parcel parcel) {
        return parcel.readInt();
    }

    /** An empty field reads as null. */
    public static String readString(Parcel parcel) {
        int size = parcel.readInt();
        if (size == 0) {
            return null;
        }
        int start = parcel.dataPosition();
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static int readInt(Parcel parcel) {
        int size = parcel.readInt();
        int start = parcel.dataPosition();
        int value = parcel.readInt();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static void skipField(Parcel parcel) {
        int size = parcel.readInt();
        parcel.setDataPosition(parcel.dataPosition() + size);
    }
}
