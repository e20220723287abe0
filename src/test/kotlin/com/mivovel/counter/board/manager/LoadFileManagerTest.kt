/*
 * Runs one LoadFileManager download of a single part, recording only the messages passed to
 * onAttempt, and cancels it after 4.5 s. A part with a wrong checksum must be requested from the
 * server at least twice, with a checksum message each time. A part the server answers with 404
 * must report that status on its first two attempts.
 */
package com.mivovel.counter.board.manager

import android.net.Uri
import com.mivovel.counter.board.BoardTest
import com.mivovel.counter.board.data.model.FileDownload
import com.mivovel.counter.board.data.model.Zip
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LoadFileManagerTest : BoardTest() {

    /** The failures that one download of this part reports within 4.5 s. */
    private fun attempts(zip: Zip): List<String?> {
        val attempts = mutableListOf<String?>()
        val listener = object : LoadFileManager.ProgressListener {
            override fun setup(loadFileType: LoadFileManager.LoadFileType) = Unit
            override fun onProgress(process: Int, current: Int, total: Int) = Unit
            override fun onSuccess(fileId: Int, path: String) = Unit
            override fun onAttempt(message: String?, attempt: Long) { attempts.add(message) }
        }
        val manager = LoadFileManager(RuntimeEnvironment.getApplication(), FileDownload(11, "promo", "", listOf(zip)), listener)
        // withTimeoutOrNull cancels the retry loop and returns null instead of throwing, so
        // runBlocking returns after at most 4.5 s.
        runBlocking { withTimeoutOrNull(4500) { manager.loadAndExtractFile() } }
        return attempts
    }

    @Test
    fun aPartWithABadChecksumOrAnErrorStatusIsDownloadedAgain() {
        // Part 0 of file 11, as the server lists it, so its name and URL are real and only the
        // checksum passed below is wrong.
        val part = (device.server.fileWrapper("STAFF-TOKEN-1", 11)["FileMaster"] as List<Map<String, Any>>)[0]["zipFilePaths"] as List<Map<String, Any>>
        val attempts = attempts(Zip(part[0]["name"] as String, "0badc0de", Uri.parse(part[0]["url"] as String)))
        assertTrue(attempts.size >= 2 && attempts.all { it!!.startsWith("Download fail checksum not match!") })
        assertTrue(device.server.requests.count { it.startsWith("/files/parts/promo.z01") } >= 2)
        val missing = attempts(Zip("gone.z01", "", Uri.parse("${device.server.origin}/files/parts/gone.z01")))
        assertEquals(listOf("Download fail HTTP 404", "Download fail HTTP 404"), missing.take(2))
    }
}
