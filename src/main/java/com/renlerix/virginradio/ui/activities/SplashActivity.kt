/*
 * Splash screen that shows its layout, waits three seconds on the main thread, then opens
 * MainActivity and finishes itself. The delayed stream is held in a CompositeDisposable so
 * onDestroy can cancel it.
 */
package com.renlerix.virginradio.ui.activities

import android.content.Intent
import android.os.Bundle
import com.renlerix.virginradio.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class SplashActivity : BaseActivity() {

    private var disposable: CompositeDisposable? = null

    override fun inject() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        disposable = CompositeDisposable()
        // Navigation is tied to completion, which follows the single delayed item 3000 ms after
        // subscribing.
        disposable?.add(
            Observable.just(true)
                .delay(3000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    startMainActivity()
                }
                .subscribe()
        )
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so pressing Back in MainActivity does
        // not return here.
        this.finish()
    }

    override fun onDestroy() {
        // Leaving or rotating within the three seconds cancels the pending start.
        disposable?.dispose()
        super.onDestroy()
    }

}
