/*
 * Full-screen ads screen driven by Intent extras. open packs the file list with Parceler along
 * with the ad index, window and position, and onCreate restores these into adsPlayer. onStart
 * builds the player and loads the files, and onStop releases it. finish pauses playback, returns
 * index, window and position as the result and unregisters from EventBus, so the caller can resume
 * from the same spot.
 */
package com.mivovel.counter.board.presentation.ui.ads

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.EventAds
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.presentation.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_ads_full_screen.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.parceler.Parcels

/**
 * Plays the board's ads full screen from where the board stopped; a call (EventAds.Finish) or back
 * closes it and hands the position back for request 123.
 */
class AdsFullScreenActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun open(fragment: Fragment, index: Int, fileResource: FileResourceResponse, window: Int, position: Long) {
            val intent = Intent(fragment.requireContext(), AdsFullScreenActivity::class.java)
                .putExtra(FILE_RESOURCE, Parcels.wrap(fileResource))
                .putExtra(INDEX, index)
                .putExtra(CURRENT_WINDOWS, window)
                .putExtra(PLAY_BACK_POSITION, position)
            // The result comes back to the fragment's onActivityResult with request code 123.
            fragment.startActivityForResult(intent, 123)
        }

        private const val FILE_RESOURCE = "com.mivovel.counter.board.FILE_RESOURCE"
        private const val INDEX = "com.mivovel.counter.board.INDEX"
        private const val CURRENT_WINDOWS = "com.mivovel.counter.board.CURRENT_WINDOWS"
        private const val PLAY_BACK_POSITION = "com.mivovel.counter.board.PLAY_BACK_POSITION"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ads_full_screen)
        // When an extra is missing, the defaults of 0 start at the first ad from its beginning.
        adsPlayer.indexCountAds = intent.getIntExtra(INDEX, 0)
        adsPlayer.currentWindow = intent.getIntExtra(CURRENT_WINDOWS, 0)
        adsPlayer.playbackPosition = intent.getLongExtra(PLAY_BACK_POSITION, 0)
        // Registered here and unregistered in finish, so the EventAds subscriber stays live for
        // the whole screen.
        EventBus.getDefault().register(this)
    }

    override fun onStart() {
        super.onStart()
        adsPlayer.initializePlayer(lifecycleScope)
        // Runs on every start because onStop released the player, so the files are added again to
        // the new player.
        Parcels.unwrap<FileResourceResponse>(intent.getParcelableExtra(FILE_RESOURCE))?.let { adsPlayer.addFileAds(it) }
    }

    override fun onStop() {
        super.onStop()
        adsPlayer.releasePlayer()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventAds(event: EventAds) {
        finish()
    }

    override fun finish() {
        adsPlayer.pausePlayer()
        setResult(Activity.RESULT_OK, Intent()
            .putExtra(INDEX, adsPlayer.indexCountAds)
            .putExtra(CURRENT_WINDOWS, adsPlayer.currentWindow)
            .putExtra(PLAY_BACK_POSITION, adsPlayer.playbackPosition))
        EventBus.getDefault().unregister(this)
        super.finish()
    }
}
