package app.safeparcel;

import android.os.Parcelable;

/**
 * Base of the parcels written as a block of fields through ParcelFieldWriter.
 */
public abstract class SafeParcelBase implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
