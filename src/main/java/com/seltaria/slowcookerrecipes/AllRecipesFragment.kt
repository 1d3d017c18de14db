/*
 * Builds a plain ListView of one category's recipe titles, taken from HomeActivity.recipes in list
 * order. A tap replaces this screen in frameContainer with a RecipeFragment that is given the
 * recipe's index in that full list.
 */
package com.seltaria.slowcookerrecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import java.util.Locale

/**
 * Lists the titles of one category's recipes. With "menu" 0, "category" is a home row, mapped to a
 * categoryId as HomeFragment's groupRecipesByCategory maps rows; with menu 1 to 4 it is the
 * categoryId already.
 */
class AllRecipesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var category = requireArguments().getInt("category")
        // The shift applies only when menu is 0 and the language is not one of these four. For
        // example, a category of 2 becomes categoryId 3 in English but stays 2 in Russian.
        if (requireArguments().getInt("menu") == 0 && Locale.getDefault().language !in listOf("uk", "ru", "kk", "az")) {
            category++
        }
        // Indices are kept rather than the recipes themselves, so a tapped position can be turned
        // back into an index into HomeActivity.recipes.
        val indices = HomeActivity.recipes.indices.filter { HomeActivity.recipes[it].categoryId == category }
        val list = ListView(inflater.context)
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, indices.map { HomeActivity.recipes[it].title })
        list.setOnItemClickListener { _, _, position, _ ->
            val recipeFragment = RecipeFragment()
            // The adapter position selects an entry of indices, which is the index that
            // RecipeFragment reads back from HomeActivity.recipes.
            recipeFragment.arguments = Bundle().apply { putInt("recipe", indices[position]) }
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.frameContainer, recipeFragment).commit()
        }
        return list
    }
}
