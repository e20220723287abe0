/*
 * A horizontal bar, inflated from its own layout, that shows a title and an icon for internet
 * reachability. observableNetwork starts a subscription: the checks run on the io scheduler and
 * each result swaps the icon on the main thread. disposableNetwork ends that subscription. The
 * field keeps only the latest subscription, so calls to the two methods should alternate.
 */
package com.mivovel.counter.board.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.mivovel.counter.board.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.view_status_bar.view.*
import timber.log.Timber

/**
 * The board's title and its online/offline icon.
 */
class StatusBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var disposable: Disposable? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_status_bar, this, true)
    }

    fun setTitleStatusBar(title: String) {
        tvTitleStatusBar.text = title
    }

    fun observableNetwork() {
        disposable = ReactiveNetwork
            .observeInternetConnectivity()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A reachable result selects the online shape and an unreachable one selects the
                // offline shape.
                ivStatusBar.setImageResource(if (it) R.drawable.shape_online else R.drawable.shape_off_online)
            }, { Timber.e(it) })
    }

    fun disposableNetwork() {
        disposable?.dispose()
    }
}
