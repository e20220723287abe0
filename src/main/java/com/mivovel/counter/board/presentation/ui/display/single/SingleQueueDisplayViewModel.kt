/*
 * Drives a single-queue display board from a websocket event stream and a board-config request. At
 * construction one coroutine starts reading socket events in order. On open it publishes a
 * connected state and starts a ping loop that runs once for the view model's life. On failure it
 * publishes the error. Text messages become either a trimmed current-queue list or a single called
 * queue. The last called queue is remembered so that a later current-queue list flags its matching
 * entry as called. Board config is loaded separately on the IO dispatcher.
 */
package com.mivovel.counter.board.presentation.ui.display.single

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.CurrentQueueWrapper
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.Queue
import com.mivovel.counter.board.data.model.SocketHandleState
import com.mivovel.counter.board.data.repository.DisplayRepository
import com.mivovel.counter.board.data.repository.WebSocketRepository
import com.mivovel.counter.board.util.DISPLAY_SHOW_ITEM_COUNT
import com.mivovel.counter.board.util.PING_SOCKET_SECONDS
import com.mivovel.counter.board.util.jsonToObject
import com.tinder.scarlet.Message
import com.tinder.scarlet.WebSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class SingleQueueDisplayViewModel constructor(
    application: Application,
    private val displayRepository: DisplayRepository,
    private val socket: WebSocketRepository
) :
    AndroidViewModel(application) {

    /**
     * Fires at once, then every PING_SOCKET_SECONDS converted to milliseconds; the ping loop
     * consumes it until onCleared cancels it.
     */
    private val tickerChannel = ticker(delayMillis = PING_SOCKET_SECONDS * 1000, initialDelayMillis = 0)
    /**
     * Guards pingSocket so that a second OnConnectionOpened event, such as after a reconnect, does
     * not start another loop reading the same ticker.
     */
    private val fetchedOnce = AtomicBoolean(false)
    private var jobSocket: Job? = null
    /**
     * Compared with == against entries of later current-queue lists; stays null until the first
     * valid call arrives.
     */
    private var lastCallQueue: Queue? = null


    private val _observableSocketHandle = MutableLiveData<SocketHandleState>()
    private val _observableEventQueue = MutableLiveData<EventQueueState>()
    private val _observableBoardConfig = MutableLiveData<BoardConfigWrapper>()

    val observableEventQueue: LiveData<EventQueueState> get() = _observableEventQueue
    val observableSocketHandle: LiveData<SocketHandleState> get() = _observableSocketHandle
    val observableBoardConfig: LiveData<BoardConfigWrapper> get() = _observableBoardConfig

    private val handler = CoroutineExceptionHandler { _, throwable ->
        Timber.e(throwable)
    }

    init {
        runSocket()
    }

    private fun runSocket() {
        Timber.tag("lifecycle").d("run socket")
        // Cancelling first keeps a single collector of socket events.
        jobSocket?.cancel()
        jobSocket = viewModelScope.launch {
            // Each iteration suspends until the next event, so events are handled strictly one
            // after another.
            for (eventSocket in socket.observeWebSocketEvent()) {
                if (eventSocket is WebSocket.Event.OnConnectionOpened<*>) {
                    _observableSocketHandle.value = SocketHandleState.Conneted
                    pingSocket()
                } else if (eventSocket is WebSocket.Event.OnConnectionFailed) {
                    Timber.e(eventSocket.throwable)
                    _observableSocketHandle.value = SocketHandleState.Fail(eventSocket.throwable)
                } else if (eventSocket is WebSocket.Event.OnMessageReceived) {
                    val data = eventSocket.message as Message.Text
                    val textSocket = data.value
                    Timber.d("Event: $textSocket")
                    // This exact text is reported as a failure and skips all queue parsing.
                    if (textSocket == "invalidstaff") {
                        _observableSocketHandle.value = SocketHandleState.Fail(Throwable(textSocket))
                    } else {
                        if (textSocket.contains("PONG", ignoreCase = true)) {
                            // Round trip is measured from the time of the latest PING; a PONG text
                            // without either queue keyword then matches no branch below.
                            Timber.d("ping ${System.currentTimeMillis() - currentTimePing} :ms")
                        }
                        when {
                            // The currentq branch is checked first, so a text containing both
                            // keywords is treated only as a current-queue update.
                            textSocket.contains("currentq", ignoreCase = true) -> {
                                val currentQueueWrapper =
                                    jsonToObject(textSocket, CurrentQueueWrapper::class.java)

                                currentQueueWrapper?.let { currentQueue ->
                                    // show at most the first six queues
                                    val currentQueueNewList = currentQueue.currentQueue.let {
                                        // With a limit of 6, a list of 10 entries keeps indices 0
                                        // to 5, and a list of 3 keeps all three.
                                        it.subList(0, min(DISPLAY_SHOW_ITEM_COUNT, it.size))
                                    }

                                    val similarQueue =
                                        currentQueueNewList.firstOrNull { it == lastCallQueue }
                                    // Only the first equal entry is flagged; if there is no match
                                    // or no earlier call, nothing changes.
                                    similarQueue?.callQueue = true
                                    _observableEventQueue.value =
                                        EventQueueState.CurrentQueue(currentQueueNewList)
                                }

                            }

                            textSocket.contains("callqueue", ignoreCase = true) -> {
                                val queue = jsonToObject(textSocket, Queue::class.java)
                                // A call is shown only when it has both a queue number and a
                                // counter number and its board token is accepted by the
                                // repository.
                                if (queue?.queueNo != null && queue.counterNo != null) {
                                    if (socket.isBoardToken(queue.boardToken)) {
                                        // This suspends the collector, so every later socket event
                                        // also waits one second.
                                        delay(1000)
                                        queue.callQueue = true
                                        _observableEventQueue.postValue(
                                            EventQueueState.CallingQueue(
                                                queue
                                            )
                                        )
                                        // Set after publishing, so the next current-queue list can
                                        // flag this queue.
                                        lastCallQueue = queue

                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Any other event type is only logged and does not change state.
                    Timber.e("$eventSocket")
                }
            }
        }
    }

    /**
     * Written by the ping coroutine and read by the socket coroutine.
     */
    private var currentTimePing: Long = 0
    private fun pingSocket() {
        if (!fetchedOnce.compareAndSet(false, true)) return

        viewModelScope.launch(handler) {
            for (event in tickerChannel) {
                socket.sendMessage("PING", false)
                currentTimePing = System.currentTimeMillis()
            }
        }
    }

    /**
     * An unsuccessful HTTP response leaves the config unchanged; a thrown exception goes to the
     * handler and is only logged.
     */
    fun requestConfigBoard(token: String, languageCode: String) {
        viewModelScope.launch(handler) {
            val response = withContext(Dispatchers.IO) {
                displayRepository.loadBoardConfig(token, languageCode)
            }
            if (response.isSuccessful) {
                response.body()?.let { result ->
                    if (result.code == "0000") {
                        response.body()?.let { _observableBoardConfig.value = it }
                    } else {
                        _observableBoardConfig.value = null
                    }
                } ?: let {
                    _observableBoardConfig.value = null
                }
            }
        }
    }

    /**
     * The ticker and socket job are cancelled and the ping guard is reset before the base class
     * clears the scope.
     */
    override fun onCleared() {
        tickerChannel.cancel()
        fetchedOnce.set(false)
        jobSocket?.cancel()
        super.onCleared()
    }
}
