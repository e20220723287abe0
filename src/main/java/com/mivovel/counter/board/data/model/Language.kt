package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

/**
 * The language index: each language's code, local name, strings file link and version.
 */
class LanguageDisplay(val lang: List<Language>?)

class Language(
    @SerializedName("code")
    val languageCode: String,
    @SerializedName("name")
    val languageName: String,
    val link: String,
    val version: String
)

class LanguageResponse(val code: String, val localName: String)

class LanguageWrapper(val languages: List<LanguageResponse> = emptyList())
