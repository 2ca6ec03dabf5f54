/*
 * Lists notice templates, one row per entry, each showing the template title and a summary of its
 * channels, and hands a tapped entry to the itemClick callback. Rows use a plain holder, so every
 * bind looks its views up by id. The summary joins the names of channels whose status is 1, or
 * shows a fixed message when none qualify. The detail text width is capped at half the row width
 * minus 30 pixels. updateItems replaces the list and redraws every row.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.rest.model.TemplateChannelInfo;
import com.syvonix.lib.applet.rest.model.TemplateInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class AppletNoticeRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<TemplateInfo> list;
    private final Function1<TemplateInfo, Unit> itemClick;
    private final String appId;

    public AppletNoticeRVAdapter(@NonNull String appId, @NonNull List<TemplateInfo> list, @NonNull Function1<TemplateInfo, Unit> itemClick) {
        this.appId = appId;
        this.list = list;
        this.itemClick = itemClick;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final TemplateInfo templateInfo = list.get(position);
        final View root = viewHolder.itemView;
        final TextView titleTv = root.findViewById(R.id.titleTv);
        titleTv.setText(templateInfo.getTitle());
        final TextView detailTv = root.findViewById(R.id.detailTv);
        final List<String> detailList = new ArrayList<>();
        for (TemplateChannelInfo channelInfo : templateInfo.getChannels()) {
            // Only channels with status 1 are named; for example, channels A (1), B (0) and C (1)
            // give "A,C", and if every status is 0 the list stays empty and the fixed message
            // shows instead.
            if (channelInfo.getChannelStatus() == 1) {
                detailList.add(channelInfo.getChannelName());
            }
        }
        if (detailList.size() == 0) {
            detailTv.setText(root.getContext().getString(R.string.fat_message_not_receive));
        } else {
            // A limit of -1 means no truncation, so every qualifying name is joined with commas
            // and the "..." marker is never used.
            detailTv.setText(CollectionsKt.joinToString(detailList, ",", "", "", -1, "...", null));
        }

        // The listener captures this position's entry and is replaced on every bind, so a recycled
        // row reports its current entry.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClick.invoke(templateInfo);
            }
        });

        // Width is 0 until the row has been laid out; for a laid-out width of 720 the cap is 720 /
        // 2 - 30 = 330.
        final int measuredWidth = viewHolder.itemView.getWidth();
        if (measuredWidth > 0) {
            ((TextView) viewHolder.itemView.findViewById(R.id.detailTv)).setMaxWidth((measuredWidth / 2) - 30);
        } else {
            // Width is not known before layout, so apply the limit once the view is laid out
            viewHolder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) viewHolder.itemView.findViewById(R.id.detailTv)).setMaxWidth((viewHolder.itemView.getWidth() / 2) - 30);
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fin_applet_item_detail, viewGroup, false);
        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(itemView) {
        };
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void updateItems(@NonNull List<TemplateInfo> list) {
        this.list = list;
        notifyDataSetChanged();
    }

}
