/*
 * Lists Baidu SuggestionResult.SuggestionInfo entries using the same item layout, selection icon
 * and margin logic as PoiAdapter. The row title comes from getKey rather than a name. A click on a
 * different row moves selectedPosition, refreshes every row and then passes the entry to
 * onSuggestionClickListener. Bind order is: set the icon, attach the click handler, then fill the
 * text if the position is in range.
 */
package app.poi;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.search.sug.SuggestionResult;

import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter {

    /**
     * Raw list whose entries are cast to SuggestionInfo; a null list counts as zero rows.
     */
    public List items;
    /**
     * Index of the row showing the icon; it defaults to the first row and is reset by setItems.
     */
    public int selectedPosition = 0;
    public OnSuggestionClickListener onSuggestionClickListener;

    public SuggestionAdapter(List items) {
        this.items = items;
    }

    public interface OnSuggestionClickListener {

        void onSuggestionClick(int position, SuggestionResult.SuggestionInfo suggestionInfo);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.itemLayoutId, parent, false);
        return new SuggestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The guard runs before the cast, so nothing is bound for a null holder or negative
        // position.
        if (position < 0 || holder == null) {
            return;
        }
        final SuggestionViewHolder viewHolder = (SuggestionViewHolder) holder;

        updateSelection(viewHolder, position);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSuggestionClickListener != null) {
                    // The live adapter position is used because the bound position can be stale
                    // after the list changes.
                    int currentPosition = viewHolder.getAdapterPosition();
                    // Both cases are skipped together: a row that is no longer bound, and a repeat
                    // click on the row already selected.
                    if (currentPosition != RecyclerView.NO_POSITION && currentPosition != selectedPosition) {
                        selectedPosition = currentPosition;
                        // Refreshing the whole list is how the old row loses its icon, since only
                        // the new index is stored.
                        notifyDataSetChanged(); // 同时刷新新旧两个位置
                        // The bounds check protects against a list that was swapped or shortened
                        // between binding and the click.
                        if (items != null && currentPosition < items.size()) {
                            SuggestionResult.SuggestionInfo selectSuggestionInfo = (SuggestionResult.SuggestionInfo) items.get(currentPosition);
                            onSuggestionClickListener.onSuggestionClick(currentPosition, selectSuggestionInfo);
                        }
                    }
                }

            }
        });
        bindItemIfValid(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public final void updateSelection(SuggestionViewHolder holder, int position) {
        // Both branches are needed, because recycled holders keep the icon state of their previous
        // row.
        if (position != selectedPosition) {
            holder.selectionView.setVisibility(View.GONE);
        } else if (position == selectedPosition) {
            holder.selectionView.setVisibility(View.VISIBLE);
        }
    }

    public void setOnSuggestionClickListener(OnSuggestionClickListener listener) {
        this.onSuggestionClickListener = listener;
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
        // The selection returns to the first row whenever new results arrive.
        this.selectedPosition = 0;
    }

    public final void bindItemIfValid(SuggestionViewHolder holder, int position) {
        // Out-of-range positions leave the holder untouched.
        if (items != null && position < items.size()) {
            bindItem(holder, position);
        }
    }

    public final void bindItem(SuggestionViewHolder holder, int position) {
        SuggestionResult.SuggestionInfo item = (SuggestionResult.SuggestionInfo) items.get(position);
        // A null entry skips binding, so the recycled view keeps its old text.
        if (item == null) {
            return;
        }
        // The key, not the address, is used as the row title.
        String name = item.getKey();
        holder.nameView.setText(name);
        holder.addressView.setText(item.getAddress());

        String addr = item.getAddress();
        // Both a null and an empty address hide the address view.
        if (!TextUtils.isEmpty(addr)) {
            if (View.INVISIBLE == holder.addressView.getVisibility()
                    || View.GONE == holder.addressView.getVisibility()) {
                // This branch runs only when the address view is currently hidden. It copies the
                // name's width and height, sets a 40-pixel top margin with no bottom margin, and
                // shows the address again.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        holder.nameView.getLayoutParams());

                int topMargin = 40;
                lp.setMargins(0, topMargin, 0, 0);
                holder.nameView.setLayoutParams(lp);
                holder.addressView.setVisibility(View.VISIBLE);
                holder.addressView.setText(addr);
            }
            holder.addressView.setText(addr);
        } else {
            hideAddress(holder);
        }
    }

    public final void hideAddress(SuggestionViewHolder holder) {
        // The new params keep only the width and height and set 40-pixel top and bottom margins,
        // which replace any earlier weight or gravity.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                holder.nameView.getLayoutParams());
        lp.setMargins(0, 40, 0, 40); // 垂直居中
        holder.nameView.setLayoutParams(lp);
        holder.addressView.setVisibility(View.GONE);
    }

    /**
     * 核心视图持有者
     */
    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {

        /**
         * Hides the inherited itemView field; the constructor assigns the same view to it.
         */
        public View itemView;
        public TextView nameView;
        public TextView addressView;
        public ImageView selectionView; // 选中状态图标

        public SuggestionViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // If the item layout lacks one of these ids, the field is null.
            nameView = itemView.findViewById(ViewIds.nameViewId);
            addressView = itemView.findViewById(ViewIds.addressViewId);
            selectionView = itemView.findViewById(ViewIds.selectionIconId);
        }
    }
}
