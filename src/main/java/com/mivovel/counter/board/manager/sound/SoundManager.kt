package com.mivovel.counter.board.manager.sound

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.mivovel.counter.board.data.model.Queue
import java.io.File
import timber.log.Timber

/**
 * Says a called queue with the downloaded sound packs: "queue", each character of the queue number,
 * "counter", each character of the counter number, one sound file each (named after what it says).
 * The callback gets the player's state: STATE_READY when the sound starts, STATE_ENDED when it ends.
 */
class SoundManager(private val context: Context, private val playbackStateCallback: (Int) -> Unit) {

    private var player: SimpleExoPlayer? = null

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            Timber.d("sound state: $state")
            playbackStateCallback(state)
        }
    }

    fun initializePlayer() {
        if (player == null) {
            player = SimpleExoPlayer.Builder(context).build().apply { addListener(listener) }
        }
    }

    fun cleanPlayer() {
        player?.release()
        player = null
    }

    fun playSoundWithQueue(queue: Queue) {
        val sounds = context.getExternalFilesDir("Unzip_File")?.walk()?.filter { it.isFile }?.toList() ?: emptyList()
        val words = listOf("queue") + (queue.queueNo?.trim() ?: "").map { it.toString() } +
            "counter" + (queue.counterNo?.trim() ?: "").map { it.toString() }
        val files = words.mapNotNull { word -> sounds.firstOrNull { it.nameWithoutExtension.equals(word, true) } }
        Timber.d("sound: $words -> ${files.map(File::getName)}")
        if (files.isEmpty()) return
        player?.apply {
            setMediaItems(files.map { MediaItem.fromUri(Uri.fromFile(it)) })
            prepare()
            playWhenReady = true
        }
    }
}
