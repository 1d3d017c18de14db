/*
 * Drives HomeActivity under Robolectric in different default languages. start() seeds a post for
 * every recipe, so each row's rating and count can be checked against the recipe's index. The
 * tests cover the recipe-of-the-day header, the category rows (six plus a menu row in English,
 * three and no menu in Russian), opening a recipe from the header, a row, the more button and the
 * menu, and number padding by language.
 */
package com.seltaria.slowcookerrecipes

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

/**
 * The large screen lays out every home row, and the five items inside each one, at once, so
 * findViewHolderForAdapterPosition finds them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h2400dp")
class HomeActivityTest {
    /**
     * Set by start() and reset by tests that need a fresh home screen.
     */
    private lateinit var activity: HomeActivity

    @After
    fun resetLocale() = Locale.setDefault(Locale.US)

    /** Starts the launcher with no posts, then seeds every recipe's post: rating index % 5, count index + 10. */
    private fun start(language: String): HomeFragment {
        Locale.setDefault(Locale(language))
        val posts = FirebaseDatabase.getInstance().reference.child("slowcooker_posts").child("user-posts")
        // Clearing first keeps one run's posts from showing in the next.
        posts.setValue(null)
        // The fragment has to load HomeActivity.recipes before the posts are keyed by index.
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        val fragment = shown() as HomeFragment
        for (i in HomeActivity.recipes.indices) {
            // For example, index 7 gets rating 2 and count 17, under the key that formatRecipeNum
            // makes from "7".
            posts.child(fragment.formatRecipeNum(i.toString())).setValue(mapOf("rating" to i % 5, "kol" to i + 10))
        }
        idle()
        return fragment
    }

    /**
     * The fragment currently shown in frameContainer.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.frameContainer)

    private fun row(position: Int) =
        activity.findViewById<RecyclerView>(R.id.recycleView)!!.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Takes the first title that matches, so each check assumes titles are unique.
     */
    private fun index(title: CharSequence) = HomeActivity.recipes.indexOfFirst { it.title == title }

    /** Checks a category row: its name and five different recipes of the category, each with its post. */
    private fun checkRow(position: Int, name: String, categoryId: Int) {
        assertEquals(name, row(position).findViewById<TextView>(R.id.nameCategory)!!.text)
        val inner = row(position).findViewById<RecyclerView>(R.id.recycleView)!!
        val titles = (0 until 5).map { slot ->
            val item = inner.findViewHolderForAdapterPosition(slot)!!.itemView
            val title = item.findViewById<TextView>(R.id.textRecipe)!!.text
            assertEquals(categoryId, HomeActivity.recipes[index(title)].categoryId)
            assertEquals((index(title) + 10).toString(), item.findViewById<TextView>(R.id.textKol)!!.text)
            assertEquals((index(title) % 5).toFloat(), item.findViewById<RatingBar>(R.id.ratingBar)!!.rating)
            title
        }
        // Five distinct titles show that the row does not repeat a recipe.
        assertEquals(5, titles.toSet().size)
    }

    @Test
    fun homeShowsTheRecipeOfTheDayAndSixCategoryRowsWithTheMenu() {
        val fragment = start("en")
        // Eight items in English: the header, the menu row and six category rows.
        assertEquals(8, activity.findViewById<RecyclerView>(R.id.recycleView)!!.adapter!!.itemCount)
        val title = row(0).findViewById<TextView>(R.id.titleRandom)!!.text
        val day = index(title)
        assertEquals((day + 10).toString(), row(0).findViewById<TextView>(R.id.kolRandom)!!.text)
        assertEquals((day % 5).toFloat(), row(0).findViewById<RatingBar>(R.id.barRandom)!!.rating)
        // The header image uses images/ and .jpg, keyed by the day recipe's index formatted as the
        // posts are.
        assertEquals("http://localhost:8080/slowcooker/images/img${fragment.formatRecipeNum(day.toString())}.jpg",
            requestedImage(row(0).findViewById(R.id.imageRandom)!!))
        val names = listOf("Breakfasts", "Suppers", "Lunches", "Main courses", "Desserts", "Drinks")
        // In English, row p shows categoryId p - 1 from position 2; the three-row languages below
        // number their categories from 0, which matches AllRecipesFragment's shift.
        names.forEachIndexed { row, name -> checkRow(row + 2, name, row + 1) }
        assertEquals("http://localhost:8080/slowcooker/images/img500087.jpg", requestedImage(row(1).findViewById(R.id.imageBreak)!!))
        assertEquals("home_screen", FirebaseAnalytics.events.last().first)
    }

    @Test
    fun threeRowLanguagesShowThreeRowsAndNoMenu() {
        start("ru")
        // Four items: the header and three category rows.
        assertEquals(4, activity.findViewById<RecyclerView>(R.id.recycleView)!!.adapter!!.itemCount)
        listOf("Breakfasts", "Suppers", "Lunches").forEachIndexed { row, name -> checkRow(row + 1, name, row) }
    }

    @Test
    fun tapOnTheHeaderOrARowRecipeOpensIt() {
        start("en")
        val title = row(0).findViewById<TextView>(R.id.titleRandom)!!.text
        // Tapping the header replaces the home screen with that recipe.
        row(0).performClick()
        idle()
        assertEquals(title, activity.findViewById<TextView>(R.id.recipe_title)!!.text)

        // A new activity restores the home screen, which the previous tap replaced.
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        val item = row(2).findViewById<RecyclerView>(R.id.recycleView)!!.findViewHolderForAdapterPosition(3)!!.itemView
        val recipe = item.findViewById<TextView>(R.id.textRecipe)!!.text
        item.performClick()
        idle()
        assertEquals(recipe, activity.findViewById<TextView>(R.id.recipe_title)!!.text)
        assertEquals(HomeActivity.recipes[index(recipe)].directions, activity.findViewById<TextView>(R.id.recipe_directions)!!.text)
    }

    private fun shownList() = (shown() as AllRecipesFragment).view as ListView

    private fun listedTitles() = shownList().adapter.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) } }

    @Test
    fun moreAndTheMenuListTheCategoryAndOpenARecipe() {
        start("en")
        row(4).findViewById<Button>(R.id.buttonMore)!!.performClick()
        idle()
        val lunches = HomeActivity.recipes.filter { it.categoryId == 3 }.map { it.title }
        assertEquals(lunches, listedTitles())
        // Position 2 must open lunches[2], the third title in the list.
        shownList().performItemClick(null, 2, 2)
        idle()
        assertEquals(lunches[2], activity.findViewById<TextView>(R.id.recipe_title)!!.text)

        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        // The menu's breakfast entry must list the same categoryId 1 as the Breakfasts row.
        row(1).findViewById<View>(R.id.textBreakfast)!!.performClick()
        idle()
        val breakfasts = HomeActivity.recipes.filter { it.categoryId == 1 }.map { it.title }
        assertEquals(breakfasts, listedTitles())
    }

    @Test
    fun recipeNumbersArePaddedAndMarkedByLanguage() {
        val fragment = start("en")
        // English numbers are padded to six digits with a leading 5, and a number already six
        // digits long stays as it is.
        assertEquals("500087", fragment.formatRecipeNum("87"))
        assertEquals("500087", fragment.formatRecipeNum("500087"))
        // Each start() call here rebuilds the activity in the new language before formatting.
        assertEquals("000087", start("ru").formatRecipeNum("87"))
        assertEquals("000087", start("be").formatRecipeNum("87"))
    }
}
