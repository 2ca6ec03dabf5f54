/*
 * Makes a holder of type H for a given item view.
 */
package com.syvonix.mop.plugins.maps.adapter

import android.view.View

interface ViewHolderFactory<H> {
    fun create(view: View): H
}
