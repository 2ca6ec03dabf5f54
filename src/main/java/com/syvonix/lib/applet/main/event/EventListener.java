package com.syvonix.lib.applet.main.event;

import java.util.Map;

public interface EventListener {
    /**
     *  扩展事件回调
     *
     *  @param event  事件名称
     *  @param params 回调参数
     */
    void onEvent(String event, boolean isDefault, Map<String, ? extends Object> params);

    final class DefaultImpls {
        /**
         * Bit 4 of mask replaces params with null. Only a null marker dispatches to onEvent; any
         * other marker takes the error path, and onEvent is never called.
         */
        public static void onEvent(EventListener eventListener, String event, boolean isDefault, Map map, int mask, Object marker) {
            if (marker == null) {
                if ((mask & 4) != 0) {
                    map = null;
                }
                eventListener.onEvent(event, isDefault, map);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onEvent");
        }
    }
}
