/*
 * Shows one queue entry on a card: a queue number beside a counter number, in either a highlighted
 * calling style or a normal style. Colours start from app resources, and the board config in
 * LocalPreferences replaces them when it is present. updateUi applies whichever style isCalling
 * selects. Construction inflates the layout and then applies the normal style, callingQueue
 * switches the style and reapplies it, and setQueue changes only the text, so the current style
 * stays while the numbers change.
 */
package com.mivovel.counter.board.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.Space
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.mivovel.counter.board.R
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.parseColor

class ItemQueueView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Picks the palette and text size that updateUi applies; it starts false, so the first styling
     * in init is the normal one.
     */
    private var isCalling = false

    /**
     * Created on first use, which is the updateUi call inside init.
     */
    private val pref: LocalPreferences by lazy { LocalPreferences() }

    init {
        // Fills the parent's width and wraps its height unless a parent or caller replaces these
        // params later.
        this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Must run before updateUi, because updateUi looks up the inflated children by id and
        // would not find them otherwise.
        LayoutInflater.from(context).inflate(R.layout.view_item_queq, this, true)
        updateUi()
    }

    /**
     * Rereads the board config on every call, so a changed config takes effect the next time the
     * state is toggled.
     */
    fun callingQueue(isCalling: Boolean) {
        this.isCalling = isCalling
        updateUi()
    }

    /**
     * Trims only the queue text, so " A12 " shows as "A12" while counterNo is shown unchanged;
     * colours and sizes are left as they are.
     */
    fun setQueue(queue: String, counterNo: String, anim: Boolean = false) {
        findViewById<TextView>(R.id.tvQueueNumber).text = queue.trim()
        findViewById<TextView>(R.id.tvCounterNo).text = counterNo
    }

    private fun updateUi() {
        var backgroundActiveCounterColor =
            ContextCompat.getColor(context, R.color.color_red)
        var backgroundActiveQueueColor =
            ContextCompat.getColor(context, R.color.color_gray_200)
        var labelActiveCounterColor =
            ContextCompat.getColor(context, R.color.color_white)
        var labelActiveQueueColor =
            ContextCompat.getColor(context, R.color.color_text)
        var backgroundCounterColor =
            ContextCompat.getColor(context, R.color.color_white)
        var backgroundQueueColor =
            ContextCompat.getColor(context, R.color.color_gray_200)
        var labelCounterColor =
            ContextCompat.getColor(context, R.color.color_text)
        var labelQueueColor =
            ContextCompat.getColor(context, R.color.color_text)

        // When a config exists, all eight colours come from its strings; otherwise every resource
        // default above stays.
        pref.boardConfig?.configResponse?.let {
            backgroundActiveCounterColor = parseColor(it.backgroundActiveCounterColor)
            backgroundActiveQueueColor = parseColor(it.backgroundActiveQueueColor)
            labelActiveCounterColor = parseColor(it.labelActiveCounterColor)
            labelActiveQueueColor = parseColor(it.labelActiveQueueColor)
            backgroundCounterColor = parseColor(it.backgroundCounterColor)
            backgroundQueueColor = parseColor(it.backgroundQueueColor)
            labelCounterColor = parseColor(it.labelCounterColor)
            labelQueueColor = parseColor(it.labelQueueColor)
        }

        // The calling style enlarges both numbers from 20sdp to 22sdp and hides both spacers, so
        // the text gets more width.
        if (isCalling) {
            findViewById<CardView>(R.id.mcItemQueueParent).setCardBackgroundColor(
                backgroundActiveCounterColor
            )
            setBackgroundQueue(backgroundActiveQueueColor)
            findViewById<TextView>(R.id.tvCounterNo).setTextColor(labelActiveCounterColor)
            findViewById<TextView>(R.id.tvQueueNumber).setTextColor(labelActiveQueueColor)
            findViewById<TextView>(R.id.tvQueueNumber).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._22sdp)
            )
            findViewById<TextView>(R.id.tvCounterNo).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._22sdp)
            )
            findViewById<Space>(R.id.spaceLeft).visibility = GONE
            findViewById<Space>(R.id.spaceRight).visibility = GONE
        } else {
            findViewById<CardView>(R.id.mcItemQueueParent).setCardBackgroundColor(
                backgroundCounterColor
            )
            setBackgroundQueue(backgroundQueueColor)
            findViewById<TextView>(R.id.tvCounterNo).setTextColor(labelCounterColor)
            findViewById<TextView>(R.id.tvQueueNumber).setTextColor(labelQueueColor)
            findViewById<TextView>(R.id.tvQueueNumber).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._20sdp)
            )
            findViewById<TextView>(R.id.tvCounterNo).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._20sdp)
            )
            findViewById<Space>(R.id.spaceLeft).visibility = VISIBLE
            findViewById<Space>(R.id.spaceRight).visibility = VISIBLE
        }
    }

    /**
     * The backgrounds of parentQueue and view must be GradientDrawables in the layout, or the
     * casts throw ClassCastException.
     */
    private fun setBackgroundQueue(color: Int) {
        findViewById<FrameLayout>(R.id.parentQueue).apply {
            (background as GradientDrawable).setColor(color)
        }
        findViewById<View>(R.id.view).apply {
            (background as GradientDrawable).setColor(color)
        }
    }

    /**
     * Sets the card colour directly without changing isCalling, so the next updateUi call
     * overwrites it with the palette colour.
     */
    fun setBackgroundParentQueue(codeColor: String) {
        findViewById<CardView>(R.id.mcItemQueueParent).setCardBackgroundColor(
            parseColor(codeColor)
        )
    }
}
