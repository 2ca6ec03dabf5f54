package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.os.Handler
import android.os.Looper
import android.text.Editable
import java.util.TimerTask

/** The search typed into the search field, run on the main thread once the typing pauses. */
class SearchTimerTask(val watcher: DebouncedSearchTextWatcher, private val text: Editable?) : TimerTask() {
    override fun run() {
        Handler(Looper.getMainLooper()).post(SearchRunnable(this, text?.toString().orEmpty()))
    }
}
