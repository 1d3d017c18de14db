/*
 * Listens to one Firebase value. It decodes the value as a UserPost, writes the post's rating and
 * kol into the HomeFragment's ratings and counts at [row][slot], and then has the row's
 * CategoryAdapter rebind that one slot.
 */
package com.seltaria.slowcookerrecipes

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/** Stores a home row slot's rating and count when its post arrives, and redraws that slot. */
class RecipeListener(
    private val homeAdapter: HomeFragment.HomeAdapter,
    private val row: Int,
    private val slot: Int,
    private val adapter: HomeFragment.CategoryAdapter
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // An absent value returns at once, which leaves the slot's earlier numbers and view as
        // they were.
        val post = dataSnapshot.getValue(UserPost::class.java) ?: return
        homeAdapter.fragment.ratings[row][slot] = post.rating.toFloat()
        homeAdapter.fragment.counts[row][slot] = post.kol
        // Only this slot is rebound, so the other items in the row keep their views.
        adapter.notifyItemChanged(slot)
    }

    override fun onCancelled(databaseError: DatabaseError) {
    }
}

/** The three-row languages' rows do the same. */
typealias LocalizedRecipeListener = RecipeListener
