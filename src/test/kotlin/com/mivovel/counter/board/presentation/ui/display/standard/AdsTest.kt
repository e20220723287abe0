/*
 * Follows ad and sound files from the server through download, checksum, extraction into
 * Unzip_File and playback on the main board. Progress listens on EventBus for ProcessDownloadState
 * posts. It records the progress text whenever that text's parent is visible, and counts Done
 * states that carry an ads list. Helpers count open file descriptors under /proc/self/fd and live
 * ExoPlayer playback threads, to check that files and players are released. cacheFileId marks a
 * file id done with true.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import android.view.View
import android.widget.TextView
import com.mivovel.counter.board.BoardTest
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.state.ProcessDownloadState
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.presentation.ui.ads.AdsFullScreenActivity
import com.mivovel.counter.board.util.getSha256
import com.mivovel.counter.board.util.jsonToObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.robolectric.RuntimeEnvironment
import standin.server.BoardServer

class AdsTest : BoardTest() {

    private val unzipped get() = RuntimeEnvironment.getApplication().getExternalFilesDir("Unzip_File")!!

    /** The download progress that the player shows at each download state, and how often the ads list reaches it. */
    class Progress(private val activity: android.app.Activity) {
        val shown = mutableListOf<String>()
        var lists = 0

        @Subscribe
        fun on(state: ProcessDownloadState) {
            // Only a Done state with a non-null fileResource counts; other states, and a Done
            // without an ads list, are ignored.
            if ((state as? ProcessDownloadState.Done)?.fileResource != null) lists++
            activity.findViewById<TextView>(R.id.tvProcessDownload).takeIf { (it.parent as View).visibility == View.VISIBLE }?.let { shown.add(it.text.toString()) }
        }
    }


    /** Files the process holds open on that name. */
    private fun openFiles(name: String) = File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalPath.endsWith(name) }.getOrDefault(false) }

    /** Players whose playback thread still runs. */
    private fun players() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }

    @Test
    fun ads_areDownloadedCheckedExtractedAndShown() {
        signIn()
        val activity = device.launch(MainActivity::class.java)
        val progress = Progress(activity).also { EventBus.getDefault().register(it) }
        // Files 11 and 21 must both finish, and 20 s covers downloading, checking and extracting
        // both.
        settleUntil(20000) { pref.cacheFileId[11] == true && pref.cacheFileId[21] == true }
        device.settle(500)
        EventBus.getDefault().unregister(progress)
        assertEquals("the ads list goes to the player once", 1, progress.lists)
        // On failure the message lists every progress text seen; 0/2 is the start of the two
        // files.
        assertTrue(progress.shown.toString(), progress.shown.contains("Loading data (0/2)") && progress.shown.any { it.startsWith("Extracting file") })
        // The extracted video must hash the same as the server's source file, which proves it came
        // through unchanged.
        assertEquals(BoardServer.sha256(File(System.getProperty("board.data"), "files/promo.mp4")), getSha256(File(unzipped, "promo.mp4")))
        // Downloaded archives must be deleted once they are extracted.
        assertTrue(RuntimeEnvironment.getApplication().getExternalFilesDir("Download_File")!!.listFiles()!!.isEmpty())
        assertEquals(View.GONE, view<View>(R.id.parentProcess).visibility)
        // The ads player runs at half volume while no call sound is playing.
        assertEquals(0.5f, adsVolume())
        device.settle(2000)
        assertEquals("the played video's file is closed", 0, openFiles("promo.mp4"))
    }

    @Test
    fun filePush_isQueuedOnce() {
        openBoard()
        settleUntil(15000) { pref.cacheFileId[21] == true && device.server.fileSockets.isNotEmpty() }
        val downloads = { device.server.requests.count { it.startsWith("/files/parts/sound-en.zip") } }
        val before = downloads()
        // The same push sent twice in a row must cause one more download of the sound pack, not
        // two.
        device.server.pushFiles("sound")
        device.server.pushFiles("sound")
        device.settle(4000)
        assertEquals(before + 1, downloads())
    }

    @Test
    fun filePush_persistedQueueIsReplayedAfterARestart() {
        val wrapper = jsonToObject(com.google.gson.Gson().toJson(device.server.fileWrapper("STAFF-TOKEN-1", 21)), FileDownloadWrapper::class.java)!!
        // The persisted wrapper must be replayed after the board opens, even though its id is
        // already marked done.
        pref.cacheFileDownload = listOf(wrapper)
        pref.cacheFileId = hashMapOf(21 to true)
        openBoard()
        settleUntil(15000) { File(unzipped, "queue.wav").isFile }
        assertTrue(File(unzipped, "counter.wav").isFile)
    }

    @Test
    fun sounds_packsNotYetDownloadedAreFetchedAndExtracted_andTheProgressHidesOnABoardWithoutAds() {
        // Keeping only sound files makes this a board without ads.
        device.server.files.removeAll { it["fileType"].asString != "sound" }
        val players = players()
        openBoard()
        settleUntil(15000) { pref.cacheFileId[21] == true }
        device.settle(500)
        assertTrue(device.server.requests.toString() + unzipped.walk().toList(), listOf("queue", "counter", "0", "9", "A").all { File(unzipped, "$it.wav").isFile })
        assertEquals(View.GONE, view<View>(R.id.parentProcess).visibility)
        // There must be exactly two more playback threads than before the board opened: the new
        // ads player and the sound player. So the thread of the cleared ads player must have
        // ended.
        assertEquals("the cleared ads player is released: the new one and the sound player run", players + 2, players())
    }

    @Test
    fun fullScreenAds_openAfterTheDelayAndACallClosesThem() {
        openBoard()
        settleUntil(15000) { pref.cacheFileId[11] == true }
        device.settle(1000)
        // The server asks for full-screen ads after 1000 ms. The delay must be stored, and a call
        // to this board must bring MainActivity back.
        device.server.adsFullScreen(true, 1000)
        settleUntil(5000) { device.activity is AdsFullScreenActivity }
        assertEquals(1000L, pref.fullScreen.delay)
        assertTrue(device.activity is AdsFullScreenActivity)
        device.server.callQueue("A001", "2", "BOARD1")
        device.settle(1000)
        assertTrue(device.activity is MainActivity)
    }
}
