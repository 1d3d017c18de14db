/*
 * Helpers shared by the Robolectric tests: advancing the main looper, running Lottie work inline,
 * reading the model Glide was given, and listing a view group's children.
 */
package com.seltaria.slowcookerrecipes

import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.airbnb.lottie.LottieTask
import com.bumptech.glide.request.SingleRequest
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Executor

/** Runs what the main looper has due, the next frames included. */
fun idle() {
    // Advances the paused looper's clock by 100 ms, so posted work and frame callbacks due in that
    // time also run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** Lottie parses its animations on the calling thread, so a heart's progress is set before a test reads it. */
fun loadAnimationsInline() {
    // The executor is a global static, so it stays in place for every later test in the process.
    LottieTask.EXECUTOR = Executor { it.run() }
}

/** The address that Glide was asked to load into an image view. */
fun requestedImage(view: ImageView): Any? {
    val request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as SingleRequest<*>
    // model is private in Glide's SingleRequest, so it is read by reflection, and this depends on
    // that field name.
    return SingleRequest::class.java.getDeclaredField("model").apply { isAccessible = true }.get(request)
}

/**
 * Lists only direct children, with no recursion into nested groups.
 */
fun ViewGroup.views() = (0 until childCount).map { getChildAt(it) }
