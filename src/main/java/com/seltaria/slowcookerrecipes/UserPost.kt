package com.seltaria.slowcookerrecipes

/** The value stored at <name_database_posts>/user-posts/<id>. */
class UserPost(var rating: Double = 0.0, var kol: Int = 0)
