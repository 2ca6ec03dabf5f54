/*
 * StateListener that ignores every height, close and visibility callback.
 */
package com.syvonix.lib.applet.listeners;

/**
 * {@link TbsCore.StateListener} 的空实现
 *
 */
public class EmptyStateListener implements TbsCore.StateListener {

  @Override
  public void onHeightChanged(int i) {

  }

  @Override
  public void onClose() {

  }

  @Override
  public void onVisibilityChanged(boolean b) {

  }
}
