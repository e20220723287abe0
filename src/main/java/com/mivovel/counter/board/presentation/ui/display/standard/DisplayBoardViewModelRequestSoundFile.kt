package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.data.model.LstFile

/** Downloads the sound file [it] with the board token, as requestSound does when no file id is cached. */
private suspend fun DisplayBoardViewModel.requestSoundWhenNoneCached(it: LstFile): Any {
    // The token comes from the view model, and only the file id comes from [it].
    return displayRepository.requestFileDownload(
        token = token,
        fileId = it.fileId,
    )
}

/** Downloads the sound file [it] with the board token, as requestSound does for a file id not yet cached. */
private suspend fun DisplayBoardViewModel.requestUncachedSound(it: LstFile): Any {
    // The token comes from the view model, and only the file id comes from [it].
    return displayRepository.requestFileDownload(
        token = token,
        fileId = it.fileId
    )
}
