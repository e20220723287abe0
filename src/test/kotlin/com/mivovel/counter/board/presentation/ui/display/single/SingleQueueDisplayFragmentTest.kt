/*
 * Checks the Single flavour's board, which shows one queue number and counter at a time. Each test
 * first asserts the flavour, so the tests fail at once in any other build. Events are pushed on
 * the server's queue socket and read back from the number, counter, title and card views.
 */
package com.mivovel.counter.board.presentation.ui.display.single

import android.graphics.Color
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.mivovel.counter.board.BoardTest
import com.mivovel.counter.board.BuildConfig
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.BoardConfigResponse
import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Runs in the Single build (-Dflavor=Single). */
class SingleQueueDisplayFragmentTest : BoardTest() {

    @Before
    fun singleBuild() = assertEquals("Single", BuildConfig.FLAVOR)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    @Test
    fun config_storedTextsAndColoursShow_andItIsRequestedAgain() {
        pref.boardConfig = BoardConfigWrapper(BoardConfigResponse(location = "Old", queueText = "No.", labelHeadColor = "#00FF00"))
        signIn()
        // The token differs from the signed-in one, so the config request it sends can be matched
        // exactly below.
        pref.login = pref.login?.apply { token = "STAFF-UNKNOWN" }
        device.launch(MainActivity::class.java)
        device.settle(800)
        assertTrue(device.server.requests.contains("/CS_Board/config?staff_token=STAFF-UNKNOWN&lang=en"))
        assertEquals("Branch Old", text(R.id.tvTitleStatusBar))
        assertEquals("No.", text(R.id.tvTitleQueue))
        assertEquals(Color.GREEN, view<TextView>(R.id.tvTitleQueue).currentTextColor)
        // The stored config sets no counter text, so this label is the app's own default.
        assertEquals("Counter", text(R.id.tvTitleNo))
    }

    @Test
    fun currentQueue_showsItsFirstEntry_andAnEmptyListClearsIt() {
        openBoard()
        assertEquals("Branch Central", text(R.id.tvTitleStatusBar))
        // Each entry is number:counter; only the first one, A007 at counter 3, is shown.
        device.server.currentQueue(listOf("A007:3", "A008:4"), "BOARD1")
        device.settle()
        assertEquals("A007", text(R.id.tvQueueNumber))
        assertEquals("3", text(R.id.tvNo))
        device.server.currentQueue(emptyList(), "BOARD1")
        device.settle()
        assertEquals("", text(R.id.tvQueueNumber))
    }

    @Test
    fun queueCall_showsInTheActiveColours_andOtherBoardsAreIgnored() {
        openBoard()
        // A call addressed to BOARD2 must leave this board's number empty. Only BOARD1's call
        // shows, on a red card with white text.
        device.server.callQueue("B001", "9", "BOARD2")
        device.settle(2500)
        assertEquals("", text(R.id.tvQueueNumber))
        device.server.callQueue("A005", "2", "BOARD1")
        device.settle(2500)
        assertEquals("A005", text(R.id.tvQueueNumber))
        assertEquals("2", text(R.id.tvNo))
        assertEquals(Color.parseColor("#D50000"), view<CardView>(R.id.mcItemQueueParent).cardBackgroundColor.defaultColor)
        assertEquals(Color.WHITE, view<TextView>(R.id.tvQueueNumber).currentTextColor)
    }

    @Test
    fun invalidStaff_signsOut() {
        openBoard()
        device.server.invalidStaff()
        device.settle()
        assertTrue(device.activity is AuthenticationActivity)
        assertNull(pref.login)
    }

    @Test
    fun longPressOnTheCharacter_signsOut() {
        openBoard()
        // A long press on the character image signs out and must also clear the stored config.
        device.longPress("ivCharacter")
        device.settle(300)
        assertTrue(device.activity is AuthenticationActivity)
        assertNull(pref.boardConfig)
    }
}
