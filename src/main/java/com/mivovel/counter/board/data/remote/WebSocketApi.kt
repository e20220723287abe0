/*
 * Scarlet socket interface: events arrive on a coroutine channel, and sendText pushes plain text
 * out.
 */
package com.mivovel.counter.board.data.remote

import com.tinder.scarlet.WebSocket
import com.tinder.scarlet.ws.Receive
import com.tinder.scarlet.ws.Send
import kotlinx.coroutines.channels.ReceiveChannel

interface WebSocketApi {
    @Receive
    fun observeWebSocketEvent(): ReceiveChannel<WebSocket.Event>

    @Send
    fun sendText(text: String): Boolean
}
