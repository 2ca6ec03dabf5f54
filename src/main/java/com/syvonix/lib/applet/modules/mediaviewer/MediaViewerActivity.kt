/*
 * Shows a list of images and videos as full-screen pages that snap one at a time, starting at a
 * requested page, with an "n/total" indicator that follows the swipes. onCreate reads the
 * parcelled list first, because the adapter reads mediaList for counts and item types. It then
 * wires the horizontal list with a snap helper and a scroll listener that updates the indicator
 * once scrolling stops. The adapter builds a VideoView for type 2 and an ImageView for every other
 * type.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * Shows the images and videos it is given ("mediaData"), one a page, from the page at "index";
 * a swipe turns the page. Its list takes the transition name of the starter's shared element.
 */
class MediaViewerActivity : BaseActivity() {
    private lateinit var pages: RecyclerView
    private lateinit var indicator: TextView
    private lateinit var mediaList: List<MediaViewerData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_media_viewer)
        // A missing extra gives an empty list, so the adapter simply shows no pages.
        mediaList = intent.getParcelableArrayListExtra<MediaViewerData>("mediaData").orEmpty()
        pages = findViewById(R.id.rvMedia)
        indicator = findViewById(R.id.tvIndicator)
        pages.transitionName = getString(R.string.fin_applet_share_element)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        pages.layoutManager = layoutManager
        pages.adapter = MediaAdapter()
        // Each fling settles on exactly one page, so once scrolling is idle one page is fully
        // visible.
        PagerSnapHelper().attachToRecyclerView(pages)
        pages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // findFirstCompletelyVisibleItemPosition gives -1 when no item is wholly on
                    // screen, and showIndicator ignores that value.
                    showIndicator(layoutManager.findFirstCompletelyVisibleItemPosition())
                }
            }
        })
        // With 3 items an index of 7 becomes 2 and -1 becomes 0; an empty list makes the upper
        // bound 0, so coerceIn never gets a max below its min.
        val index = intent.getIntExtra("index", 0).coerceIn(0, (mediaList.size - 1).coerceAtLeast(0))
        pages.scrollToPosition(index)
        // The first indicator is set here because a jump by scrollToPosition is not a drag or
        // fling that ends in an idle state.
        showIndicator(index)
    }

    /** The page shown and the count, e.g. "2/3". */
    private fun showIndicator(position: Int) {
        if (position < 0) return
        indicator.text = "${position + 1}/${mediaList.size}"
    }

    private inner class MediaAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The item's own type is the view type, so onCreateViewHolder sees 2 for a video.
         */
        override fun getItemViewType(position: Int): Int = mediaList[position].type

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Type 1, and any unknown type, gets an ImageView.
            val view: View = if (viewType == 2) VideoView(parent.context) else ImageView(parent.context)
            // The view matches the list's full width, so each snap lands on exactly one item.
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The holder keeps no fields; binding works only through itemView.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val data = mediaList[position]
            val view = holder.itemView
            view.tag = data.url
            if (view is VideoView) {
                view.setVideoPath(data.url)
                // Only an item flagged autoPlay starts on bind; any other video just gets its
                // path.
                if (data.autoPlay) view.start()
            } else if (view is ImageView) {
                // Glide loads the url into the image view, and a recycled view's earlier load is
                // replaced by the new one.
                Glide.with(view).load(data.url).into(view)
            }
        }

        override fun getItemCount(): Int = mediaList.size
    }
}
