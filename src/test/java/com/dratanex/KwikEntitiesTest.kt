/*
 * Checks that the playlist entities survive a Parcel round trip and that Gson maps the snake_case
 * JSON keys onto KwikSource and KwikParams, comparing results with equals.
 */
package com.dratanex

import android.os.Parcel
import com.dratanex.entities.KwikParams
import com.dratanex.entities.KwikPlayList
import com.dratanex.entities.KwikSource
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KwikEntitiesTest {

    @Test
    fun playListGoesThroughAParcelAndBack() {
        // Mixes a source with every parameter set, one with a null URL and one with default
        // params, so null and default values are written and read as well as full ones.
        val playList = KwikPlayList(
            arrayListOf(
                KwikSource("https://host.example/a.m3u8", KwikParams(KwikParams.SourceType.LIVE, KwikParams.Encryption.AES_CBC, "key", null, "https://ads.example/tag", null, 42L)),
                KwikSource(null),
                KwikSource("https://host.example/b.mp4", KwikParams())
            )
        )
        val parcel = Parcel.obtain()
        playList.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(playList, KwikPlayList.createFromParcel(parcel))
        // The same parcel is rewound and overwritten to check that a null playlist also reads back
        // as null.
        parcel.setDataPosition(0)
        KwikPlayList(null).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(KwikPlayList(null), KwikPlayList.createFromParcel(parcel))
    }

    @Test
    fun playListReadsFromJsonUnderItsSerializedNames() {
        val json = """{"playlist":[{"url":"https://host.example/v.mpd","params":{"type":"VOD","ads_url":"https://ads.example/tag",
            "subtitle_url":"https://host.example/v.vtt","start_time":7,"encryption_method":"AES_CBC","encryption_init_vector":"iv"}}]}"""
        val source = Gson().fromJson(json, KwikPlayList::class.java).playlist!!.single()
        // Keys missing from the JSON, here the encryption key, come back null, and start_time 7
        // becomes the Long 7L.
        assertEquals(
            KwikSource("https://host.example/v.mpd", KwikParams(KwikParams.SourceType.VOD, KwikParams.Encryption.AES_CBC, null, "iv", "https://ads.example/tag", "https://host.example/v.vtt", 7L)),
            source
        )
    }
}
