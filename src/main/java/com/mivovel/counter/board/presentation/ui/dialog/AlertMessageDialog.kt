/*
 * Dialog fragment that shows an image and two message lines taken from constructor values. Its one
 * confirm button runs the optional callback and then dismisses the dialog.
 */
package com.mivovel.counter.board.presentation.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mivovel.counter.board.R

/**
 * An image, a head line and a sub line; the confirm button closes it.
 */
class AlertMessageDialog(
    private val image: Int = R.drawable.ic_character_alert_message,
    private val messageHead: String = "",
    private val messageSub: String = ""
) : DialogFragment() {

    /**
     * Defaults to doing nothing, so with no listener set, confirm only closes the dialog.
     */
    private var onConfirm: () -> Unit = {}

    /**
     * The click handler reads onConfirm at tap time, so setting it after the view is built still
     * works.
     */
    fun setOnSetClickConfirm(listener: () -> Unit) {
        onConfirm = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_alert_message, container, false)
        view.findViewById<ImageView>(R.id.ivAlert).setImageResource(image)
        view.findViewById<TextView>(R.id.tvMessageHead).text = messageHead
        view.findViewById<TextView>(R.id.tvMessageSub).text = messageSub
        view.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            onConfirm()
            dismiss()
        }
        return view
    }
}
