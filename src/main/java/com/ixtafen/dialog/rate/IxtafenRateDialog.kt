/*
 * Shows a star-rating dialog with an animated hand hint and a rate button, then sends the chosen
 * rating either to a feedback screen or to a Google Play review or store page. The Builder
 * collects the threshold and jump settings and applies them through the internal setters. The init
 * block inflates the layout and wires the listeners, and the hint animation starts when the window
 * first gains focus. The first touch on the stars stops the animation and reveals the rate button.
 * Pressing it reports the star count to the listener and routes low ratings to Feedback and high
 * ones to review or the store, depending on isReleaseVersion, whether the review library is
 * present, and a stored first-time flag.
 */
package com.ixtafen.dialog.rate

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixtafen.feedback.Feedback
import com.ixtafen.lib.core.tools.SharedPreferencesHelper
import java.util.Locale

class IxtafenRateDialog private constructor(private val activity: FragmentActivity) : Dialog(activity, R.style.IxtafenRateDialog) {

    /**
     * Views are looked up lazily, after setContentView in init; `!!` throws if the layout lacks
     * the id.
     */
    private val ratingBar: RatingBar by lazy { findViewById<RatingBar>(R.id.ratingBar)!! }
    private val ivHand: ImageView by lazy { findViewById<ImageView>(R.id.ivHand)!! }
    private val tvTip: TextView by lazy { findViewById<TextView>(R.id.tvTip)!! }
    private val btRate: TextView by lazy { findViewById<TextView>(R.id.btRate)!! }


    private var isReleaseVersion = false
    /**
     * Ratings at or below this count as low: with 3, a 3-star rating opens feedback and a 4-star
     * rating takes the store path.
     */
    private var customProgress = 3f
    private var ixtafenAppId = ""
    private var ixtafenAppSecret = ""
    /**
     * When false, the rate button only reports to the listener and the dialog stays open on every
     * path.
     */
    private var enableJump = true
    private var onRateDialogListener: OnRateDialogListener? = null
    private var handler = Handler(Looper.getMainLooper())

    /**
     * Makes sure the one-time UI switch on the first star touch runs only once.
     */
    private var isTouchRatingBar = false
    private var isFirstStart = false
    /**
     * Animated values run from 1 to 7; onWindowFocusChanged converts each value to a star count
     * and a hand offset.
     */
    private val valueAnimator = ValueAnimator.ofFloat(1f, 7f)

    /**
     * Read from the package manager each time feedback is opened; a null versionName becomes "".
     */
    private val verName: String
        get() {
            val pm: PackageManager = context.packageManager
            val pi: PackageInfo = pm.getPackageInfo(context.packageName, 0)
            return pi.versionName ?: ""
        }

    init {
        setContentView(R.layout.ixtafen_lib_rate_layout)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The content area gets a click handler that does nothing, so taps on it are consumed
        // there.
        findViewById<View>(R.id.conLayout)!!.setOnClickListener { }
        findViewById<View>(R.id.ivClose)!!.setOnClickListener {
            if (Tools.cantOnClick()) return@setOnClickListener
            // The animator is cancelled before dismissing so it stops driving the rating bar.
            valueAnimator.cancel()
            dismiss()
        }
        // Together with the empty onBackPressed, the dialog closes only through the close button
        // or the rate paths.
        setCancelable(false)

        ratingBar.stepSize = 1f
        ratingBar.setIsIndicator(false)
        btRate.visibility = View.INVISIBLE
        ivHand.visibility = View.INVISIBLE

        // Returning false lets the RatingBar still process the touch and update its rating.
        ratingBar.setOnTouchListener { _, _ ->
            if (!isTouchRatingBar) {
                isTouchRatingBar = true
                tvTip.visibility = View.INVISIBLE
                btRate.visibility = View.VISIBLE
                ivHand.visibility = View.INVISIBLE
                valueAnimator.cancel()
            }
            false
        }
        btRate.setOnClickListener {
            if (Tools.cantOnClick()) return@setOnClickListener
            // progress is a whole star count because stepSize is 1; it is compared against the
            // float threshold.
            if (ratingBar.progress.toFloat() <= customProgress) {
                if (onRateDialogListener != null) {
                    onRateDialogListener?.onRate(ratingBar.progress)
                }
                if (enableJump) {
                    if (ixtafenAppId.isNotEmpty() && ixtafenAppSecret.isNotEmpty()) {
                        Feedback.show(activity, verName, ixtafenAppId, ixtafenAppSecret)
                    } else {
                        Feedback.show(activity, verName)
                    }
                    dismiss()
                }
            } else {
                if (onRateDialogListener != null) {
                    onRateDialogListener?.onRate(ratingBar.progress)
                }
                if (isReleaseVersion) {
                    // GoogleReview is used only when the Play review class can be found at
                    // runtime.
                    if (Tools.containsClass("com.google.android.play.core.review.ReviewManager")) {
                        if (enableJump) {
                            // The stored flag defaults to true, so GoogleReview runs on the first
                            // high rating only; later high ratings go to Tools.rateGoogle.
                            val first = SharedPreferencesHelper.getValue("com.ixtafen.dialog.rate.first", true)
                            if (first) {
                                GoogleReview.rate(activity)
                                SharedPreferencesHelper.setValue("com.ixtafen.dialog.rate.first", false)
                                // This path dismisses after 2000 ms instead of immediately.
                                handler.postDelayed({ dismiss() }, 2000L)
                            } else {
                                Tools.rateGoogle(activity)
                                dismiss()
                            }
                        }
                    } else if (enableJump) {
                        Tools.rateGoogle(activity)
                        dismiss()
                    }

                } else if (enableJump) {
                    Tools.rateGoogle(activity)
                    dismiss()
                }
            }
        }
        isFirstStart = true
    }

    internal fun setReleaseVersion(releaseVersion: Boolean): IxtafenRateDialog {
        isReleaseVersion = releaseVersion
        return this
    }

    internal fun setCustomProgress(progress: Float): IxtafenRateDialog {
        customProgress = progress
        return this
    }

    internal fun setAppId(ixtafenAppId: String): IxtafenRateDialog {
        this.ixtafenAppId = ixtafenAppId
        return this
    }

    internal fun setAppSecret(ixtafenAppSecret: String): IxtafenRateDialog {
        this.ixtafenAppSecret = ixtafenAppSecret
        return this
    }

    internal fun enableJump(enable: Boolean): IxtafenRateDialog {
        enableJump = enable
        return this
    }

    fun setListener(listener: OnRateDialogListener?): IxtafenRateDialog {
        this.onRateDialogListener = listener
        return this
    }

    /**
     * Clearing the listener means it is not called again after dismissal, even if the dialog is
     * reused.
     */
    override fun dismiss() {
        super.dismiss()
        onRateDialogListener = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // isFirstStart is set at the end of init and cleared here, so later focus changes do not
        // add another update listener or restart the animation.
        if (isFirstStart && hasFocus) {
            isFirstStart = false
            val locale = Locale.getDefault()
            val layoutDirection = TextUtils.getLayoutDirectionFromLocale(locale)
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            ivHand.visibility = View.VISIBLE


            valueAnimator.duration = 1200L
            // The animation repeats until a star touch or the close button cancels it.
            valueAnimator.repeatCount = ValueAnimator.INFINITE
            valueAnimator.repeatMode = ValueAnimator.RESTART
            // Hand slides along the stars, mirrored for right-to-left layouts
            valueAnimator.addUpdateListener { animation ->
                ratingBar.progress = (animation.animatedValue as Float).toInt()
                if (rtl) {
                    // Mirrored offset: at 3.5 the hand moves -0.5 × width; in the left-to-right
                    // branch it moves +0.5 × width.
                    ivHand.translationX = (1 - (animation.animatedValue as Float)) / 5 * ratingBar.width
                } else {
                    ivHand.translationX =
                        ((animation.animatedValue as Float) - 1) / 5 * ratingBar.width
                }
            }
            valueAnimator.start()
        }
    }

    /**
     * Left empty so the back key does not close the dialog.
     */
    override fun onBackPressed() {

    }

    interface OnRateDialogListener {
        fun onRate(star: Int)
    }

    class Builder {
        /**
         * These defaults match the dialog's own defaults.
         */
        private var customProgress: Float = 3f
        private var enableJump: Boolean = true

        /**
         * Takes a whole star count and stores it as a float.
         */
        fun setCustomProgress(progress: Int): Builder {
            customProgress = progress.toFloat()
            return this
        }

        fun enableJump(enable: Boolean): Builder {
            enableJump = enable
            return this
        }

        fun build(activity: FragmentActivity, isReleaseVersion: Boolean): IxtafenRateDialog {
            // An empty id and secret make the rate button call the two-argument Feedback.show.
            return build(activity, "", "", isReleaseVersion)
        }

        @Deprecated("调用携带不带EyewindAppId参数的方法", ReplaceWith("build(activity,isReleaseVersion)"))
        fun build(
                activity: FragmentActivity,
                ixtafenAppId:String,
                isReleaseVersion: Boolean
        ): IxtafenRateDialog {
            // The secret is empty here, so feedback also uses the two-argument Feedback.show, even
            // when an id is given.
            return build(activity, ixtafenAppId, "", isReleaseVersion)
        }

        @Deprecated("调用携带不带EyewindAppId参数的方法", ReplaceWith("build(activity,isReleaseVersion)"))
        fun build(
            activity: FragmentActivity,
            ixtafenAppId:String,
            ixtafenAppSecret:String,
            isReleaseVersion: Boolean
        ): IxtafenRateDialog {
            // The constructor is private, so this is the only way to create the dialog; all
            // settings are applied before it is returned.
            val dialog = IxtafenRateDialog(activity)
            dialog.setCustomProgress(customProgress)
            dialog.setReleaseVersion(isReleaseVersion)
            dialog.setAppId(ixtafenAppId)
            dialog.setAppSecret(ixtafenAppSecret)
            dialog.enableJump(enableJump)
            return dialog
        }
    }
}
