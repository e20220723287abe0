/*
 * Checks that the download and ads model wrappers survive a round trip: a Parceler wrap, a write
 * into a Parcel and a read back. Field values, null lists and shared references must all come back
 * intact. roundTrip moves the data position back to 0 before reading, because writing leaves it at
 * the end.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import com.mivovel.counter.board.BoardTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.parceler.Parcels

class ParcelsTest : BoardTest() {

    private fun <T> roundTrip(value: T): T {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(Parcels.wrap(value), 0)
        parcel.setDataPosition(0)
        return Parcels.unwrap(parcel.readParcelable<Parcelable>(javaClass.classLoader))
    }

    @Test
    fun parcelWrappers_roundTripAndKeepSharedInstancesShared() {
        val part = ZipFileModel(1, "promo.zip", "ab", 11, "http://host/promo.zip")
        val master = FileMaster("promo", 1, 2, "cd", listOf(part, part), 11, true)
        val wrapper = roundTrip(FileDownloadWrapper(listOf(master)).apply { code = "0000"; message = "success" })
        assertEquals(listOf(master), wrapper.fileMaster)
        assertEquals("success", wrapper.message)
        // The list holds the same part object twice, so assertSame requires the round trip to
        // return one shared object rather than two equal copies.
        assertSame(wrapper.fileMaster[0].zipFilePaths[0], wrapper.fileMaster[0].zipFilePaths[1])

        val banner = LstFile(2, "", "http://host/banner.png", "banner", 12)
        val ads = roundTrip(FileResourceResponse(listOf(banner, banner)).apply { code = "0000" })
        assertEquals("http://host/banner.png", ads.lstFile[0].fileSource)
        assertSame(ads.lstFile[0], ads.lstFile[1])

        assertEquals(listOf("a", "b"), roundTrip(AdsLocalPath(listOf("a", "b"))).paths)
        // A null paths list must come back null, not empty.
        assertNull(roundTrip(AdsLocalPath(null)).paths)
    }
}
