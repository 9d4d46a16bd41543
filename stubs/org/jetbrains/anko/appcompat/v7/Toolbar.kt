/*
 * Stands in for Anko's appcompat-v7 helpers (org.jetbrains.anko.appcompat.v7), which are not served
 * here: the support Toolbar's navigation icon by resource id, as a property (with no getter on the
 * platform, so reading it throws) and as a function, both through Toolbar.setNavigationIcon.
 */
package org.jetbrains.anko.appcompat.v7

import android.support.v7.widget.Toolbar

var Toolbar.navigationIconResource: Int
    get() = throw UnsupportedOperationException("navigationIconResource has no getter")
    set(value) = setNavigationIcon(value)

// Its JVM name differs from the property's setter, which has the same signature.
@JvmName("setNavigationIconResourceOf")
fun Toolbar.setNavigationIconResource(resId: Int) = setNavigationIcon(resId)
