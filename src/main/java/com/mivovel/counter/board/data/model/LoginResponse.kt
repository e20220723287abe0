package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson-mapped login reply carrying token, name and location; incorrectField comes from the JSON
 * key incorrect_field.
 */
class LoginResponse(
        var token: String,
        var name: String,
        @SerializedName("incorrect_field")
        var incorrectField: String,
        var location: String
) : ResponseCode()
