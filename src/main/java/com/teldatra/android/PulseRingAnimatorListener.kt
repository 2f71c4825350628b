/*
 * Makes the pulse ring loop: each time an animation ends while isPulseRunning is set, the listener
 * resets the ring and calls runPulseRing again. Once the flag is off, the chain stops at the end
 * of the current run.
 */
package com.teldatra.android

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Listener that recycles the pulse ring animation for a view.
 */
internal class PulseRingAnimatorListener(
    private val mainActivity: MainActivity,
    private val ring: View,
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        if (mainActivity.isPulseRunning) {
            // The ring returns to transparent at minimum scale, so each new run starts from the
            // same state.
            ring.alpha = 0f
            ring.scaleX = mainActivity.PULSE_MIN_SCALE
            ring.scaleY = mainActivity.PULSE_MIN_SCALE
            mainActivity.runPulseRing(ring, 0)
        }
    }
}
