/*
 * Drives CategoryActivity under Robolectric. Each test writes marks into the Firebase database,
 * starts the activity with a "num" extra, and reads the bound rows of its recipe grid. The tests
 * cover which recipes are listed with their counts, marks and images, the spinner's six orders,
 * rows scrolled into view, the wishlist heart against shared preferences and Firebase, opening a
 * recipe, the banner fallback and the premium rules, recreation, and number formatting. After
 * every change, idle() must run so that posted work, listeners and layout finish before views are
 * read.
 */
package com.seltaria.slowcookerrecipes

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import common.Recipe
import common.RecipeLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import java.math.BigDecimal

/**
 * The tall screen keeps the first four rows bound, which titles() and row() depend on, because an
 * unbound position gives null and !! throws.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class CategoryActivityTest {
    /**
     * Read through a getter, because Robolectric gives each test a new application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the recipes load only after Robolectric has set up that test's application.
     */
    private val recipes by lazy { RecipeLoader(app).load() }
    /**
     * Marks are keyed by the recipe number padded to six digits, as padded() builds it.
     */
    private val marks = FirebaseDatabase.getInstance().reference.child("slowcooker").child("marks")

    @Before
    fun setUp() = loadAnimationsInline()

    @After
    fun signOut() {
        // Clears the signed-in user so the wishlist test's "cook" does not carry into other tests.
        FirebaseAuth.getInstance().currentUser = null
    }

    private fun start(num: Int): ActivityController<CategoryActivity> {
        val intent = Intent(app, CategoryActivity::class.java).putExtra("num", num)
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // lets posted listener callbacks and layout run.
        return Robolectric.buildActivity(CategoryActivity::class.java, intent).setup().also { idle() }
    }

    private fun CategoryActivity.list() = findViewById<RecyclerView>(R.id.recipe_list)!!

    /**
     * Throws for a position that is not currently bound to a view.
     */
    private fun CategoryActivity.row(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView

    private fun CategoryActivity.text(position: Int, id: Int) = row(position).findViewById<TextView>(id)!!.text.toString()

    private fun CategoryActivity.titles() = (0 until 4).map { text(it, R.id.title_text) }

    /**
     * Only direct children of ad_container count, so single() and size check that exactly one
     * banner is shown.
     */
    private fun CategoryActivity.banners() = findViewById<ConstraintLayout>(R.id.ad_container)!!.views().filter { it is AdView || it is MaxAdView }.toList()

    /**
     * When no snackbar is shown, the safe call yields null and toString gives the string "null",
     * so the assertion fails with that text.
     */
    private fun CategoryActivity.snackbar() = findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    /**
     * Pads to six digits: 42 gives "000042", while 1234567 stays whole.
     */
    private fun padded(recipe: Recipe) = "%06d".format(recipe.number)

    @Test
    fun listShowsTheRecipesOfTheCategoryGroupOrNewOnes() {
        // Sorted by number, because spinner position 0 lists ascending numbers, as the spinner
        // test shows.
        val lunches = recipes.filter { it.categoryId == 3 }.sortedBy { it.number }
        marks.child(padded(lunches[0])).setValue(mapOf("quantity" to 12, "mark" to 4.25))
        marks.child(padded(lunches[1])).setValue(mapOf("quantity" to 3, "mark" to 4.0))
        val activity = start(3).get()

        assertEquals("Lunches", activity.findViewById<Toolbar>(R.id.toolbar)!!.title)
        assertEquals(lunches.size, activity.list().adapter!!.itemCount)
        assertEquals(lunches.take(4).map { it.title }, activity.titles())
        val ingredients = lunches[0].ingredients.split("\n").size
        val steps = lunches[0].directions.split("\n").size
        // Both counts are line counts; for example, 5 ingredient lines and 7 direction lines give
        // "5 ingredients, 7 steps".
        assertEquals("$ingredients ingredients, $steps steps", activity.text(0, R.id.count_text))
        assertEquals("12", activity.text(0, R.id.quantity_text))
        // 4.25 rounds half up to "4.3", 4.0 shows as "4", and a recipe with no marks shows "0".
        assertEquals("4.3", activity.text(0, R.id.mark_text))
        assertEquals("4", activity.text(1, R.id.mark_text))
        assertEquals("0", activity.text(2, R.id.mark_text))
        // The address is the host and path resources, then imagesSmall, then the padded number
        // with .webp.
        assertEquals("http://localhost:8080/slowcooker/imagesSmall/img${padded(lunches[0])}.webp",
            requestedImage(activity.row(0).findViewById(R.id.imageRecipe)!!))
        // The last event logged must be the list screen.
        assertEquals("list_screen", FirebaseAnalytics.events.last().first)

        // A num of 101 lists a groupId rather than a categoryId.
        val group = start(101).get()
        assertEquals("Holiday table", group.findViewById<Toolbar>(R.id.toolbar)!!.title)
        assertEquals(recipes.count { it.groupId == 101 }, group.list().adapter!!.itemCount)

        // A num of 1000 lists new recipes: flag 1 among the last 50 loaded, kept in load order,
        // with the spinner hidden.
        val newOnes = start(1000).get()
        assertEquals("New recipes", newOnes.findViewById<Toolbar>(R.id.toolbar)!!.title)
        assertEquals(View.GONE, newOnes.findViewById<Spinner>(R.id.spinner)!!.visibility)
        assertEquals(recipes.takeLast(50).filter { it.flag == 1 }.map { it.title }.take(4), newOnes.titles())
    }

    @Test
    fun spinnerSortsTheList() {
        val soups = recipes.filter { it.categoryId == 0 }
        // zip pairs the first eight soups with these values, and every value is distinct, so each
        // order below has no ties.
        val quantity = soups.zip(listOf(5, 12, 3, 9, 20, 1, 7, 15)).toMap()
        val mark = soups.zip(listOf(3.5, 4.75, 2.0, 4.0, 1.5, 5.0, 3.0, 2.5)).toMap()
        soups.forEach { marks.child(padded(it)).setValue(mapOf("quantity" to quantity[it], "mark" to mark[it])) }
        val activity = start(0).get()
        val spinner = activity.findViewById<Spinner>(R.id.spinner)!!

        // Spinner positions 0 to 5 give: number ascending, number descending, most quantity, best
        // mark, title A to Z, and title Z to A.
        val orders = listOf(
            soups.sortedBy { it.number }, soups.sortedByDescending { it.number },
            soups.sortedByDescending { quantity[it] }, soups.sortedByDescending { mark[it] },
            soups.sortedBy { it.title }, soups.sortedByDescending { it.title })
        for ((position, order) in orders.withIndex()) {
            // false skips the selection animation, and idle() then lets onItemSelected re-sort and
            // rebind the list.
            spinner.setSelection(position, false)
            idle()
            assertEquals("spinner position $position", order.take(4).map { it.title }, activity.titles())
        }

        // A count that changes after these sorts goes to its own recipe alone.
        marks.child(padded(soups[2])).setValue(mapOf("quantity" to 30, "mark" to 2.0))
        idle()
        // soups[2] moves from 3 to 30, so sorting by quantity gives 30, 20, 15, 12, which is
        // soups[2], soups[4], soups[7], soups[1].
        spinner.setSelection(2, false)
        idle()
        assertEquals(listOf(soups[2], soups[4], soups[7], soups[1]).map { it.title }, activity.titles())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun rowsScrolledIntoViewShowTheirOwnMarks() {
        val activity = start(1000).get()
        // Ten scrolls of 200 px move well past the first four rows, which the next check requires.
        repeat(10) { activity.list().scrollBy(0, 200) }
        idle()
        val layout = activity.list().layoutManager as GridLayoutManager
        assertTrue(layout.findFirstVisibleItemPosition() > 3)
        // Only the first four new recipes, now off screen, get 77, so no visible row may show it.
        recipes.takeLast(50).filter { it.flag == 1 }.take(4).forEach { marks.child(padded(it)).setValue(mapOf("quantity" to 77, "mark" to 5.0)) }
        idle()
        for (position in layout.findFirstVisibleItemPosition()..layout.findLastVisibleItemPosition())
            // A value that arrives late for a scrolled-away recipe must not be drawn into the
            // recycled row now holding another recipe.
            assertTrue(activity.text(position, R.id.quantity_text) != "77")
    }

    @Test
    fun heartAddsAndRemovesTheRecipeInTheWishlist() {
        // A signed-in user makes the wishlist be written to Favorites/cook as well as to the
        // preferences.
        FirebaseAuth.getInstance().currentUser = FirebaseUser("cook")
        val breakfasts = recipes.filter { it.categoryId == 1 }.sortedBy { it.number }
        val kept = padded(breakfasts[1])
        // The preference stores six-digit numbers joined with no separator; breakfasts[1] is saved
        // before start, so row 1's heart begins full.
        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", kept).commit()
        val activity = start(1).get()
        val favorites = FirebaseDatabase.getInstance().reference.child("Favorites").child("cook")
        var stored: Any? = null
        favorites.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                stored = dataSnapshot.value
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        val heart = activity.row(0).findViewById<LottieAnimationView>(R.id.animation)!!
        // Progress 0 is an empty heart and 1 a full one, with tolerance for the animation's float
        // value.
        assertEquals(0f, heart.progress, 0.05f)
        assertEquals(1f, activity.row(1).findViewById<LottieAnimationView>(R.id.animation)!!.progress, 0.05f)
        val prefs = app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE)

        heart.performClick()
        idle()
        // Adding appends the row's number to what was kept, and the same string goes to Firebase.
        assertEquals(kept + padded(breakfasts[0]), prefs.getString("numbers", null))
        assertEquals(kept + padded(breakfasts[0]), stored)
        assertEquals("Added to your wishlist", activity.snackbar())
        assertEquals("add_to_wishlist", FirebaseAnalytics.events.last().first)

        heart.performClick()
        idle()
        // Removing cuts the string back to the kept number alone.
        assertEquals(kept, prefs.getString("numbers", null))
        assertEquals(kept, stored)
        assertEquals("Removed from your wishlist", activity.snackbar())
        assertEquals("dell_from_wishlist", FirebaseAnalytics.events.last().first)
    }

    @Test
    fun tapOpensTheRecipeAndTheRowShowsTheWishlistOnReturn() {
        // The controller is kept so the test can pause and resume the activity later.
        val controller = start(2)
        val activity = controller.get()
        val first = recipes.filter { it.categoryId == 2 }.minByOrNull { it.number }!!
        activity.row(0).performClick()

        // Robolectric records the started intent instead of launching it, and building
        // RecipeActivity from it shows what the extra carried.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, intent.component!!.className)
        val recipeScreen = Robolectric.buildActivity(RecipeActivity::class.java, intent).setup().get()
        assertEquals(first.title, recipeScreen.findViewById<TextView>(R.id.recipe_title)!!.text)
        assertEquals(first.ingredients, recipeScreen.findViewById<TextView>(R.id.recipe_ingredients)!!.text)

        assertEquals(0f, activity.row(0).findViewById<LottieAnimationView>(R.id.animation)!!.progress, 0.05f)
        // The wishlist changes while the activity is paused, so resuming must reread it and refill
        // row 0's heart.
        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", padded(first)).commit()
        controller.pause().resume()
        idle()
        assertEquals(1f, activity.row(0).findViewById<LottieAnimationView>(R.id.animation)!!.progress, 0.05f)
    }

    @Test
    fun bannerShowsForUsersWhoAreNotPremium() {
        // Without premium or reward preferences, an AdMob banner is shown and the list's bottom is
        // constrained to its top.
        val activity = start(4).get()
        val adView = activity.banners().single() as AdView
        assertEquals(adView.id, (activity.list().layoutParams as ConstraintLayout.LayoutParams).bottomToTop)

        // An AdMob failure swaps in a MaxAdView and re-anchors the list to it; a MAX failure is
        // then reported with nothing asserted after it.
        adView.adListener!!.onAdFailedToLoad(LoadAdError())
        idle()
        val maxAdView = activity.banners().single() as MaxAdView
        assertEquals(maxAdView.id, (activity.list().layoutParams as ConstraintLayout.LayoutParams).bottomToTop)
        maxAdView.listener!!.onAdLoadFailed("max", object : MaxError {})
    }

    @Test
    fun premiumOrARecentRewardHidesTheBanner() {
        // Writes "numbers" into the named preferences file, starts category 5, counts banners, and
        // clears the file so the next call starts fresh.
        fun banners(file: String, value: String): Int {
            app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString("numbers", value).commit()
            val count = start(5).get().banners().size
            app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().commit()
            return count
        }
        assertEquals(0, banners("premium", "1"))
        // A reward a minute old hides the banner while one 25 hours old does not, so the window
        // lies between the two.
        assertEquals(0, banners("reward", (System.currentTimeMillis() - 60_000).toString()))
        assertEquals(1, banners("reward", (System.currentTimeMillis() - 25 * 3_600_000L).toString()))
        // An empty premium value counts as not premium.
        assertEquals(1, banners("premium", ""))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun backArrowLeavesAndScrollSurvivesRotation() {
        val controller = start(1000)
        // Category 1000 on the short screen has enough rows to scroll.
        val list = controller.get().list()
        (list.layoutManager as GridLayoutManager).scrollToPositionWithOffset(6, 0)
        idle()
        val first = (list.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()
        assertEquals(6, first)

        // recreate() rebuilds the activity as a rotation would, and the layout manager must
        // restore its scroll position.
        controller.recreate()
        idle()
        val rotated = controller.get()
        assertEquals(first, (rotated.list().layoutManager as GridLayoutManager).findFirstVisibleItemPosition())

        // The up arrow is the toolbar's only ImageButton child, and clicking it finishes the
        // activity.
        rotated.findViewById<Toolbar>(R.id.toolbar)!!.views().filterIsInstance<ImageButton>().single().performClick()
        assertTrue(rotated.isFinishing)
    }

    @Test
    fun numbersArePaddedAndMarksRounded() {
        val activity = start(6).get()
        assertEquals("000042", activity.padNumber("42"))
        // Numbers longer than six digits are kept whole rather than cut.
        assertEquals("1234567", activity.padNumber("1234567"))
        assertEquals(BigDecimal("4.3"), activity.roundToScale(4.25f, 1))
        // BigDecimal equality includes scale, so this result must be "4" at scale 0, not "4.0".
        assertEquals(BigDecimal("4"), activity.roundToScale(4.0f, 0))
        assertEquals(BigDecimal("4.1"), activity.roundToScale(4.1f, 1))
    }
}
