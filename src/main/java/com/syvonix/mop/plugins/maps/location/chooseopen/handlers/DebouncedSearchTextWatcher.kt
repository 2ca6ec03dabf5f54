/*
 * Debounces typing in the search field by holding one pending timer in the binder's shared
 * reference.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import java.util.Timer

class DebouncedSearchTextWatcher(internal val binder: SearchViewBinder, private val activity: LocationActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        binder.timer.element?.cancel()
        // A cancelled java.util.Timer cannot schedule again, so each edit replaces it; only an
        // edit followed by 200 ms of quiet reaches SearchTimerTask.
        binder.timer.element = Timer()
        binder.timer.element?.schedule(SearchTimerTask(this, s), 200L)
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
