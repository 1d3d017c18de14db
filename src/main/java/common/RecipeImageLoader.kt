/*
 * Builds the small image's address from two string resources and the number. Glide then loads it
 * at 256 by 256 into the view, showing the plug drawable until the image arrives.
 */
package common

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.seltaria.slowcookerrecipes.R

/** Loads a recipe's small image: the same request that CategoryActivity.RecipeImageProvider preloads. */
class RecipeImageLoader {
    fun load(number: String, imageView: ImageView, context: Context) {
        // For example, the number "000042" ends the address in imagesSmall/img000042.webp.
        val url = "${context.getText(R.string.image_host)}${context.getText(R.string.image_path)}imagesSmall/img$number.webp"
        Glide.with(context).load(url).override(256, 256).placeholder(R.drawable.plug).into(imageView)
    }
}
