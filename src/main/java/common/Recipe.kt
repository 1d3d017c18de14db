package common

import java.io.Serializable

/** One recipe; ingredients and directions hold one item a line. index is its place in the loaded list. */
class Recipe(
    val title: String,
    val number: Int,
    val ingredients: String,
    val directions: String,
    val index: Int,
    val categoryId: Int,
    val groupId: Int,
    val flag: Int
) : Serializable
