/*
 * A callable used as a long-press handler. It reads the cached language list, shows the local
 * names in a dialog, and passes the picked name and code to ConfigLanguageListener.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import androidx.appcompat.app.AlertDialog
import com.mivovel.counter.board.R
import com.mivovel.counter.board.util.LocalPreferences

/**
 * A long-press on the character offers the cached languages; choosing one runs ConfigLanguageListener.
 */
class DateTimeIconClickListener(val fragment: DisplayBoardFragment) : () -> Unit {
    override fun invoke() {
        // Read on every call, so changes to the cache appear the next time.
        val languages = LocalPreferences().cacheLanguageWrapper.languages
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(R.string.txt_choose_language)
            .setItems(languages.map { it.localName }.toTypedArray()) { _, which ->
                ConfigLanguageListener(this).invoke(languages[which].localName, languages[which].code)
            }
            .show()
    }
}
