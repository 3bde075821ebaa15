/*
 * Base activity that calls each subclass's inject hook during onCreate and shows short toasts.
 */
package com.renlerix.virginradio.ui.activities

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs right after super.onCreate, so a subclass's injection is done before the rest of
        // its own onCreate continues.
        inject()
    }

    abstract fun inject()

    fun showToast(message: String?) {
        if (message.isNullOrEmpty()) {
            return
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

}
