/*
 * Binds FeedbackType items to rows of a MultiType list: each row is inflated from the type-item
 * layout, its label is resolved from the item's resource name, and a tap reaches the onTypeClick
 * callback through a TypeClickListener. The callback is private, so the listener fetches it
 * through the static getOnTypeClick accessor.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.R;
import com.drakeet.multitype.ItemViewBinder;
import com.syvonix.lib.applet.modules.ext.ContextKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FeedbackTypeAdapter extends ItemViewBinder<FeedbackType, FeedbackTypeAdapter.TypeViewHolder> {
    private final Context context;
    private final Function1<? super FeedbackType, Unit> onTypeClick;

    public static final class TypeViewHolder extends RecyclerView.ViewHolder {
        private final TextView typeTextView;

        public TypeViewHolder(View view) {
            super(view);
            this.typeTextView = view.findViewById(R.id.tv_question_type);
        }

        public final TextView getTypeTextView() {
            return this.typeTextView;
        }
    }

    public FeedbackTypeAdapter(Context context, Function1<? super FeedbackType, Unit> onTypeClick) {
        this.context = context;
        this.onTypeClick = onTypeClick;
    }

    @Override
    public TypeViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return new TypeViewHolder(layoutInflater.inflate(R.layout.fin_applet_activity_feedback_type_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(TypeViewHolder typeViewHolder, FeedbackType feedbackType) {
        TextView typeTextView = typeViewHolder.getTypeTextView();
        // getIdentifier looks up a string resource named by getResName in the app's own package
        // and returns 0 when no such name exists; that id is then handed to
        // ContextKt.getLocalResString.
        typeTextView.setText(ContextKt.getLocalResString(context, context.getResources().getIdentifier(feedbackType.getResName(), "string", context.getPackageName())));
        View view = typeViewHolder.itemView;
        // A new listener replaces the old one on every bind, so a recycled row reports the type it
        // shows now, with a 500 ms re-click delay.
        view.setOnClickListener(new TypeClickListener(view, 500, this, feedbackType));
    }

    public static final Function1<? super FeedbackType, Unit> getOnTypeClick(FeedbackTypeAdapter adapter) {
        return adapter.onTypeClick;
    }
}
