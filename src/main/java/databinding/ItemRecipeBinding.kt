/*
 * Inflates one item_recipe view under the given parent and looks up its six child views once, so
 * an adapter can hold them as fields.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.seltaria.slowcookerrecipes.R

/** View binding for item_recipe.xml, as Android's view binding would generate it. */
class ItemRecipeBinding private constructor(val root: View) {
    /**
     * Every lookup runs at construction, so a layout that lacks one of these ids throws there.
     */
    val titleText: TextView = root.findViewById(R.id.title_text)
    val countText: TextView = root.findViewById(R.id.count_text)
    val imageRecipe: ImageView = root.findViewById(R.id.imageRecipe)
    val quantityText: TextView = root.findViewById(R.id.quantity_text)
    val markText: TextView = root.findViewById(R.id.mark_text)
    val animation: LottieAnimationView = root.findViewById(R.id.animation)

    companion object {
        // With attachToParent true, inflate adds the view to the parent at once. A RecyclerView
        // adapter passes false, uses the parent only for layout params, and lets the list attach
        // the view itself.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean) =
            ItemRecipeBinding(inflater.inflate(R.layout.item_recipe, parent, attachToParent))
    }
}
