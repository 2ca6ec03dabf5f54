/*
 * Wraps the SDK's CmccLoginAuthActivity so it opens and closes with no transition animation and
 * draws over a transparent, undimmed window.
 */
package com.fenronia;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.chuanglan.shanyan_sdk.view.CmccLoginAuthActivity;

public final class YyCmccLoginAuthActivity extends CmccLoginAuthActivity {

  @Override
  public void finish() {
    super.finish();
    // Placed after super.finish() so the exit transition is replaced with none.
    overridePendingTransition(0, 0);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    overridePendingTransition(0, 0);
    // Transparent, undimmed window so the SDK page shows without its own backdrop
    Window window = getWindow();
    window.setBackgroundDrawable(new ColorDrawable(0));
    window.setDimAmount(0f);
    super.onCreate(savedInstanceState);
    overridePendingTransition(0, 0);
  }
}
