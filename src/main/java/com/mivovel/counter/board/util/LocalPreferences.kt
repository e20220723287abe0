/*
 * Wraps Hawk key-value storage as typed properties for board config, login, token, language data,
 * download caches and the full-screen setting. Each getter reads Hawk on every access and falls
 * back to a default, and each setter writes straight through. Values therefore outlive the object,
 * and every instance sees the same store. clear() deletes only some keys and leaves the language
 * and download caches in place.
 */
package com.mivovel.counter.board.util

import com.orhanobut.hawk.Hawk
import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.FullScreen
import com.mivovel.counter.board.data.model.LanguageWrapper
import com.mivovel.counter.board.data.model.LoginResponse
import java.util.HashMap
import java.util.Locale

class LocalPreferences {

    var boardConfig: BoardConfigWrapper?
        get() = Hawk.get(BOARD_CONFIG, null)
        set(value) {
            Hawk.put(BOARD_CONFIG, value)
        }

    var login: LoginResponse?
        get() = Hawk.get(LoginResponse::class.java.name, null)
        set(value) {
            Hawk.put(LoginResponse::class.java.name, value)
        }

    var boardToken: String?
        get() = Hawk.get(BOARD_TOKEN, null)
        set(value) {
            Hawk.put(BOARD_TOKEN, value)
        }

    /**
     * The getter ignores the backing field and reads Hawk each time, falling back to "en" when no
     * value is stored, including after clear().
     */
    var languageCode: String = "en"
        get() = Hawk.get<String?>(LANGUAGE_CODE, null) ?: "en"
        set(value) {
            Hawk.put(LANGUAGE_CODE, value)
            field = value
        }

    var cacheJsonLanguageApp: String? = null
        get() {
            return Hawk.get(JSON_LANGUAGE_APP, null)
        }
        set(value) {
            Hawk.put(JSON_LANGUAGE_APP, value)
            field = value
        }

    /**
     * Keys are uppercased with the default locale, so "vi" and "VI" share one entry stored under
     * LANGUAGE_VERSION followed by "_VI".
     */
    fun setLanguageVersion(key: String, version: String) {
        Hawk.put("${LANGUAGE_VERSION}_${key.uppercase(Locale.getDefault())}", version)
    }

    fun getLanguageVersion(key: String): String {
        // Returns an empty string when no version has been stored for that key.
        return Hawk.get("${LANGUAGE_VERSION}_${key.uppercase(Locale.getDefault())}", "")
    }

    var cacheLanguageWrapper: LanguageWrapper = LanguageWrapper()
        get() {
            // A missing entry yields a new LanguageWrapper rather than null.
            return Hawk.get(LANGUAGE_WRAPPER, LanguageWrapper())
        }
        set(value) {
            Hawk.put(LANGUAGE_WRAPPER, value)
            field = value
        }

    var cacheFileDownload: List<FileDownloadWrapper>
        get() {
            return Hawk.get(CACHE_FILE_DOWNLOAD, emptyList())
        }
        set(value) {
            Hawk.put(CACHE_FILE_DOWNLOAD, value)
        }

    /**
     * Returns an empty map when nothing is stored; changes to the returned map are stored only
     * after the map is assigned back through this setter.
     */
    var cacheFileId: HashMap<Int, Boolean>
        get() {
            return Hawk.get(CACHE_DOWNLOAD_FILE_ID, HashMap())
        }
        set(value) {
            Hawk.put(CACHE_DOWNLOAD_FILE_ID, value)
        }

    /**
     * A caller that changes a field must reassign the object through this setter for the change to
     * be stored, as runRequestConfigBoard does.
     */
    var fullScreen: FullScreen = FullScreen()
        get() {
            return Hawk.get(FULL_SCREEN, FullScreen())
        }
        set(value) {
            Hawk.put(FULL_SCREEN, value)
            field = value
        }

    /**
     * Removes config, login, language code, token and full-screen; the language JSON, language
     * versions, language wrapper and file caches stay.
     */
    fun clear() {
        Hawk.delete(BOARD_CONFIG)
        Hawk.delete(LoginResponse::class.java.name)
        Hawk.delete(LANGUAGE_CODE)
        Hawk.delete(BOARD_TOKEN)
        Hawk.delete(FULL_SCREEN)
    }
}

private const val BOARD_CONFIG = "com.mivovel.counter.board.data.model.BoardConfigResponse"
private const val BOARD_TOKEN = "com.mivovel.counter.board.BOARD_TOKEN"
private const val LANGUAGE_CODE = "com.mivovel.counter.board.LANGUAGE_CODE"
private const val JSON_LANGUAGE_APP = "com.mivovel.counter.board.JSON_LANGUAGE_APP"
private const val LANGUAGE_VERSION = "com.mivovel.counter.board.LANGUAGE_VERSION"
private const val LANGUAGE_WRAPPER = "com.mivovel.counter.board.LANGUAGE_WRAPPER"
private const val CACHE_FILE_DOWNLOAD = "com.mivovel.counter.board.CACHE_FILE_DOWNLOAD_DATA"
private const val CACHE_DOWNLOAD_FILE_ID = "com.mivovel.counter.board.CACHE_DOWNLOAD_FILE_ID"
private const val FULL_SCREEN = "com.mivovel.counter.board.FULL_SCREEN"
