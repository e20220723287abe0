/*
 * Sealed event types: queue list updates, a single call, and full-screen ads, plus socket connect
 * or failure and the signal that ends ads.
 */
package com.mivovel.counter.board.data.model

sealed class EventQueueState {
    class CurrentQueue(val currentQueue: List<Queue>) : EventQueueState()
    class CallingQueue(val queue: Queue) : EventQueueState()
    class AdsFullScreen(val fileResource: FileResourceResponse) : EventQueueState()
}

sealed class SocketHandleState {
    object Conneted : SocketHandleState()
    class Fail(val throwable: Throwable) : SocketHandleState()
}

sealed class EventAds {
    object Finish : EventAds()
}
