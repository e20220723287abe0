/*
 * Login screen outcomes: loading on or off, success with the response, failure with its cause, or
 * an app restart.
 */
package com.mivovel.counter.board.presentation.ui.auth

import com.mivovel.counter.board.data.model.LoginResponse

sealed class LoginState {
    class LoginLoading(val isLoading: Boolean) : LoginState()
    class LoginSuccess(val login: LoginResponse) : LoginState()
    class Fail(val throwable: Throwable) : LoginState()
    object RestartApp : LoginState()
}
