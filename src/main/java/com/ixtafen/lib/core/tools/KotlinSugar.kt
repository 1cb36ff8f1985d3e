/*
 * Kotlin extensions that attach lambda callbacks to Android animators and return the receiver so
 * calls can be chained. Only end and update events reach the lambda; start, cancel and repeat do
 * nothing.
 */
package com.ixtafen.lib.core.tools

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.ViewPropertyAnimator

fun ViewPropertyAnimator.onEnd(function: () -> Unit): ViewPropertyAnimator {
    // setListener replaces any listener already set on this ViewPropertyAnimator rather than
    // adding one.
    return setListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {
            function.invoke()
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }

    })
}

fun Animator.onEnd(function: () -> Unit): Animator {
    // addListener appends, so repeated onEnd calls stack; Android also calls onAnimationEnd after
    // a cancel, so function runs on cancellation too.
    addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {
            function.invoke()
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }

    })
    return this
}

fun ValueAnimator.onUpdate(function: (ValueAnimator) -> Unit): ValueAnimator {
    addUpdateListener {
        function.invoke(it)
    }
    return this
}
