/*
 * Drives a single-queue display board that shows the current queue number and counter, today's
 * date, a network status icon and branch styling. Startup paints the date, the idle colours and
 * any board config cached in LocalPreferences. It then takes a ViewModel from a Koin scope and
 * observes three streams: queue events, socket failures and board config responses. Queue events
 * fill and recolour the board, a failure with the message "invalidstaff" signs out, and a new
 * config is saved to preferences and re-applied. A minute-tick receiver and a connectivity
 * subscription run only between onStart and onStop.
 */
package com.mivovel.counter.board.presentation.ui.display.single

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.SocketHandleState
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity
import com.mivovel.counter.board.presentation.ui.dialog.LoadingDialog
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.parseColor
import es.dmoral.toasty.Toasty
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.net.ProtocolException
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.koin.android.ext.android.getKoin
import org.koin.androidx.scope.bindScope
import org.koin.androidx.viewmodel.scope.getViewModel
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import timber.log.Timber

class SingleQueueDisplayFragment : Fragment() {

    /**
     * Looked up by the id "SingleQueueScope", so a new fragment instance reuses the same scope
     * while it is still open; bindScope in onCreate ties the scope to this fragment's lifecycle.
     */
    private val scope: Scope = getKoin().getOrCreateScope("SingleQueueScope", named("SINGLE_BOARD_SCOPE"))
    /**
     * Assigned only in onActivityCreated, after the first drawing calls; code that runs before
     * that assignment must not touch it.
     */
    private lateinit var viewModel: SingleQueueDisplayViewModel
    /**
     * Shared store for login and boardConfig; configBoard and updateUi read their values from
     * here, so a new config must be written here before they are re-run.
     */
    private val pref = LocalPreferences()
    private val loadingDialog = LoadingDialog()
    /**
     * Holds the connectivity subscription created in onStart and is replaced on each start; onStop
     * disposes it.
     */
    private var disposable: Disposable? = null
    /**
     * The system broadcasts ACTION_TIME_TICK once a minute, so the date label rolls over at
     * midnight without a restart.
     */
    private val tickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, data: Intent?) {
            if (data?.action == Intent.ACTION_TIME_TICK) {
                Timber.d("tick tock tick tock...")
                invalidateView()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = SingleQueueDisplayFragment()
    }

    /**
     * Formats today's date in the device time zone with the medium localized style. The default
     * locale is used unless the stored language code is exactly "zh-tw", which forces
     * Locale.TAIWAN. It needs an existing view because requireView throws otherwise.
     */
    fun invalidateView() {
        val date = LocalDate.now(ZoneId.systemDefault())
        var formatterDate = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        val languageCode = LocalPreferences().languageCode
        if (languageCode == "zh-tw") {
            formatterDate = formatterDate.withLocale(Locale.TAIWAN)
        }
        val text = formatterDate.format(date)
        val tvDate = requireView().findViewById<TextView>(R.id.tvDate)
        tvDate.text = text
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binds the Koin scope to this fragment's lifecycle.
        bindScope(scope)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_single_queue_display, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.tag("lifecycle").d("fragment onDestroyView")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // These three calls depend only on preferences and resources, so the board shows the
        // cached config in idle colours before the ViewModel or the network answers.
        invalidateView()
        updateUi(false)
        configBoard()
        Timber.tag("lifecycle").d("fragment crated")

        viewModel = scope.getViewModel(this, SingleQueueDisplayViewModel::class)

        val ivCharacter = requireView().findViewById<ImageView>(R.id.ivCharacter)
        // Long press on the character signs out and returns to the login screen
        ivCharacter.setOnLongClickListener {
            context?.let { ctx ->
                activity?.finish()
                // The activity is finished and the saved login and config are cleared before the
                // login screen opens, so the next start begins signed out; ctx was captured before
                // finish.
                LocalPreferences().clear()
                AuthenticationActivity.open(ctx)
            }
            true
        }

        viewModel.observableEventQueue.observe(viewLifecycleOwner, Observer {
            // CurrentQueue shows only the first entry of the list, while CallingQueue shows one
            // called queue and animates it; both switch the board to the active palette.
            when (it) {
                is EventQueueState.CurrentQueue -> {
                    // For example, a list [A012 at counter 3, A013 at counter 4] shows "A012" and
                    // "3". An empty list blanks both labels but still uses the active colours.
                    if (it.currentQueue.isNotEmpty()) {
                        val firstData = it.currentQueue.first()
                        requireView().findViewById<TextView>(R.id.tvQueueNumber).text =
                            firstData.queueNo?.trim()
                        requireView().findViewById<TextView>(R.id.tvNo).text = firstData.counterNo
                    } else {
                        requireView().findViewById<TextView>(R.id.tvQueueNumber).text = ""
                        requireView().findViewById<TextView>(R.id.tvNo).text = ""
                    }
                    updateUi(true)
                }
                is EventQueueState.CallingQueue -> {
                    updateUi(true)
                    requireView().findViewById<TextView>(R.id.tvQueueNumber).text = it.queue.queueNo?.trim()
                    requireView().findViewById<TextView>(R.id.tvNo).text = it.queue.counterNo
                    // Both labels fade in over 1000 ms each time a queue is called.
                    YoYo.with(Techniques.FadeIn)
                        .duration(1000)
                        .playOn(requireView().findViewById<TextView>(R.id.tvQueueNumber))

                    YoYo.with(Techniques.FadeIn)
                        .duration(1000)
                        .playOn(requireView().findViewById<TextView>(R.id.tvNo))
                }
            }
        })

        viewModel.observableSocketHandle.observe(viewLifecycleOwner, Observer {
            // Only one failure changes the screen: a non-ProtocolException whose message equals
            // "invalidstaff" shows a warning toast, clears preferences and reopens login.
            // Connected events, ProtocolExceptions and every other failure are ignored.
            when (it) {
                is SocketHandleState.Conneted -> {
                }
                is SocketHandleState.Fail -> {
                    if (it.throwable is ProtocolException) {
                    } else {
                        if (it.throwable.message == "invalidstaff") {
                            context?.let { ctx ->
                                Toasty.warning(ctx, it.throwable.message ?: "Token Expired", Toast.LENGTH_LONG, true).show()
                                activity?.finish()

                                LocalPreferences().clear()
                                AuthenticationActivity.open(ctx)
                            }
                        }
                    }
                }
            }
        })

        viewModel.observableBoardConfig.observe(viewLifecycleOwner, Observer {
            // The dialog is dismissed on every emission, including null. Only a non-null config is
            // stored and re-applied; the palette colours change on the next updateUi call.
            loadingDialog.dismiss()
            it?.let {
                pref.boardConfig = it
                configBoard()
            }
        })

        // The config request and the loading dialog happen only when a saved login token exists;
        // the stored language code is sent with it.
        pref.login?.token?.let { token ->
            loadingDialog.show(childFragmentManager, "loading_config")
            viewModel.requestConfigBoard(token, pref.languageCode)
        }

    }

    /**
     * The version label is always set. Title, header colours, labels and images change only when a
     * config is cached, so without one the layout's own values stay.
     */
    private fun configBoard() {
        requireView().findViewById<TextView>(R.id.tvVersion).text = "V 1.0.1"

        val txtBranch = context?.getString(R.string.display_txt_branch).orEmpty()
        val config = pref.boardConfig?.configResponse
        config?.let {
            // For example, if the branch string is "Branch" and the location is "Central", the
            // title reads "Branch Central".
            requireView().findViewById<TextView>(R.id.tvTitleStatusBar).text = "$txtBranch ${it.location}"
            requireView().findViewById<TextView>(R.id.tvTitleQueue).setTextColor(parseColor(it.labelHeadColor))
            requireView().findViewById<TextView>(R.id.tvTitleNo).setTextColor(parseColor(it.labelHeadColor))

            // Blank config texts fall back to the string resources, so an empty queueText still
            // shows a label.
            if (it.queueText.isNotEmpty()) requireView().findViewById<TextView>(R.id.tvTitleQueue).text = it.queueText
            else requireView().findViewById<TextView>(R.id.tvTitleQueue).text = resources.getString(R.string.display_txt_queue_number)
            if (it.counterText.isNotEmpty()) requireView().findViewById<TextView>(R.id.tvTitleNo).text = it.counterText
            else requireView().findViewById<TextView>(R.id.tvTitleNo).text = resources.getString(R.string.display_txt_counter_no)

            // Glide loads the background and logo from the config values into their ImageViews.
            Glide.with(requireContext()).load(it.backgroundImage).into(requireView().findViewById<ImageView>(R.id.ivBackground))
            Glide.with(requireContext()).load(it.logo).into(requireView().findViewById<ImageView>(R.id.ivLogo))
        }

    }

    /**
     * Builds two palettes, active and normal, from colour resources and replaces all eight colours
     * when a config is cached. It then applies one palette to the card, the queue panel and both
     * labels. In each palette tvQueueNumber takes the counter text colour and tvNo takes the queue
     * text colour.
     */
    private fun updateUi(isCalling: Boolean) {
        context?.let {
            var backGroundCounter = ContextCompat.getColor(it, R.color.color_red)
            var backGroundQueue = ContextCompat.getColor(it, R.color.color_gray_200)
            var textCounter = ContextCompat.getColor(it, R.color.color_white)
            var textQueue = ContextCompat.getColor(it, R.color.color_text)

            var backGroundCounterNormal = ContextCompat.getColor(it, R.color.color_white)
            var backGroundQueueNormal = ContextCompat.getColor(it, R.color.color_gray_200)
            var textCounterNormal = ContextCompat.getColor(it, R.color.color_text)
            var textQueueNormal = ContextCompat.getColor(it, R.color.color_text)

            pref.boardConfig?.configResponse?.let { config ->
                backGroundCounter = parseColor(config.backgroundActiveCounterColor)
                backGroundQueue = parseColor(config.backgroundActiveQueueColor)
                textCounter = parseColor(config.labelActiveCounterColor)
                textQueue = parseColor(config.labelActiveQueueColor)

                backGroundCounterNormal = parseColor(config.backgroundCounterColor)
                backGroundQueueNormal = parseColor(config.backgroundQueueColor)
                textCounterNormal = parseColor(config.labelCounterColor)
                textQueueNormal = parseColor(config.labelQueueColor)
            }

            if (isCalling) {
                requireView().findViewById<CardView>(R.id.mcItemQueueParent).setCardBackgroundColor(backGroundCounter)
                setBackgroundQueue(backGroundQueue)
                requireView().findViewById<TextView>(R.id.tvQueueNumber).setTextColor(textCounter)
                requireView().findViewById<TextView>(R.id.tvNo).setTextColor(textQueue)
            } else {
                requireView().findViewById<CardView>(R.id.mcItemQueueParent).setCardBackgroundColor(backGroundCounterNormal)
                setBackgroundQueue(backGroundQueueNormal)
                requireView().findViewById<TextView>(R.id.tvQueueNumber).setTextColor(textCounterNormal)
                requireView().findViewById<TextView>(R.id.tvNo).setTextColor(textQueueNormal)
            }
        }
    }

    private fun observableNetwork() {
        // Connectivity checks run on the io scheduler and results arrive on the main thread. true
        // shows shape_online, false shows shape_off_online, and errors are only logged.
        disposable = ReactiveNetwork
            .observeInternetConnectivity()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Boolean> { isConnected ->
                requireView().findViewById<ImageView>(R.id.ivStatusBar).setImageResource(
                    if (isConnected) R.drawable.shape_online else R.drawable.shape_off_online)
            }, Consumer<Throwable> { Timber.e(it) })
    }

    private fun disposableNetwork() {
        // Disposing ends the connectivity checks while the fragment is stopped.
        disposable?.dispose()
    }

    /**
     * Gives the queue panel and viewRectangle the same colour. Both backgrounds must be
     * GradientDrawable instances, or the casts throw ClassCastException.
     */
    private fun setBackgroundQueue(color: Int) {
        requireView().findViewById<FrameLayout>(R.id.parentQueue).let {
            (it.background as GradientDrawable).setColor(color)
        }
        requireView().findViewById<View>(R.id.viewRectangle).let {
            (it.background as GradientDrawable).setColor(color)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration here is paired with unregistration in onStop, so each unregister matches a
        // register; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        context?.registerReceiver(tickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
        observableNetwork()
    }

    override fun onStop() {
        // The receiver and the subscription are released before super.onStop.
        context?.unregisterReceiver(tickReceiver)
        disposableNetwork()
        super.onStop()
    }

}
