/*
 * Builds a full-screen launch overlay: a solid background from the config's colour, or from its
 * style when no colour is set, with a centred logo that sways while the view is attached. The logo
 * is looked up first as a file under the cache directory, then as an asset under the bundled asset
 * directory. If neither decodes, the overlay shows only the background and no animation starts.
 * The sway animator is the only mutable state; it is created when the logo is added and cancelled
 * on detach.
 */
package com.valnofen.appshell.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Color
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.valnofen.appshell.AppShellLaunchOverlayConfig
import java.io.File

/**
 * The lint check wants the standard constructors that XML inflation uses; this view takes its
 * config and paths in its only constructor, so it can only be built in code.
 */
@SuppressLint("ViewConstructor")
internal class LaunchOverlayView(
    context: Context,
    private val config: AppShellLaunchOverlayConfig,
    private val cacheDir: File,
    private val bundledAssetDir: String?,
) : FrameLayout(context) {

    /**
     * Holds the running sway so that a second start or a detach can cancel it; it is null before a
     * logo is shown and after detach.
     */
    private var swayAnimator: AnimatorSet? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // An explicit backgroundColor wins; otherwise the style picks white or black.
        setBackgroundColor(
            config.backgroundColor ?: when (config.style) {
                AppShellLaunchOverlayConfig.Style.White -> Color.WHITE
                AppShellLaunchOverlayConfig.Style.Black -> Color.BLACK
            },
        )
        addLogo()
    }

    private fun addLogo() {
        // With no logo there is no ImageView and no sway, leaving a plain coloured screen.
        val drawable = loadLogo() ?: return
        val logoSize = dp(config.logoSizeDp)
        val imageView = ImageView(context).apply {
            layoutParams = LayoutParams(logoSize, logoSize, Gravity.CENTER)
            // Both non-null results of loadLogo are BitmapDrawable, so corners are rounded
            // whenever the radius is positive; a radius of 0 shows the drawable as it is.
            if (config.logoCornerRadiusDp > 0 && drawable is BitmapDrawable) {
                val radius = dp(config.logoCornerRadiusDp).toFloat()
                // RoundRectShape takes an x and a y radius for each of the four corners, hence
                // eight equal values.
                val shape = RoundRectShape(FloatArray(8) { radius }, null, null)
                val shapeDrawable = ShapeDrawable(shape).apply {
                    paint.shader = BitmapShader(
                        drawable.bitmap,
                        Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP,
                    )
                }
                setImageDrawable(shapeDrawable)
            } else {
                setImageDrawable(drawable)
            }
        }
        addView(imageView)
        startSway(imageView)
    }

    /**
     * Converts density-independent pixels to pixels and truncates the result: 48 dp at density
     * 2.625 is 126.0 and gives 126, while 25 dp at 2.625 is 65.625 and gives 65.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics,
        ).toInt()
    }

    private fun loadLogo(): Drawable? {
        // logoPath is resolved against the cache directory; a cached file that fails to decode
        // falls through to the bundled asset.
        val cached = File(cacheDir, config.logoPath)
        if (cached.isFile) {
            BitmapFactory.decodeFile(cached.absolutePath)?.let {
                return BitmapDrawable(resources, it)
            }
        }
        // A null or empty bundledAssetDir skips the asset lookup, so only the cache is tried.
        if (!bundledAssetDir.isNullOrEmpty()) {
            try {
                // An asset that fails to decode gives no logo, like a missing one.
                return context.assets.open("$bundledAssetDir/${config.logoPath}").use { stream ->
                    BitmapFactory.decodeStream(stream)?.let { BitmapDrawable(resources, it) }
                }
            } catch (e: Exception) {
                // A missing or unreadable bundled logo simply means no logo.
            }
        }
        return null
    }

    private fun startSway(view: View) {
        // Cancelling first keeps at most one sway running on this view.
        swayAnimator?.cancel()
        // Each animator runs 1600 ms one way and then reverses, so a swing from -4 to 4 degrees
        // and back takes 3200 ms and repeats until cancelled.
        val rotation = ObjectAnimator.ofFloat(view, View.ROTATION, -4f, 4f).apply {
            duration = 1_600
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
        val scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.98f, 1.02f).apply {
            duration = 1_600
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
        val scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.98f, 1.02f).apply {
            duration = 1_600
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
        swayAnimator = AnimatorSet().apply {
            // An interpolator set on the AnimatorSet is applied to each child, so every swing
            // eases in and out at both ends.
            interpolator = AccelerateDecelerateInterpolator()
            playTogether(rotation, scaleX, scaleY)
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // The animators repeat forever, so cancelling on detach stops them once the view leaves
        // the window, and clearing the field drops the reference.
        swayAnimator?.cancel()
        swayAnimator = null
        super.onDetachedFromWindow()
    }
}
