/*
 * Builds Scarlet WebSocket APIs on a shared OkHttpClient, using coroutine stream adapters and
 * exponential backoff with jitter between 1000 and 5000 ms. webSocket connects to the board
 * monitor endpoint and is built as soon as the client is constructed. socketFile connects to the
 * file download endpoint, is built on first access, and is tied to the application's foreground
 * lifecycle. Both URLs embed the staff token and board token read at build time, so later changes
 * to the stored tokens do not reach an API that already exists.
 */
package com.mivovel.counter.board.data.remote

import android.app.Application
import com.mivovel.counter.board.presentation.ui.auth.LoggedInLifecycle
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.server
import com.tinder.scarlet.Scarlet
import com.tinder.scarlet.lifecycle.android.AndroidLifecycle
import com.tinder.scarlet.retry.ExponentialWithJitterBackoffStrategy
import com.tinder.scarlet.websocket.okhttp.newWebSocketFactory
import com.tinder.streamadapter.coroutines.CoroutinesStreamAdapterFactory
import okhttp3.OkHttpClient
import timber.log.Timber

class ScarletClient(
    private val application: Application,
    private val client: OkHttpClient,
    private val loggedInLifecycle: LoggedInLifecycle
) {

    /**
     * Must stay above the init block, because init reads it through getBoardToken and property
     * initializers run in declaration order.
     */
    private val localPref = LocalPreferences()

    var webSocket : WebSocketApi


    init {
        Timber.tag("lifecycle").d("created web socket api")
        // With no stored login, the token is null and the string template writes the text null
        // into the URL.
        val token = localPref.login?.token
        val socketUrl =
            "${server("wss://api8.vendor.example")}/CS_BoardMonitorWS/params?staff_token=${token}&board_token=${getBoardToken()}"
        // Unlike socketFile, no lifecycle is set on this builder.
        webSocket = Scarlet.Builder()
            .webSocketFactory(client.newWebSocketFactory(socketUrl))
            .addStreamAdapterFactory(CoroutinesStreamAdapterFactory())
            .backoffStrategy(ExponentialWithJitterBackoffStrategy(1000, 5000))
            .build().create()
    }
    /**
     * Built on first access using a fresh LocalPreferences, so it picks up the tokens stored at
     * that moment rather than those stored when the client was created.
     */
    val socketFile : WebSocketApi by lazy {
        val preferences = LocalPreferences()
        val token = preferences.login?.token
        val socketUrl =
            "${server("wss://api8.vendor.example")}/CS_DownloadFilesWS/params?staff_token=${token}&board_token=${preferences.boardToken ?: "unknown"}"
        Scarlet.Builder()
            .webSocketFactory(client.newWebSocketFactory(socketUrl))
            .addStreamAdapterFactory(CoroutinesStreamAdapterFactory())
            .backoffStrategy(ExponentialWithJitterBackoffStrategy(1000, 5000))
            .lifecycle(AndroidLifecycle.ofApplicationForeground(application))
            .build().create()
    }

    /**
     * Falls back to unknown when no board token is stored.
     */
    fun getBoardToken() = localPref.boardToken ?: "unknown"
}
