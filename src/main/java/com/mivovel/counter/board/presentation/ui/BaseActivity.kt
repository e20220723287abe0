/*
 * Base for the app's screens. It applies the stored language before the context is attached and
 * can switch language at runtime. It also shows a simple alert and checks connectivity.
 */
package com.mivovel.counter.board.presentation.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatActivity
import com.mivovel.counter.board.presentation.ui.dialog.AlertMessageDialog
import com.mivovel.counter.board.util.LocalPreferences
import dev.b3nedikt.restring.Restring
import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    val localPref = LocalPreferences()

    override fun attachBaseContext(newBase: Context) {
        // Must run before super, so that the wrapped context already carries the saved locale.
        Restring.locale = Locale(localPref.languageCode)
        super.attachBaseContext(Restring.wrapContext(newBase))
    }

    /** Stores the language and shows the screen's texts in it. */
    fun setLanguage(code: String) {
        localPref.languageCode = code
        Restring.locale = Locale(code)
        // reword updates the texts of views that are already on screen.
        Restring.reword(window.decorView)
    }

    fun showAlertMessageDialog(messageSub: String) {
        AlertMessageDialog(messageSub = messageSub).show(supportFragmentManager, "AlertMessageDialog")
    }

    @Suppress("DEPRECATION")
    fun getOnInternet(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the value is null, which the == true check turns into false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
