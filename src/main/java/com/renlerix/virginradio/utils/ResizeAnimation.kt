/*
 * Animation that moves a view's height from startHeight by heightChange, setting the layout height
 * and requesting layout on each frame.
 */
package com.renlerix.virginradio.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class ResizeAnimation(view: View, internal val heightChange: Int, internal var startHeight: Int) :
    Animation() {

    internal var view: View = view

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // Truncates toward zero, e.g. start 100, change 25, time 0.5 gives 112.
        val newHeight = (startHeight + heightChange * interpolatedTime).toInt()
        view.layoutParams.height = newHeight
        view.requestLayout()
    }

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
    }

    /**
     * Tells the framework that this animation changes the view's bounds.
     */
    override fun willChangeBounds(): Boolean {
        return true
    }
}
