/*
 * Parses the raw JSON array of recipes into Recipe objects in file order, so that each recipe's
 * index equals its position in the returned list.
 */
package common

import android.content.Context
import com.seltaria.slowcookerrecipes.R
import org.json.JSONArray

/** Reads the recipes shipped in res/raw/recipes.json. */
class RecipeLoader(private val context: Context) {
    fun load(): ArrayList<Recipe> {
        // use closes the reader even if reading fails.
        val text = context.resources.openRawResource(R.raw.recipes).bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        val recipes = ArrayList<Recipe>()
        // A missing field or a field of the wrong type makes getString or getInt throw
        // JSONException, so one bad entry stops the whole load.
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            recipes.add(Recipe(
                item.getString("title"),
                item.getInt("number"),
                item.getString("ingredients"),
                item.getString("directions"),
                i,
                item.getInt("categoryId"),
                item.getInt("groupId"),
                item.getInt("flag")
            ))
        }
        return recipes
    }
}
