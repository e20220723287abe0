/*
 * Groups the socket event names and ping/pong messages as string constants, with event names
 * nested under Event.
 */
package com.mivovel.counter.board.util

object Socket {
    object Event {
        const val CURRENT_QUEUE = "currentq"
        const val CALL_QUEUE = "callqueue"
        const val CLEAR_QUEUE = "clearq"
        const val ADS_FULL_SCREEN = "adsfullscreen"
        const val SOUND_FILE = "getsoundfiles"
        const val ADS_FILE = "getadsfiles"
        const val REQ_ADS_BANNER = "reqadsbanner"
        const val TOKEN_INVALID = "invalidstaff"
    }

    /**
     * Holds the same value as Event.CURRENT_QUEUE, so either reference names the same event.
     */
    const val CURRENT_QUEUE = "currentq"
    const val PING = "PING"
    const val PONG = "PONG"
}
