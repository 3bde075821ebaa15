/*
 * Wraps an optional list of KwikSource entries parsed by Gson under "playlist" and passes it
 * through a Parcel with a hand-written layout.
 */
package com.dratanex.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class KwikPlayList(
    @SerializedName("playlist") val playlist: ArrayList<KwikSource>?
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The layout is a presence flag, then the count, then each source inline through its own
     * writeToParcel. An empty list writes 1 then 0, so it stays distinct from null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (playlist != null) {
            parcel.writeInt(1)
            parcel.writeInt(playlist.size)
            playlist.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<KwikPlayList> {
        override fun createFromParcel(parcel: Parcel): KwikPlayList {
            // Calls KwikSource.createFromParcel once per counted entry, so each read takes exactly
            // the bytes its source wrote. A flag of 0 yields a null playlist.
            val playList =
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    arrayListOf<KwikSource>().apply {
                        repeat(size) {
                            add(KwikSource.createFromParcel(parcel))
                        }
                    }
                } else {
                    null
                }
            return KwikPlayList(
                playlist = playList
            )
        }

        override fun newArray(size: Int): Array<KwikPlayList?> {
            return arrayOfNulls(size)
        }
    }

}
