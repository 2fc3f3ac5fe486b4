/*
 * A parcelable value that holds a list position, an optional start and end, a scroll offset and a
 * changed flag, so that it can be saved and restored through an Android Parcel. The Parcel
 * constructor must read the fields in the same order that writeToParcel writes them, and CREATOR
 * is the entry point the framework calls to rebuild one.
 */
package tv.zaltato.module.row.v2.manager

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class AnchorValues(
    val position: Int,
    val start: Int?,
    val end: Int?,
    val scrollOffset: Float,
    val changed: Boolean = false,
) : Parcelable {

    /**
     * start and end go through writeValue and readValue, so a null survives the round trip; the
     * safe cast leaves a null as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Float::class.java.classLoader) as Float,
        parcel.readValue(Boolean::class.java.classLoader) as Boolean,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(position)
        parcel.writeValue(start)
        parcel.writeValue(end)
        parcel.writeValue(scrollOffset)
        parcel.writeValue(changed)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AnchorValues> {

        override fun createFromParcel(parcel: Parcel): AnchorValues {
            return AnchorValues(parcel)
        }

        override fun newArray(size: Int): Array<AnchorValues?> {
            return arrayOfNulls(size)
        }
    }
}
