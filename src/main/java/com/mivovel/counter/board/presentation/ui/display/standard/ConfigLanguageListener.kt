/*
 * Handles a language choice: it asks for the board config in that language code, using the stored
 * login token, then switches the activity language, redraws the date-time view and shows a loading
 * dialog.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.R
import com.mivovel.counter.board.presentation.ui.BaseActivity
import com.mivovel.counter.board.widget.DateTimeView

class ConfigLanguageListener(private val owner: DateTimeIconClickListener) : (String, String) -> Unit {
    override fun invoke(key: String, code: String) {
        // The !! throws when no login token is stored, and then none of the later steps run.
        owner.fragment.viewModel.requestConfigBoard(owner.fragment.pref.login?.token!!, code)
        (owner.fragment.activity as BaseActivity).setLanguage(code)
        owner.fragment.view!!.findViewById<DateTimeView>(R.id.dateTimeView).invalidateView()
        owner.fragment.loadingDialog.show(
            owner.fragment.childFragmentManager,
            "loading_config"
        )
    }
}
