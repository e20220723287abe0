/*
 * Shows the queue board: a list of called queues, an ads player, a date-time view and a status
 * bar, styled from the stored board config. The view model comes from a named Koin scope and is
 * built with the stored login token. Its four LiveData streams drive the queue list, the call
 * sound, the ads download display and the config refresh. Playing a call sound mutes the ads
 * through the player-state callback, and full-screen ads open another activity whose returned
 * position onActivityResult puts back. onStart starts the players, network watch and clock ticker,
 * and onStop releases them again.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.SocketHandleState
import com.mivovel.counter.board.data.state.ProcessDownloadState
import com.mivovel.counter.board.manager.LoadFileManager
import com.mivovel.counter.board.manager.sound.SoundManager
import com.mivovel.counter.board.presentation.ui.ads.AdsFullScreenActivity
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity
import com.mivovel.counter.board.presentation.ui.dialog.LoadingDialog
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.parseColor

import es.dmoral.toasty.Toasty

import java.net.ProtocolException

import kotlinx.android.synthetic.main.fragment_display_board.view.*

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.scope.bindScope
import org.koin.androidx.viewmodel.scope.getViewModel
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

import timber.log.Timber

class DisplayBoardFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = DisplayBoardFragment()

    }

    lateinit var viewModel: DisplayBoardViewModel
    val pref = LocalPreferences()
    /**
     * The scope is looked up by the fixed id "boardScope", so any later request for that id
     * returns this same scope; onCreate binds it to this fragment's lifecycle.
     */
    private val scope = getKoin().getOrCreateScope("boardScope", named("BOARD_SCOPE"))
    /**
     * This flag is set by onStart and by each calling event, and cleared by onStop and by opening
     * full-screen ads. That limits full-screen ads to one per call or start.
     */
    private var isDisplayStarted = false
    /**
     * Lazy, so context and the later-declared playbackStateCallback are read only on first use, in
     * onStart or on a calling event, when both are set.
     */
    private val soundManager by lazy { SoundManager(context!!, playbackStateCallback) }
    /**
     * The language listener shows this dialog; every board-config emission dismisses it, whether
     * the config is null or not.
     */
    val loadingDialog = LoadingDialog()
    /**
     * Throws if read before onCreateView or after the view is destroyed.
     */
    private val rootView: View get() = view!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindScope(scope)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_display_board, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // All setup runs on every creation, restored from saved state too, since each view is new.
        configBoard()

        // A new adapter for each view; the observers below capture it.
        val adapter = QueueListAdapter()
        rootView.queueList.layoutManager = LinearLayoutManager(context)
        rootView.queueList.adapter = adapter
        // Every list change below also ends by appending this empty item.
        adapter.addEmptyItem()
        adapter.notifyDataSetChanged()

        rootView.dateTimeView.setVersionName("V 1.0.1")

        // The !! throws if no user is logged in.
        viewModel = scope.getViewModel<DisplayBoardViewModel>(this) {
            parametersOf(pref.login?.token!!)
        }


        // These observers are tied to viewLifecycleOwner, so they stop when the view is destroyed
        // and can't touch a stale rootView.
        viewModel.observableEventQueue.observe(viewLifecycleOwner) {
            when (it) {
                is EventQueueState.CurrentQueue -> {
                    // CurrentQueue replaces the whole list, while CallingQueue only inserts one
                    // item at the top.
                    adapter.clearQueue()
                    adapter.addAllItems(it.currentQueue)
                    adapter.addEmptyItem()
                }
                is EventQueueState.CallingQueue -> {
                    isDisplayStarted = true
                    soundManager.playSoundWithQueue(it.queue)
                    rootView.adsPlayer.startPlayer()
                    adapter.addTopPosition(it.queue)
                    adapter.addEmptyItem()
                }
                is EventQueueState.AdsFullScreen -> {
                    // Both the full-screen preference and a call or start since the last
                    // full-screen ad are needed. With the preference off, this event does nothing.
                    if (pref.fullScreen.isFullScreen() && isDisplayStarted) {
                        rootView.adsPlayer.pausePlayer()
                        // The window index and position let the full-screen activity continue the
                        // same ad; onActivityResult reads them back.
                        val currentWindow = rootView.adsPlayer.currentWindow
                        val playbackPosition = rootView.adsPlayer.playbackPosition
                        AdsFullScreenActivity.open(
                            this,
                            rootView.adsPlayer.indexCountAds,
                            it.fileResource,
                            currentWindow,
                            playbackPosition
                        )
                        isDisplayStarted = false
                    }
                }
            }
        }

        viewModel.observableSocketHandle.observe(viewLifecycleOwner) {
            when (it) {
                is SocketHandleState.Conneted -> {
                }
                is SocketHandleState.Fail -> {
                    // Logout happens only for a non-protocol failure whose message is exactly
                    // "invalidstaff"; any other failure is ignored here.
                    if (it.throwable !is ProtocolException && it.throwable.message == "invalidstaff") {
                        context?.let { ctx ->
                            Toasty.warning(
                                ctx,
                                it.throwable.message ?: "Token Expired",
                                Toasty.LENGTH_LONG,
                                true
                            )
                                .show()
                            // This order stops the ads, closes the activity, wipes all stored
                            // preferences including the token, then opens the login screen with
                            // the captured context.
                            rootView.adsPlayer.stop()
                            activity?.finish()
                            LocalPreferences().clear()
                            AuthenticationActivity.open(ctx)
                        }
                    }
                }
            }
        }

        viewModel.observableProcessDownloadState.observe(viewLifecycleOwner) {
            when (it) {
                is ProcessDownloadState.Process -> {
                    rootView.adsPlayer.setProcess(it.process, it.current, it.total)
                }
                is ProcessDownloadState.Done -> {
                    // A null file means no ads, so the player instance is cleared. With isReset,
                    // the player is stopped before the new file is added.
                    if (it.fileResource != null) {
                        if (it.isReset)
                            rootView.adsPlayer.stop()
                        rootView.adsPlayer.addFileAds(it.fileResource)
                        rootView.adsPlayer.setVolume(0.5f)
                    } else
                        rootView.adsPlayer.clearInstance()
                    Timber.d("isReset: ${it.isReset}")
                }
                is ProcessDownloadState.DownloadComplete -> {
                    rootView.adsPlayer.setShowProcessDownloadAds(
                        "",
                        false
                    )
                }
                is ProcessDownloadState.BeforeDownload -> {
                    // DOWNLOAD_FILE shows the loading text; every other load type shows the
                    // extract text.
                    if (it.loadFileType == LoadFileManager.LoadFileType.DOWNLOAD_FILE) {
                        rootView.adsPlayer.setShowProcessDownloadAds(
                            getString(R.string.display_txt_loading_data),
                            true
                        )
                    } else {
                        rootView.adsPlayer.setShowProcessDownloadAds(
                            getString(R.string.display_txt_extract_file),
                            true
                        )
                    }
                }
            }
            // Each download state, handled above or not, is also posted on the default EventBus
            // after the view is updated.
            EventBus.getDefault().post(it)
        }

        viewModel.observableBoardConfig.observe(viewLifecycleOwner) {
            loadingDialog.dismiss()
            // A null config keeps the stored one and leaves the board styling as it is.
            if (it != null) {
                pref.boardConfig = it
                configBoard()
            }
        }

        // The listener receives this fragment, and the language listener reaches viewModel, pref
        // and loadingDialog through it.
        rootView.dateTimeView.onClickIconListener = (
            DateTimeIconClickListener(
                this
            )
        )
    }

    /**
     * Does nothing when no config is stored or it has no configResponse.
     */
    private fun configBoard() {
        val boardConfig = pref.boardConfig
        boardConfig?.configResponse?.let {
            // Without a context the title is just a space followed by the location.
            val txtBranch = context?.getString(R.string.display_txt_branch) ?: ""
            rootView.statusBar.setTitleStatusBar("$txtBranch ${it.location}")
            rootView.tvQueue.setTextColor(it.labelHeadColor.parseColor())
            rootView.tvCounter.setTextColor(it.labelHeadColor.parseColor())
            // The !! throws if the fragment is detached when a config arrives.
            Glide.with(context!!)
                .load(it.backgroundImage)
                .into(rootView.ivBackgroundBoard)

            Glide.with(context!!)
                .load(it.logo)
                .into(rootView.ivDisplayLogo)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val request = data?.extras
        Timber.d("fm request code: $requestCode, result code: $resultCode, extra: $request")
        // Only an OK result under request code 123 is used. Both the window and the position must
        // differ from their -1 defaults, so a window of 2 with position 15000 is put back, while a
        // missing window leaves the player unchanged.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            data?.let {
                val currentWindows = data.getIntExtra("com.mivovel.counter.board.CURRENT_WINDOWS", -1)
                val playbackPosition = data.getLongExtra("com.mivovel.counter.board.PLAY_BACK_POSITION", -1)
                val indexAds = data.getIntExtra("com.mivovel.counter.board.INDEX", -1)
                if (currentWindows != -1 && playbackPosition != -1L) {
                    rootView.adsPlayer.indexCountAds = indexAds
                    rootView.adsPlayer.currentWindow = currentWindows
                    rootView.adsPlayer.playbackPosition = playbackPosition
                    Timber.d("result playbackPosition[$playbackPosition] currentWindow[$currentWindows]")
                }
            }
        }

    }

    override fun onStart() {
        super.onStart()
        isDisplayStarted = true
        Timber.d("start")
        rootView.statusBar.observableNetwork()
        // Each start builds a new player, which onStop releases.
        rootView.adsPlayer.initializePlayer(lifecycleScope)
        viewModel.requestAdsBanner(false)
        // This is reset because the sound player is rebuilt below; the callback sets it again when
        // a sound plays.
        viewModel.isCalling = false
        soundManager.initializePlayer()
        rootView.dateTimeView.registerTickerDateTime()
    }

    override fun onStop() {
        super.onStop()
        // Each step here undoes one step from onStart, so a start followed by a stop leaves
        // nothing running.
        isDisplayStarted = false
        Timber.d("stop")
        rootView.statusBar.disposableNetwork()
        rootView.adsPlayer.releasePlayer()
        soundManager.cleanPlayer()
        rootView.dateTimeView.unregisterTickerDateTime()
    }

    /**
     * Only the READY and ENDED states act; all other player states are ignored.
     */
    private val playbackStateCallback = { state: Int ->
        when (state) {
            // sound started: mute the ads
            Player.STATE_READY -> {
                // This flag is visible to the view model; onStart and the ENDED state clear it.
                viewModel.isCalling = true
                rootView.adsPlayer.muteAudio(true)
            }
            // sound ended: unmute the ads
            Player.STATE_ENDED -> {
                viewModel.isCalling = false
                rootView.adsPlayer.muteAudio(false)
            }
        }
    }
}
