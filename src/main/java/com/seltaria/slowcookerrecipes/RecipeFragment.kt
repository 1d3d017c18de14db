/*
 * Inflates fragment_recipe and fills in its title, ingredients and directions. The filling sits in
 * the companion's showRecipe so that RecipeActivity can reuse it on its own content view.
 */
package com.seltaria.slowcookerrecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import common.Recipe

/** Shows the recipe at argument "recipe", an index into HomeActivity.recipes. */
class RecipeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_recipe, container, false)
        // If the argument is past the end of the loaded list, or the list is empty, the lookup
        // throws IndexOutOfBoundsException.
        showRecipe(view, HomeActivity.recipes[requireArguments().getInt("recipe")])
        return view
    }

    companion object {
        /**
         * The view must contain the three text views with these ids, since a missing one makes !!
         * throw.
         */
        fun showRecipe(view: View, recipe: Recipe) {
            view.findViewById<TextView>(R.id.recipe_title)!!.text = recipe.title
            view.findViewById<TextView>(R.id.recipe_ingredients)!!.text = recipe.ingredients
            view.findViewById<TextView>(R.id.recipe_directions)!!.text = recipe.directions
        }
    }
}
