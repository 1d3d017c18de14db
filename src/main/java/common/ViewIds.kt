/*
 * Returns a fresh view id that does not collide with the R.id values made at build time.
 */
package common

import android.view.View

fun newViewId() = View.generateViewId()
