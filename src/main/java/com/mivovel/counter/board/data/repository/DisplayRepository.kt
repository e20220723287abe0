/*
 * Thin layer over BoardApi for the display screens: config, file lists by type, and one file's
 * download details. Each call returns the Retrofit Response unchanged.
 */
package com.mivovel.counter.board.data.repository

import com.mivovel.counter.board.data.remote.BoardApi

class DisplayRepository(private val api: BoardApi) {

    suspend fun loadBoardConfig(token: String, languageCode: String) = api.boardConfig(token, languageCode)

    suspend fun requestAdsBanner(token: String) = api.files(token, "ads")

    suspend fun requestSound(token: String) = api.files(token, "sound")

    suspend fun requestFileDownload(token: String, fileId: Int) = api.file(token, fileId)
}
