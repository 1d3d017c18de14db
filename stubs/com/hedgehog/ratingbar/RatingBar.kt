// Stand-in for the hedgehog rating bar view (not served here): setStar hands the stars on to
// android.widget.RatingBar, which draws them.
package com.hedgehog.ratingbar

import android.content.Context
import android.util.AttributeSet

class RatingBar(context: Context, attrs: AttributeSet?) : android.widget.RatingBar(context, attrs) {
    fun setStar(star: Float) {
        rating = star
    }
}
