/*
 * Holds the title text, switch and time text of one notice-type row. It looks each view up once
 * from the row view, so binding code can reach them through the getters without searching again.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.R;

import kotlin.jvm.internal.Intrinsics;

public final class AppletNoticeTypeViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleTv;
    private final Switch valueSwitch;
    private final TextView timeTV;

    /**
     * Each lookup throws a NullPointerException if the inflated layout lacks that id, so a
     * mismatched layout fails here rather than at bind time.
     */
    public AppletNoticeTypeViewHolder(@NonNull View view) {
        super(view);
        View child = view.findViewById(R.id.titleTv);
        if (child == null) {
            Intrinsics.throwNpe();
        }
        titleTv = (TextView) child;
        child = view.findViewById(R.id.switchButton);
        if (child == null) {
            Intrinsics.throwNpe();
        }
        valueSwitch = (Switch) child;
        child = view.findViewById(R.id.timeTv);
        if (child == null) {
            Intrinsics.throwNpe();
        }
        timeTV = (TextView) child;
    }

    @NonNull
    public final TextView getTimeTV() {
        return timeTV;
    }

    @NonNull
    public final TextView getTitleTv() {
        return titleTv;
    }

    @NonNull
    public final Switch getValueSwitch() {
        return valueSwitch;
    }
}
