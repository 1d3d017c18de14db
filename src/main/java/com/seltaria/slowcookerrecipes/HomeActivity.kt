/*
 * Sets the home layout and, on a first start only, adds HomeFragment into frameContainer, where
 * later screens replace it.
 */
package com.seltaria.slowcookerrecipes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import common.Recipe

/** The launcher: hosts HomeFragment and the screens it opens in frameContainer. */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // On a restore, the fragment manager brings back the fragment that was there, so adding
        // again would stack a second HomeFragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.frameContainer, HomeFragment()).commit()
        }
    }

    companion object {
        /** Loaded once by HomeFragment and reused by every screen after it. */
        var recipes = ArrayList<Recipe>()
    }
}
