/*
 * Base for feedback screens that keeps one process-wide list of their live instances. Each
 * instance is added in onCreate and removed in onDestroy, so finishAll can close those still open.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import com.syvonix.lib.applet.modules.base.AppBaseActivity

open class FeedBackBaseActivity : AppBaseActivity() {

    companion object {
        private val activities = mutableListOf<FeedBackBaseActivity>()

        internal fun getActivities(): List<FeedBackBaseActivity> {
            return activities
        }

        /**
         * finish only requests destruction, so entries leave the list later in onDestroy and not
         * during this loop; screens already finishing are skipped.
         */
        fun finishAll() {
            getActivities().forEach {
                if (!it.isFinishing) {
                    it.finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activities.add(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        activities.remove(this)
    }
}
