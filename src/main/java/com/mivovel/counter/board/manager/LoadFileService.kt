/*
 * Runs a foreground service that downloads and extracts file bundles one bundle at a time.
 * onStartCommand splits each incoming wrapper into single-file wrappers and skips file ids already
 * marked done. observableFilDownload removes duplicates, saves the pending list to preferences and
 * sends each wrapper to a channel. One coroutine started in onCreate reads that channel and runs
 * LoadFileManager for every file. The progress listener's onSuccess marks the id done, removes the
 * wrapper from the saved queue and stops the service once the queue is empty.
 */
package com.mivovel.counter.board.manager

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder

import com.mivovel.counter.board.data.model.FileDownload
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.Zip
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.Notifications

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.parceler.Parcels

import timber.log.Timber

class LoadFileService : Service(), CoroutineScope {

  private val job = Job()
  override val coroutineContext: CoroutineContext
    get() = job + Dispatchers.Main
  /**
   * With no capacity given this channel is a rendezvous channel, so each send waits in its own
   * coroutine until the loop in onCreate takes the wrapper, and wrappers are handled strictly one
   * after another.
   */
  private val channel: Channel<FileDownloadWrapper> = Channel()
  /**
   * This is the pending queue that is mirrored into preferences after every change;
   * observableFilDownload compares against it with indexOf, which uses equals.
   */
  val cacheFileDownloadData: MutableList<FileDownloadWrapper> = mutableListOf()
  val preferences = LocalPreferences()
  /**
   * The consumer loop sets this before it starts downloading, so onSuccess knows which wrapper has
   * just finished.
   */
  private var currentFileDownloadWrapper: FileDownloadWrapper? = null
  private val handler = CoroutineExceptionHandler { _, exception ->
    Timber.e(exception)
  }
  private val progressDownload: LoadFileManager.ProgressListener =
    object : LoadFileManager.ProgressListener {

      override fun setup(loadFileType: LoadFileManager.LoadFileType) {
        Timber.d("setup: $loadFileType")
      }

      override fun onProgress(process: Int, current: Int, total: Int) {
        Timber.d("onProgress: progress=$process $current/$total")
      }

      override fun onSuccess(fileId: Int, path: String) {
        Timber.d("onSuccess: $fileId $path")
        currentFileDownloadWrapper?.let {
          val mapCache = preferences.cacheFileId
          // Wrappers built in onStartCommand hold exactly one file, so first() is that file;
          // storing true makes later intents skip this id.
          mapCache[it.fileMaster.first().fileId] = true
          preferences.cacheFileId = mapCache
          // A finished wrapper leaves the persisted queue, so a restart replays only what is left.
          cacheFileDownloadData.remove(it)
          preferences.cacheFileDownload = cacheFileDownloadData
          // Give the last download a moment before the service stops itself
          launch(handler) {
            delay(3000L)
            // The queue is checked again after the delay, so a wrapper queued in the meantime
            // keeps the service running.
            if (cacheFileDownloadData.isEmpty()) stopSelf()
          }
        }
      }

      override fun onAttempt(message: String?, attempt: Long) {
        Timber.d("onAttempt: $message $attempt")
      }

    }

  override fun onCreate() {
    super.onCreate()
    // The service is promoted to the foreground with notification id 989 before any download
    // starts.
    startForeground(
      989,
      getNotifications(baseContext).createNotification(
        title = "QueQ Download File",
        content = "Service running"
      ).build()
    )
    // Downloads queued wrappers one after another
    launch(handler) {
      for (fileDownloadWrapper in channel) {
        Timber.d("start even ticker")
        currentFileDownloadWrapper = fileDownloadWrapper
        val loadFileManagers = fileDownloadWrapper.fileMaster.map {
          // Zip parts are sorted by name before the download, so parts named "b" and "a" are
          // handled as [a, b].
          val urls = it.zipFilePaths.sortedBy { zipFile -> zipFile.name }
            .map { data ->
              Zip(
                name = data.name,
                checksum = data.checksum,
                uri = Uri.parse(data.url)
              )
            }
          FileDownload(
            fileId = it.fileId,
            fileName = it.fileName,
            checksum = it.checksum,
            urls = urls

          )
        }

        loadFileManagers.forEach {
          LoadFileManager(
            context = baseContext,
            fileDownload = it,
            progressDownload
          ).loadAndExtractFile()
        }
        Timber.d("end even ticker")
      }
    }

    // Wrappers saved by an earlier run are queued again on create; they only survive when
    // onDestroy did not run, because onDestroy clears them.
    preferences.cacheFileDownload.forEach {
      observableFilDownload(it)
    }


  }

  private var sNotifications: Notifications? = null
  @Synchronized
  internal fun getNotifications(context: Context): Notifications {
    if (sNotifications == null) {
      sNotifications = Notifications(context)
    }
    return sNotifications!!
  }

  private fun observableFilDownload(fileDownload: FileDownloadWrapper) {
    launch(handler) {
      // An equal wrapper that is already pending is neither queued nor sent a second time.
      if (cacheFileDownloadData.indexOf(fileDownload) == -1) {
        cacheFileDownloadData.add(fileDownload)
        Timber.d("channel send: ${fileDownload.hashCode()} ${fileDownload.fileMaster.first().fileId}")
        preferences.cacheFileDownload = cacheFileDownloadData
        channel.send(fileDownload)
      }
    }
  }

  override fun onDestroy() {
    // The saved queue is cleared before stopping, so a normal stop replays nothing.
    preferences.cacheFileDownload = emptyList()
    super.onDestroy()
    Timber.d("onDestroy")
    stopForeground(true)
    job.cancel()
    channel.cancel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val fileDownloadWrapper =
      Parcels.unwrap<FileDownloadWrapper>(intent?.getParcelableExtra("com.mivovel.counter.board.FILE_DOWNLOAD"))

    if (fileDownloadWrapper != null) {
      // Ids that have no entry or are still false pass this filter; with {7:true, 8:false}, the
      // input [7, 8, 9] queues 8 and 9.
      val checkCacheFileDownload = fileDownloadWrapper.fileMaster.filter {
        val isCacheFileId = preferences.cacheFileId[it.fileId]
        isCacheFileId == null || !isCacheFileId
      }

      checkCacheFileDownload.forEach {
        val mapCache = preferences.cacheFileId
        mapCache[it.fileId] = false
        preferences.cacheFileId = mapCache
        val customFileDownloadWrapper = FileDownloadWrapper(arrayListOf(it))
        customFileDownloadWrapper.code = "0000"
        customFileDownloadWrapper.message = "success"
        observableFilDownload(customFileDownloadWrapper)

      }

    } else {
      // With no wrapper in the intent, for example on a sticky restart with a null intent, the
      // service stops only when nothing is saved.
      if (preferences.cacheFileDownload.isEmpty()) {
        stopSelf()
      }
    }
    // START_STICKY asks the system to recreate the service if its process is killed.
    return Service.START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

}
