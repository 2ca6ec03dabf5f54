/*
 * Row holder for a list of places. It keeps the row's text and progress views, remembers the Poi
 * last bound, and turns taps on the row into callbacks. A bind method is chosen for each kind of
 * row, and every one of them stores the Poi. The click listener is set once in the constructor and
 * acts on whichever Poi was bound last. The row with type -1 reports a tap only after its load has
 * failed, so taps while it is still loading do nothing.
 */
package com.syvonix.mop.plugins.maps.location.poi;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.mop.plugins.maps.R;
import com.syvonix.mop.plugins.maps.location.model.Poi;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PoiViewHolder extends RecyclerView.ViewHolder {

    private final TextView nameView;
    private final TextView addressView;
    private final ProgressBar progressBar;
    private final TextView statusView;
    /**
     * Null until the first bind call. Taps are ignored while it is null.
     */
    private Poi item;
    private final Function1 onItemClick;
    private final Function0 onMoreClick;

    /**
     * A normal row passes the bound Poi to onItemClick. onMoreClick is invoked with no arguments.
     */
    public PoiViewHolder(final View itemView, Function1 onItemClick, Function0 onMoreClick) {
        super(itemView);
        this.onItemClick = onItemClick;
        this.onMoreClick = onMoreClick;
        this.nameView = itemView.findViewById(R.id.nameTv);
        this.addressView = itemView.findViewById(R.id.addressTv);
        this.progressBar = itemView.findViewById(R.id.progressBar);
        this.statusView = itemView.findViewById(R.id.textView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The item is read when the tap happens, not when the holder is built, so
                // rebinding a recycled row changes what a tap reports.
                Poi poi = item;
                if (poi != null) {
                    // Type -1 is the "load more" row
                    if (poi.getType() != -1) {
                        PoiViewHolder.this.onItemClick.invoke(poi);
                    } else if (poi.getLoadFailure()) {
                        PoiViewHolder.this.onMoreClick.invoke();
                    }
                }
            }
        });
    }

    public final void bindName(Poi item) {
        this.item = item;
        // Puts the city, not the place name, in the name view and leaves the address view as it
        // was.
        nameView.setText(item.getCity());
    }

    public final void bindLoading(Poi item) {
        this.item = item;
        // After a failed load the spinner is hidden and the row offers to view more, which makes a
        // tap trigger onMoreClick. Otherwise the spinner shows with the searching text.
        if (item.getLoadFailure()) {
            progressBar.setVisibility(View.GONE);
            statusView.setText(R.string.fin_mop_plugins_view_more_location);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            statusView.setText(R.string.fin_mop_plugins_searching_near_location);
        }
    }

    /**
     * Records the item for clicks only; the views keep whatever text they already held.
     */
    public final void bindItem(Poi item) {
        this.item = item;
    }

    public final void bindDetail(Poi item) {
        this.item = item;
        nameView.setText(item.getName());
        addressView.setText(item.getAddress());
    }

}
