/*
 * Binds FeedbackQuestionImg items to cells of a MultiType image grid. Picture items load their
 * file path into the cell and show a delete button; other items show the add-member drawable with
 * the button gone. Taps go to two callbacks passed in at construction, reached by
 * ImageClickListener and ImageDeleteClickListener through the static accessors.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.R;
import com.drakeet.multitype.ItemViewBinder;
import com.syvonix.lib.applet.modules.imageloader.ImageViewsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ImageAdapter extends ItemViewBinder<FeedbackQuestionImg, ImageAdapter.ImageViewHolder> {
    private final Context context;
    /**
     * Called with the tapped item, whether it is a picture or the placeholder.
     */
    private final Function1<? super FeedbackQuestionImg, Unit> onImageClick;
    private final Function1<? super FeedbackQuestionImg, Unit> onDeleteClick;

    public static final class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final View deleteButton;

        public ImageViewHolder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.tv_img);
            this.deleteButton = view.findViewById(R.id.ll_delete);
        }

        public final View getDeleteButton() {
            return this.deleteButton;
        }

        public final ImageView getImageView() {
            return this.imageView;
        }
    }

    public ImageAdapter(Context context, Function1<? super FeedbackQuestionImg, Unit> onImageClick, Function1<? super FeedbackQuestionImg, Unit> onDeleteClick) {
        this.context = context;
        this.onImageClick = onImageClick;
        this.onDeleteClick = onDeleteClick;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return new ImageViewHolder(layoutInflater.inflate(R.layout.fin_applet_activity_feedback_img_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ImageViewHolder imageViewHolder, FeedbackQuestionImg feedbackQuestionImg) {
        // Image items show the picture with a delete button; the other item is the "add" placeholder
        if (feedbackQuestionImg.isImg()) {
            ImageView imageView = imageViewHolder.getImageView();
            ImageViewsKt.loadImage(this.context, imageView, feedbackQuestionImg.getImgPath());
            View deleteButton = imageViewHolder.getDeleteButton();
            // Visibility is set in both branches because holders are recycled: a cell that last
            // showed the placeholder would otherwise keep its delete button hidden.
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new ImageDeleteClickListener(deleteButton, 500, this, feedbackQuestionImg));
        } else {
            imageViewHolder.getImageView().setImageResource(R.drawable.fin_applet_fdbk_sdk_group_detail_addmember);
            // The placeholder's delete button keeps any listener from an earlier bind, but GONE
            // keeps it off screen and out of touch handling.
            imageViewHolder.getDeleteButton().setVisibility(View.GONE);
        }
        // The image listener is attached for both kinds, so onImageClick is called for
        // placeholders too; isImg on the item tells them apart.
        ImageView imageView = imageViewHolder.getImageView();
        imageView.setOnClickListener(new ImageClickListener(imageView, 500, this, feedbackQuestionImg));
    }

    public static final Function1<? super FeedbackQuestionImg, Unit> getOnImageClick(ImageAdapter adapter) {
        return adapter.onImageClick;
    }

    public static final Function1<? super FeedbackQuestionImg, Unit> getOnDeleteClick(ImageAdapter adapter) {
        return adapter.onDeleteClick;
    }
}
