/*
 * Shows Baidu map PoiInfo items in a RecyclerView, with exactly one row marked by a visible
 * selection icon. Each bind sets that icon from selectedPosition, attaches a click handler and
 * then fills in the name and address. When an item has no address, the address view is hidden and
 * the name's margins change. A click on a different row updates selectedPosition, redraws every
 * row and then reports the position and item to the listener. setItems swaps the list and resets
 * the selection to the first row.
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

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class PoiAdapter extends RecyclerView.Adapter {

    /**
     * Raw list whose entries are cast to PoiInfo on access; it may be null, which getItemCount
     * treats as empty.
     */
    public List items;
    /**
     * Starts at 0, so the first row shows as selected before any click; it is never checked
     * against the list size.
     */
    public int selectedPosition = 0;
    public OnPoiClickListener onItemClickListener;

    // 定义点击接口
    public interface OnPoiClickListener {
        void onPoiClick(int position, PoiInfo poiInfo);
    }

    public PoiAdapter(List items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.itemLayoutId, parent, false);
        return new PoiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A null holder or a negative position returns before any view is touched.
        if (position < 0 || holder == null) return;
        final PoiViewHolder viewHolder = (PoiViewHolder) holder;

        // 更新选中状态图标
        updateSelection(viewHolder, position);

        // 设置点击事件
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read at click time, not captured from the bind, because the
                    // row may have moved since then. NO_POSITION means the row is no longer bound.
                    int currentPosition = viewHolder.getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) return;
                    // Clicking the row that is already selected does nothing. With no listener
                    // set, a click changes nothing at all, not even the selection.
                    if (currentPosition != selectedPosition) {
                        // 1. 更新内部选择状态
                        selectedPosition = currentPosition;

                        // 2. 先刷新列表显示选中状态
                        notifyDataSetChanged(); // 同时刷新新旧两个位置

                        // 3. 获取 PoiInfo
                        if (items != null && currentPosition < items.size()) {
                            // The item is fetched only after the redraw has been requested, so the
                            // listener runs with the new selection already stored.
                            PoiInfo selectedItem = (PoiInfo) items.get(currentPosition);

                            // 4. 通知监听器
                            onItemClickListener.onPoiClick(currentPosition, selectedItem);
                        }
                    }
                }

            }
        });

        // 绑定数据
        bindItemIfValid(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * 更新选中状态图标显示
     * 仅显示当前选中项的图标，其他项隐藏
     */
    public final void updateSelection(PoiViewHolder holder, int position) {
        // Each bind sets the icon one way or the other, because a recycled holder keeps the
        // visibility from the row it last showed.
        if (position != selectedPosition) {
            holder.selectionView.setVisibility(View.GONE);
        } else if (position == selectedPosition) {
            holder.selectionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置点击监听器
     */
    public void setOnItemClickListener(OnPoiClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * 更新数据集
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
        // The reset comes after notifyDataSetChanged; that call only marks rows for rebinding, so
        // the later rebind sees 0 as selected.
        this.selectedPosition = 0;
    }

    /**
     * 安全数据绑定（带边界检查）
     */
    public final void bindItemIfValid(PoiViewHolder holder, int position) {
        // A position at or past the end binds nothing, so a recycled holder keeps its previous
        // text.
        if (items != null && position < items.size()) {
            bindItem(holder, position);
        }
    }

    /**
     * 核心数据绑定逻辑
     * 根据地址内容动态调整名称标题的边距
     */
    public final void bindItem(PoiViewHolder holder, int position) {
        PoiInfo item = (PoiInfo) items.get(position);
        // A null entry returns early and leaves the recycled row's old contents in place.
        if (item == null) return;

        // 设置名称（标题）
        String name = item.getName();
        holder.nameView.setText(name);

        // 设置地址
        holder.addressView.setText(item.getAddress());
        String addr = item.getAddress();

        // TextUtils.isEmpty treats null and "" alike, so both take the hide-address branch.
        if (!TextUtils.isEmpty(addr)) {
            // 有地址时：恢复默认布局
            if (View.INVISIBLE == holder.addressView.getVisibility()
                    || View.GONE == holder.addressView.getVisibility()) {
                // The layout is restored only when the address view was hidden. The name gets a
                // 40-pixel top margin and no bottom margin, which undoes the 40/40 margins set by
                // hideAddress. The new params copy only the width and height of the current ones.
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
            // 无地址时：居中布局
            hideAddress(holder);
        }
    }

    /**
     * 重置为无地址布局
     */
    public final void hideAddress(PoiViewHolder holder) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                holder.nameView.getLayoutParams());
        // Equal 40-pixel top and bottom margins replace the old params, and the name sits between
        // them once the address is gone.
        lp.setMargins(0, 40, 0, 40); // 垂直居中
        holder.nameView.setLayoutParams(lp);
        holder.addressView.setVisibility(View.GONE);
    }

    /**
     * 核心视图持有者
     */
    public static class PoiViewHolder extends RecyclerView.ViewHolder {
        /**
         * Hides RecyclerView.ViewHolder.itemView; the constructor gives it the same view.
         */
        public View itemView;
        public TextView nameView;
        public TextView addressView;
        public ImageView selectionView; // 选中状态图标

        public PoiViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // The item layout needs views with these three ids; findViewById returns null for an
            // id it lacks, and binding would then fail.
            nameView = itemView.findViewById(ViewIds.nameViewId);
            addressView = itemView.findViewById(ViewIds.addressViewId);
            selectionView = itemView.findViewById(ViewIds.selectionIconId);
        }
    }
}
