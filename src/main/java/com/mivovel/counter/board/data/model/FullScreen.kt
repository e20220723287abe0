package com.mivovel.counter.board.data.model

/**
 * Full-screen ads flag and the delay in ms before they open.
 */
class FullScreen(var fullScreen: Boolean = false, var delay: Long = 20000) {
    fun isFullScreen() = fullScreen
}
