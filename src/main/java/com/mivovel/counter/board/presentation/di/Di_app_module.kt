package com.mivovel.counter.board.presentation.di

import com.mivovel.counter.board.presentation.ui.auth.LoggedInLifecycle
import com.mivovel.counter.board.presentation.ui.display.single.SingleQueueDisplayViewModel

import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

// single lives app scope
private val loggedInLifecycleDefinition = { _: Scope, _: DefinitionParameters -> LoggedInLifecycle() }

val appModule = module {
    // One LoggedInLifecycle serves the whole app; the definition ignores both the scope and the
    // parameters it is given.
    single { loggedInLifecycleDefinition(this as Scope, it) }

    scope(named("AUTH_SCOPE")) { authScopeDefinition() }

    scope(named("BOARD_SCOPE")) { boardScopeDefinition() }

    // Instances declared here live only as long as a scope created under this name.
    scope(named("SINGLE_BOARD_SCOPE")) {
        //  instance scope: to reuse ScarletClient
        scoped { scarletClientDefinition(this as Scope, it) }

        //  instance scope: to reuse  WebSocketRepository
        scoped { webSocketRepositoryDefinition(this as Scope, it) }

        //  instance scope: to reuse  DisplayRepository
        scoped { displayRepositoryDefinition(this as Scope, it) }

        //  factory scope
        viewModel {
            // Both get() calls resolve by type from this scope or the app-wide definitions.
            SingleQueueDisplayViewModel(
                androidApplication(),
                get(),
                get(),
            )
        }
    }

}
