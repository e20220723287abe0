/*
 * Wraps ScarletClient's two sockets. General messages go to the queue socket and, by default, also
 * to the file socket, while file checks go only to the file socket.
 */
package com.mivovel.counter.board.data.repository

import com.mivovel.counter.board.data.remote.ScarletClient

class WebSocketRepository(private val scarletClient: ScarletClient) {

    fun observeWebSocketEvent() = scarletClient.webSocket.observeWebSocketEvent()

    fun observeFile() = scarletClient.socketFile.observeWebSocketEvent()

    /**
     * Sends on the queue socket and, unless told not to, on the file socket too.
     */
    fun sendMessage(text: String, withFileSocket: Boolean = true) {
        scarletClient.webSocket.sendText(text)
        if (withFileSocket) scarletClient.socketFile.sendText(text)
    }

    fun sendCheckFileAds(ids: List<String>) {
        // For example, ids "3" and "7" send CHECKFILE|[3,7].
        scarletClient.socketFile.sendText("CHECKFILE|[${ids.joinToString(",")}]")
    }

    fun isBoardToken(token: String?) = token == scarletClient.getBoardToken()
}
