package com.mivovel.counter.board.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.mivovel.counter.board.data.model.LanguageResponse
import java.io.File
import java.security.MessageDigest

/**
 * The server's origin: the system property com.mivovel.counter.board.SERVER when set (runs and tests
 * point it at the stand-in), else the vendor's origin given.
 */
fun server(origin: String): String = System.getProperty("com.mivovel.counter.board.SERVER") ?: origin

/**
 * Null when the text is not JSON of that shape.
 */
fun <T> jsonToObject(json: String, type: Class<T>): T? = try {
    Gson().fromJson(json, type)
} catch (e: JsonSyntaxException) {
    null
}

fun parseColor(color: String): Int = Color.parseColor(color)

@JvmName("parseColorOf")
fun String.parseColor(): Int = parseColor(this)

/**
 * The cached entry of the current language, or null before the languages are loaded.
 */
fun getLanguageName(): LanguageResponse? {
    val pref = LocalPreferences()
    return pref.cacheLanguageWrapper.languages.firstOrNull { it.code == pref.languageCode }
}

/**
 * Whether this app is the device's HOME launcher.
 */
fun isMyLauncher(context: Context): Boolean {
    val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    val info = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
    return info?.activityInfo?.packageName == context.packageName
}

fun getSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(8192)
        var read = input.read(buffer)
        while (read != -1) {
            digest.update(buffer, 0, read)
            read = input.read(buffer)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

class UnknownSHA256Exception(message: String) : Exception(message)
