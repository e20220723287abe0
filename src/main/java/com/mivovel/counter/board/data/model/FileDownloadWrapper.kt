package com.mivovel.counter.board.data.model

import android.net.Uri
import com.google.gson.annotations.SerializedName

/**
 * Data classes: a wrapper for the same files equals one already queued.
 */
data class FileDownloadWrapper(@SerializedName("FileMaster") var fileMaster: List<FileMaster> = emptyList()) : ResponseCode()

data class FileMaster(
    var fileName: String = "",
    var orderNo: Int = 0,
    var fileTotal: Int = 0,
    var checksum: String = "",
    var zipFilePaths: List<ZipFileModel> = emptyList(),
    var fileId: Int = 0,
    var status: Boolean = false
)

data class ZipFileModel(var no: Int = 0, var name: String = "", var checksum: String = "", var id: Int = 0, var url: String = "")

class AdsLocalPath(var paths: List<String>? = null)

/**
 * One file to download: its zip parts and the sha256 of the extracted file.
 */
class FileDownload(val fileId: Int, fileName: String, checksum: String, urls: List<Zip>) {
    val filename = fileName
    val sha256 = checksum
    val zip = urls
}

class Zip(name: String, checksum: String, val uri: Uri) {
    val filename = name
    val sha256 = checksum
}
