/*
 * Stands in for Anko (org.jetbrains.anko), which is not served here: the listener, resource and
 * service helpers that the app imports, each handing on to the platform's own call. The platform
 * has no getter for an image or background resource, so reading one of those throws.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { v -> l(v) }

fun View.onLongClick(l: (v: View?) -> Boolean) = setOnLongClickListener { v -> l(v) }

fun View.onFocusChange(l: (v: View, hasFocus: Boolean) -> Unit) = setOnFocusChangeListener { v, hasFocus -> l(v, hasFocus) }

fun View.onLayoutChange(l: (v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) -> Unit) =
        addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            l(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }

fun Activity.onUiThread(f: () -> Unit) = runOnUiThread { f() }

/**
 * Reading this property throws UnsupportedOperationException, as does reading backgroundResource
 * below, whereas Anko's getters for both throw AnkoException, so a catch written for AnkoException
 * does not catch this one.
 */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource has no getter")
    set(value) = setImageResource(value)

var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("backgroundResource has no getter")
    set(value) = setBackgroundResource(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

val Context.inputMethodManager: InputMethodManager
    get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
