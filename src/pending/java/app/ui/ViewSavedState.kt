/*
 * Saved view state that adds one integer after the superclass's state. CREATOR builds instances
 * through ViewSavedStateCreator.
 */
package app.ui

import android.os.Parcel
import android.os.Parcelable
import android.view.View

class ViewSavedState : View.BaseSavedState {
    public var savedValue: Int = 0

    constructor(parcel: Parcel) : super(parcel)

    constructor(parcel: Parcel, loader: ClassLoader?) : super(parcel, loader)

    constructor(parcelable: Parcelable?) : super(parcelable)

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        // Readers must read this int after the superclass fields.
        out.writeInt(savedValue)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ViewSavedState> = ViewSavedStateCreator()
    }
}
