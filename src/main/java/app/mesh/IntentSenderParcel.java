/*
 * Parcelable holder for an IntentSender, an Intent, a request code and flags. They are written in
 * a fixed order, and the creator must read them back in the same order.
 */
package app.mesh;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class IntentSenderParcel implements Parcelable {
    public static final Creator<IntentSenderParcel> CREATOR = new IntentSenderParcelCreator(7);
    public final int flags;
    public final Intent intent;
    public final IntentSender sender;
    public final int requestCode;

    public IntentSenderParcel(IntentSender intentSender, Intent intent, int requestCode, int flags) {
        this.sender = intentSender;
        this.intent = intent;
        this.requestCode = requestCode;
        this.flags = flags;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The flags parameter shadows the field: the parameter goes to writeParcelable, while
        // this.flags is the stored value written last.
        Intrinsics.checkNotNull(parcel, "dest");
        parcel.writeParcelable(this.sender, flags);
        parcel.writeParcelable(this.intent, flags);
        parcel.writeInt(this.requestCode);
        parcel.writeInt(this.flags);
    }
}
