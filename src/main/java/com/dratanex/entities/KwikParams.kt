/*
 * Carries playback settings for one source: the stream kind, the encryption method with its key
 * and init vector, ads and subtitle URLs and a start time. Gson fills it from JSON by the
 * serialized names, and it travels between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle fields in the same order. Each nullable enum or Long gets a
 * 1 or 0 presence int before its value.
 */
package com.dratanex.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class KwikParams(
    @SerializedName("type") val type: SourceType? = null,
    @SerializedName("encryption_method") val encryptionMethod: Encryption? = null,
    @SerializedName("encryption_key") val encrKey: String? = null,
    @SerializedName("encryption_init_vector") val encrIV: String? = null,
    @SerializedName("ads_url") val adsUrl: String? = null,
    @SerializedName("subtitle_url") val subtitleUrl: String? = null,
    @SerializedName("start_time") val startTine: Long? = null
) : Parcelable {

    enum class SourceType {
        VOD,
        D360,
        DVR,
        LIVE,
        AUDIO
    }

    enum class Encryption {
        AES_CBC
    }

    override fun describeContents() = 0

    /**
     * Enums are written by their name and read back with valueOf, which throws on a name the enum
     * lacks. Nullable strings need no flag because writeString and readString handle null
     * themselves.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (type != null) {
            parcel.writeInt(1)
            parcel.writeString(type.name)
        } else {
            parcel.writeInt(0)
        }
        if (encryptionMethod != null) {
            parcel.writeInt(1)
            parcel.writeString(encryptionMethod.name)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(encrKey)
        parcel.writeString(encrIV)
        parcel.writeString(adsUrl)
        parcel.writeString(subtitleUrl)
        // A start time of 5000 is written as the ints 1 and then 5000, and null as a lone 0.
        if (startTine != null) {
            parcel.writeInt(1)
            parcel.writeLong(startTine)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<KwikParams> {
        /**
         * Reads in exactly the order writeToParcel wrote, and the !! assumes a name string follows
         * every flag of 1.
         */
        override fun createFromParcel(parcel: Parcel): KwikParams {
            return KwikParams(
                type = if (parcel.readInt() == 0) null else SourceType.valueOf(parcel.readString()!!),
                encryptionMethod = if (parcel.readInt() == 0) null else Encryption.valueOf(parcel.readString()!!),
                encrKey = parcel.readString(),
                encrIV = parcel.readString(),
                adsUrl = parcel.readString(),
                subtitleUrl = parcel.readString(),
                startTine = if (parcel.readInt() == 0) null else parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<KwikParams?> {
            return arrayOfNulls(size)
        }
    }

}
