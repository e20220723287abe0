package com.mivovel.counter.board.data.repository

import com.mivovel.counter.board.data.model.LoginRequest
import com.mivovel.counter.board.data.remote.BoardApi

class AuthRepository(private val api: BoardApi) {

    suspend fun connectApiLogin(request: LoginRequest) = api.login(request)

    suspend fun loadBoardConfig(token: String, languageCode: String) = api.boardConfig(token, languageCode)

    /** The body as text: the language index or one language's strings. */
    suspend fun fetchLanguageDisplay(url: String) = api.text(url)
}
