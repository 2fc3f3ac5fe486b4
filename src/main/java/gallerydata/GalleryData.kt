package gallerydata

import android.os.Parcel
import android.os.Parcelable

/** One picture of a gallery: its address. */
class GalleryEntry(val content: String)

/** A gallery handed to GalleryFragment: its pictures, the one to start on, and where they come from. */
class GalleryData(val entries: List<GalleryEntry>, val startPosition: Int, val source: String?) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(entries.map { it.content })
        dest.writeInt(startPosition)
        dest.writeString(source)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<GalleryData> {
        override fun createFromParcel(parcel: Parcel) = GalleryData(
            parcel.createStringArrayList().orEmpty().map { GalleryEntry(it) }, parcel.readInt(), parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<GalleryData>(size)
    }
}
