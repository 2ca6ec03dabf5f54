/*
 * Shows one row per channel auth entry, each with the channel name and a switch, and reports
 * switch flips back to the caller. onCreateViewHolder inflates the row, and the nested ViewHolder
 * looks up its two views once; onBindViewHolder fills them from the list entry and wires the
 * switch. The entry objects are shared with the caller: a flip writes the new state into the entry
 * before calling onSwitchChanged. updateItems swaps in a whole new list and redraws every row.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo;

import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class AppletNoticeChannelRVAdapter extends RecyclerView.Adapter<AppletNoticeChannelRVAdapter.ViewHolder> {

    private List<TemplateChannelAuthInfo> items;
    /**
     * Called with the entry and its new checked state, after the entry itself has been updated.
     */
    private final Function2<TemplateChannelAuthInfo, Boolean, Unit> onSwitchChanged;

    public AppletNoticeChannelRVAdapter(@NonNull List<TemplateChannelAuthInfo> items, @NonNull Function2<TemplateChannelAuthInfo, Boolean, Unit> onSwitchChanged) {
        this.items = items;
        this.onSwitchChanged = onSwitchChanged;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        final TemplateChannelAuthInfo item = items.get(position);
        viewHolder.getTitleText().setText(item.getChannelName());
        // The listener is detached before setChecked so that restoring the state of a recycled row
        // does not fire the previous row's listener and report a change the user never made.
        viewHolder.getSwitch().setOnCheckedChangeListener(null);
        viewHolder.getSwitch().setChecked(item.isChecked());
        viewHolder.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The entry is updated first, so a later rebind of this row shows the switch where
                // the user left it.
                item.setChecked(checked);
                onSwitchChanged.invoke(item, checked);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fin_applet_item_notice_channel, viewGroup, false);
        return new ViewHolder(Objects.requireNonNull(view));
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;
        private final Switch channelSwitch;

        /**
         * Fails with a NullPointerException when the layout lacks either view id, rather than
         * keeping a null view.
         */
        public ViewHolder(@NonNull View view) {
            super(view);
            View child = view.findViewById(R.id.finTvChannelTitle);
            if (child == null) {
                Intrinsics.throwNpe();
            }
            titleText = (TextView) child;
            child = view.findViewById(R.id.channelSwitch);
            if (child == null) {
                Intrinsics.throwNpe();
            }
            channelSwitch = (Switch) child;
        }

        @NonNull
        public final Switch getSwitch() {
            return channelSwitch;
        }

        @NonNull
        public final TextView getTitleText() {
            return titleText;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void updateItems(@NonNull List<TemplateChannelAuthInfo> items) {
        // Keeps a reference to the given list itself, so changes made to it later show only after
        // another notify.
        this.items = items;
        notifyDataSetChanged();
    }

}
