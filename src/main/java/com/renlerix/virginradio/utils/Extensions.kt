/*
 * Activity extensions for hiding the soft keyboard and converting between dp and pixels.
 */
package com.renlerix.virginradio.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.inputmethod.InputMethodManager
import kotlin.math.roundToInt

/**
 * Does nothing when no view has focus; otherwise hides the keyboard for that view's window and
 * clears its focus.
 */
fun Activity.hideKeyBoard() {
    val view = currentFocus
    view?.let {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }
}

/**
 * Uses the system display density, not the activity's resources; at density 2.0, 10.3 dp gives
 * 20.6, rounded to 21 px.
 */
fun Activity.dpToPx(dp: Float): Int {
    val density = Resources.getSystem().displayMetrics.density
    return (dp * density).roundToInt()
}

fun Activity.pxToDp(px: Float): Float {
    val density = Resources.getSystem().displayMetrics.density
    return (px / density)
}
