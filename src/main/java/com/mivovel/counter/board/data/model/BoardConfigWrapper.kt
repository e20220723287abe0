/*
 * Pairs the board config with the server's result code and message.
 */
package com.mivovel.counter.board.data.model

class BoardConfigWrapper(var configResponse: BoardConfigResponse = BoardConfigResponse()) : ResponseCode()
