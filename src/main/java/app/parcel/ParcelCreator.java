/*
 * One creator type serves several parcelled models, chosen by the kind given at construction, and
 * both methods switch on that kind. Only kind 7 is handled.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.visit.Visit;

/** Parcelable.Creator of the app's parcelled models, picked by kind (7: Visit). */
@SuppressWarnings("rawtypes")
public final class ParcelCreator implements Parcelable.Creator {
    private final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        switch (kind) {
            case 7:
                return new Visit(source);
            default:
                // Any other kind fails when a parcel is read, not when the creator is built.
                throw new IllegalArgumentException("No parcelled model of kind " + kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 7:
                return new Visit[size];
            default:
                throw new IllegalArgumentException("No parcelled model of kind " + kind);
        }
    }
}
