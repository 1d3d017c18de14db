/*
 * Inflates activity_category with no parent and looks up its four views once, at construction, so
 * callers reach them as fields.
 */
package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.slowcookerrecipes.R

/** View binding for activity_category.xml, as Android's view binding would generate it. */
class ActivityCategoryBinding private constructor(val root: LinearLayout) {
    /**
     * If the layout lacks an id, findViewById gives null and the non-null field throws during
     * construction.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val spinner: Spinner = root.findViewById(R.id.spinner)
    val adContainer: ConstraintLayout = root.findViewById(R.id.ad_container)
    val recipeRecycler: RecyclerView = root.findViewById(R.id.recipe_list)

    companion object {
        // With a null parent, the root comes back unattached, and its XML layout_ attributes get
        // no parent to apply them; the caller must set it as content.
        fun inflate(inflater: LayoutInflater) =
            ActivityCategoryBinding(inflater.inflate(R.layout.activity_category, null, false) as LinearLayout)
    }
}
