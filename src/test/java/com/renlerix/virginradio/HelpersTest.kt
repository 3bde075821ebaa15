/*
 * Runs the app's helper extensions on a MainActivity built by Robolectric: toasts, density
 * conversion, ResizeAnimation's interpolation and keyboard hiding, each checked through
 * Robolectric shadows.
 */
package com.renlerix.virginradio

import android.view.View
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import com.renlerix.virginradio.ui.activities.MainActivity
import com.renlerix.virginradio.utils.ResizeAnimation
import com.renlerix.virginradio.utils.dpToPx
import com.renlerix.virginradio.utils.hideKeyBoard
import com.renlerix.virginradio.utils.pxToDp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun showToastShowsAMessageAndSkipsNullOrEmpty() {
        activity.showToast(null)
        activity.showToast("")
        // Null and empty messages show no toast at all, so the count is still zero.
        assertEquals(0, ShadowToast.shownToastCount())
        activity.showToast("Hello")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun dpAndPxFollowTheSystemDensity() {
        // xhdpi is density 2, so 10 dp is 20 px, and 20 px converts back to 10 dp.
        assertEquals(20, activity.dpToPx(10f))
        assertEquals(10f, activity.pxToDp(20f), 0f)
    }

    @Test
    fun resizeAnimationAddsTheChangeToTheStartHeight() {
        val view = View(activity).apply { layoutParams = LinearLayout.LayoutParams(10, 100) }
        val animation = ResizeAnimation(view, 50, 100).apply { duration = 100; startTime = 0 }
        // At 50 ms of 100, the default accelerate-decelerate curve gives exactly 0.5, so half of
        // 50 is added to the start height 100, giving 125.
        animation.getTransformation(50, Transformation())
        assertEquals(125, view.layoutParams.height)
        assertTrue(animation.willChangeBounds())
    }

    @Test
    fun hideKeyBoardHidesTheKeyboardOfTheFocusedView() {
        val edit = EditText(activity)
        activity.addContentView(edit, LinearLayout.LayoutParams(100, 100))
        // The shadow's current focus is set by hand, since hideKeyBoard works from the focused
        // view and nothing would be focused otherwise.
        shadowOf(activity).setCurrentFocus(edit)
        val keyboard = activity.getSystemService(InputMethodManager::class.java)!!
        keyboard.showSoftInput(edit, 0)
        activity.hideKeyBoard()
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
    }
}
