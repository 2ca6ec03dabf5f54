/*
 * A RelativeLayout that can never be shown: it is hidden at construction, and every visibility
 * request is forced to GONE.
 */
package com.fenronia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class YySuppressedSdkLoadingLayout extends RelativeLayout {

  public YySuppressedSdkLoadingLayout(Context context) {
    this(context, null);
  }

  public YySuppressedSdkLoadingLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public YySuppressedSdkLoadingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Calls super directly so the view is GONE from the start, before any caller sets visibility.
    super.setVisibility(GONE);
  }

  // Always stays hidden, whatever visibility is requested
  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(GONE);
  }
}
