package com.valnofen.appshell.ui

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * Watches the host for a five-tap, three-finger gesture and calls onTrigger.
 */
internal class ServerUrlSwitcherGesture(
    private val host: ViewGroup,
    private val onTrigger: () -> Unit,
) {
    private var tapCount = 0
    private var lastTapTime = 0L
    private val touchInterceptor = View(host.context).apply {
        // A zero-size child that is added and removed alongside the listeners.
        layoutParams = ViewGroup.LayoutParams(0, 0)
        isClickable = false
        isFocusable = false
    }

    // The host's children (the web view above all) take the touches, so each one carries the proxy.
    private val listener = object : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View?, child: View?) { child?.setOnTouchListener(proxy) }
        override fun onChildViewRemoved(parent: View?, child: View?) = Unit
    }

    // Five quick three-finger taps in a row fire the trigger. A tap counts when the first of its
    // three fingers lifts (the last finger's UP carries one pointer only).
    private val proxy = View.OnTouchListener { _, ev ->
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_UP && ev.pointerCount == 3) {
            val currentTime = System.currentTimeMillis()
            // A tap more than 350 ms after the previous one restarts the count at one, so five
            // taps need gaps under 350 ms each.
            tapCount = if (currentTime - lastTapTime < 350L) tapCount + 1 else 1
            lastTapTime = currentTime
            if (tapCount >= 5) {
                // Reset before posting so further taps start a fresh count instead of firing again
                // at once.
                tapCount = 0
                // Posted so onTrigger runs after the current touch event has been handled.
                host.post {
                    onTrigger()
                }
            }
        }
        // Returning false leaves the event unconsumed, so normal touch handling continues.
        false
    }

    fun install() {
        host.addView(touchInterceptor)
        host.setOnHierarchyChangeListener(listener)
        host.setOnTouchListener(proxy)
        for (i in 0 until host.childCount) host.getChildAt(i).setOnTouchListener(proxy)
    }

    /**
     * Replaces the host's and its children's touch listeners and the host's hierarchy listener
     * with null, clearing any that were set elsewhere.
     */
    fun uninstall() {
        host.setOnTouchListener(null)
        for (i in 0 until host.childCount) host.getChildAt(i).setOnTouchListener(null)
        host.setOnHierarchyChangeListener(null)
        host.removeView(touchInterceptor)
    }
}
