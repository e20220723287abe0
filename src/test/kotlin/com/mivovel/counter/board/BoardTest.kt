package com.mivovel.counter.board

import android.view.View
import com.google.android.exoplayer2.SimpleExoPlayer
import com.mivovel.counter.board.data.model.LoginResponse
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.widget.AdsPlayerView
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.host.Device

/** The app on the stand-in device, beside the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class BoardTest {
    val device = Device()
    val pref = LocalPreferences()

    init {
        // downloads of an earlier test are not this one's
        RuntimeEnvironment.getApplication().getExternalFilesDir(null)?.deleteRecursively()
    }

    @After
    fun close() {
        try {
            device.close()
        } finally {
            stopKoin()
        }
    }

    /** The login that a "0000" answer stores. */
    fun signIn() {
        pref.login = LoginResponse("STAFF-TOKEN-1", "staff", "", "Central").apply { code = "0000" }
        pref.boardToken = "BOARD1"
    }

    /** The board of a stored login, once its queue socket is open. */
    fun openBoard(): MainActivity {
        signIn()
        val activity = device.launch(MainActivity::class.java)
        settleUntil(10000) { device.server.queueSockets.isNotEmpty() }
        device.settle(500)
        return activity
    }

    fun settleUntil(millis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) device.settle(100)
    }

    fun <T : View> view(id: Int): T = device.activity!!.findViewById(id)

    /** The board's ads player's volume. */
    fun adsVolume(): Float {
        val field = AdsPlayerView::class.java.getDeclaredField("mPlayer").apply { isAccessible = true }
        return (field.get(view(R.id.adsPlayer)) as SimpleExoPlayer).volume
    }
}
