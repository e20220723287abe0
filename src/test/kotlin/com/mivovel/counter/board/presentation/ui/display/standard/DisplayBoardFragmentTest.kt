/*
 * Checks the standard board on a 1280x800 dp screen: the queue list, calls, sign-out, socket
 * pings, language change, date and back handling. rows reads each visible row's queue number and
 * appends * when the row's left spacer is gone, which is how a called row looks. A list can then
 * be compared as plain strings. A trailing empty string is the empty row kept at the end of the
 * list.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivovel.counter.board.BoardTest
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.BoardConfigResponse
import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

/**
 * Fixes the screen size so the resources for a wide display are chosen.
 */
@Config(qualifiers = "w1280dp-h800dp")
class DisplayBoardFragmentTest : BoardTest() {

    /** Each row's queue number, and whether it shows as called (its spacers hidden). */
    private fun rows(): List<String> {
        val list = view<RecyclerView>(R.id.queueList)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.tvQueueNumber).text.toString() +
                if (row.findViewById<View>(R.id.spaceLeft).visibility == View.GONE) "*" else ""
        }
    }

    @Test
    fun boardOpens_appliesTheStoredConfig() {
        pref.boardConfig = BoardConfigWrapper(BoardConfigResponse(location = "Old"))
        signIn()
        device.launch(MainActivity::class.java)
        device.settle(800)
        assertEquals("Branch Old", view<TextView>(R.id.tvTitleStatusBar).text.toString())
        // A stored config is applied as it is, and no config request is sent.
        assertFalse(device.server.requests.any { it.startsWith("/CS_Board/config") })
    }

    @Test
    fun boardOpens_againWhenRecreated() {
        pref.boardConfig = BoardConfigWrapper(BoardConfigResponse(location = "Old"))
        signIn()
        val board = Robolectric.buildActivity(MainActivity::class.java).setup()
        settleUntil(10000) { device.server.queueSockets.isNotEmpty() }
        // Recreating the activity must set the board up again. A queue pushed afterwards then
        // shows one row plus the empty row, so two children.
        board.recreate()
        device.settle(800)
        device.server.currentQueue(listOf("A001:1"), "BOARD1")
        device.settle()
        assertEquals("Branch Old", board.get().findViewById<TextView>(R.id.tvTitleStatusBar).text.toString())
        assertEquals(2, board.get().findViewById<RecyclerView>(R.id.queueList).childCount)
        // The controller is driven through pause, stop and destroy so the activity ends within the
        // test.
        board.pause().stop().destroy()
    }

    @Test
    fun queueList_showsAtMostSixAndTheLastCalledStaysHighlighted() {
        openBoard()
        device.server.callQueue("A003", "3", "BOARD1")
        device.settle(2500)
        // Eight current queues arrive, but the list shows only six plus the empty row, and A003
        // keeps the mark from the earlier call.
        device.server.currentQueue((1..8).map { "A00$it:$it" }, "BOARD1")
        device.settle()
        assertEquals(listOf("A001", "A002", "A003*", "A004", "A005", "A006", ""), rows())
    }

    @Test
    fun queueCall_forThisBoardGoesOnTopHighlightedAndPlaysItsSoundWithTheAdsMuted_andOthersAreIgnored() {
        openBoard()
        settleUntil(15000) { pref.cacheFileId[11] == true && pref.cacheFileId[21] == true }
        device.settle(1000)
        device.server.currentQueue(listOf("A001:1", "A002:2"), "BOARD1")
        // BOARD2's call must leave the rows unchanged.
        device.server.callQueue("B001", "9", "BOARD2")
        device.settle(2500)
        assertEquals(listOf("A001", "A002", ""), rows())
        device.server.callQueue("A002", "2", "BOARD1")
        val volumes = mutableListOf<Float>()
        // Sampling the ads volume every 100 ms for 4 s catches it at 0 while the call sound plays,
        // and back at 0.5 afterwards.
        repeat(40) { device.settle(100); volumes.add(adsVolume()) }
        // The called A002 moves above A001 and is the only row marked.
        assertEquals(listOf("A002*", "A001", ""), rows())
        assertTrue(volumes.contains(0f))
        assertEquals(0.5f, volumes.last())
    }

    @Test
    fun invalidStaff_clearsTheLoginAndOpensTheLoginScreen() {
        openBoard()
        device.server.invalidStaff()
        device.settle()
        assertTrue(device.activity is AuthenticationActivity)
        assertNull(pref.login)
        assertNull(pref.boardConfig)
        assertEquals("invalidstaff", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ping_sendsPingAndTheAdFileIdsOnTheSocketsEvery10s() {
        openBoard()
        val pings = { device.server.received.count { it == "queue PING" } }
        // Two queue PINGs need at least one full 10 s period after the first, hence the 12 s wait.
        // The file socket must also have sent the ad ids 11 and 12.
        settleUntil(12000) { pings() >= 2 }
        assertTrue(pings() >= 2)
        assertTrue(device.server.received.contains("file CHECKFILE|[11,12]"))
    }

    @Test
    fun languageOnTheBoard_reRequestsTheConfigInItAndStoresIt() {
        signIn()
        device.launch(AuthenticationActivity::class.java)
        device.permissions(true)
        settleUntil(10000) { device.activity is MainActivity }
        device.settle(1000)
        device.longPress("ivCharacter")
        device.settle(300)
        // The language is chosen by tapping its own label.
        device.tap("ไทย")
        settleUntil(5000) { pref.boardConfig != null }
        assertEquals("th", pref.languageCode)
        // The config must be fetched again with lang=th, and the returned texts and the
        // full-screen setting must be stored.
        assertTrue(device.server.requests.contains("/CS_Board/config?staff_token=STAFF-TOKEN-1&lang=th"))
        assertEquals("คิว", view<TextView>(R.id.tvQueue).text.toString())
        assertEquals("สาขา Central", view<TextView>(R.id.tvTitleStatusBar).text.toString())
        assertEquals("คิว", pref.boardConfig?.configResponse?.queueText)
        assertTrue(pref.fullScreen.isFullScreen())
    }

    @Test
    fun date_showsTodayInTheLanguagesFormat() {
        openBoard()
        val today = LocalDate.now()
        assertEquals(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(today), view<TextView>(R.id.tvDate).text.toString())
        // Changing the language code and sending a time tick must redraw the date in the Taiwan
        // locale's medium format.
        pref.languageCode = "zh-tw"
        device.activity!!.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_TIME_TICK))
        device.settle(200)
        assertEquals(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.TAIWAN).format(today), view<TextView>(R.id.tvDate).text.toString())
    }

    @Test
    fun back_twiceWithinTwoSecondsLeaves_onceShowsTheHint() {
        val activity = openBoard()
        // The first back press only shows the hint; a second press within two seconds finishes the
        // activity.
        device.back()
        device.settle(100)
        assertFalse(activity.isFinishing)
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        device.back()
        assertTrue(activity.isFinishing)
    }
}
