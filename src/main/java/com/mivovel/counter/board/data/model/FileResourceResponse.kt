package com.mivovel.counter.board.data.model

class FileResourceResponse(var lstFile: List<LstFile> = emptyList()) : ResponseCode()

/**
 * One ads, banner or sound entry; pathSource is the local file once downloaded.
 */
class LstFile(
    var orderNo: Int = 0,
    var pathSource: String = "",
    var fileSource: String = "",
    var fileType: String = "",
    var fileId: Int = 0
)
