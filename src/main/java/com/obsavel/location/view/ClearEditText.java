/*
 * Edit text that shows a clear icon in the right compound-drawable slot only while it has focus
 * and holds text. Tapping inside that icon's horizontal band empties the field. init registers the
 * view as its own focus and text listener, so both events update the icon through
 * setClearIconVisible. onTouchEvent treats a non-null right drawable as the sign that the icon is
 * showing.
 */
package com.obsavel.location.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.poi.DrawableIds;

import androidx.appcompat.widget.AppCompatEditText;

public class ClearEditText extends AppCompatEditText implements View.OnFocusChangeListener, TextWatcher {
    public Drawable clearIcon;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    public final void init() {
        clearIcon = getResources()
                .getDrawable(DrawableIds.iconFirst);
        // setCompoundDrawables draws with the drawable's current bounds, so without this the icon
        // would have zero size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right slot, which setClearIconVisible fills only while the icon is
        // visible.
        Drawable drawable = getCompoundDrawables()[2];
        if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
            // Hit test uses x only; e.g. width 400, right padding 16, icon 48 accepts 336 < x <
            // 384.
            if (event.getX() > getWidth() - getPaddingRight() - clearIcon
                    .getIntrinsicWidth() && event.getX() < (getWidth() - getPaddingRight())) {
                // Emptying the text fires onTextChanged with length 0, which hides the icon again.
                setText("");
            }
        }
        // The event still goes to the superclass, so cursor placement and focus keep working after
        // a clear.
        return super.onTouchEvent(event);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Regaining focus shows the icon only if text is already present.
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        setClearIconVisible(charSequence.length() > 0);
    }

    public void setClearIconVisible(boolean visible) {
        Drawable drawable = visible ? clearIcon : null;
        // Replaces only the right slot, passing the other three through unchanged.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                drawable,
                getCompoundDrawables()[3]);
    }
}
