/*
 * Shows today's date in the system time zone, in the medium localized style, and refreshes it on
 * each minute tick while the receiver is registered. Callers pair registerTickerDateTime with
 * unregisterTickerDateTime, and a long press on the icon calls onClickIconListener.
 */
package com.mivovel.counter.board.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.mivovel.counter.board.R
import com.mivovel.counter.board.util.LocalPreferences
import java.util.Locale
import kotlinx.android.synthetic.main.view_date_time.view.*
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import timber.log.Timber

class DateTimeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Called on a long press of the icon; when it is null, the press is still consumed and nothing
     * else happens.
     */
    var onClickIconListener: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_date_time, this, true)
        ivCharacter.setOnLongClickListener {
            onClickIconListener?.invoke()
            true
        }
        // Fills in the date at once instead of waiting for the first tick, which only comes at a
        // minute change.
        invalidateView()
    }

    /**
     * ACTION_TIME_TICK arrives once a minute and can only be received by a receiver registered in
     * code, as registerTickerDateTime does.
     */
    private val tickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.also {
                when (it.action) {
                    Intent.ACTION_TIME_TICK -> {
                        Timber.d("tick tock tick tock...")
                        invalidateView()
                    }
                }
            }
        }
    }

    fun registerTickerDateTime() {
        context.registerReceiver(tickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    /**
     * Must follow a matching register call; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    fun unregisterTickerDateTime() {
        context.unregisterReceiver(tickReceiver)
    }

    fun invalidateView() {
        val currentDate = LocalDate.now(ZoneId.systemDefault())
        var formatterDate: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

        // The formatter keeps the JVM default locale unless the stored language is "zh-tw", which
        // switches it to Locale.TAIWAN; any other code leaves it unchanged.
        val current = LocalPreferences().languageCode

        if (current == "zh-tw")
            formatterDate = formatterDate.withLocale(Locale.TAIWAN)

        val date = formatterDate.format(currentDate)

        tvDate.text = date
    }

    fun setVersionName(charSequence: CharSequence) {
        tvVersion.text = charSequence
    }


}
