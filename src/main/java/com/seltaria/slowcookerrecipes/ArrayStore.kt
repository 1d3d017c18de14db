/*
 * Holds one shared recipe list, in holder.items, that can be replaced whole.
 */
package com.seltaria.slowcookerrecipes

import common.Recipe

/** The process-wide list of loaded recipes. */
class ArrayStore {
    var items = ArrayList<Recipe>()

    companion object {
        val holder = ArrayStore()
    }
}
