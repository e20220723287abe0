/*
 * Shared timing and display-count constants; the two ticker delays are 10,000 and 20,000.
 */
package com.mivovel.counter.board.util

const val PING_SOCKET_SECONDS: Long = 10

const val TICKER_DELAY: Long = 10 * 1000L

const val TICKER_DELAY_FULL_SCREEN: Long = 20 * 1000L

const val DISPLAY_SHOW_ITEM_COUNT = 6
