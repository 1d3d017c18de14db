/*
 * Builds a home screen as a vertical list whose rows are a header showing one randomly picked
 * recipe, then a row of four meal shortcuts for most languages, then one row per recipe category,
 * each holding a horizontal list of five recipes. onCreateView runs the setup once: it loads or
 * reuses the shared recipe list, sorts recipe indices into per-category pools, draws five distinct
 * recipes per category into recipeIds, and then builds the outer adapter. Firebase listeners fill
 * in the header's rating and count, and the category rows attach more listeners for each shown
 * recipe. Many branches test the device language, because four language codes use five categories
 * and no meal row while all others use six and have the row.
 */
package com.seltaria.slowcookerrecipes

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dil.slowcooker_project.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView
import common.RecipeLoader
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale
import java.util.Random
import kotlin.math.roundToInt

// Главный фрагмент приложения с рекомендованными рецептами
class HomeFragment : Fragment() {

    /**
     * Cached inflated layout; because onCreateView only does setup while it is null, returning to
     * this fragment reuses the same view and keeps the same random picks.
     */
    private var rootView: View? = null
    /**
     * Context captured in onCreateView; the adapters and loadRecipeImage dereference it with !!,
     * so none of them may run before onCreateView.
     */
    var appContext: Context? = null
        private set
    var displayMetrics: DisplayMetrics? = null
        private set
    /**
     * Count taken from the header recipe's post by UserPostsListener, shown in the header row;
     * stays 0 until the first callback or when the post is missing.
     */
    var kolCount = 0
    /**
     * Header recipe rating as set by UserPostsListener; 0 when no post exists.
     */
    var rating = 0f
    /**
     * Indexed [category row][slot 0..4] and holds indices into HomeActivity.recipes; filled by
     * shuffleRecipes and then read by both adapters to pick titles, images and database keys.
     */
    var recipeIds: Array<IntArray> = emptyArray()
        private set
    /**
     * Same [row][slot] shape as recipeIds; zero-filled when created, and CategoryAdapter shows
     * each element as the recipe's count.
     */
    var counts: Array<IntArray> = emptyArray()
        private set
    /**
     * Same [row][slot] shape as recipeIds; CategoryAdapter passes each element to the item's
     * rating bar.
     */
    var ratings: Array<FloatArray> = emptyArray()
        private set
    /**
     * Two-letter code from Locale.getDefault(), read once in onCreateView; every layout, count and
     * category-number branch in this class depends on it.
     */
    var language: String = ""
        private set
    /**
     * Database root, set in onCreateView; onBindViewHolder uses it with !!, which relies on the
     * adapter being attached only after it is assigned.
     */
    var database: DatabaseReference? = null
        private set
    private var recyclerView: RecyclerView? = null
    /**
     * One map per category row, each holding only the title under titleKey; its size drives
     * HomeAdapter.getItemCount.
     */
    private val sections = ArrayList<HashMap<String, Any>>()
    private var homeAdapter: HomeAdapter? = null
    /**
     * Index of the header recipe in HomeActivity.recipes, chosen at random in onCreateView; it is
     * used for the header title, image, database key and the recipe opened on tap.
     */
    private var numDay = 0
    /**
     * Only key used in the section maps.
     */
    private var titleKey = "TITLE"
    /**
     * numRecipe0 to numRecipe5 are pools of recipe indices, one per category row, filled by
     * groupRecipesByCategory; shuffleRecipes removes every index it picks, so the pools shrink by
     * five each.
     */
    private val numRecipe0 = ArrayList<Int>()
    private val numRecipe1 = ArrayList<Int>()
    private val numRecipe2 = ArrayList<Int>()
    private val numRecipe3 = ArrayList<Int>()
    private val numRecipe4 = ArrayList<Int>()
    private val numRecipe5 = ArrayList<Int>()

    // Настройка RecyclerView с категориями
    private fun setupRecyclerView() {
        // Clearing first keeps the list at three or six entries if this runs again.
        sections.clear()

        //Создаем список лейаутов Category для RecyclerView


        var firstItem = HashMap<String, Any>()
        // Three categories are always listed; the next three are added only outside the four
        // languages, which matches the six or five pools used by groupRecipesByCategory and
        // shuffleRecipes.
        firstItem[titleKey] = getText(R.string.textCategory1)
        sections.add(firstItem)
        firstItem = HashMap<String, Any>()
        firstItem[titleKey] = getText(R.string.textCategory2)
        sections.add(firstItem)
        firstItem = HashMap<String, Any>()
        firstItem[titleKey] = getText(R.string.textCategory3)
        sections.add(firstItem)

        // For uk, ru, kk and az, sections stays at three entries, so only rows 0 to 2 of recipeIds
        // are ever shown even though all six rows exist.
        if (!(language == "uk" || language == "ru" || language == "kk" || language == "az")) {
            firstItem = HashMap()
            firstItem[titleKey] = getText(R.string.textCategory4)
            sections.add(firstItem)
            firstItem = HashMap()
            firstItem[titleKey] = getText(R.string.textCategory5)
            sections.add(firstItem)
            firstItem = HashMap()
            firstItem[titleKey] = getText(R.string.textCategory6)
            sections.add(firstItem)
        }

        // The id belongs to fragment_home; each category row's layout also has a view with the
        // same id, but the lookup here starts at rootView.
        recyclerView = rootView!!.findViewById<RecyclerView>(R.id.recycleView)
        recyclerView?.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(appContext)
        recyclerView?.layoutManager = layoutManager
        // The adapter keeps this same sections list, so later edits to the list appear only after
        // the adapter is notified.
        homeAdapter = HomeAdapter(sections)
        recyclerView?.adapter = homeAdapter
        // Starts the list at the header row.
        recyclerView?.scrollToPosition(0)
    }

    // Выбираем рецепты для категорий
    private fun shuffleRecipes() {
        // For each of the five slots, a random position in the pool is picked and its recipe index
        // is then removed, so one row never repeats a recipe; e.g. a pool of 8 leaves 3 after the
        // loop.
        for (i in recipeIds[0].indices) {
            // nextInt needs a positive bound, so each pool must hold at least five indices or this
            // call throws once it runs empty.
            val m = Random().nextInt(numRecipe0.size)
            recipeIds[0][i] = numRecipe0[m]
            numRecipe0.removeAt(m)
        }
        for (i in recipeIds[1].indices) {
            val m = Random().nextInt(numRecipe1.size)
            recipeIds[1][i] = numRecipe1[m]
            numRecipe1.removeAt(m)
        }
        for (i in recipeIds[2].indices) {
            val m = Random().nextInt(numRecipe2.size)
            recipeIds[2][i] = numRecipe2[m]
            numRecipe2.removeAt(m)
        }
        // Rows 3 to 5 are drawn only outside the four languages; otherwise they stay zero-filled,
        // which is harmless because only three sections are shown.
        if (!(language == "uk" || language == "ru" || language == "kk" || language == "az")) {
            for (i in recipeIds[3].indices) {
                val m = Random().nextInt(numRecipe3.size)
                recipeIds[3][i] = numRecipe3[m]
                numRecipe3.removeAt(m)
            }
            for (i in recipeIds[4].indices) {
                val m = Random().nextInt(numRecipe4.size)
                recipeIds[4][i] = numRecipe4[m]
                numRecipe4.removeAt(m)
            }
            for (i in recipeIds[5].indices) {
                val m = Random().nextInt(numRecipe5.size)
                recipeIds[5][i] = numRecipe5[m]
                numRecipe5.removeAt(m)
            }
        }
    }

    // Разбиваем все рецепты по категориям
    private fun groupRecipesByCategory() {
        // For the four languages, categoryId 0..4 maps to pools 0..4; for all others categoryId
        // 1..6 maps to pools 0..5, so pool k always matches section row k.
        if (language == "uk" || language == "ru" || language == "kk" || language == "az") {
            // Pools get indices appended without being cleared, so this is meant to run once,
            // inside the rootView == null block.
            for (j in 0 until HomeActivity.recipes.size)
                when (HomeActivity.recipes[j].categoryId) {
                    0 -> numRecipe0.add(j)
                    1 -> numRecipe1.add(j)
                    2 -> numRecipe2.add(j)
                    3 -> numRecipe3.add(j)
                    4 -> numRecipe4.add(j)
                }
        } else {
            // Recipes with a categoryId outside 1..6 join no pool here, and the same is true of
            // ids outside 0..4 in the branch above.
            for (j in 0 until HomeActivity.recipes.size)
                when (HomeActivity.recipes[j].categoryId) {
                    1 -> numRecipe0.add(j)
                    2 -> numRecipe1.add(j)
                    3 -> numRecipe2.add(j)
                    4 -> numRecipe3.add(j)
                    5 -> numRecipe4.add(j)
                    6 -> numRecipe5.add(j)
                }
        }
    }

    // Генерация лейаута списка категорий для RecycleView
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // All setup runs only on the first call; later calls return the cached view and just log
        // the analytics event.
        if (rootView == null) {
            // Inflated with no parent, so the root layout's own layout params are not applied from
            // a container here.
            rootView = inflater.inflate(R.layout.fragment_home, null)
            // context is non-null while the fragment is attached, which is the case when
            // onCreateView runs.
            appContext = context!!
            language = Locale.getDefault().language
            displayMetrics = resources.displayMetrics
            // The recipe list is kept in HomeActivity.recipes and loaded only if it is still empty,
            // so every screen after the first reuses one list.
            if (HomeActivity.recipes.isEmpty()) {
                // Grouping and numDay below both need this list filled, so the load must come
                // first.
                HomeActivity.recipes = RecipeLoader(appContext!!).load()
            }
            // Must precede shuffleRecipes, which draws from the pools this fills.
            groupRecipesByCategory()
            // Any recipe can be the header, whatever its category; an empty recipe list makes
            // nextInt throw.
            numDay = Random().nextInt(HomeActivity.recipes.size)
            // Six rows by five slots, matching the six possible categories and the five items each
            // inner list shows.
            recipeIds = Array(6) { IntArray(5) }
            counts = Array(6) { IntArray(5) }
            ratings = Array(6) { FloatArray(5) }

            // Arrays and pools must exist before this; setupRecyclerView must follow because
            // binding reads recipeIds.
            shuffleRecipes()
            // Creates the adapter here, before database is assigned below; binding the category
            // rows needs database, so that happens after layout, once this method has returned.
            setupRecyclerView()

            // Загружаем информацию из базы данных
            database = FirebaseDatabase.getInstance().reference
            // Path is posts node name / "user-posts" / the formatted header recipe number, the
            // same key scheme used for each category item.
            val postRef = database!!.child(getText(R.string.name_database_posts).toString()).child("user-posts")
                    .child(formatRecipeNum(numDay.toString()))
            // keepSynced keeps this location cached locally so the listener can fire from the
            // cache.
            postRef.keepSynced(true)
            // The listener keeps a reference to this fragment and updates rating and kolCount on
            // every change at this path.
            postRef.addValueEventListener(UserPostsListener(this))
        }

        // Отправляем данные в Google Analytics
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)
        // The event is logged on every onCreateView, including when the cached view is reused.
        val bundle = Bundle()
        bundle.putString("full_text", "home screen")
        mFirebaseAnalytics.logEvent("home_screen", bundle)

        // Same View instance on every call after the first.
        return rootView
    }

    /**
     * Works for raw indices and for numbers already formatted, since formatRecipeNum leaves its
     * own six-character output unchanged: "000030" needs no padding and either returns as is or
     * has its first 0 turned into 5 in one pass.
     */
    fun loadRecipeImage(num: String, holder: ImageView, context: Context) {
        // The URL is two string resources joined with "images/img", the six-character number and
        // ".jpg"; Glide ties the request to this fragment, shows R.drawable.plug until it loads,
        // caches on disk and decodes at 256 by 256 pixels.
        val formattedNum = formatRecipeNum(num)
        // Адрес картинки
        val imageAddress = context.getText(R.string.url_for_recipes).toString() + context.getText(R.string.path_to_database) + "images/img" + formattedNum + ".jpg"

        // Загружаем картинку из интернета для элемента списка
        Glide.with(this).load(imageAddress).apply(RequestOptions().placeholder(R.drawable.plug).centerCrop().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).override(256, 256)).into(holder)
    }

    // Форматируем номер рецепта. С помощью нулей делаем номер длиной 6 цифр,
    // для остальных языков первый ноль заменяем на 5.
    fun formatRecipeNum(num: String): String {
        // Each of the five checks below adds one leading zero while the string is shorter than 6,
        // so any input of 1 to 5 characters ends at exactly 6; e.g. "42" becomes "000042".
        var formattedNum = num

        // Input of 6 or more characters passes through the padding unchanged.
        if (formattedNum.length < 6) {
            formattedNum = "0" + formattedNum
        }
        if (formattedNum.length < 6) {
            formattedNum = "0" + formattedNum
        }
        if (formattedNum.length < 6) {
            formattedNum = "0" + formattedNum
        }
        if (formattedNum.length < 6) {
            formattedNum = "0" + formattedNum
        }
        if (formattedNum.length < 6) {
            formattedNum = "0" + formattedNum
        }

        // This list also includes "be", unlike the other language checks in this class, so for
        // "be" the layout follows the six-category path while the numbers stay unprefixed.
        if (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") {
            return formattedNum
        }

        // Skipping numbers that already start with 5 keeps the result stable when it is formatted
        // again; e.g. "000042" becomes "500042", and formatting "500042" again returns it as is.
        if (!formattedNum.startsWith("5")) {
            formattedNum = formattedNum.replaceFirst(Regex("0"), "5")
        }

        // Worked example outside the listed languages: "7" pads to "000007", then the first 0 is
        // replaced to give "500007".
        return formattedNum
    }

    /**
     * Listens to the header recipe's post and copies its rating and count into the fragment, then
     * asks the adapter to rebind the header row, which reads those two fields.
     */
    class UserPostsListener(private val parent: HomeFragment) : ValueEventListener {

        /**
         * Called with the current data when attached and again on each change at the path.
         */
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Получаем данные поста
            val post = dataSnapshot.getValue(UserPost::class.java)

            // Для наглядности получаем здесь данные, которые будут отображены отдельно от рецептов
            parent.rating = if (post != null) {
                // Converted to Float because the header's rating bar takes a Float in setStar.
                post.rating.toFloat()
            } else {
                0f
            }

            // A missing post resets the count to 0, just as the rating above is reset.
            parent.kolCount = post?.kol ?: 0
            // Only row 0, the header, shows these values; homeAdapter exists by the time
            // onCreateView attaches this listener, since setupRecyclerView runs first.
            parent.homeAdapter?.notifyItemChanged(0)
        }

        /**
         * Errors are not handled, so the header keeps its last values.
         */
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    //Адаптер для списка категорий
    inner class HomeAdapter(private val sections: ArrayList<HashMap<String, Any>>) : RecyclerView.Adapter<HomeAdapter.HomeViewHolder>() {
        /**
         * Replaced with a fresh pool each time a category-row holder is created, so inner lists
         * bound later share the most recently created pool.
         */
        private var recycledViewPool: RecyclerView.RecycledViewPool? = null
        /**
         * Gives holders and listeners access to the enclosing fragment.
         */
        val fragment get() = this@HomeFragment
        /**
         * Row 0 uses headerType and row 1 uses menuType; every other row uses the default type
         * from the superclass.
         */
        val headerType = 1
        val menuType = 2

        /**
         * Called from HomeViewHolder.init for every category-row holder.
         */
        fun setRecycledViewPool(recycledViewPool: RecyclerView.RecycledViewPool) {
            this.recycledViewPool = recycledViewPool
        }

        // Функция которая вызывается каждый раз, когда нужно создать лейаут
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HomeViewHolder {
            // Inflation depends on both language and view type; HomeViewHolder.init must follow
            // the same choice or its findViewById calls return null.
            val view: View
            // For the four languages only the header has its own layout; row 1 reports menuType
            // but still inflates the category layout, because there is no meal row.
            if (language == "uk" || language == "ru" || language == "kk" || language == "az") {

                view = if (viewType == headerType)
                    LayoutInflater.from(viewGroup.context).inflate(R.layout.top_home_layout, viewGroup, false)
                else LayoutInflater.from(viewGroup.context).inflate(R.layout.item_with_recycleview, viewGroup, false)
            } else {
                // Other languages use three layouts: header, meal menu and category row.
                view = if (viewType == headerType || viewType == menuType) {
                    if (viewType == headerType)
                        LayoutInflater.from(viewGroup.context).inflate(R.layout.top_home_layout, viewGroup, false)
                    else
                        LayoutInflater.from(viewGroup.context).inflate(R.layout.top_home_layout_menu, viewGroup, false)
                } else {
                    LayoutInflater.from(viewGroup.context).inflate(R.layout.item_with_recycleview, viewGroup, false)
                }
            }

            // Создается объект - держатель лейаута
            return HomeViewHolder(view, viewType)
        }

        // Определяем количество лейаутов категорий
        override fun getItemCount(): Int {
            // Rows are the header plus one per section (four languages), or header, menu and
            // sections; e.g. six sections give 8 rows: 0 header, 1 menu, 2 to 7 categories.
            if (language == "uk" || language == "ru" || language == "kk" || language == "az") {
                // An empty sections list still shows the fixed leading rows; the two branches
                // return the same as sections.size + 1 or + 2 in that case.
                return if (sections.size != 0)
                    sections.size + 1
                else
                    0 + 1
            } else {
                return if (sections.size != 0)
                    sections.size + 2
                else
                    0 + 2
            }
        }

        /**
         * The type depends only on position, never on language, so in the four-language layout row
         * 1 reports menuType even though it holds a category.
         */
        override fun getItemViewType(position: Int): Int {
            // Position 0 - header, 1 - menu, others - default type
            if (position == 0) return headerType
            else if (position == 1) return menuType
            // The default implementation returns 0, which matches neither headerType nor menuType.
            return super.getItemViewType(position)
        }

        // Определяем значения элементов лейауута
        override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
            // Same position split as getItemCount: here row 0 is the header and rows 1 and up are
            // categories.
            if (language == "uk" || language == "ru" || language == "kk" || language == "az") {
                if (position > 0) {
                    // Maps a list row to its section and recipeIds row; e.g. position 3 shows
                    // section 2.
                    val currentPosition = position - 1
                    // The holder for these rows was built for a non-header type, so the category
                    // fields used with !! below are set.
                    holder.moreButton!!.text = getText(R.string.textMore)
                    holder.moreButton!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Переходим на окно со всеми рецептами категории
                            val allRecipesFragment = AllRecipesFragment()
                            val bundle = Bundle()
                            // Opens the category list with this row's index; menu 0 marks the
                            // "more" button, while the meal row uses 1 to 4.
                            bundle.putInt("category", currentPosition)
                            bundle.putInt("menu", 0)
                            allRecipesFragment.arguments = bundle
                            val fragmentManager = activity!!.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.replace(R.id.frameContainer, allRecipesFragment).commit()
                        }
                    })

                    // Section maps store the CharSequence returned by getText, so the cast
                    // matches.
                    holder.categoryName!!.text = sections[currentPosition][titleKey] as CharSequence?

                    val list = ArrayList<Int>()
                    // Five copies of the row index make a five-item inner list; CategoryAdapter
                    // uses each entry as the row and the item position as the slot.
                    list.add(currentPosition)
                    list.add(currentPosition)
                    list.add(currentPosition)
                    list.add(currentPosition)
                    list.add(currentPosition)
                    // A new layout manager and a new adapter are created on every bind, so a
                    // recycled holder never keeps another row's items.
                    holder.innerRecycler!!.setHasFixedSize(true)

                    // Can be null if no category holder has been created yet, in which case the
                    // inner list keeps its own pool.
                    holder.innerRecycler!!.setRecycledViewPool(recycledViewPool)

                    val layoutManager = LinearLayoutManager(appContext, LinearLayoutManager.HORIZONTAL, false)
                    // Prefetches three items when the horizontal list is nested inside the
                    // vertical one.
                    layoutManager.initialPrefetchItemCount = 3
                    holder.innerRecycler!!.setLayoutManager(layoutManager)

                    val adapter = CategoryAdapter(list)
                    holder.innerRecycler!!.setAdapter(adapter)

                    // Adds a value listener for each of the five shown recipes on every bind,
                    // using the same path scheme as the header; the listener gets the adapter,
                    // row, slot and the inner adapter.
                    for (i in 0..4) {
                        // recipeIds holds raw indices, so each is formatted into a six-character
                        // key here.
                        val formattedNum = formatRecipeNum(recipeIds[currentPosition][i].toString())

                        val postRef = database!!.child(getText(R.string.name_database_posts).toString()).child("user-posts")
                                .child(formattedNum)
                        // Keeps each item's post location cached locally, as for the header.
                        postRef.keepSynced(true)
                        postRef.addValueEventListener(LocalizedRecipeListener(this@HomeAdapter, currentPosition, i, adapter))
                    }
                } else if (position == 0) {
                    // Header height is 30% of the screen height in integer pixels; multiplying
                    // first keeps precision, e.g. 2000 * 3 / 10 = 600.
                    val height = displayMetrics!!.heightPixels * 3 / 10

                    val layoutParams = holder.randomLayout!!.layoutParams
                    layoutParams.height = height
                    holder.randomLayout!!.layoutParams = layoutParams

                    // numDay is a valid index because it came from nextInt(recipes.size) on this
                    // same list.
                    holder.randomTitle!!.text = HomeActivity.recipes[numDay].title

                    // The number is formatted here and again inside loadRecipeImage; the second
                    // pass leaves it unchanged.
                    val formattedNum = formatRecipeNum(numDay.toString())

                    loadRecipeImage(formattedNum, holder.randomImage!!, appContext!!)

                    // The whole header row opens the recipe fragment for numDay.
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Переходим на окно с рецептом
                            val recipeFragment = RecipeFragment()
                            val bundle = Bundle()
                            bundle.putInt("recipe", numDay)
                            recipeFragment.arguments = bundle
                            val fragmentManager = activity!!.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.replace(R.id.frameContainer, recipeFragment).commit()
                        }
                    })

                    // Shows whatever UserPostsListener has stored so far; its notifyItemChanged(0)
                    // call re-runs this code when new values arrive.
                    holder.randomKol!!.text = kolCount.toString()
                    holder.randomRating!!.setStar(rating)
                }
            } else {
                // With the meal row present, categories start at position 2.
                if (position > 1) {
                    // E.g. position 2 shows section 0, and position 7 shows section 5.
                    val currentPosition = position - 2

                    // This block repeats the four-language category binding with the offset of 2;
                    // a change to one copy usually needs the same change in the other.
                    holder.moreButton!!.text = getText(R.string.textMore)
                    holder.moreButton!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Переходим на окно со всеми рецептами категории
                            val allRecipesFragment = AllRecipesFragment()
                            val bundle = Bundle()
                            bundle.putInt("category", currentPosition)
                            bundle.putInt("menu", 0)
                            allRecipesFragment.arguments = bundle
                            val fragmentManager = activity!!.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.replace(R.id.frameContainer, allRecipesFragment).commit()
                        }
                    })

                    // Cast matches the getText value stored in setupRecyclerView.
                    holder.categoryName!!.text = sections[currentPosition][titleKey] as CharSequence?

                    val list = ArrayList<Int>()
                    // Five entries give five inner items, one per recipeIds slot.
                    list.add(currentPosition)
                    list.add(currentPosition)
                    list.add(currentPosition)
                    list.add(currentPosition)
                    list.add(currentPosition)
                    // As in the other branch, a new layout manager and adapter are set on every
                    // bind.
                    holder.innerRecycler!!.setHasFixedSize(true)

                    // Shares the adapter-level pool, which the latest category holder created.
                    holder.innerRecycler!!.setRecycledViewPool(recycledViewPool)

                    val layoutManager = LinearLayoutManager(appContext, LinearLayoutManager.HORIZONTAL, false)
                    layoutManager.initialPrefetchItemCount = 3
                    holder.innerRecycler!!.setLayoutManager(layoutManager)

                    // Row index reaches CategoryAdapter through the list entries, not through a
                    // constructor argument.
                    val adapter = CategoryAdapter(list)
                    holder.innerRecycler!!.setAdapter(adapter)

                    // Uses RecipeListener here, while the four-language branch uses
                    // LocalizedRecipeListener; both get the same arguments.
                    for (i in 0..4) {
                        val formattedNum = formatRecipeNum(recipeIds[currentPosition][i].toString())

                        val postRef = database!!.child(getText(R.string.name_database_posts).toString()).child("user-posts")
                                .child(formattedNum)
                        postRef.keepSynced(true)
                        // A new listener is added each time this row is bound.
                        postRef.addValueEventListener(RecipeListener(this@HomeAdapter, currentPosition, i, adapter))
                    }
                } else if (position == 1) {
                    // Size is a quarter of the screen width minus twice the meal margin, rounded
                    // to pixels; e.g. 1080 px wide with an 8.4 px margin gives 270 - 8 * 2 = 254.
                    val width = displayMetrics!!.widthPixels / 4 - resources.getDimension(R.dimen.marginMeal).roundToInt() * 2

                    // Сохраняем размер фотографий
                    val layoutParams = holder.breakImage!!.layoutParams as RelativeLayout.LayoutParams
                    // Only the height is set from this value; the params cast to
                    // RelativeLayout.LayoutParams needs the images to sit inside a RelativeLayout.
                    layoutParams.height = width
                    holder.breakImage!!.layoutParams = layoutParams
                    // One LayoutParams object is assigned to all four images, so they share its
                    // values.
                    holder.lunchImage!!.layoutParams = layoutParams
                    holder.dinnerImage!!.layoutParams = layoutParams
                    holder.supperImage!!.layoutParams = layoutParams

                    // Inside this branch the language is not one of the four, but "be" can still
                    // reach it, and that language takes the first set of fixed image numbers.
                    if (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") {
                        loadRecipeImage("000030", holder.breakImage!!, appContext!!)
                        loadRecipeImage("000020", holder.lunchImage!!, appContext!!)
                        loadRecipeImage("000043", holder.dinnerImage!!, appContext!!)
                        loadRecipeImage("000010", holder.supperImage!!, appContext!!)
                    } else {
                        // These fixed numbers already start with 5, so formatRecipeNum inside
                        // loadRecipeImage returns them unchanged.
                        loadRecipeImage("500087", holder.breakImage!!, appContext!!)
                        loadRecipeImage("500184", holder.lunchImage!!, appContext!!)
                        loadRecipeImage("500017", holder.dinnerImage!!, appContext!!)
                        loadRecipeImage("500094", holder.supperImage!!, appContext!!)
                    }

                    // Each meal tile opens the category list with a category index and a menu
                    // code; breakfast sends menu 1, supper 2, lunch 3 and the dinner tile 4.
                    holder.breakfastLayout!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Переходим на окно с завтраками
                            val allRecipesFragment = AllRecipesFragment()
                            val bundle = Bundle()
                            if (language == "uk" || language == "ru" || language == "kk" || language == "az") {
                                // In this branch the four-language test is false, so the category
                                // sent here is 1 and the else value applies.
                                bundle.putInt("category", 0)
                            } else {
                                bundle.putInt("category", 1)
                            }

                            // Menu codes 1 to 4 separate the meal tiles from the "more" button,
                            // which sends 0.
                            bundle.putInt("menu", 1)
                            allRecipesFragment.arguments = bundle
                            val fragmentManager = activity!!.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.replace(R.id.frameContainer, allRecipesFragment).commit()
                        }
                    })

                    // The supper tile sends category 2 with menu 2 in this branch.
                    holder.supperLayout!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Переходим на окно с ужинами
                            val allRecipesFragment = AllRecipesFragment()
                            val bundle = Bundle()
                            if (language == "uk" || language == "ru" || language == "kk" || language == "az") {
                                bundle.putInt("category", 1)
                            } else {
                                bundle.putInt("category", 2)
                            }

                            bundle.putInt("menu", 2)
                            allRecipesFragment.arguments = bundle
                            val fragmentManager = activity!!.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.replace(R.id.frameContainer, allRecipesFragment).commit()
                        }
                    })

                    // The lunch tile sends category 3 with menu 3 in this branch.
                    holder.lunchLayout!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Переходим на окно с обедами
                            val allRecipesFragment = AllRecipesFragment()
                            val bundle = Bundle()
                            if (language == "uk" || language == "ru" || language == "kk" || language == "az") {
                                bundle.putInt("category", 2)
                            } else {
                                bundle.putInt("category", 3)
                            }
                            bundle.putInt("menu", 3)
                            allRecipesFragment.arguments = bundle
                            val fragmentManager = activity!!.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.replace(R.id.frameContainer, allRecipesFragment).commit()
                        }
                    })

                    // The dinner tile sends category 4 with menu 4 in this branch.
                    holder.dinnerLayout!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Переходим на окно с вторыми блюдами
                            val allRecipesFragment = AllRecipesFragment()
                            val bundle = Bundle()
                            if (language == "uk" || language == "ru" || language == "kk" || language == "az") {
                                bundle.putInt("category", 3)
                            } else {
                                bundle.putInt("category", 4)
                            }
                            bundle.putInt("menu", 4)
                            allRecipesFragment.arguments = bundle
                            val fragmentManager = activity!!.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.replace(R.id.frameContainer, allRecipesFragment).commit()
                        }
                    })
                } else if (position == 0) {
                    // Same header binding as in the four-language branch: 30% of the screen
                    // height, then title, image and tap target.
                    val height = displayMetrics!!.heightPixels * 3 / 10

                    val layoutParams = holder.randomLayout!!.layoutParams
                    layoutParams.height = height
                    holder.randomLayout!!.layoutParams = layoutParams

                    // Title comes straight from the shared recipe list at numDay.
                    holder.randomTitle!!.text = HomeActivity.recipes[numDay].title

                    val formattedNum = formatRecipeNum(numDay.toString())

                    loadRecipeImage(formattedNum, holder.randomImage!!, appContext!!)

                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Переходим на окно с рецептом
                            val recipeFragment = RecipeFragment()
                            val bundle = Bundle()
                            bundle.putInt("recipe", numDay)
                            recipeFragment.arguments = bundle
                            val fragmentManager = activity!!.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.replace(R.id.frameContainer, recipeFragment).commit()
                        }
                    })

                    // Count and rating start at 0 and change once UserPostsListener has fired and
                    // the header is rebound.
                    holder.randomKol!!.text = kolCount.toString()
                    holder.randomRating!!.setStar(rating)
                }
            }
        }

        /**
         * Fields not relevant to the view type stay null, and onBindViewHolder accesses them with
         * !!, so the type handling here must match both onCreateViewHolder and onBindViewHolder.
         */
        inner class HomeViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            // Объявляем переменные лейаута
            var categoryName: TextView? = null
            /**
             * Category-row fields: moreButton, innerRecycler and categoryName.
             */
            var moreButton: Button? = null
            var innerRecycler: RecyclerView? = null
            /**
             * Meal-row fields: the four images and the four clickable layouts.
             */
            var breakImage: CircleImageView? = null
            var lunchImage: CircleImageView? = null
            var dinnerImage: CircleImageView? = null
            var supperImage: CircleImageView? = null
            var breakfastLayout: RelativeLayout? = null
            var supperLayout: RelativeLayout? = null
            var lunchLayout: RelativeLayout? = null
            var dinnerLayout: RelativeLayout? = null
            /**
             * Header fields: randomTitle, randomImage, randomRating, randomKol and randomLayout.
             */
            var randomTitle: TextView? = null
            var randomImage: ImageView? = null
            var randomRating: RatingBar? = null
            var randomKol: TextView? = null

            var randomLayout: RelativeLayout? = null

            // Инициализируем лейаут
            init {
                // For the four languages, every holder that is not the header is a category row,
                // including row 1.
                if (language == "uk" || language == "ru" || language == "kk" || language == "az") {

                    // This test mirrors onCreateViewHolder, which inflates the category layout for
                    // any type other than headerType in this language group.
                    if (viewType != headerType) {
                        categoryName = itemView.findViewById<TextView>(R.id.nameCategory)
                        moreButton = itemView.findViewById<Button>(R.id.buttonMore)
                        innerRecycler = itemView.findViewById<RecyclerView>(R.id.recycleView)
                        // Each category holder creates a new pool and replaces the adapter's field
                        // with it.
                        val viewPool = RecyclerView.RecycledViewPool()
                        // A later call replaces the pool set by an earlier holder; rows bound
                        // afterwards use the newer pool.
                        this@HomeAdapter.setRecycledViewPool(viewPool)

                    } else {
                        randomTitle = itemView.findViewById<TextView>(R.id.titleRandom)
                        randomImage = itemView.findViewById<ImageView>(R.id.imageRandom)
                        randomRating = itemView.findViewById<RatingBar>(R.id.barRandom)
                        randomKol = itemView.findViewById<TextView>(R.id.kolRandom)
                        randomLayout = itemView.findViewById<RelativeLayout>(R.id.randomLayout)
                    }
                } else {
                    // For other languages the three types map one-to-one to the header, meal and
                    // category layouts.
                    if (viewType == headerType || viewType == menuType) {
                        // Inside this branch, not the header means the meal row.
                        if (viewType != headerType) {
                            breakfastLayout = itemView.findViewById<RelativeLayout>(R.id.textBreakfast)
                            supperLayout = itemView.findViewById<RelativeLayout>(R.id.textSupper)
                            lunchLayout = itemView.findViewById<RelativeLayout>(R.id.textLunch)
                            dinnerLayout = itemView.findViewById<RelativeLayout>(R.id.textDinner)
                            breakImage = itemView.findViewById<CircleImageView>(R.id.imageBreak)
                            lunchImage = itemView.findViewById<CircleImageView>(R.id.imageLunch)
                            supperImage = itemView.findViewById<CircleImageView>(R.id.imageSupper)
                            dinnerImage = itemView.findViewById<CircleImageView>(R.id.imageDinner)
                        } else {
                            randomTitle = itemView.findViewById<TextView>(R.id.titleRandom)
                            randomImage = itemView.findViewById<ImageView>(R.id.imageRandom)
                            randomRating = itemView.findViewById<RatingBar>(R.id.barRandom)
                            randomKol = itemView.findViewById<TextView>(R.id.kolRandom)
                            randomLayout = itemView.findViewById<RelativeLayout>(R.id.randomLayout)
                        }
                    } else {
                        // Any other type is a category row, including the default type 0 reported
                        // for positions 2 and above.
                        categoryName = itemView.findViewById<TextView>(R.id.nameCategory)
                        moreButton = itemView.findViewById<Button>(R.id.buttonMore)
                        innerRecycler = itemView.findViewById<RecyclerView>(R.id.recycleView)
                        // Same pool replacement as in the four-language branch.
                        val viewPool = RecyclerView.RecycledViewPool()
                        this@HomeAdapter.setRecycledViewPool(viewPool)
                    }
                }
            }
        }
    }

    //Адаптер для списка рецептов категории
    inner class CategoryAdapter(private val categoryRecipes: ArrayList<Int>) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

        // Функция которая вызывается каждый раз, когда нужно создать блок с рецептом в списке
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CategoryAdapter.CategoryViewHolder {
            // Определяем лейаут
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_for_category, viewGroup, false)

            // Создается объект - держатель лейаута
            return CategoryViewHolder(view, viewType)
        }

        // Определяем количество блоков с рецептами
        override fun getItemCount(): Int {
            // Always five here, since HomeAdapter builds every list with five entries.
            return categoryRecipes.size
        }

        // Определяем значения элементов лейауута
        override fun onBindViewHolder(holder: CategoryAdapter.CategoryViewHolder, position: Int) {
            // Еще раз вычисляем номер рецепта
            val formattedNum = formatRecipeNum(recipeIds[categoryRecipes[position]][position].toString())

            // Загрузка фотографии при помощи Glide
            loadRecipeImage(formattedNum, holder.recipeImage, appContext!!)

            // Сохраняем данные в переменные для последующего отображения на экране
            holder.recipeText.text = HomeActivity.recipes[recipeIds[categoryRecipes[position]][position]].title
            // Worked example: in the row whose list is [2,2,2,2,2], position 3 reads
            // recipeIds[2][3] for the title and image, and ratings[2][3] and counts[2][3] here;
            // nothing in this class writes those two arrays, so they show 0 until their elements
            // are set and the item is rebound.
            holder.ratingBar.setStar(ratings[categoryRecipes[position]][position])
            // Shown as plain text; rebinding is needed to show a changed value.
            holder.kolText.text = counts[categoryRecipes[position]][position].toString()

            // The listener captures this bind's position, which matches the item while it stays at
            // that position.
            holder.layout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    // По нажатию, переходим на другое окно с рецептом
                    val recipeFragment = RecipeFragment()
                    val bundle = Bundle()
                    // Opens the recipe fragment with the same recipe index shown in this item.
                    bundle.putInt("recipe", recipeIds[categoryRecipes[position]][position])
                    recipeFragment.arguments = bundle
                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.frameContainer, recipeFragment).commit()
                }
            })
        }

        // Определяем что должен содержать блок рецепта
        inner class CategoryViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            // Объявляем переменные лейаута
            val recipeImage: SelectableRoundedImageView
            /**
             * The rating bar, count text, title and container below are looked up in
             * item_for_category; the viewType argument is not used.
             */
            val ratingBar: RatingBar
            val kolText: TextView
            val recipeText: TextView
            val layout: RelativeLayout

            // Инициализируем лейаут
            init {
                // Lookups happen once per holder and the fields are non-null types, so these ids
                // must exist in item_for_category.
                layout = itemView.findViewById(R.id.layout)
                recipeImage = itemView.findViewById(R.id.imageRecipe)
                ratingBar = itemView.findViewById(R.id.ratingBar)
                kolText = itemView.findViewById(R.id.textKol)
                recipeText = itemView.findViewById(R.id.textRecipe)
            }
        }
    }
}
