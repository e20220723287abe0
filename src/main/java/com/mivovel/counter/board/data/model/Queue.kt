package com.mivovel.counter.board.data.model

/**
 * callQueue is left out of equality, so a called queue matches the same queue in a later list.
 */
data class Queue(val queueNo: String? = null, val counterNo: String? = null, val boardToken: String? = null) {
    var callQueue: Boolean = false
}

class CurrentQueueWrapper(val currentQueue: List<Queue> = emptyList())
