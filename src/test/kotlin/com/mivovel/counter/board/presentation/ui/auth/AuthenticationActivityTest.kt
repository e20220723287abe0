/*
 * Drives the login screen on the test device. open launches the screen, answers the permission
 * request, waits until the Thai language file is requested, then settles one more second. Tests
 * type into the name, password and board token fields and tap login. They then read
 * LocalPreferences, the alert and loading fragments found by tag, and the fail marks drawn as each
 * field's end compound drawable. Network failures come from three sources: a server address set
 * through a system property, a null active network, or shutting the server down.
 */
package com.mivovel.counter.board.presentation.ui.auth

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.mivovel.counter.board.BoardApplication
import com.mivovel.counter.board.BoardTest
import com.mivovel.counter.board.R
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.presentation.ui.dialog.AlertMessageDialog
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AuthenticationActivityTest : BoardTest() {

    private fun open(allow: Boolean = true): AuthenticationActivity {
        val activity = device.launch(AuthenticationActivity::class.java)
        device.settle(500)
        device.permissions(allow)
        settleUntil(10000) { device.server.requests.any { it.startsWith("/lang/cs/board/th.json") } }
        device.settle(1000)
        return activity
    }

    /**
     * Both dialogs are looked up by tag in the current activity, so each returns null once
     * dismissed or after the screen has changed.
     */
    private fun alert() = (device.activity as FragmentActivity).supportFragmentManager.findFragmentByTag("AlertMessageDialog")

    private fun loading() = (device.activity as FragmentActivity).supportFragmentManager.findFragmentByTag("LoginLoading")

    private fun login(name: String, password: String, boardToken: String) {
        device.type("editTextName", name)
        device.type("editTextPassword", password)
        device.type("editTextBoardToken", boardToken)
        device.tap("btnLogin")
        device.settle(3000)
    }

    /**
     * Index 2 of compoundDrawables is the end (right) drawable; a non-null value means the field
     * is marked as failed.
     */
    private fun failMark(id: Int) = view<EditText>(id).compoundDrawables[2]

    @Test
    fun start_launcherOpensThroughTheApplication() {
        open()
        assertTrue(RuntimeEnvironment.getApplication() is BoardApplication)
        assertNotNull(KoinContextHandler.get().get<LoggedInLifecycle>())
        assertTrue(Hawk.isBuilt())
        assertEquals("Login", view<Button>(R.id.btnLogin).text.toString())
    }

    @Test
    fun permissions_denialShowsTheAlert() {
        open(allow = false)
        assertTrue(alert() is AlertMessageDialog)
    }

    @Test
    fun permissions_offlineSkipsTheLoginAndOpensTheBoard() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device look offline, so the login is skipped and the
        // screen finishes straight into MainActivity.
        shadowOf(manager).setActiveNetworkInfo(null)
        val activity = device.launch(AuthenticationActivity::class.java)
        device.permissions(true)
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun login_0000StoresTheLoginAndOpensTheBoard() {
        open()
        // The board token is typed with surrounding spaces and in lower case; it must be stored
        // trimmed and upper-cased as BOARD1.
        login("staff", "1234", "  board1 ")
        assertEquals("STAFF-TOKEN-1", pref.login?.token)
        assertEquals("BOARD1", pref.boardToken)
        assertEquals("Central", pref.boardConfig?.configResponse?.location)
        assertTrue(pref.fullScreen.isFullScreen())
        assertTrue(device.activity is MainActivity)
    }

    @Test
    fun login_9001ShowsTheFailAndMarksTheNamedField() {
        open()
        // Password 0000 is the one the server refuses with 9001. Only the password field may be
        // marked, and no login may be stored.
        login("staff", "0000", "BOARD1")
        assertTrue(alert() is AlertMessageDialog)
        assertNotNull(failMark(R.id.editTextPassword))
        assertNull(failMark(R.id.editTextName))
        assertNull(pref.login)
    }

    @Test
    fun login_blankFieldIsMarkedAndNothingIsSent() {
        open()
        // A name made only of spaces counts as blank, like the empty board token. Both fields are
        // checked before anything is sent, so no login request may reach the server.
        login("   ", "1234", "")
        assertNotNull(failMark(R.id.editTextName))
        assertNotNull(failMark(R.id.editTextBoardToken))
        assertNull(failMark(R.id.editTextPassword))
        assertFalse(device.server.requests.any { it.startsWith("/CS_Board/login") })
    }

    @Test
    fun login_unknownHostShowsTheNetworkDialog() {
        // The .invalid name never resolves, so every request from here on fails with an unknown
        // host.
        System.setProperty("com.mivovel.counter.board.SERVER", "http://board.invalid")
        device.launch(AuthenticationActivity::class.java)
        settleUntil(5000) { alert() != null }
        (alert() as AlertMessageDialog).dismiss() // the language index's
        device.settle(300)
        login("staff", "1234", "BOARD1")
        assertEquals(device.app.getString(R.string.alert_txt_network_disconnect), alert()?.view?.findViewById<TextView>(R.id.tvMessageHead)?.text.toString())
        assertNull(loading())
    }

    @Test
    fun storedLogin_opensTheBoardWithoutTheForm() {
        signIn()
        open()
        assertTrue(device.activity is MainActivity)
    }

    @Test
    fun languages_theChosenLanguagesStringsReplaceTheTexts() {
        val activity = open()
        assertEquals("English", view<Button>(R.id.btnLanguage).text.toString())
        assertTrue(device.server.requests.any { it.startsWith("/lang/cs/board/th.json") })
        // Switching to th must replace button texts and field hints with the fetched strings and
        // store the code. The board opened afterwards must use that language too.
        activity.setLanguage("th")
        assertEquals("เข้าสู่ระบบ", view<Button>(R.id.btnLogin).text.toString())
        assertEquals("ชื่อ", view<EditText>(R.id.editTextName).hint.toString())
        assertEquals("th", pref.languageCode)
        openBoard()
        assertEquals("คิว", view<TextView>(R.id.tvQueue).text.toString())
    }

    @Test
    fun languages_aFailedFetchEndsTheLoadingWithoutACrash() {
        open()
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val before = thread.uncaughtExceptionHandler
        // Any exception thrown on this thread while the server is down is collected instead of
        // ending the run; the list must stay empty.
        thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            device.server.shutdown()
            device.tap("btnLanguage")
            device.settle(2000)
        } finally {
            thread.uncaughtExceptionHandler = before
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertNull(loading())
    }

    @Test
    fun networkIcon_showsOnlineWhileTheServerAnswersAndOfflineOnceItStops() {
        device.launch(AuthenticationActivity::class.java)
        val shape = { shadowOf(view<ImageView>(R.id.ivNetworkStatus).drawable).createdFromResId }
        // The icon is compared by the drawable resource id it was created from. The test polls
        // until the icon turns online, then after the shutdown until it turns offline.
        settleUntil(5000) { shape() == R.drawable.shape_online }
        assertEquals(R.drawable.shape_online, shape())
        device.server.shutdown()
        settleUntil(6000) { shape() == R.drawable.shape_off_online }
        assertEquals(R.drawable.shape_off_online, shape())
    }
}
