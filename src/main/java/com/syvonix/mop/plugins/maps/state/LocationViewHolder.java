/*
 * Binds a search result row. The name is shown with the search keyword highlighted, the address
 * comes from the item's LocationInfo, and a check mark is shown only while the adapter's marker
 * factory reports the item as selected. Views are looked up once in the constructor and reused on
 * every bind.
 */
package com.syvonix.mop.plugins.maps.state;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvonix.mop.plugins.maps.R;
import com.syvonix.mop.plugins.maps.adapter.AdapterContext;
import com.syvonix.mop.plugins.maps.adapter.BaseHolder;
import com.syvonix.mop.plugins.maps.search.SearchLocationItem;
import com.syvonix.mop.plugins.maps.location.model.LocationInfo;

public final class LocationViewHolder extends BaseHolder<SearchLocationItem> {

    private final TextView nameView;
    private final TextView addressView;
    private final ImageView selectView;

    public LocationViewHolder(View itemView) {
        super(itemView);
        this.nameView = itemView.findViewById(R.id.name);
        this.addressView = itemView.findViewById(R.id.address);
        this.selectView = itemView.findViewById(R.id.select);
    }

    @Override
    public void bind(Context context, AdapterContext adapterContext, SearchLocationItem item, int position) {
        LocationInfo location = item.getLocationInfo();
        nameView.setText(item.highlightKeyword(context));
        addressView.setText(location.getAddress());

        // Visibility is set in both directions on every bind, because a recycled row would
        // otherwise keep the check mark of the item it showed before.
        selectView.setVisibility(adapterContext.getMarkerViewFactory().isSelected(item) ? View.VISIBLE : View.GONE);
    }
}
