/*
 * Runs the login screen's network work and publishes the results as LiveData. requestLogin posts
 * loading states, calls the repository on the IO dispatcher, and on response code "0000" stores
 * the login and board token, then fetches the board config before posting success.
 * fetchLanguageDisplay and loadLanguageDisplay download a language index, cache and publish its
 * codes and names, then download each language's strings and pass them to setString, which merges
 * the nested JSON groups into one map registered with Restring. Exceptions thrown inside these
 * coroutines reach handler, which posts LoginState.Fail. signInAuto replays a stored login without
 * any request.
 */
package com.mivovel.counter.board.presentation.ui.auth

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.mivovel.counter.board.data.model.LanguageDisplay
import com.mivovel.counter.board.data.model.LanguageResponse
import com.mivovel.counter.board.data.model.LanguageWrapper
import com.mivovel.counter.board.data.model.LoginRequest
import com.mivovel.counter.board.data.model.LoginResponse
import com.mivovel.counter.board.data.repository.AuthRepository
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.server
import dev.b3nedikt.restring.Restring
import io.reactivex.disposables.Disposable
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class AuthenticationViewModel(application: Application, private val repository: AuthRepository) : AndroidViewModel(application) {

    /**
     * Persists the login body, board token, board config, full-screen flag, cached language list
     * and per-language versions between runs.
     */
    private val localPref = LocalPreferences()

    private val context: Context

    private val gson = Gson()

    private var disposable: Disposable? = null

    private val _observableLogin = MutableLiveData<LoginState>()
    private val _observableLanguage = MutableLiveData<LanguageWrapper>()
    private val _observableLoginFail = MutableLiveData<String>()

    var isRestartApp: Boolean = false

    /**
     * Set to false synchronously when a language fetch starts and posted true when it finishes, so
     * observers can wait for the strings.
     */
    private val _observableFetchLanguageApp = MutableLiveData<Boolean>()

    val observableFetchLanguageApp: LiveData<Boolean>
        get() = _observableFetchLanguageApp

    // Reports coroutine failures to the login observers
    private val handler = CoroutineExceptionHandler { _, throwable ->
        _observableLogin.postValue(LoginState.Fail(throwable))
    }

    init {
        this.context = application
    }

    val observableLogin: LiveData<LoginState>
        get() = _observableLogin

    val observableLanguage: LiveData<LanguageWrapper>
        get() = _observableLanguage

    val observableLoginFail: LiveData<String>
        get() = _observableLoginFail

    fun requestLogin(request: LoginRequest) {
        // If the repository throws, handler posts Fail and the LoginLoading(false) at the end of
        // this block is never posted.
        viewModelScope.launch(handler) {
            _observableLogin.postValue(LoginState.LoginLoading(true))
            val login = withContext(Dispatchers.IO) {
                repository.connectApiLogin(request)
            }
            if (login.isSuccessful) {
                val response = login.body()
                if (response != null) {
                    when (response.code) {
                        "0000" -> {
                            // The whole response body is stored, and signInAuto later replays it.
                            localPref.login = login.body()
                            localPref.boardToken = request.boardToken

                            // This child coroutine runs on its own, so the outer block posts
                            // LoginLoading(false) without waiting for it, and loading can end
                            // before LoginSuccess arrives.
                            viewModelScope.launch(handler) {
                                val boardConfig = withContext(Dispatchers.IO) {
                                    repository.loadBoardConfig(response.token, request.languageCode)
                                }
                                if (boardConfig.isSuccessful) {
                                    boardConfig.body()?.let { config ->
                                        localPref.boardConfig = config
                                        // The stored full-screen object is read, changed and
                                        // written back so its other fields keep their values.
                                        val fullScreen = localPref.fullScreen
                                        fullScreen.fullScreen =
                                            config.configResponse.isfullScreen
                                        localPref.fullScreen = fullScreen
                                    }
                                }
                                // The login is stored, so the board opens whether or not its config came
                                _observableLogin.value = LoginState.LoginSuccess(response)
                            }
                        }
                        "9001" -> {
                            // Only codes "0000" and "9001" are handled; any other code, a null
                            // body or an unsuccessful response posts nothing beyond the loading
                            // states.
                            _observableLoginFail.value = response.incorrectField
                        }
                    }
                }
            }
            _observableLogin.postValue(LoginState.LoginLoading(false))
        }
    }

    fun fetchLanguageDisplay() {
        _observableFetchLanguageApp.value = false
        viewModelScope.launch(handler) {
            _observableLogin.postValue(LoginState.LoginLoading(true))
            val languageResponse = withContext(Dispatchers.IO) {
                repository.fetchLanguageDisplay("${server("http://static.board-vendor.example")}/lang/cs/board/cs_board_language.json")
            }
            if (languageResponse.isSuccessful) {

                // Gson returns null for a null body, so languageDisplay and its lang list are
                // treated as nullable below.
                val languageDisplay = gson.fromJson(
                    languageResponse.body(),
                    LanguageDisplay::class.java
                )
                val languageResponses: List<LanguageResponse>? =
                    if (languageDisplay?.lang != null) {
                        languageDisplay.lang.map {
                            LanguageResponse(
                                it.languageCode,
                                it.languageName
                            )
                        }
                    } else null

                // The cache and the published value both fall back to an empty list when the index
                // has no lang entry.
                localPref.cacheLanguageWrapper = LanguageWrapper(languageResponses ?: emptyList())

                _observableLanguage.value = LanguageWrapper(languageResponses ?: emptyList())

                languageDisplay?.lang?.let {
                    // Languages are downloaded one after another; an item with a null body is
                    // skipped, while a thrown exception ends the loop and goes to handler.
                    for (language in it) {
                        val stringsResponse = withContext(Dispatchers.IO) {
                            repository.fetchLanguageDisplay(language.link)
                        }
                        stringsResponse.body()?.let { data ->
                            setString(language.languageCode, language.version, data)
                        }
                    }
                }
            } else {
                // A failed index request publishes null instead of a wrapper, and no strings are
                // downloaded.
                _observableLanguage.value = null
            }
            _observableLogin.postValue(LoginState.LoginLoading(false))
            // Posted only after every language's strings have been handled.
            _observableFetchLanguageApp.postValue(true)
        }
    }

    fun loadLanguageDisplay() {
        _observableFetchLanguageApp.value = false
        viewModelScope.launch(handler) {
            // The flow is cold, so each retry runs this whole block again, including the loading
            // post and the request.
            val languageResponse = flow {
                _observableLogin.postValue(LoginState.LoginLoading(true))

                val languageResponse = withContext(Dispatchers.IO) {
                    repository.fetchLanguageDisplay("${server("http://static.board-vendor.example")}/lang/cs/board/cs_board_language.json")
                }
                if (languageResponse.isSuccessful) {
                    emit(languageResponse.body())
                } else {
                    emit(null)
                }
            }
            // Keep retrying every 3 seconds while the host can't be resolved; other failures go to
            // the handler
            languageResponse.retryWhen { cause, _ ->
                if (cause is UnknownHostException) {
                    // Each unresolved-host failure waits 3000 ms, so three such failures in a row
                    // delay the fourth attempt by 9 seconds; retries are not capped.
                    delay(3000)
                    return@retryWhen true
                } else {
                    return@retryWhen false
                }
            }.collect {
                // Unlike fetchLanguageDisplay, loading ends and the flag becomes true before the
                // strings are downloaded. An unsuccessful response emits null, which Gson turns
                // into null, so an empty list is cached and published.
                _observableLogin.postValue(LoginState.LoginLoading(false))
                _observableFetchLanguageApp.postValue(true)
                val languageDisplay =
                    gson.fromJson(
                        it,
                        LanguageDisplay::class.java
                    )
                val languageResponses: List<LanguageResponse>? =
                    if (languageDisplay?.lang != null) {
                        languageDisplay.lang.map {
                            LanguageResponse(
                                it.languageCode,
                                it.languageName
                            )
                        }
                    } else null

                localPref.cacheLanguageWrapper = LanguageWrapper(languageResponses ?: emptyList())

                _observableLanguage.value = LanguageWrapper(languageResponses ?: emptyList())
                languageDisplay?.lang?.let {
                    for (language in it) {
                        val stringsResponse = withContext(Dispatchers.IO) {
                            repository.fetchLanguageDisplay(language.link)
                        }
                        stringsResponse.body()?.let { data ->
                            setString(language.languageCode, language.version, data)
                        }
                    }

                }

            }
        }
    }

    /**
     * Expects a JSON object whose top-level values are objects of strings. For example,
     * {"version_name":"x","login":{"a":"A"},"menu":{"b":"B"}} yields a→A and b→B. Keys from all
     * groups share one map, so a duplicate key in a later group overwrites the earlier value.
     */
    internal fun setString(language: String, version: String, languageData: String?) {
        try {
            val strings: MutableMap<String, *> = gson.fromJson(
                languageData,
                MutableMap::class.java
            ) as MutableMap<String, *>
            // The version is saved right after the top-level parse succeeds, before the groups are
            // read.
            localPref.setLanguageVersion(language, version)
            val stringMap = HashMap<String, String>()
            for (key in strings.keys) {
                if (key == "version_name")
                    continue
                if (!strings.containsKey(key))
                    continue
                Timber.d("key: $key ${strings[key]}")
                // A group whose value is null is skipped by the let below.
                val values: MutableMap<String, Any?>? = strings[key] as MutableMap<String, Any?>?
                values?.let {
                    for (entry in it.entries) {
                        val stringKey = entry.key
                        val stringValue = entry.value as String
                        stringMap[stringKey] = stringValue
                    }
                }
            }
            // The strings are registered under a Locale built directly from the language code.
            Restring.putStrings(Locale(language), stringMap)
        } catch (e: JsonSyntaxException) {
            // Only JSON syntax errors are caught here and reported as Fail; other exceptions
            // propagate to the caller's coroutine.
            _observableLogin.value = LoginState.Fail(e)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes the subscription if one was set.
        disposable?.dispose()
    }

    fun signInAuto() {
        // When no login is stored, nothing is posted and observers see no change.
        localPref.login?.let { _observableLogin.value = LoginState.LoginSuccess(it) }
    }

}
