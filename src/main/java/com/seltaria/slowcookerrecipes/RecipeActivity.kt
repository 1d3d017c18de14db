/*
 * Reads a serialized recipe list from the intent extra and fills the recipe layout with its first
 * element, using RecipeFragment.showRecipe.
 */
package com.seltaria.slowcookerrecipes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import common.Recipe

/** Shows the one recipe in the list under the extra "numRecipe". */
class RecipeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_recipe)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val recipes = intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>
        // Only element 0 is shown, and an empty list throws here.
        RecipeFragment.showRecipe(findViewById(android.R.id.content)!!, recipes[0])
    }
}
