// Stand-in for Toasty (es.dmoral.toasty, not served): the warning toast as a plain toast.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    const val LENGTH_LONG = Toast.LENGTH_LONG

    @Suppress("UNUSED_PARAMETER")
    fun warning(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
