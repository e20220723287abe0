/*
 * Dialog fragment with no logic of its own: it inflates the loading layout and leaves showing and
 * closing to its host.
 */
package com.mivovel.counter.board.presentation.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.mivovel.counter.board.R

class LoadingDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_loading, container, false)
}
