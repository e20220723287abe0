/*
 * Login body sent by Gson; three fields go out under snake_case keys, while password keeps its
 * name.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

class LoginRequest(
    @SerializedName("login_name")
    val loginName: String,
    val password: String,
    @SerializedName("board_token")
    val boardToken: String,
    @SerializedName("language_code")
    val languageCode: String
)
