/*
 * Fetches the ad banner list, reusing the view model's cached list unless a reset is asked for,
 * then handles each "ads" file with an .mp4 extension. Such a file is reported at once if a
 * matching file already sits in the extract directory; otherwise its download is requested.
 * Results go into shared view-model state: adsFileResource, downloadAdsComplete and
 * _observableProcessDownloadState. The flow emits the response once per run, and
 * RequestAdsBannerObserver then asks for the sound packs. Host lookup failures rerun the whole
 * flow every three seconds, while other exceptions leave run().
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.data.model.EventAds
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.state.ProcessDownloadState
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.withContext
import org.apache.commons.io.FilenameUtils
import org.greenrobot.eventbus.EventBus
import retrofit2.Response
import timber.log.Timber

/**
 * Suspends until the request, any downloads and the sound request are done.
 */
internal suspend fun requestAdsBannerBlock(viewModel: DisplayBoardViewModel, isReset: Boolean) =
    RequestAdsBannerCollector(viewModel, isReset).run()

/**
 * Where the ads request ends: the sound packs are requested once the ads are handled.
 */
internal class RequestAdsBannerObserver(private val collector: RequestAdsBannerCollector) :
    FlowCollector<Response<FileResourceResponse>> {
    // The value is ignored, so sounds are requested after every emitted response, failed ones
    // included.
    override suspend fun emit(value: Response<FileResourceResponse>) {
        collector.viewModel.requestSound()
    }
}

internal class RequestAdsBannerCollector(
    val viewModel: DisplayBoardViewModel,
    private val isReset: Boolean,
) {

    suspend fun run() {
        flow<Response<FileResourceResponse>> {
            val emitResponse = withContext(Dispatchers.IO) {
                // Wrapping the cache in Response.success lets the checks below treat cached and
                // fresh lists alike.
                if (viewModel.adsFileResource != null && isReset.not()) {
                    Timber.d("not request")
                    Response.success(viewModel.adsFileResource)
                } else {
                    Timber.d("new request")
                    viewModel.displayRepository.requestAdsBanner(viewModel.token)
                }
            }
            emitResponse.let { response ->
                val fileResource = response.body()

                // A failed, empty or bodiless response still reaches emit below, so sounds are
                // still requested.
                if (response.isSuccessful.not() || fileResource == null || fileResource.lstFile.isNullOrEmpty()
                ) {
                    // Finish is posted on this path too, so the ads event stops whatever the
                    // outcome.
                    EventBus.getDefault().post(EventAds.Finish)
                    viewModel.adsFileResource = null
                    viewModel.downloadAdsComplete = false
                    viewModel._observableProcessDownloadState.value =
                        ProcessDownloadState.Done(null, true)
                } else {
                    // Only a "0000" list is cached, so a failed one is asked for again next time.
                    viewModel.adsFileResource = response.body()?.takeIf { it.code == "0000" }

                    // A successful, non-empty list whose code is not "0000" changes no download
                    // state here.
                    val configAds = response.body()

                    configAds?.let { ads ->

                        if (ads.code == "0000") {
                            //stop event
                            EventBus.getDefault().post(EventAds.Finish)

                            ads.lstFile.forEachIndexed { _, file ->
                                val mediaList = ads.lstFile.filter { mediaFile ->
                                    mediaFile.fileType == "ads"
                                }

                                // If no file has type "ads", each pass marks the ads complete and
                                // posts Done with the view model's isReset, not this collector's
                                // flag.
                                if (mediaList.isNotEmpty()) {
                                    if (file.fileType == "ads") {
                                        // The extension is lowercased first, so "clip.MP4" yields
                                        // ".mp4" and matches, while other ad types are skipped.
                                        if ('.' + FilenameUtils.getExtension(file.fileSource)
                                                .lowercase() == ".mp4"
                                        ) {

                                            //if a file has been used to download before
                                            val videoFile =
                                                viewModel.dirExtractFile.listFiles()?.find {
                                                    // This is a case-insensitive substring match, and a
                                                    // null listFiles() result counts as not found, which
                                                    // leads to a download.
                                                    it.name.contains(file.fileSource, true)
                                                }

                                            // This flag is cleared for every .mp4 ad, so a
                                            // download still has to finish.
                                            viewModel.downloadAdsComplete = false

                                            videoFile?.let {
                                                viewModel.progressDownloadListener.onSuccess(
                                                    file.fileId,
                                                    it.absolutePath
                                                )

                                            } ?: run {
                                                withContext(Dispatchers.IO) {
                                                    viewModel.displayRepository.requestFileDownload(
                                                        fileId = file.fileId,
                                                        token = viewModel.token
                                                    )
                                                }.run {
                                                    // A download answer is passed on only when it
                                                    // succeeds with code "0000"; otherwise it is dropped
                                                    // without notice.
                                                    if (isSuccessful && body()?.code == "0000") {
                                                        body()?.let {
                                                            viewModel.sendFileDownload(it)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                } else {

                                    viewModel.downloadAdsComplete = true
                                    viewModel._observableProcessDownloadState.value =
                                        ProcessDownloadState.Done(ads, viewModel.isReset)
                                }
                            }

                        }

                    }
                }
                emit(response)
            }
        }
            .retryWhen { cause, _ ->
                Timber.e(cause)
                // For example, a DNS failure waits 3000 ms and then reruns the flow, so the banner
                // request is made again.
                if (cause is UnknownHostException) {
                    delay(3000L)
                    true
                } else {
                    false
                }
            }
            .collect(RequestAdsBannerObserver(this))
    }
}
