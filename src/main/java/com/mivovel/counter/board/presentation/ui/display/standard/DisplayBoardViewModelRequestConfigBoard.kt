/*
 * Loads the board configuration on the IO dispatcher, then publishes it to the view model's
 * observable on the calling context and stores the returned full-screen flag in preferences.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestConfigBoardBlock(viewModel: DisplayBoardViewModel, token: String, languageCode: String) =
    viewModel.runRequestConfigBoard(token, languageCode)

/**
 * Emit [DisplayBoardViewModel._observableBoardConfig] and cache the full-screen flag into [LocalPreferences].
 */
private suspend fun DisplayBoardViewModel.runRequestConfigBoard(token: String, languageCode: String) {
        val response = withContext(Dispatchers.IO) {
            displayRepository.loadBoardConfig(
                token = token,
                languageCode = languageCode
            )
        }

        // When the HTTP response is not successful nothing is emitted, so observers keep whatever
        // value was there before.
        if (response.isSuccessful) {
            response.body()?.let {
                // Only the code "0000" counts as success; any other code, or a missing body, emits
                // null.
                when (it.code) {
                    "0000" -> {
                        response.body()?.let { wrapper ->
                            _observableBoardConfig.value = wrapper
                            // The getter reads the stored object, and assigning it back through
                            // the setter is what persists the changed flag.
                            preferences.fullScreen = preferences.fullScreen.apply {
                                fullScreen = wrapper.configResponse.isfullScreen
                            }
                        }
                    }
                    else -> {
                        _observableBoardConfig.value = null
                    }
                }
            } ?: run {
                _observableBoardConfig.value = null
            }
        }
}
