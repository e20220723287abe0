/*
 * Starts LoadFileService through Robolectric, with a Parceler-wrapped FileDownloadWrapper in its
 * intent extra, and follows what the service records in LocalPreferences. cacheFileId maps a file
 * id to false while the file is pending and to true once it is done. cacheFileDownload holds the
 * wrappers still to do. The service must stop itself once nothing is left, and must stay running
 * while a file keeps failing.
 */
package com.mivovel.counter.board.manager

import android.content.Intent
import com.google.gson.Gson
import com.mivovel.counter.board.BoardTest
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.util.jsonToObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.parceler.Parcels
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoadFileServiceTest : BoardTest() {

    @Test
    fun service_downloadsTheWrappedFilesMarksThemDoneAndStops() {
        // The server's map goes to JSON through Gson and back, so the wrapper is built the way the
        // app parses it.
        val wrapper = jsonToObject(Gson().toJson(device.server.fileWrapper("STAFF-TOKEN-1", 11)), FileDownloadWrapper::class.java)
        val intent = Intent().putExtra("com.mivovel.counter.board.FILE_DOWNLOAD", Parcels.wrap(wrapper))
        val service = Robolectric.buildService(LoadFileService::class.java, intent).create().startCommand(0, 1).get()
        // Right after startCommand, file 11 is already registered as pending, before any download
        // has ended.
        assertEquals(false, pref.cacheFileId[11])
        assertNotNull(shadowOf(service).lastForegroundNotification)
        device.settle(6000)
        assertEquals(true, pref.cacheFileId[11])
        assertTrue(File(RuntimeEnvironment.getApplication().getExternalFilesDir("Unzip_File"), "promo.mp4").isFile)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun service_staysWhileAFileIsLeftAndKeepsOnlyThatOneQueued() {
        val wrapper = { id: Int -> jsonToObject(Gson().toJson(device.server.fileWrapper("STAFF-TOKEN-1", id)), FileDownloadWrapper::class.java)!! }
        // Appending to every part URL of file 21 makes its downloads fail, so it is the one left
        // unfinished.
        val left = wrapper(21).fileMaster[0].apply { zipFilePaths.forEach { it.url += "-gone" } }
        val intent = Intent().putExtra("com.mivovel.counter.board.FILE_DOWNLOAD", Parcels.wrap(FileDownloadWrapper(wrapper(11).fileMaster + left)))
        val controller = Robolectric.buildService(LoadFileService::class.java, intent).create().startCommand(0, 1)
        settleUntil(8000) { pref.cacheFileId[11] == true }
        device.settle(4000)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(listOf(21), pref.cacheFileDownload.map { it.fileMaster[0].fileId })
        controller.destroy()
    }

    @Test
    fun service_withNothingToDoStops() {
        val service = Robolectric.buildService(LoadFileService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
