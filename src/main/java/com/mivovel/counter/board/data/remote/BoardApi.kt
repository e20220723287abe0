/*
 * Retrofit interface for the board server. Each suspend call returns the raw Response, so callers
 * check the HTTP status and body themselves. Paths are relative to the base URL set where Retrofit
 * is built.
 */
package com.mivovel.counter.board.data.remote

import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.model.LoginRequest
import com.mivovel.counter.board.data.model.LoginResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The board server's REST calls.
 */
interface BoardApi {
    @POST("CS_Board/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * staff_token and lang go in the query string.
     */
    @GET("CS_Board/config")
    suspend fun boardConfig(@Query("staff_token") token: String, @Query("lang") languageCode: String): Response<BoardConfigWrapper>

    /** type is "ads" (ads and banners) or "sound". */
    @GET("CS_Board/files")
    suspend fun files(@Query("staff_token") token: String, @Query("type") type: String): Response<FileResourceResponse>

    /**
     * Returns the zip parts and checksums for the file whose fileId is given.
     */
    @GET("CS_Board/file")
    suspend fun file(@Query("staff_token") token: String, @Query("file_id") fileId: Int): Response<FileDownloadWrapper>

    @GET
    suspend fun text(@Url url: String): Response<String>
}
