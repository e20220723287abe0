/*
 * Drives a queue display board: the init block starts three coroutine loops, one for the download
 * queue, one for the main socket and one for the file socket. Main socket messages are matched by
 * keyword and turned into LiveData states for the shown queue list, the called queue and
 * full-screen ads. File socket messages, and the pending list saved in preferences, feed download
 * wrappers into a channel. One consumer takes each wrapper from that channel and hands its files
 * to LoadFileManager, whose listener posts progress and records finished ids. When a wrapper's
 * last file succeeds, it leaves the pending list and the ads banner is requested again.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.CurrentQueueWrapper
import com.mivovel.counter.board.data.model.EventAds
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.FileDownload
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.FileMaster
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.model.FullScreen
import com.mivovel.counter.board.data.model.Queue
import com.mivovel.counter.board.data.model.SocketHandleState
import com.mivovel.counter.board.data.model.Zip
import com.mivovel.counter.board.data.repository.DisplayRepository
import com.mivovel.counter.board.data.repository.WebSocketRepository
import com.mivovel.counter.board.data.state.ProcessDownloadState
import com.mivovel.counter.board.manager.LoadFileManager
import com.mivovel.counter.board.util.DISPLAY_SHOW_ITEM_COUNT
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.PING_SOCKET_SECONDS
import com.mivovel.counter.board.util.jsonToObject
import com.tinder.scarlet.Message
import com.tinder.scarlet.WebSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ticker
import org.apache.commons.io.FilenameUtils
import org.greenrobot.eventbus.EventBus
import retrofit2.Response
import timber.log.Timber

class DisplayBoardViewModel(
    application: Application,
    internal val token: String,
    internal val displayRepository: DisplayRepository,
    private val webSocketRepository: WebSocketRepository
) :
    AndroidViewModel(application) {
    /**
     * Holds the fileId-to-finished map (cacheFileId) and the pending download list
     * (cacheFileDownload); the list is replayed on start, so unfinished work is queued again.
     */
    internal val preferences = LocalPreferences()
    private val context: Context = application

    internal val _observableProcessDownloadState = MutableLiveData<ProcessDownloadState>()

    internal val _observableBoardConfig = MutableLiveData<BoardConfigWrapper>()

    private val _observableEventQueue = MutableLiveData<EventQueueState>()
    val observableProcessDownloadState: LiveData<ProcessDownloadState> get() = _observableProcessDownloadState
    private val _observableSocketHandle = MutableLiveData<SocketHandleState>()


    val observableEventQueue: LiveData<EventQueueState>
        get() = _observableEventQueue

    val observableSocketHandle: LiveData<SocketHandleState>
        get() = _observableSocketHandle

    /**
     * Set after each tick sends PING and the file check; a later PONG subtracts it, e.g. sent at
     * 1000 ms and answered at 1045 ms logs 45 ms.
     */
    private var currentTimePing = 0L

    /**
     * countdownShowAds only launches a delayed coroutine, so the field write below still happens
     * before that coroutine reads isCalling.
     */
    var isCalling = false
        set(value) {
            // restart the full screen ads countdown once calling has ended
            if (!value) {
                countdownShowAds()
            }
            field = value
        }
    /**
     * Stored by requestAdsBanner and carried into ProcessDownloadState.Done when the ads list is
     * complete.
     */
    internal var isReset = false
    private fun registerObservableSocket() {
        viewModelScope.launch {
            for (webSocketEvent in webSocketRepository.observeWebSocketEvent()) {
                when (webSocketEvent) {
                    is WebSocket.Event.OnConnectionOpened<*> -> {
                        _observableSocketHandle.value = SocketHandleState.Conneted
                        pingSocket()
                    }
                    is WebSocket.Event.OnMessageReceived -> {
                        // Keywords are matched as case-insensitive substrings in the order
                        // currentq, callqueue, adsfullscreen, so a message holding several
                        // keywords is handled only by the first. PONG is checked separately.
                        val rs = ((webSocketEvent.message as Message.Text).value)
                        Timber.d("Event: $rs")

                        // Only an exact match ends the ads and reports a socket failure.
                        if (rs == "invalidstaff") {
                            EventBus.getDefault().post(EventAds.Finish)
                            _observableSocketHandle.value =
                                SocketHandleState.Fail(Throwable(rs))
                        } else {
                            if (rs.contains("PONG", true)) {
                                val latency = System.currentTimeMillis() - currentTimePing
                                Timber.d("ping $latency :ms")
                            }
                            if (rs.contains("currentq", true)) {
                                val value = jsonToObject(rs, CurrentQueueWrapper::class.java)
                                value?.let {

                                    // show at most 6 queues
                                    val size =
                                        kotlin.math.min(DISPLAY_SHOW_ITEM_COUNT, it.currentQueue.size)
                                    // subList is a view of the parsed list, cut to the display
                                    // limit; a list shorter than the limit is kept whole.
                                    val subList = it.currentQueue.subList(0, size)

                                    // Uses Queue equality against the last called queue, so that
                                    // entry keeps its callQueue flag when the list is refreshed.
                                    val last = subList.firstOrNull { q -> q == lastCallQueue }
                                    last?.callQueue = true
                                    _observableEventQueue.value =
                                        EventQueueState.CurrentQueue(subList)
                                }

                            } else if (rs.contains("callqueue", true)) {
                                jsonToObject(rs, Queue::class.java)?.let {
                                    // Ignored unless both numbers are present and the repository
                                    // accepts the message's board token.
                                    if (it.queueNo != null && it.counterNo != null && webSocketRepository.isBoardToken(
                                            it.boardToken
                                        )
                                    ) {
                                        EventBus.getDefault().post(EventAds.Finish)
                                        // Suspends this event loop for one second after ads are
                                        // told to finish, so every socket event behind this one
                                        // also waits.
                                        kotlinx.coroutines.delay(1000)
                                        it.callQueue = true
                                        _observableEventQueue.postValue(
                                            EventQueueState.CallingQueue(it)
                                        )
                                        // Remembered for the currentq branch, which flags the
                                        // matching entry.
                                        lastCallQueue = it
                                    }
                                }

                            } else if (rs.contains("adsfullscreen", true)) {
                                val adsFullScreen = jsonToObject(rs, FullScreen::class.java)
                                adsFullScreen?.let {
                                    // The new delay is stored before countdownShowAds runs, so the
                                    // restarted countdown already uses it.
                                    delayFullScreen = it.delay
                                    LocalPreferences().fullScreen = it
                                    if (!it.isFullScreen()){
                                        EventBus.getDefault().post(EventAds.Finish)
                                    }else{
                                        countdownShowAds()

                                    }
                                }
                            }
                        }

                    }
                    is WebSocket.Event.OnConnectionFailed -> {
                        Timber.e(webSocketEvent.throwable)
                        _observableSocketHandle.value =
                            SocketHandleState.Fail(webSocketEvent.throwable)
                    }
                }
            }
        }
    }

    /**
     * Reads the separate file stream: ads or sound file lists go to the download queue, and
     * reqadsbanner refreshes the banner with isReset true.
     */
    private fun registerObservableFile() {
        viewModelScope.launch {
            for (webSocketEvent in webSocketRepository.observeFile()) {
                when (webSocketEvent) {
                    is WebSocket.Event.OnMessageReceived -> {
                        val rs = ((webSocketEvent.message as Message.Text).value)
                        Timber.d("ObservableFile: $rs")
                        if (rs.contains("getadsfiles", true) || rs.contains("getsoundfiles", true)) {
                            val fileData = jsonToObject(rs, FileDownloadWrapper::class.java)
                            fileData?.let { sendFileDownload(it) }
                        } else if (rs.contains("reqadsbanner", true)) {
                            requestAdsBanner(true)
                        }
                    }
                    is WebSocket.Event.OnConnectionFailed -> {
                        Timber.e(webSocketEvent.throwable)
                    }
                }
            }
        }

    }

    private var lastCallQueue: Queue? = null
    private var jobAdsBanner: Job? = null
    private var soundFileResource: FileResourceResponse? = null
    /**
     * Read by the ping loop to report held file ids, by countdownShowAds, and by onSuccess to
     * attach local paths.
     */
    internal var adsFileResource: FileResourceResponse? = null
    /**
     * Becomes true once every ads entry with an mp4 source has a local path.
     */
    internal var downloadAdsComplete = false
    /**
     * If cacheFileId is empty, every sound file is requested; otherwise only sound ids that are
     * not yet keys, whether marked finished or still false.
     */
    internal suspend fun requestSound() {
        var cacheFileId = preferences.cacheFileId
        Timber.d("cacheSoundFileId: ${cacheFileId}")

        // A known resource is wrapped in Response.success, so the same checks below run for cached
        // and fetched data.
        withContext(Dispatchers.IO) {
            // reuse the last sound resource when it is already known
            val lastResource = soundFileResource
            if (lastResource != null) {
                Response.success(lastResource)
            } else {
                displayRepository.requestSound(token)
            }
        }.apply {

            // Returns on an HTTP failure, a null body or any code other than "0000". The resource
            // is cached only after these checks, so a failed call is retried on the next request.
            if (!isSuccessful) return
            val body = body() ?: return
            if (body.code != "0000") {
                return
            }
            //store last request soundFileResource
            soundFileResource = this.body()
            cacheFileId.keys.let { keys ->
                body.lstFile.forEach {
                    if (it.fileType == "sound") {
                        if (cacheFileId.isEmpty()) {
                            Timber.d("download sound oly")

                            withContext(Dispatchers.IO) {
                                displayRepository.requestFileDownload(token, it.fileId)
                            }.apply {
                                if (isSuccessful && this.body()?.code == "0000") {
                                    this.body()?.let { it1 -> sendFileDownload(it1) }
                                }
                            }

                        } else if (!keys.contains(it.fileId)) {
                            Timber.d("download sound ${it.fileId}")
                            withContext(Dispatchers.IO) {
                                displayRepository.requestFileDownload(token, it.fileId)
                            }.apply {
                                if (isSuccessful && this.body()?.code == "0000") {
                                    this.body()?.let { it1 -> sendFileDownload(it1) }
                                }
                            }

                        }
                    }
                }
            }

        }
    }

    /**
     * Cancelling the previous job leaves only the latest request running; isReset is kept on the
     * view model for the Done state.
     */
    fun requestAdsBanner(isReset: Boolean = false) {
        Timber.d("requestAdsBanner: ${isReset}")
        this.isReset = isReset
        jobAdsBanner?.cancel()
        jobAdsBanner = viewModelScope.launch(handler) {
            requestAdsBannerBlock(this@DisplayBoardViewModel, isReset)
        }

    }

    /**
     * A reopened connection calls pingSocket again; compareAndSet makes sure the tick loop starts
     * only once.
     */
    private val fetchedOnce = AtomicBoolean(false)
    /**
     * Fires once at once, then every PING_SOCKET_SECONDS seconds (converted to milliseconds). It
     * is cancelled in onCleared.
     */
    private val tickerChannel = ticker(delayMillis = PING_SOCKET_SECONDS * 1000, initialDelayMillis = 0)
    private var jobTicketDelay: Job? = null
    /**
     * Milliseconds to wait before full-screen ads; replaced by the delay in each adsfullscreen
     * message.
     */
    private var delayFullScreen : Long = 20000

    /**
     * Set by the consumer before a wrapper runs; onSuccess compares its last file id to detect
     * that the wrapper is complete.
     */
    internal var currentFileDownloadWrapper: FileDownloadWrapper? = null

    internal val dirExtractFile = context.getExternalFilesDir("Unzip_File")!!
    /**
     * Zip parts are sorted by name, e.g. b, a, c become a, b, c. Each file is marked false and
     * saved before its loader starts; onSuccess turns it true.
     */
    internal suspend fun runDownloadFileManager(
        data: List<FileMaster>
    ) {
        val load = mutableListOf<FileDownload>()


        data.forEach {
            load.add(
                FileDownload(
                    it.fileId, it.fileName, it.checksum,
                    it.zipFilePaths.sortedBy { zip -> zip.name }.map {
                        Zip(
                            name = it.name,
                            checksum = it.checksum,
                            uri = Uri.parse(it.url)
                        )

                    })
            )
        }
        load.forEach {
            // The map is mutated and then assigned back, so the preference setter stores the
            // change.
            preferences.cacheFileId.apply {
                put(it.fileId, false)
                preferences.cacheFileId = this
            }
           LoadFileManager(context, it, progressDownloadListener)
                .loadAndExtractFile()


        }

    }

    /**
     * Cancels any pending countdown, so only the latest delay counts. The non-empty check on
     * lstFile also proves that this is non-null for the !! below.
     */
    private fun countdownShowAds(){
        jobTicketDelay?.cancel()
        jobTicketDelay = viewModelScope.launch {
            kotlinx.coroutines.delay(delayFullScreen)
            adsFileResource.apply {
                if (!this?.lstFile.isNullOrEmpty() && downloadAdsComplete && !isCalling){
                    _observableEventQueue.value =
                        EventQueueState.AdsFullScreen(this!!)
                }
            }
        }
    }


    val observableBoardConfig: LiveData<BoardConfigWrapper>
        get() = _observableBoardConfig

    /**
     * In-memory copy of the pending wrappers, in send order; index 0 is the one being downloaded.
     * It is saved after every change.
     */
    internal val cacheFileDownloadData = mutableListOf<FileDownloadWrapper>()
    /**
     * Has no buffer, so send suspends until the consumer loop in observableDownload receives the
     * wrapper.
     */
    private val channelDownload = Channel<FileDownloadWrapper>()
    internal val progressDownloadListener = object : LoadFileManager.ProgressListener {
        // Called on the main thread, and set at once: a posted value would give way to the progress
        // posted right after it.
        override fun setup(loadFileType: LoadFileManager.LoadFileType) {
            _observableProcessDownloadState.value = ProcessDownloadState.BeforeDownload(loadFileType)
        }

        override fun onProgress(process: Int, current: Int, total: Int) {
            // postValue can merge quick updates, so observers may skip intermediate percentages
            // and see only the latest.
            _observableProcessDownloadState.postValue(
                ProcessDownloadState.Process(process, current, total)
            )
        }

        override fun onAttempt(message: String?, attempt: Long) {
            Timber.d("onAttempt $message $attempt")
        }

        /**
         * Runs on the main thread: the file gets its done mark, the progress hides, and the file gets its
         * local path in the ads list; the list goes to the player once, when the last of its downloaded
         * (mp4) ads gets its path. The wrapper's last file completes the wrapper.
         */
        override fun onSuccess(fileId: Int, path: String) {
            preferences.cacheFileId = preferences.cacheFileId.apply { put(fileId, true) }
            _observableProcessDownloadState.value = ProcessDownloadState.DownloadComplete
            adsFileResource?.let { ads ->
                val added = ads.lstFile.filter { it.fileId == fileId && it.pathSource.isEmpty() }.onEach { it.pathSource = path }
                // all() on an empty selection is true, so with no mp4 ads this is true after any
                // success.
                downloadAdsComplete = ads.lstFile.filter { it.fileType == "ads" && FilenameUtils.getExtension(it.fileSource).lowercase() == "mp4" }
                    .all { it.pathSource.isNotEmpty() }
                if (downloadAdsComplete && added.isNotEmpty()) {
                    _observableProcessDownloadState.value = ProcessDownloadState.Done(ads, isReset)
                }
            }
            // No wrapper in progress, or a different last id, means more files of the wrapper are
            // still to come.
            if (currentFileDownloadWrapper?.fileMaster?.lastOrNull()?.fileId == fileId) {
                currentFileDownloadWrapper = null
                onProcessComplete()
            }
        }

        // Drops the head of the pending list, saves it, refreshes the banner, and clears the
        // loader cache only when no wrapper is waiting in the channel.
        fun onProcessComplete() {
            cacheFileDownloadData.removeAt(0)
            preferences.cacheFileDownload = cacheFileDownloadData
            requestAdsBanner()
            Timber.d("download: process complete")

            if (channelDownload.isEmpty){
                LoadFileManager.destroyCache(context)
            }
        }


    }

    /**
     * The consumer is launched first. The replay then re-sends saved wrappers: the in-memory list
     * starts empty, so none of them is filtered out.
     */
    private fun observableDownload() {
        viewModelScope.launch(handler) {
            for (it in channelDownload) {
                currentFileDownloadWrapper = it
                runDownloadFileManager(it.fileMaster)
            }

        }

        viewModelScope.launch(handler) {
                preferences.cacheFileDownload.forEach {
                    Timber.d("download: send file form cache data")
                    sendFileDownload(it)
                }

        }

    }


    /**
     * Duplicates are judged by fileMaster equality against pending wrappers. The wrapper is added
     * after send returns, that is, once the consumer has received it.
     */
    internal suspend fun sendFileDownload(fileDownloadWrapper: FileDownloadWrapper) {
        val r = cacheFileDownloadData.indexOfFirst { it.fileMaster == fileDownloadWrapper.fileMaster }
        if (r != -1) {
            Timber.d("download: cacheFileDownloadData distinct file")
            return
        }
        channelDownload.send(fileDownloadWrapper)
        cacheFileDownloadData.add(fileDownloadWrapper)
        preferences.cacheFileDownload = cacheFileDownloadData
        Timber.d("download: send file and cache data")
    }

    /**
     * Runs under handler, so an exception is logged and does not crash.
     */
    fun requestConfigBoard(token: String, languageCode: String) {
        viewModelScope.launch(handler) {
            requestConfigBoardBlock(this@DisplayBoardViewModel,token, languageCode)
        }

    }

    private fun pingSocket() {

        if (fetchedOnce.compareAndSet(false, true)) {
            viewModelScope.launch(handler) {
                for (tick in tickerChannel) {
                    webSocketRepository.sendMessage("PING")
                    // Entries with fileId -99 are left out, e.g. ids 5, -99, 7 report
                    // CHECKFILE|[5,7].
                    val listFile = adsFileResource?.lstFile?.filter { it.fileId != -99 }
                        ?.map { it.fileId.toString() }?: ArrayList()
                    Timber.d("CHECKFILE|[${listFile.joinToString(",")}]")
                    webSocketRepository.sendCheckFileAds(listFile)
                    currentTimePing = System.currentTimeMillis()
                }
            }

        }

    }



    /**
     * The event and download loops end with viewModelScope; the ticker and countdown are cancelled
     * here as well.
     */
    override fun onCleared() {
        tickerChannel.cancel()
        jobTicketDelay?.cancel()
        super.onCleared()
    }

    /**
     * Must stay above init: properties initialize in declaration order, and init already launches
     * coroutines with this handler.
     */
    private val handler = CoroutineExceptionHandler { _, exception ->
        Timber.e(exception)
    }

    /**
     * The download consumer starts before the socket loops, so that file messages arriving early
     * find a receiver.
     */
    init {
        observableDownload()
        registerObservableSocket()
        registerObservableFile()
    }
}
