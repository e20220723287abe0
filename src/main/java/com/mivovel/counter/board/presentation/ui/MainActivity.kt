/*
 * Hosts the board screen in a single activity. The build flavor decides whether the standard
 * display fragment or the single-queue display fragment goes into contentContainer. After
 * recreation, the fragment manager keeps whichever fragment was restored. The back button needs
 * two presses within two seconds to leave the activity, and a toast prompts for the second press.
 */
package com.mivovel.counter.board.presentation.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.mivovel.counter.board.BuildConfig
import com.mivovel.counter.board.R
import com.mivovel.counter.board.presentation.ui.display.single.SingleQueueDisplayFragment
import com.mivovel.counter.board.presentation.ui.display.standard.DisplayBoardFragment

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

class MainActivity : BaseActivity() {
    private var doubleBackToExitPressedOnce = false

    companion object {
        /**
         * Makes open callable from Java as MainActivity.open(context) without going through the
         * companion.
         */
        @JvmStatic
        fun open(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Timber.tag("lifecycle").d("activity create")

        // flavor switcher
        val fragment: Fragment = if (BuildConfig.FLAVOR == "Standard") {
            // Only the exact flavor name "Standard" picks this fragment; any other flavor gets the
            // single-queue display.
            DisplayBoardFragment.newInstance()
        } else {
            SingleQueueDisplayFragment.newInstance()
        }

        // Only on first creation: after recreation the restored fragment stays, since swapping it
        // out would close the board scope that the new one shares.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .replace(R.id.contentContainer, fragment)
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.tag("lifecycle").d("activity destroy")
    }

    /**
     * The first press arms a two-second window and returns without exiting. For example, a press
     * at 0 s followed by one at 1.5 s exits. A second press at 2.5 s only re-arms the window.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        // The coroutine is tied to the activity's lifecycle, so the pending reset is cancelled if
        // the activity is destroyed during the delay.
        lifecycleScope.launch {
            doubleBackToExitPressedOnce = true
            Toast.makeText(
                this@MainActivity,
                R.string.txt_please_click_back_again_to_exit,
                Toast.LENGTH_SHORT
            ).show()

            delay(2000)
            doubleBackToExitPressedOnce = false
        }
    }
}
