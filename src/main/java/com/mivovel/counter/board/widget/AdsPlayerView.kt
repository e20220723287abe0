/*
 * Plays a rotating list of local video files and banner images inside a frame of fixed aspect
 * ratio. addFileAds picks the entry at indexCountAds from the last FileResourceResponse it was
 * given. A video is prepared on the ExoPlayer; a banner is shown with Glide for TICKER_DELAY in a
 * coroutine on the lifecycle scope. After a video ends (from the STATE_ENDED listener) or after
 * the banner delay, the code advances indexCountAds and calls addFileAds again, so the list loops.
 * initializePlayer must run before addFileAds because it sets scope and builds the player; stop,
 * clearInstance and releasePlayer cancel the banner job and reset or save the position.
 */
package com.mivovel.counter.board.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleCoroutineScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.model.LstFile
import com.mivovel.counter.board.util.TICKER_DELAY
import java.io.File
import kotlinx.android.synthetic.main.view_ads_player.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class AdsPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {


    /**
     * Last list passed to addFileAds; the end-of-video listener and the banner coroutine both
     * reread it to show the next entry.
     */
    private var fileResource: FileResourceResponse? = null
    /**
     * Position in lstFile of the entry to show next; addFileAds wraps it to 0 once it reaches the
     * list size.
     */
    var indexCountAds: Int = 0
    private var mPlayer: SimpleExoPlayer? = null

    /**
     * Resume point for the next video: pausePlayer and releasePlayer save it, addFileAds seeks to
     * it, and each move to a new entry resets it and currentWindow to 0.
     */
    var playbackPosition: Long = 0
    var currentWindow: Int = 0



    /**
     * Volume that a newly built player gets and that muteAudio restores on unmute; setVolume keeps
     * it up to date.
     */
    private var defaultVolume: Float = 1.0F
    /**
     * Prefix of the progress text; it starts as the loading string and setShowProcessDownloadAds
     * replaces it.
     */
    private var messageDownload: String
    /**
     * Set by initializePlayer; a banner entry reaching addFileAds before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scope: LifecycleCoroutineScope

    /**
     * Running banner coroutine; it is cancelled before a new banner starts and by stop and
     * releasePlayer, so only one timer advances the list.
     */
    private var job: Job? = null

    /**
     * Width-to-height ratio used by onMeasure; if either value is 0, the normal measure is used
     * instead.
     */
    var ratioWidth = 16f
    var ratioHeight = 9f


    init {
        LayoutInflater.from(context).inflate(R.layout.view_ads_player, this, true)
        messageDownload = context.resources.getString(R.string.display_txt_loading_data)
    }

     /**
      * stop() resets the index and position first. mPlayer is released and nulled because
      * createExoPlayer only builds a player when it is null.
      */
     fun clearInstance() {
        stop()
        mPlayer?.release()
        mPlayer = null
        createExoPlayer()
    }

    fun pausePlayer() {
        mPlayer?.playWhenReady = false
        playbackPosition = mPlayer?.currentPosition ?: 0
        currentWindow = mPlayer?.currentWindowIndex ?: 0


    }

    fun startPlayer() {
        mPlayer?.playWhenReady = true
        Timber.d("startPlayer: playbackPosition[${playbackPosition}] , currentWindow[$currentWindow]")

    }

    fun muteAudio(mute: Boolean) {
        mPlayer?.volume = if (mute) 0f else defaultVolume
    }

    /**
     * When ads or total is -1, the text shows procDownload as a percentage (45 gives " 45%");
     * otherwise it shows the count (3 and 10 give " (3/10)").
     */
    fun setProcess(procDownload: Int, ads: Int, total: Int) {
        if (ads == -1 || total == -1) {
            tvProcessDownload.text =
                messageDownload + " $procDownload%"

        } else
            tvProcessDownload.text =
                messageDownload + " (${ads}/${total})"

    }

    /**
     * The new title only shows at the next setProcess call, because it just replaces the stored
     * prefix.
     */
    fun setShowProcessDownloadAds(title: String, isShow: Boolean) {
        messageDownload = title
        if (isShow) {
            parentProcess.visibility = VISIBLE
        } else parentProcess.visibility = GONE

    }

    fun initializePlayer(lifecycleScope: LifecycleCoroutineScope) {
        this.scope = lifecycleScope
        createExoPlayer()
    }

    private val playerListener = object : Player.EventListener {

        // When a video finishes, the code moves to the next entry from its start. Under
        // REPEAT_MODE_ALL the player loops instead of reaching STATE_ENDED, so a lone video with
        // no banners keeps replaying.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            Timber.d("playbackState [${playbackState}] ,, playWhenReady[${playWhenReady}]")

            if (playbackState == Player.STATE_ENDED) {
                indexCountAds++
                currentWindow = 0
                playbackPosition = 0
                fileResource?.also { addFileAds(it) }

            }
        }
    }

    /**
     * Does nothing if a player already exists. A new player starts paused at the current
     * defaultVolume.
     */
    private fun createExoPlayer() {
        if (mPlayer == null) {
            mPlayer = SimpleExoPlayer.Builder(
                context,
                DefaultRenderersFactory(context))
                .setTrackSelector(DefaultTrackSelector())
                .setLoadControl(DefaultLoadControl())
                .build()
            mPlayer?.apply {
                volume = defaultVolume
            }
            mPlayer?.addListener(playerListener)

            mPlayer?.playWhenReady = false

            ads_Player.player = mPlayer
        }
    }

    fun addFileAds(fileResource: FileResourceResponse) {

        // Wraps the index when the list has shrunk or the last entry has been passed; for example,
        // index 3 with 3 files becomes 0.
        if (indexCountAds >= fileResource.lstFile.size) indexCountAds = 0

        Timber.d("addFileAds ==> $indexCountAds of size:${fileResource.lstFile.size}")
        this.fileResource = fileResource
        // An empty list shows nothing and ends the chain, because no branch calls addFileAds
        // again.
        if (fileResource.lstFile.isNotEmpty()) {
            val fileSources: LstFile =
                fileResource.lstFile[indexCountAds % fileResource.lstFile.size]
            // The counts of each type decide the repeat mode set below.
            val listBanner = fileResource.lstFile.filter { it.fileType == "banner" }
            val listAds = fileResource.lstFile.filter { it.fileType == "ads" }
            // An entry whose type is neither "ads" nor "banner" also ends the loop, since nothing
            // advances the index.
            when (fileSources.fileType) {
                "ads" -> {
                    if (listAds.isNotEmpty()) {
                        bannerView.visibility = GONE
                        // open throws FileDataSourceException if pathSource can't be read, before
                        // anything is prepared on the player.
                        val source = File(fileSources.pathSource)
                        val dataSpec = DataSpec(Uri.fromFile(source))
                        val fileDataSource = FileDataSource()
                        fileDataSource.open(dataSpec)
                        // Closed again: the player opens the source itself when it loads
                        fileDataSource.close()

                        // Serves the local file to the media source
                        val factory = object : DataSource.Factory {
                            override fun createDataSource(): DataSource = fileDataSource
                        }
                        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(factory)
                            .createMediaSource(dataSpec.uri)

                        // Only a lone video with no banners loops inside the player; otherwise
                        // repeat is off, so STATE_ENDED fires and the listener moves on.
                        if (listBanner.isEmpty() && listAds.size <= 1)
                            mPlayer?.repeatMode = Player.REPEAT_MODE_ALL
                        else mPlayer?.repeatMode = Player.REPEAT_MODE_OFF

                        // Seeking after prepare resumes at the saved position, which is 0 unless
                        // pausePlayer or releasePlayer stored one.
                        mPlayer?.prepare(mediaSource, true, false)
                        mPlayer?.seekTo(currentWindow, playbackPosition)
                        startPlayer()
                    }

                }
                "banner" -> {
                    bannerView.visibility = VISIBLE
                    job?.cancel()
                    // Shows the image, waits TICKER_DELAY, then advances; cancelling the job
                    // during the delay stops the advance.
                    job = scope.launch {
                        Glide.with(context)
                            .load(fileSources.fileSource)
                            .transition(DrawableTransitionOptions.withCrossFade(300))
                            .placeholder(android.R.color.black)
                            .centerCrop()
                            .into(bannerView)
                        delay(TICKER_DELAY)
                        indexCountAds++
                        currentWindow = 0
                        playbackPosition = 0
                        // Reads the field rather than the parameter, so the latest list passed to
                        // addFileAds is used.
                        this@AdsPlayerView.fileResource?.also { addFileAds(it) }
                    }
                }
            }
        }

    }

    /**
     * Also stored, so a player built later and an unmute both use this level.
     */
    fun setVolume(volumeSize: Float) {
        mPlayer?.volume = volumeSize
        defaultVolume = volumeSize
    }

    /**
     * Keeps the position and window so a later player can resume there; indexCountAds is left
     * unchanged too.
     */
    fun releasePlayer() {
        if (mPlayer != null) {
            playbackPosition = mPlayer?.currentPosition ?: 0
            currentWindow = mPlayer?.currentWindowIndex ?: 0
            mPlayer?.playWhenReady = false
            mPlayer?.release()
            mPlayer = null
        }
        job?.cancel()

    }

    /**
     * Width comes from the parent spec and height follows the ratio: 1920 wide at 16:9 gives 1080
     * high. Children are then measured with both sizes set as exact.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (this.ratioWidth == 0f || this.ratioHeight == 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val originalWidth = MeasureSpec.getSize(widthMeasureSpec)
        val calculatedHeight =
            (originalWidth * this.ratioHeight / this.ratioWidth).toInt()
        this.setMeasuredDimension(originalWidth, calculatedHeight)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                calculatedHeight,
                MeasureSpec.EXACTLY
            )
        )
    }

    /**
     * Resets to the first entry at position 0; unlike releasePlayer, the player stays built.
     */
    fun stop() {
        job?.cancel()
        if (mPlayer != null) {
            mPlayer?.playWhenReady = false
            mPlayer?.stop()
            mPlayer?.seekTo(0, 0)
        }
        currentWindow = 0
        playbackPosition = 0
        indexCountAds = 0

    }


}
