package com.mivovel.counter.board.data.model

/**
 * Result code and message that every server answer carries; "0000" is success.
 */
open class ResponseCode {
    var code: String = ""
    var message: String? = null
}
