package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.data.model.LstFile

/** Downloads the sound file [it] with the board token. */
private suspend fun DisplayBoardViewModel.requestSoundLambda2(it: LstFile): Any {
    // The token comes from the view model, and only the file id comes from [it].
    return displayRepository.requestFileDownload(
        token = token,
        fileId = it.fileId
    )
}
