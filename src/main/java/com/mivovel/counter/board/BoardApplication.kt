/*
 * Sets up the process-wide libraries once when the app process starts. It plants debug logging,
 * builds Hawk storage, and loads ThreeTen time data. It then starts Restring and the Koin
 * container with the app and network modules.
 */
package com.mivovel.counter.board

import android.app.Application
import com.jakewharton.threetenabp.AndroidThreeTen
import com.mivovel.counter.board.presentation.di.appModule
import com.mivovel.counter.board.presentation.di.networkModule
import com.orhanobut.hawk.Hawk
import dev.b3nedikt.restring.Restring
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

class BoardApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        Hawk.init(this).build()
        AndroidThreeTen.init(this)
        Restring.init(this)
        startKoin {
            androidContext(this@BoardApplication)
            modules(appModule, networkModule)
        }
    }
}
