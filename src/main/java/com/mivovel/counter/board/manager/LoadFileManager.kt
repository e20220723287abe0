/*
 * Downloads every part listed in a FileDownload, checks each against its SHA-256, then extracts
 * the first part whose name ends in ".zip" and reports each stage to a ProgressListener. Download
 * progress comes from an OkHttp network interceptor that wraps each response body in
 * ProgressResponseBody; its reads call progressDownloadListener, which turns bytes into a
 * percentage offset by currentDownload, the count of finished parts. Downloading and extraction
 * each run as a flow that checkCauseRetry retries after a three-second wait on network, HTTP or
 * checksum failures. Parts already on disk with a matching hash are reused instead of fetched
 * again.
 */
package com.mivovel.counter.board.manager

import android.content.Context
import android.net.Uri
import com.mivovel.counter.board.data.model.FileDownload
import com.mivovel.counter.board.util.UnknownSHA256Exception
import com.mivovel.counter.board.util.getSha256
import java.io.File
import java.io.InterruptedIOException
import java.net.HttpRetryException
import java.net.SocketException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.progress.ProgressMonitor
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import okio.sink
import org.apache.commons.io.FilenameUtils
import timber.log.Timber

/**
 * currentDownload is never reset, so calling loadAndExtractFile a second time on the same instance
 * offsets its progress by the parts counted in the earlier run.
 */
class LoadFileManager(
    context: Context,
    private val fileDownload: FileDownload,
    private val progressListener: ProgressListener
) {
    companion object {
        /** Deletes the downloaded parts that are left. */
        fun destroyCache(context: Context) {
            // Removes everything under Download_File, including fully downloaded parts; if
            // getExternalFilesDir or listFiles returns null, nothing happens.
            context.getExternalFilesDir("Download_File")?.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    enum class LoadFileType {
        DOWNLOAD_FILE, EXTRACT_FILE
    }

    interface ProgressListener {
        fun setup(loadFileType: LoadFileType)
        fun onProgress(process: Int, current: Int, total: Int)
        fun onSuccess(fileId: Int, path: String)
        fun onAttempt(message: String?, attempt: Long)
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, so the !! makes
     * construction throw in that case.
     */
    private val downloadDir = context.getExternalFilesDir("Download_File")!!
    private val unzipDir = context.getExternalFilesDir("Unzip_File")!!

    /**
     * Index of the part now downloading; each successful part raises it by one.
     */
    private var currentDownload = 0

    private val logging =
        HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
    /**
     * The interceptor lambda reads progressDownloadListener only when a request runs, after
     * construction, so the property being declared further down is not a problem.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(logging)
        .addNetworkInterceptor(Interceptor { chain ->
            val originalResponse = chain.proceed(chain.request())
            originalResponse.newBuilder()
                .body(ProgressResponseBody(originalResponse.body!!, progressDownloadListener))
                .build()
        }).build()

    private val handler = CoroutineExceptionHandler { _, throwable ->
        Timber.d(throwable)
    }

    private val progressDownloadListener = object : ProgressResponseBody.ProgressListener {
        override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
            // A server that sends no length gives -1, and then no progress is reported. Example: 3
            // parts, second one (currentDownload 1) with 512 of 1024 bytes read gives 50 + 100 =
            // 150 out of a 300 scale.
            if (contentLength != -1L) {
                val sumSize = fileDownload.zip.size
                // Each finished file counts as 100, the current one adds its own percentage
                val progress =
                    (100 * bytesRead / contentLength).toInt() + (currentDownload * 100)
                progressListener.onProgress(progress, currentDownload, sumSize)
            }
        }

        // Called from executeFile's collect, so a part reused from the cache is counted too.
        override fun successfully(pathFile: String) {
            currentDownload++
        }
    }

    /**
     * Parts download one after another because executeFile suspends until its flow completes. The
     * extraction is checked against fileDownload.sha256, not a part's hash. If no part ends in
     * ".zip", onSuccess is never called.
     */
    suspend fun loadAndExtractFile() {
        Timber.d("start Download")
        progressListener.setup(LoadFileType.DOWNLOAD_FILE)
        progressListener.onProgress(0, 0, fileDownload.zip.size)
        fileDownload.zip.map {
            Timber.d("$it")
            executeFile(it.uri, it.sha256)
        }
        Timber.d("end Download")
        progressListener.setup(LoadFileType.EXTRACT_FILE)
        // The -1 counts mark the extraction phase, which has no part numbers.
        progressListener.onProgress(0, -1, -1)
        fileDownload.zip.firstOrNull {
            it.uri.lastPathSegment?.endsWith(".zip") == true
        }?.let {
            val pathFileUnzip = "${downloadDir.path}/${it.uri.lastPathSegment}"
            extractFile(pathFileUnzip, fileDownload.sha256)
        }
    }

    /**
     * The comparison ignores case. A mismatched file is deleted so that the next attempt downloads
     * it fresh; a missing path returns false without deleting anything.
     */
    private fun checkSha256(file: File, checksum: String): Boolean {

        if (!file.isFile) return false
        val sha = getSha256(file)
        if (sha.uppercase() != checksum.uppercase()) {
            file.delete()
            return false
        }
        return true
    }

    /**
     * retryWhen reruns the whole block, so each attempt first checks the cache again. Exceptions
     * that checkCauseRetry rejects propagate out of loadAndExtractFile.
     */
    private suspend fun executeFile(uri: Uri, sha256: String) {
        val fileExecute = flow {

            // A URI without a path segment throws NullPointerException here, which is not retried.
            val pathFile = "${downloadDir.absolutePath}/${uri.lastPathSegment!!}"
            val downloadFile = File(pathFile)
            if (checkSha256(downloadFile, sha256)) {
                emit(downloadFile)
                return@flow
            }

            val request: Request = Request.Builder().url(uri.toString()).build()
            val response = withContext(Dispatchers.IO) {
                client.newCall(request).execute()
            }

            val body = response.body
            // A failed HTTP status closes the response and throws HttpRetryException, which
            // checkCauseRetry retries.
            if (!response.isSuccessful || body == null) {
                body?.close()
                throw HttpRetryException("Download fail HTTP ${response.code}", response.code)
            }

            withContext(Dispatchers.IO) {
                // writeAll reads through ProgressResponseBody's source, so each chunk fires
                // update; sink() overwrites any partial file left by an earlier attempt.
                body.use { downloadFile.sink().buffer().use { sink -> sink.writeAll(it.source()) } }
            }

            // A mismatch deletes the file and throws UnknownSHA256Exception, which checkCauseRetry
            // retries.
            // Taken before checkSha256 deletes a file that does not match.
            val downloadedSha = getSha256(downloadFile)
            if (!checkSha256(downloadFile, sha256)) {
                throw UnknownSHA256Exception("Download fail checksum not match! SHA256:$downloadedSha")
            }

            emit(downloadFile)
        }.retryWhen { cause, attempt ->
            checkCauseRetry(cause, attempt)
        }

        fileExecute.collect {
            progressDownloadListener.successfully(it.absolutePath)
        }
    }

    /**
     * The flow emits nothing if the archive is missing, and then onSuccess is not called.
     */
    private suspend fun extractFile(pathFileUnzip: String, sha256: String) {
        val extractFile = flow {
            val fileUnzip = File(pathFileUnzip)
            if (!fileUnzip.isFile) return@flow

            val extractFile = withContext(Dispatchers.IO) {
                val zipFile = ZipFile(fileUnzip).apply {
                    // With this flag, extractAll returns at once and the work continues in the
                    // background, which is why the loop below polls the monitor.
                    isRunInThread = true
                }
                zipFile.extractAll(unzipDir.absolutePath)
                // The first entry's output path, as zip4j names it; the monitor names the file in work,
                // and nothing once it is done, which may be before the first poll.
                var singleFileName: String? = zipFile.fileHeaders.firstOrNull()?.let { File(unzipDir, it.fileName).path }
                val monitor = zipFile.progressMonitor
                // Poll the extraction running in the background until it is done
                while (monitor.state != ProgressMonitor.State.READY) {
                    singleFileName = monitor.fileName ?: singleFileName
                    progressListener.onProgress(monitor.percentDone, -1, -1)
                }

                Timber.d("fileHeaders: ${zipFile.fileHeaders.map { it.fileName }}")

                // A single-entry archive has its entry renamed to fileDownload.filename plus the
                // entry's extension and is hash-checked. Example: entry "data.db" with filename
                // "board" becomes "board.db". An archive with several entries returns unzipDir
                // unchecked.
                val outputFile = if (zipFile.fileHeaders.size <= 1) {
                    val extension = FilenameUtils.getExtension(singleFileName)
                    var file = File(singleFileName!!)
                    if (extension.isNotEmpty()) {
                        val fileRename = File(unzipDir.absolutePath, "${fileDownload.filename}.$extension")
                        if (file.exists()) {
                            file.renameTo(fileRename)
                        }
                        file = fileRename
                    }

                    val extractedSha = if (file.isFile) getSha256(file) else null
                    // On a mismatch, checkSha256 deletes the extracted file, but the archive is
                    // still present, so the retry extracts it again.
                    if (!checkSha256(file, sha256)) {
                        throw UnknownSHA256Exception("Download fail checksum not match! SHA256:$extractedSha")
                    }
                    file
                } else {
                    unzipDir
                }

                // Runs only after the checks pass, so a failed attempt keeps the downloaded parts
                // for the retry.
                deleteFileDownload()
                outputFile
            }

            emit(extractFile)

        }.retryWhen { cause, attempt ->
            checkCauseRetry(cause, attempt)
        }

        extractFile.collect {
            progressListener.onSuccess(fileDownload.fileId, it.absolutePath)
        }
    }

    /**
     * A file is deleted when its name appears, ignoring case, inside any part's filename; files
     * that match no part stay.
     */
    private fun deleteFileDownload() {
        (downloadDir.listFiles() ?: arrayOf()).map { file ->
            if (fileDownload.zip.firstOrNull { it.filename.contains(file.name, true) } != null) {
                file.delete()
            }
        }
    }

    /**
     * onAttempt fires for every failure, including ones that are not retried.
     * InterruptedIOException also covers socket timeouts. There is no attempt limit, so a
     * qualifying cause is retried indefinitely.
     */
    private suspend fun checkCauseRetry(cause: Throwable, attempt: Long): Boolean {
        progressListener.onAttempt(cause.message, attempt)
        val isRetry = cause is UnknownHostException
                || cause is HttpRetryException
                || cause is InterruptedIOException
                || cause is SocketException
                || cause is UnknownSHA256Exception
        if (isRetry) delay(3000)
        return isRetry
    }

    /**
     * Length and type pass straight through; only reads are counted.
     */
    private class ProgressResponseBody(
        private val responseBody: ResponseBody,
        val progressListener: ProgressListener
    ) : ResponseBody() {
        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        override fun contentType(): MediaType? {
            return responseBody.contentType()
        }

        /**
         * Each call builds a new counting wrapper starting at zero; executeFile calls it once per
         * download.
         */
        override fun source(): BufferedSource {
            return source(responseBody.source()).buffer()
        }

        private fun source(source: Source): Source {
            return object : ForwardingSource(source) {
                var totalBytesRead = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // At end of stream, read returns -1, so the total stays the same and done
                    // becomes true; progressDownloadListener ignores done.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                    progressListener.update(
                        totalBytesRead,
                        responseBody.contentLength(),
                        bytesRead == -1L
                    )
                    return bytesRead
                }
            }
        }

        interface ProgressListener {
            fun update(bytesRead: Long, contentLength: Long, done: Boolean)
            fun successfully(pathFile: String)
        }
    }
}
