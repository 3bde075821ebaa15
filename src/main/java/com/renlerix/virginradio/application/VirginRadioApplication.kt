/*
 * Application subclass whose startup only runs the default behaviour.
 */
package com.renlerix.virginradio.application

import android.app.Application

class VirginRadioApplication : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
