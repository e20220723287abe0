package com.mivovel.counter.board.presentation.ui.auth

import com.tinder.scarlet.Lifecycle
import com.tinder.scarlet.lifecycle.LifecycleRegistry

/**
 * A Scarlet lifecycle for the signed-in session; one serves the whole app.
 */
class LoggedInLifecycle(private val registry: LifecycleRegistry = LifecycleRegistry()) : Lifecycle by registry
