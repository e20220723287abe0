/*
 * Download progress states: a step with its current and total counts, the finished file list with
 * a reset flag, completion, and the file type about to load.
 */
package com.mivovel.counter.board.data.state

import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.manager.LoadFileManager

sealed class ProcessDownloadState {
    class Process(val process: Int, val current: Int, val total: Int) : ProcessDownloadState()
    class Done(val fileResource: FileResourceResponse?, val isReset: Boolean) : ProcessDownloadState()
    object DownloadComplete : ProcessDownloadState()
    class BeforeDownload(val loadFileType: LoadFileManager.LoadFileType) : ProcessDownloadState()
}
