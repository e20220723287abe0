/*
 * Loads the board configuration for one token and language code through the display repository.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

internal class RequestConfigBoardResponse(
    private val viewModel: DisplayBoardViewModel,
    private val token: String,
    private val languageCode: String,

) {

    suspend fun run() = viewModel.displayRepository.loadBoardConfig(token, languageCode)
}
