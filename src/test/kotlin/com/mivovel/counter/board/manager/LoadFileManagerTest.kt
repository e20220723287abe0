package com.mivovel.counter.board.manager

import android.net.Uri
import com.mivovel.counter.board.BoardTest
import com.mivovel.counter.board.data.model.FileDownload
import com.mivovel.counter.board.data.model.Zip
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LoadFileManagerTest : BoardTest() {

    @Test
    fun aPartWithABadChecksumIsDownloadedAgain() {
        val part = (device.server.fileWrapper("STAFF-TOKEN-1", 11)["FileMaster"] as List<Map<String, Any>>)[0]["zipFilePaths"] as List<Map<String, Any>>
        val attempts = mutableListOf<String?>()
        val listener = object : LoadFileManager.ProgressListener {
            override fun setup(loadFileType: LoadFileManager.LoadFileType) = Unit
            override fun onProgress(process: Int, current: Int, total: Int) = Unit
            override fun onSuccess(fileId: Int, path: String) = Unit
            override fun onAttempt(message: String?, attempt: Long) { attempts.add(message) }
        }
        val zip = Zip(part[0]["name"] as String, "0badc0de", Uri.parse(part[0]["url"] as String))
        val manager = LoadFileManager(RuntimeEnvironment.getApplication(), FileDownload(11, "promo", "", listOf(zip)), listener)
        runBlocking { withTimeoutOrNull(4500) { manager.loadAndExtractFile() } }
        assertTrue(attempts.size >= 2 && attempts.all { it!!.startsWith("Download fail checksum not match!") })
        assertTrue(device.server.requests.count { it.startsWith("/files/parts/promo.z01") } >= 2)
    }
}
