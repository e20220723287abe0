/*
 * Wires the app's objects with Koin. networkModule supplies one shared HTTP client and a BoardApi
 * built on it. appModule keeps one LoggedInLifecycle for the whole app and defines three named
 * scopes. Objects registered with scoped live as long as the scope instance that created them.
 * ViewModels are built whenever they are requested. The definition lambdas at the top are shared
 * by both board scopes so that each scope builds them the same way.
 */
package com.mivovel.counter.board.presentation.di

import com.google.gson.GsonBuilder
import com.mivovel.counter.board.data.remote.BoardApi
import com.mivovel.counter.board.data.remote.ScarletClient
import com.mivovel.counter.board.data.repository.AuthRepository
import com.mivovel.counter.board.data.repository.DisplayRepository
import com.mivovel.counter.board.data.repository.WebSocketRepository
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationViewModel
import com.mivovel.counter.board.presentation.ui.auth.LoggedInLifecycle
import com.mivovel.counter.board.presentation.ui.display.single.SingleQueueDisplayViewModel
import com.mivovel.counter.board.presentation.ui.display.standard.DisplayBoardViewModel
import com.mivovel.counter.board.util.server
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.ScopeDSL
import org.koin.dsl.module

// single lives app scope
private val loggedInLifecycleDefinition = { _: Scope, _: DefinitionParameters -> LoggedInLifecycle() }

/**
 * Built once per scope instance, so BOARD_SCOPE and SINGLE_BOARD_SCOPE each hold their own client;
 * the two get() calls resolve by type from the calling scope.
 */
private val scarletClientDefinition = { scope: Scope, _: DefinitionParameters ->
    ScarletClient(scope.androidApplication(), scope.get(), scope.get())
}

private val webSocketRepositoryDefinition = { scope: Scope, _: DefinitionParameters -> WebSocketRepository(scope.get()) }

private val displayRepositoryDefinition = { scope: Scope, _: DefinitionParameters -> DisplayRepository(scope.get()) }

// the server's client and REST calls, app-wide
val networkModule = module {
    // BASIC logging writes only the request and response lines, not headers or bodies.
    single { OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }).build() }

    single {
        Retrofit.Builder()
            .baseUrl(server("https://api8.vendor.example") + "/")
            .client(get())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .build()
            .create(BoardApi::class.java)
    }
}

/**
 * Each AUTH_SCOPE instance shares one AuthRepository, and every AuthenticationViewModel built in
 * that scope receives it.
 */
private fun ScopeDSL.authScopeDefinition() {
    scoped { AuthRepository(get()) }

    viewModel { AuthenticationViewModel(androidApplication(), get()) }
}

private fun ScopeDSL.boardScopeDefinition() {
    scoped { scarletClientDefinition(this, it) }

    scoped { webSocketRepositoryDefinition(this, it) }

    scoped { displayRepositoryDefinition(this, it) }

    // The token comes from the parameters given when the ViewModel is requested; requesting it
    // without a String parameter fails.
    viewModel { (token: String) -> DisplayBoardViewModel(androidApplication(), token, get(), get()) }
}

val appModule = module {
    // Outlives every named scope, so its state carries over when a scope closes and a new one
    // opens.
    single { loggedInLifecycleDefinition(this, it) }

    scope(named("AUTH_SCOPE")) { authScopeDefinition() }

    scope(named("BOARD_SCOPE")) { boardScopeDefinition() }

    scope(named("SINGLE_BOARD_SCOPE")) {
        //  instance scope: to reuse ScarletClient
        scoped { scarletClientDefinition(this, it) }

        //  instance scope: to reuse  WebSocketRepository
        scoped { webSocketRepositoryDefinition(this, it) }

        //  instance scope: to reuse  DisplayRepository
        scoped { displayRepositoryDefinition(this, it) }

        //  factory scope
        viewModel {
            // Unlike the standard board, this ViewModel takes no token parameter and gets both of
            // its dependencies from the scope.
            SingleQueueDisplayViewModel(
                androidApplication(),
                get(),
                get(),
            )
        }
    }

}
