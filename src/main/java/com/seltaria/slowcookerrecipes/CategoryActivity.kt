/*
 * Shows a grid of recipes for one category, one group or the latest flagged set, chosen by the
 * "num" intent extra, and lets the user sort it, mark favourites and open a recipe. onCreate
 * builds the toolbar, the banner ad, the Firebase handles and recipesList from the shared
 * ArrayStore recipes. The spinner's selection then sorts recipesList in place, rebuilds the
 * RecyclerView through showRecipes and re-subscribes loadMarks, so that FEEDS and MARK values from
 * the database feed later sorts. Each row binding opens its own database listener for the counts
 * it displays and toggles the wishlist, which is kept as a star-separated string in memory, as
 * plain concatenated numbers in preferences and, when a user is signed in, under Favorites in the
 * database. onResume rereads the wishlist and refreshes the last clicked row.
 */
package com.seltaria.slowcookerrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import common.Recipe
import common.RecipeImageLoader
import common.RecipeLoader
import common.newViewId
import databinding.ActivityCategoryBinding
import databinding.ItemRecipeBinding
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.TimeUnit

class CategoryActivity : AppCompatActivity() {

    /**
     * Selects which recipes load: 1000 takes the flagged items among the last 50, values under 100
     * match categoryId, and anything else matches groupId. The value 100 is used when the intent
     * carries no "num".
     */
    private var numCategory: Int = 0

    /**
     * One row map per shown recipe, with keys TITLE, NUMBER, NUMING, NUMDIR, FEEDS, MARK and
     * INDEX. The sorts reorder this same object in place, so the adapter and the mark listeners
     * both read it by position.
     */
    private var recipesList = ArrayList<HashMap<String, Any>>()
    /**
     * Preferences file and key under which the wishlist is stored as concatenated six-digit recipe
     * numbers with no separators.
     */
    private val wishlistFiles = "myfavoritesnew"
    private val wishlist = "numbers"
    /**
     * In-memory wishlist with a "*" after each six-digit number, so contains and replace only
     * match whole entries. It starts empty, so the non-null assertions in bindRecipe hold before
     * loadWishlist runs.
     */
    private var wishlistLine: String? = ""
    /**
     * Assigned in loadWishlist from onResume, which always runs before any row click can edit it.
     */
    private lateinit var settingsWishlist: SharedPreferences

    /**
     * Only one of these banners is live at a time: the AdMob view is removed and nulled before the
     * AppLovin fallback is created.
     */
    private var adView: AdView? = null
    private var maxAdView: MaxAdView? = null

    private var screenWidth: Int = 0
    private lateinit var appContext: Context

    private lateinit var adapter: RecipeAdapter

    private lateinit var analytics: FirebaseAnalytics

    /**
     * Adapter position of the row last opened, or -1 when none. onResume rebinds only that row so
     * its wishlist heart matches any change, then resets the value.
     */
    private var clickedPosition: Int = -1

    private lateinit var marksRef: DatabaseReference
    /**
     * Every marks listener opened by loadMarks, kept so the next sort can remove them before
     * subscribing again in the new order.
     */
    private val marksListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    private lateinit var databaseRef: DatabaseReference

    /**
     * Captures the activity at construction for use inside the ad listener, where this refers to
     * the listener object.
     */
    private var contextSelf: Context = this

    private lateinit var auth: FirebaseAuth
    /**
     * Null when no user is signed in; wishlist edits then stay in local preferences only.
     */
    private var favRef: DatabaseReference? = null



    private lateinit var binding: ActivityCategoryBinding





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!(resources.getBoolean(R.bool.is_tablet))){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        binding = ActivityCategoryBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // With the default of 100, the group branch of loadRecipes matches groupId 100 when no
        // extra is passed.
        numCategory = intent.getIntExtra("num", 100)

        setupToolbar(numCategory)

        // auth must exist before initFirebase reads currentUser, and appContext and screenWidth
        // must be set before loadRecipes and setupSpinner use them.
        auth = FirebaseAuth.getInstance()

        appContext = this

        val displayMetrics = resources.displayMetrics
        screenWidth = displayMetrics.widthPixels

        loadBannerAd()
        initFirebase()
        loadRecipes()
        setupSpinner()

        // The layout manager is set only in showRecipes, so the saved scroll state is applied only
        // when the list is already shown at this point. That is the case only for category 1000;
        // other categories show the list later, from the spinner callback.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("recycleState")) {
                if (binding.recipeRecycler.layoutManager != null) {
                    binding.recipeRecycler.layoutManager?.onRestoreInstanceState(savedInstanceState.getParcelable("recycleState"))
                }
            }
        }
    }

    override fun onDestroy() {
        if (adView != null) {
            adView?.destroy()
        }
        maxAdView?.destroy()
        super.onDestroy()
    }

    /**
     * Pausing Glide here and resuming it in onResume stops image loads while the screen is hidden;
     * the AppLovin banner likewise stops refreshing.
     */
    override fun onPause() {
        adView?.pause()
        maxAdView?.stopAutoRefresh()
        Glide.with(appContext).pauseRequests()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Glide.with(appContext).resumeRequests()

        // The wishlist is reread on every resume, so rows bound afterwards reflect what
        // preferences hold now.
        loadWishlist()

        if (clickedPosition != -1) {
            adapter.notifyItemChanged(clickedPosition)
            clickedPosition = -1
        }

        adView?.resume()
        maxAdView?.startAutoRefresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            // Nothing is saved before showRecipes has set a layout manager.
            if (binding.recipeRecycler.layoutManager != null) {
                putParcelable("recycleState", binding.recipeRecycler.layoutManager?.onSaveInstanceState())
            }
        }
    }


/**
 * Treats the user as premium when the premium preference holds a non-empty string or, failing
 * that, when a reward from the last day is active. loadBannerAd shows ads only when this returns
 * false.
 */
private fun isPremium(): Boolean {
        val shared = this.getSharedPreferences("premium", MODE_PRIVATE)
        var search = ""
        if (shared.contains("numbers")) {
            search = shared.getString("numbers", "")!!
        }

        if (search.isEmpty() && isRewardActive()) {
            search = "1"
        }

        return search.isNotEmpty()
    }
    
   /**
    * Reads the reward preference as a timestamp in milliseconds and reports whether less than one
    * day has passed. For example, a stored time 3,600,000 ms before now gives 3,600,000 <
    * 86,400,000, so true. Strings of length 0 or 1 count as no reward.
    */
   private fun isRewardActive(): Boolean {
        val now = System.currentTimeMillis()
        val shared = this.getSharedPreferences("reward", MODE_PRIVATE)
        
        var timestampStr = ""
        if (shared.contains("numbers")) {
            timestampStr = shared.getString("numbers", "")!!
        }

        if (timestampStr.length > 1) {
            val timestamp = timestampStr.toLong()
            val oneDayInMillis = TimeUnit.DAYS.toMillis(1)

            return (now - timestamp) < oneDayInMillis
        }

        return false
    }


    /**
     * Hides the sort spinner for category 1000, where loadRecipes has already shown the list.
     * Otherwise each of the six options runs the matching in-place sort, and Android's initial
     * selection of position 0 after layout sorts by number ascending and shows the list for the
     * first time.
     */
    private fun setupSpinner() {

        val spinnerStrings = arrayOf(
            this.getString(R.string.spinner_option_0),
            this.getString(R.string.spinner_option_1),
            this.getString(R.string.spinner_option_2),
            this.getString(R.string.spinner_option_3),
            this.getString(R.string.spinner_option_4),
            this.getString(R.string.spinner_option_5)
        )

        if (numCategory == 1000) {

            binding.spinner.visibility = View.GONE

        } else {

            // The drop-down spans the full screen width measured in onCreate.
            binding.spinner.dropDownWidth = screenWidth

            val spinnerAdapter = ArrayAdapter(appContext, R.layout.spinner_item, R.id.spinner_text, spinnerStrings)
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
            binding.spinner.adapter = spinnerAdapter
            binding.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                    when(position){
                        0 -> sortByNumberAscending()
                        1 -> sortByNumberDescending()
                        2 -> sortByFeedsDescending()
                        3 -> sortByMarkDescending()
                        4 -> sortByTitleAscending()
                        5 -> sortByTitleDescending()
                        else -> print("11")

                    }

                }
            }

        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example, 1080 px at
     * density 2.75 gives 392 dp.
     */
    private fun buildAdSize(): AdSize {

        val displayMetrics = resources.displayMetrics
        val adWidthPixels = displayMetrics.widthPixels
        val density = displayMetrics.density
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Does nothing for premium users. Otherwise it adds an AdMob banner pinned to the top, bottom
     * and left of adContainer; if that banner fails to load, an AppLovin banner placed the same
     * way replaces it. In both paths the recipe list's bottom is tied to the banner's top only
     * after an ad has loaded.
     */
    private fun loadBannerAd() {
        if (!isPremium()) {

            adView = AdView(this)
            binding.adContainer.addView(adView)
            // Layout params exist only after addView, and they are cast because the container is a
            // ConstraintLayout.
            val layoutParams = adView!!.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            // The generated id lets the ConstraintSet refer to the banner in onAdLoaded.
            adView!!.id = ViewCompat.generateViewId()
            adView!!.adUnitId = getString(R.string.ad_unit_banner)
            adView!!.setAdSize(buildAdSize())
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)

            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(p0: LoadAdError) {

                    // fall back to the AppLovin banner
                    binding.adContainer.removeView(adView)
                    adView = null

                    maxAdView = MaxAdView(getString(R.string.ad_unit_max), contextSelf)
                    maxAdView!!.id = newViewId()
                    binding.adContainer.addView(maxAdView)
                    val params = maxAdView!!.layoutParams as ConstraintLayout.LayoutParams
                    params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID

                    // This id replaces the one set a few lines above, before onAdLoaded refers to
                    // the view by id.
                    maxAdView!!.id = ViewCompat.generateViewId()
                    maxAdView!!.loadAd()

                    maxAdView!!.setListener(object : MaxAdViewAdListener {
                        override fun onAdLoaded(p0: MaxAd) {

                            // Cloning the current constraints and reapplying them with one new
                            // connection keeps every other constraint in the container.
                            val set = ConstraintSet()
                            set.clone(binding.adContainer)
                            set.connect(R.id.recipe_list, ConstraintSet.BOTTOM, maxAdView!!.id, ConstraintSet.TOP)
                            set.applyTo(binding.adContainer)

                        }

                        override fun onAdDisplayed(p0: MaxAd) {
                        }

                        override fun onAdHidden(p0: MaxAd) {
                        }

                        override fun onAdClicked(p0: MaxAd) {
                        }

                        override fun onAdLoadFailed(p0: String, p1: MaxError) {
                        }

                        override fun onAdDisplayFailed(p0: MaxAd, p1: MaxError) {
                        }

                        override fun onAdCollapsed(p0: MaxAd) {
                        }

                        override fun onAdExpanded(p0: MaxAd) {
                        }
                    })

                    super.onAdFailedToLoad(p0)
                }

                override fun onAdLoaded() {
                    val set = ConstraintSet()
                    set.clone(binding.adContainer)
                    set.connect(R.id.recipe_list, ConstraintSet.BOTTOM, adView!!.id, ConstraintSet.TOP)
                    set.applyTo(binding.adContainer)
                }
            }
        }
    }


    /**
     * Fills recipesList from the shared recipe store, loading the store from RecipeLoader first if
     * it is empty. Every branch builds the same row map and differs only in which recipes pass.
     * FEEDS and MARK start at 0 so the sorts work before loadMarks has any data.
     */
    private fun loadRecipes() {

        if (ArrayStore.holder.items.isEmpty()) {
            ArrayStore.holder.items = RecipeLoader(appContext).load()
        }


        recipesList = ArrayList<HashMap<String, Any>>()
        var recipe: Recipe


        // Category 1000 scans only the last 50 stored recipes and keeps those with flag 1. It
        // shows them here at once, because its spinner is hidden and no sort will show them.
        if (numCategory == 1000) {


            val total = ArrayStore.holder.items.size
            for (i in (total - 50) until total) {

                recipe = ArrayStore.holder.items[i]

                if (recipe.flag == 1) {

                    val resultsMap = HashMap<String, Any>()

                    resultsMap["TITLE"] = recipe.title

                    resultsMap["NUMBER"] = recipe.number.toString()

                    // Line counts drop trailing empty pieces; for example, "a\nb\n" splits to [a,
                    // b, ""] and counts as 2.
                    val ingredientLines = recipe.ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    resultsMap["NUMING"] = ingredientLines.size.toString()


                    val directionLines = recipe.directions.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    resultsMap["NUMDIR"] = directionLines.size.toString()

                    resultsMap["FEEDS"] = 0

                    resultsMap["MARK"] = 0

                    // The row click uses INDEX as the position in ArrayStore.holder.items to pass
                    // the full Recipe on.
                    resultsMap["INDEX"] = recipe.index.toString()

                    recipesList.add(resultsMap)

                }
            }
            showRecipes(recipesList)

        } else if (numCategory < 100) {

            val total = ArrayStore.holder.items.size
            for (i in 0 until total) {

                recipe = ArrayStore.holder.items[i]

                // Values below 100 are treated as category ids.
                if (recipe.categoryId == numCategory) {

                    val resultsMap = HashMap<String, Any>()

                    resultsMap["TITLE"] = recipe.title

                    resultsMap["NUMBER"] = recipe.number.toString()

                    val ingredientLines = recipe.ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    resultsMap["NUMING"] = ingredientLines.size.toString()


                    val directionLines = recipe.directions.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    resultsMap["NUMDIR"] = directionLines.size.toString()

                    resultsMap["FEEDS"] = 0

                    resultsMap["MARK"] = 0

                    resultsMap["INDEX"] = recipe.index.toString()

                    recipesList.add(resultsMap)

                }
            }
        } else {

            val total = ArrayStore.holder.items.size
            for (i in 0 until total) {

                recipe = ArrayStore.holder.items[i]

                // Everything else, including the default 100, is matched against groupId.
                if (recipe.groupId == numCategory) {

                    val resultsMap = HashMap<String, Any>()

                    resultsMap["TITLE"] = recipe.title

                    resultsMap["NUMBER"] = recipe.number.toString()

                    val ingredientLines = recipe.ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    resultsMap["NUMING"] = ingredientLines.size.toString()


                    val directionLines = recipe.directions.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    resultsMap["NUMDIR"] = directionLines.size.toString()

                    resultsMap["FEEDS"] = 0

                    resultsMap["MARK"] = 0

                    resultsMap["INDEX"] = recipe.index.toString()

                    recipesList.add(resultsMap)

                }
            }
        }


    }

    /**
     * Rebuilds the grid for list. Each call creates a new adapter, uses four columns on tablets
     * and two on phones, and adds a preloader that fetches images ten rows ahead of the scroll.
     */
    private fun showRecipes(list: ArrayList<HashMap<String, Any>>) {

        // The 256x256 preload size equals the override requested in getPreloadRequestBuilder.
        val sizeProvider = FixedPreloadSizeProvider<String>(256, 256)
        val modelProvider = RecipeImageProvider()


        val preloader = RecyclerViewPreloader<String>(
            this, modelProvider, sizeProvider, 10)


        // Tells RecyclerView that adapter changes don't alter its own size.
        binding.recipeRecycler.setHasFixedSize(true)
        // Only this list's preloader stays; each sort shows the list again.
        binding.recipeRecycler.clearOnScrollListeners()
        binding.recipeRecycler.addOnScrollListener(preloader)

        if (resources.getBoolean(R.bool.is_tablet)) {
            binding.recipeRecycler.layoutManager = GridLayoutManager(appContext, 4)
        } else {
            binding.recipeRecycler.layoutManager = GridLayoutManager(appContext, 2)
        }

        adapter = RecipeAdapter(list)
        binding.recipeRecycler.adapter = adapter

    }

    /**
     * Left-pads with zeros to six characters, adding at most five; for example, "42" becomes
     * "000042", while "1234567" stays unchanged. The padded form is the key under marks in the
     * database, part of the image file name and the wishlist entry.
     */
    fun padNumber(number: String): String {
        var number = number
        if (number.length < 6) {
            number = "0$number"
        }
        if (number.length < 6) {
            number = "0$number"
        }
        if (number.length < 6) {
            number = "0$number"
        }
        if (number.length < 6) {
            number = "0$number"
        }
        if (number.length < 6) {
            number = "0$number"
        }
        return number
    }

    /**
     * Rereads the stored wishlist and adds the separators; if the key is absent, the previous
     * in-memory value is kept.
     */
    private fun loadWishlist() {
        settingsWishlist = this@CategoryActivity.getSharedPreferences(wishlistFiles, MODE_PRIVATE)
        if (settingsWishlist.contains(wishlist)) {
            wishlistLine = settingsWishlist.getString(wishlist, "")
        }

        // put a "*" after every six-digit recipe number
        if (wishlistLine != null) {
            // Inserts from the last group backwards so earlier offsets don't shift. For example,
            // "000042000117" gets "*" at offset 12 and then at 6, giving "000042*000117*".
            var size = wishlistLine!!.length / 6
            while (size >= 1) {
                wishlistLine = StringBuilder(wishlistLine!!).insert(size * 6, "*").toString()
                size--
            }
        }
    }

    /**
     * Subscribes to marks/<padded number> for every row and writes FEEDS as an Int and MARK as a
     * String into the row at the position captured here. Values arrive asynchronously. A sort uses
     * FEEDS and MARK as they stand when it runs, so the first sort sees the zeros set in
     * loadRecipes. The listeners of the previous order are removed first, since their positions
     * now hold other recipes.
     */
    private fun loadMarks() {
        marksListeners.forEach { (ref, listener) -> ref.removeEventListener(listener) }
        marksListeners.clear()

        val size = recipesList.size
        for (i in 0 until size) {
            // The padded NUMBER gives the path marks/000042 under the database root for recipe 42.
            val numberRecipe = padNumber(recipesList[i]["NUMBER"].toString())

            marksRef = databaseRef.child(getText(R.string.database_root).toString())
                .child("marks")
                .child(numberRecipe)

            // keepSynced keeps this path mirrored in Firebase's local cache even when no listener
            // is attached.
            marksRef.keepSynced(true)

            marksListeners += marksRef to marksRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    if (recipesList.isNotEmpty()) {
                        if (dataSnapshot.exists()) {

                            // quantity is read through its string form into an Int; for example,
                            // 12 becomes the Int 12. MARK keeps the string, for example "4.5",
                            // which the sorts parse with toFloat.
                            val quantity = dataSnapshot.child("quantity").value.toString()
                            recipesList[i]["FEEDS"] = quantity.toInt()

                            val mark = dataSnapshot.child("mark").value.toString()
                            recipesList[i]["MARK"] = mark
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
        }
    }

    /**
     * Logs the list_screen analytics event once per creation and gets the database root. For a
     * signed-in user it also gets the Favorites/<uid> node that mirrors the wishlist.
     */
    private fun initFirebase() {

        analytics = FirebaseAnalytics.getInstance(appContext)
        val params = Bundle()
        params.putString("full_text", "list screen")
        analytics.logEvent("list_screen", params)

        databaseRef = FirebaseDatabase.getInstance().reference

        if (auth.currentUser != null) {
            favRef = databaseRef.child("Favorites").child(auth.currentUser!!.uid)
        }
    }

    /**
     * Sets the toolbar title from the category number; numbers without a branch keep the layout's
     * title. The back icon is tinted with the title colour and navigates back.
     */
    private fun setupToolbar(number:Int){
        when(number){

            1000-> {
                binding.toolbar.title = getString(R.string.category_title_1000)
            }


            100 -> {
                binding.toolbar.title = getString(R.string.category_title_100)
            }
            101 -> {
                binding.toolbar.title = getString(R.string.category_title_101)
            }
            102 -> {
                binding.toolbar.title = getString(R.string.category_title_102)
            }
            103 -> {
                binding.toolbar.title = getString(R.string.category_title_103)
            }
            1 -> binding.toolbar.title = getString(R.string.category_title_1)
            2 -> binding.toolbar.title = getString(R.string.category_title_2)
            3 -> binding.toolbar.title = getString(R.string.category_title_3)
            4 -> binding.toolbar.title = getString(R.string.category_title_4)
            5 -> binding.toolbar.title = getString(R.string.category_title_5)
            6 -> binding.toolbar.title = getString(R.string.category_title_6)
            7 -> binding.toolbar.title = getString(R.string.category_title_7)
            8 -> binding.toolbar.title = getString(R.string.category_title_8)
            9 -> binding.toolbar.title = getString(R.string.category_title_9)
            10 -> binding.toolbar.title = getString(R.string.category_title_10)
            11 -> binding.toolbar.title = getString(R.string.category_title_11)
            12 -> binding.toolbar.title = getString(R.string.category_title_12)
            13 -> binding.toolbar.title = getString(R.string.category_title_13)
            0 -> binding.toolbar.title = getString(R.string.category_title_0)
        }
        binding.toolbar.setTitleTextAppearance(this, R.style.toolbar_title_appearance)
        binding.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_color))

        val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_back, null)
        val wrapped = DrawableCompat.wrap(upArrow!!)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.toolbar_title_color))
        binding.toolbar.navigationIcon = wrapped
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

    }

    /**
     * Supplies Glide's preloader with one small WebP URL per row, read from the outer recipesList
     * by adapter position. For example, recipe 42 gives host + path +
     * "imagesSmall/img000042.webp".
     */
    inner class RecipeImageProvider : ListPreloader.PreloadModelProvider<String> {

        override fun getPreloadItems(position: Int): List<String> {

            val host = appContext.getText(R.string.image_host)
            val path = appContext.getText(R.string.image_path)
            val numberRecipe = padNumber(recipesList[position]["NUMBER"].toString())

            return listOf("$host$path" + "imagesSmall/img$numberRecipe" + ".webp")
        }

        override fun getPreloadRequestBuilder(item: String): RequestBuilder<Drawable> {

            return Glide
                .with(appContext)
                .load(item)
                .override(256, 256)
        }


    }

    /**
     * Sorts rows by title in natural string order and shows the grid again. Like every sort here,
     * it copies the sorted order back into the same recipesList object, then rebuilds the adapter
     * and re-subscribes marks so the listener positions match the new order.
     */
    private fun sortByTitleAscending() {

        val tempArrayList = ArrayList<HashMap<String, Any>>()

        val comparator = kotlin.Comparator<HashMap<String, Any>> { o1, o2 -> compareValues(o1["TITLE"] as Comparable<*>?, o2["TITLE"] as Comparable<*>?) }

        tempArrayList.addAll(recipesList.sortedWith(comparator))

        recipesList.clear()
        recipesList.addAll(tempArrayList)

        showRecipes(recipesList)

        loadMarks()
    }

    /**
     * Reverse of sortByTitleAscending, with the same in-place update.
     */
    private fun sortByTitleDescending() {

        val tempArrayList = ArrayList<HashMap<String, Any>>()

        val comparator = kotlin.Comparator<HashMap<String, Any>> { o1, o2 -> compareValues(o2["TITLE"] as Comparable<*>?, o1["TITLE"] as Comparable<*>?) }

        tempArrayList.addAll(recipesList.sortedWith(comparator))

        recipesList.clear()
        recipesList.addAll(tempArrayList)

        showRecipes(recipesList)

        loadMarks()
    }


    /**
     * Orders rows by FEEDS from high to low, breaks ties by MARK from high to low, then by title
     * from A to Z. Values go through toString, so both the initial Int 0 and the database values
     * compare. For example, rows (5, "4.5"), (5, "3") and (2, "5") come out in that order.
     */
    private fun sortByFeedsDescending() {

        val tempArrayList = ArrayList<HashMap<String, Any>>()

        val comparator1 = kotlin.Comparator<HashMap<String, Any>> { o1, o2 -> compareValues(o2["FEEDS"].toString().toInt(), o1["FEEDS"].toString().toInt()) }
        val comparator2 = kotlin.Comparator<HashMap<String, Any>> { o1, o2 ->
            val result = comparator1.compare(o1, o2)
            if (result == 0) {
                compareValues(o2["MARK"].toString().toFloat(), o1["MARK"].toString().toFloat())
            } else {
                result
            }
        }
        val comparator3 = kotlin.Comparator<HashMap<String, Any>> { o1, o2 ->
            val result = comparator2.compare(o1, o2)
            if (result == 0) {
                compareValues(o1["TITLE"].toString(), o2["TITLE"].toString())
            } else {
                result
            }
        }

        tempArrayList.addAll(recipesList.sortedWith(comparator3))

        recipesList.clear()
        recipesList.addAll(tempArrayList)

        showRecipes(recipesList)

        loadMarks()
    }

    /**
     * Orders rows by MARK from high to low, then by FEEDS from high to low, then by title from A
     * to Z. For example, ("4.5", 2) comes before ("4.5", 1), and both come before ("3", 9).
     */
    private fun sortByMarkDescending() {

        val tempArrayList = ArrayList<HashMap<String, Any>>()

        val comparator1 = kotlin.Comparator<HashMap<String, Any>> { o1, o2 -> compareValues(o2["MARK"].toString().toFloat(), o1["MARK"].toString().toFloat()) }

        val comparator2 = kotlin.Comparator<HashMap<String, Any>> { o1, o2 ->
            val result = comparator1.compare(o1, o2)
            if (result == 0) {
                compareValues(o2["FEEDS"].toString().toInt(), o1["FEEDS"].toString().toInt())
            } else {
                result
            }
        }

        val comparator3= kotlin.Comparator<HashMap<String, Any>> { o1, o2 ->
            val result = comparator2.compare(o1, o2)
            if (result == 0) {
                compareValues(o1["TITLE"].toString(), o2["TITLE"].toString())
            } else {
                result
            }
        }


        tempArrayList.addAll(recipesList.sortedWith(comparator3))

        recipesList.clear()
        recipesList.addAll(tempArrayList)

        showRecipes(recipesList)

        loadMarks()
    }


    /**
     * Numbers compare as Ints, so 10 comes before 9 here, unlike in a string comparison.
     */
    private fun sortByNumberDescending() {

        val tempArrayList = ArrayList<HashMap<String, Any>>()

        val comparator = kotlin.Comparator<HashMap<String, Any>> { o1, o2 -> compareValues(o2["NUMBER"].toString().toInt(), o1["NUMBER"].toString().toInt()) }

        tempArrayList.addAll(recipesList.sortedWith(comparator))

        recipesList.clear()
        recipesList.addAll(tempArrayList)

        showRecipes(recipesList)

        loadMarks()
    }

    /**
     * This is the order the spinner's first selection applies; because NUMBER is parsed to Int, 9
     * comes before 10.
     */
    private fun sortByNumberAscending() {


        val tempArrayList = ArrayList<HashMap<String, Any>>()

        val comparator = kotlin.Comparator<HashMap<String, Any>> { o1, o2 -> compareValues(o1["NUMBER"].toString().toInt(), o2["NUMBER"].toString().toInt()) }

        tempArrayList.addAll(recipesList.sortedWith(comparator))

        recipesList.clear()
        recipesList.addAll(tempArrayList)

        showRecipes(recipesList)

        loadMarks()
    }


    /**
     * Binds rows from the list passed in, which is the same object as the activity's recipesList;
     * inside this class the parameter shadows the outer field.
     */
    inner class RecipeAdapter(private val recipesList: ArrayList<HashMap<String, Any>>?) : RecyclerView.Adapter<RecipeAdapter.CatViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatViewHolder {

            return CatViewHolder(ItemRecipeBinding.inflate(LayoutInflater.from(parent.context),  parent, false))
        }

        override fun getItemCount(): Int {
            return recipesList?.size ?: 0
        }

        override fun onBindViewHolder(holder: CatViewHolder, position: Int) {
            bindRecipe(holder, position)
        }

        /**
         * Fills one row with live feed and mark counts from the database, ingredient and direction
         * counts, the image, the title and the wishlist heart. It also wires the heart toggle and
         * the row click.
         */
        fun bindRecipe(holder: CatViewHolder, position: Int) {

            val numberRecipe = padNumber(recipesList!![position]["NUMBER"].toString())

            val marksRef = databaseRef.child(getText(R.string.database_root).toString())
                .child("marks")
                .child(numberRecipe)

            marksRef.keepSynced(true)

            var mark: Float

            // Reset before the async read so a recycled row does not show the previous recipe's
            // counts while the snapshot is pending, and stop that recipe's listener from writing here.
            holder.binding.quantityText.text = "0"
            holder.binding.markText.text = "0"
            holder.marksListener?.let { (ref, listener) -> ref.removeEventListener(listener) }

            holder.marksListener = marksRef to marksRef.addValueEventListener(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    if (dataSnapshot.exists()) {

                        holder.binding.quantityText.text = dataSnapshot.child("quantity").value.toString()

                        // The mark is read through its string form into a Float.
                        mark = dataSnapshot.child("mark").value.toString().toFloat()

                        // Whole marks print without decimals, and others round half up to one
                        // place; for example, 4.0 shows "4" and 4.25 shows "4.3".
                        if (Math.floor(mark.toDouble()) == mark.toDouble()) {
                            holder.binding.markText.text = roundToScale(mark, 0).toString()
                        } else {

                            holder.binding.markText.text = roundToScale(mark, 1).toString()
                        }
                    }

                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })


            // Fills the count text from the NUMING and NUMDIR line counts computed in loadRecipes.
            holder.binding.countText.text = getString(R.string.recipe_counts_format, recipesList[position]["NUMING"], recipesList[position]["NUMDIR"])


            RecipeImageLoader().load(numberRecipe, holder.binding.imageRecipe,holder.itemView.context)
            holder.binding.titleText.text = recipesList[position]["TITLE"].toString()



            // Progress 1 shows the filled heart and 0 the empty one. The colour filter on every
            // Lottie layer ("**") follows the same state.
            holder.binding.animation.progress = 0.0f

            if (wishlistLine!!.contains(numberRecipe)) {
                holder.binding.animation.progress = 1.0f

                holder.binding.animation.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.wishlist_on_color), PorterDuff.Mode.SRC_ATOP) };

            } else {
                holder.binding.animation.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.wishlist_off_color), PorterDuff.Mode.SRC_ATOP) };

            }
            // To remove, the animation plays backwards at four times speed; to add, it plays
            // forwards. The click then updates the starred in-memory line, the unstarred
            // preference string and, when a user is signed in, the Favorites node with that same
            // unstarred string.
            holder.binding.animation.setOnClickListener {
                val editor = settingsWishlist.edit()

                if (wishlistLine!!.contains(numberRecipe)) {

                    holder.binding.animation.speed = -4F
                    holder.binding.animation.playAnimation()

                    holder.binding.animation.addValueCallback(
                        KeyPath("**"),
                        LottieProperty.COLOR_FILTER
                    ) { PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.wishlist_off_color), PorterDuff.Mode.SRC_ATOP) };

                    // Removing the number with its trailing "*" deletes exactly one whole entry.
                    // For example, removing "000042*" from "000042*000117*" leaves "000117*",
                    // which is stored as "000117".
                    wishlistLine = wishlistLine!!.replace(numberRecipe + "*", "")
                    val tmp = wishlistLine!!.replace("*", "")
                    editor.putString(wishlist, tmp)
                    editor.apply()

                    val paramsEnd = Bundle()
                    paramsEnd.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                    paramsEnd.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                    analytics.logEvent("dell_from_wishlist", paramsEnd)

                    if (favRef != null) {
                        favRef!!.setValue(tmp)
                    }

                    showMessage(getString(R.string.wishlist_removed))


                } else {
                    holder.binding.animation.speed = 4F
                    holder.binding.animation.playAnimation()

                    holder.binding.animation.addValueCallback(
                        KeyPath("**"),
                        LottieProperty.COLOR_FILTER
                    ) { PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.wishlist_on_color), PorterDuff.Mode.SRC_ATOP) };

                    // Preferences get the unstarred string plus the new number, while the
                    // in-memory line gets the number with a trailing star a few lines below.
                    var tmp = wishlistLine!!.replace("*", "")
                    tmp += numberRecipe
                    editor.putString(wishlist, tmp)
                    editor.apply()

                    val paramsEnd = Bundle()
                    paramsEnd.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                    paramsEnd.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                    analytics.logEvent("add_to_wishlist", paramsEnd)

                    if (favRef != null) {
                        favRef!!.setValue(tmp)
                    }

                    wishlistLine = wishlistLine + numberRecipe + "*"

                    showMessage(getString(R.string.wishlist_added))


                }
            }

            // The click uses holder.layoutPosition, the row's current place in the layout, rather
            // than the position captured at binding. The store is reloaded if it is empty so that
            // INDEX can be resolved.
            holder.itemView.setOnClickListener {

                if (position < recipesList.size) {

                    if (ArrayStore.holder.items.isEmpty()) {
                        ArrayStore.holder.items = RecipeLoader(appContext).load()
                    }

                    clickedPosition = holder.layoutPosition
                    val intent = Intent(this@CategoryActivity, RecipeActivity::class.java)
                    val selectedRecipes = ArrayList<Recipe>()
                    // The chosen Recipe is passed as a one-element ArrayList extra under
                    // numRecipe, which goes through Java serialization.
                    selectedRecipes.add(ArrayStore.holder.items[recipesList[clickedPosition]["INDEX"].toString().toInt()])
                    intent.putExtra("numRecipe", selectedRecipes)
                    startActivity(intent)

                }

            }

        }
        /**
         * Holds the row's view binding and the single marks listener currently attached for it, so
         * that rebinding can detach it first.
         */
        inner class CatViewHolder(val binding: ItemRecipeBinding) : RecyclerView.ViewHolder(binding.root) {
            var marksListener: Pair<DatabaseReference, ValueEventListener>? = null
        }
    }

    /**
     * Builds the BigDecimal from the Float's string form, so 4.25f rounds from "4.25" rather than
     * from its binary value. HALF_UP then rounds ties away from zero.
     */
    fun roundToScale(number: Float, scale: Int): BigDecimal {
        return BigDecimal("" + number).setScale(scale, RoundingMode.HALF_UP)
    }

    /**
     * Shows a short Snackbar anchored on adContainer, used for the wishlist add and remove
     * notices.
     */
    fun showMessage(text:String) {
        val snackbar = Snackbar.make(
            binding.adContainer, text, Snackbar.LENGTH_SHORT
        )
        snackbar.show()
    }
}
