/*
 * Keeps the running Application as a process-wide context, set once in onCreate before anything
 * reads it.
 */
package net.sistersystems.smartnetwork.smart_network

import android.app.Application
import android.content.Context

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
    }

    companion object {
        lateinit var appContext: Context
    }
}
