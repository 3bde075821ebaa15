/*
 * Pairs a stream url with optional KwikParams. Its parcel form is the url string, then a 1 or 0
 * flag, then the params' own fields inline when present.
 */
package com.dratanex.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class KwikSource(
    @SerializedName("url") val url: String?,
    @SerializedName("params") val params: KwikParams? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Params are written inline rather than as a nested Parcelable, so this layout sits directly
     * inside a KwikPlayList parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        if (params != null) {
            parcel.writeInt(1)
            params.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<KwikSource> {
        /**
         * The url is read before the flag, matching the write order, and a flag of 1 hands the
         * same parcel position to KwikParams.
         */
        override fun createFromParcel(parcel: Parcel): KwikSource {
            return KwikSource(
                url = parcel.readString(),
                params = if (parcel.readInt() == 0) null else KwikParams.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<KwikSource?> {
            return arrayOfNulls(size)
        }
    }
}
