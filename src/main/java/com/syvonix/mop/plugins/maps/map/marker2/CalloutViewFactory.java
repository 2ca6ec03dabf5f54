/*
 * Builds the view shown above a map marker. A marker with a custom callout is looked up by id in
 * the map through MapUtilsKt and rendered by MapCustomCalloutHelper, with a blank placeholder or
 * null as the fallback. Otherwise a layout holding a BubbleLayout and a title TextView is
 * inflated, and it is either styled from the marker's Callout or just given the marker's title.
 * The four-argument overload goes through the mask-taking method, which fills in retainEmpty and
 * onSizeChanged before calling the full version.
 */
package com.syvonix.mop.plugins.maps.map.marker2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.sdk.map.MapCustomCalloutHelper;
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams;
import com.syvonix.mop.plugins.maps.R;
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt;
import com.syvonix.mop.plugins.maps.map.MapView;
import com.syvonix.mop.plugins.maps.map.model.Callout;
import com.syvonix.mop.plugins.maps.map.model.CustomCallout;
import com.syvonix.mop.plugins.maps.map.model.Marker;
import com.syvonix.mop.plugins.maps.map.provider.ColorUtils;
import com.syvonix.mop.plugins.maps.map.provider.MapUtilsKt;
import com.syvonix.mop.plugins.maps.widget.bubblelayout.BubbleLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 气泡控件创建工具。
 */
public final class CalloutViewFactory {

    /**
     * 创建气泡。marker带有customCallout时返回自定义气泡（或空占位视图、null）；否则带有callout时返回按callout样式展示的气泡，都没有时返回仅展示标题的气泡
     *
     * @param context 构建气泡所依赖的上下文
     * @param host    创建自定义气泡所用的宿主
     * @param mapView 返回气泡所依赖的地图
     * @param marker  生成气泡所依赖的marker
     */
    public static final View createInfoWindow(Context context,
                                              Host host,
                                              MapView<?, ?> mapView,
                                              Marker marker,
                                              boolean retainEmpty,
                                              Function0<Unit> onSizeChanged
    ) {
        // Once a custom callout is set, the Callout and title paths below are never used, even if
        // building the custom view fails.
        if (marker.getCustomCallout() != null) {
            CustomCalloutCoverParams params = MapUtilsKt.findCalloutCoverParams(marker.getId(), mapView);
            if (params != null) {
                MapCustomCalloutHelper helper = new MapCustomCalloutHelper();
                View view = helper.createCustomCallout(context, host, params, onSizeChanged);
                if (view != null) {
                    return view;
                }
            }

            // Both failure cases land here: no cover params for this marker id, or the helper
            // returning null. With retainEmpty the caller gets a transparent FrameLayout at least
            // 1 px square instead of null.
            if (retainEmpty) {
                View emptyView = new FrameLayout(context);
                emptyView.setBackgroundColor(Color.TRANSPARENT);
                emptyView.setMinimumWidth(1);
                emptyView.setMinimumHeight(1);
                return emptyView;
            } else {
                return null;
            }
        }

        // Lint is silenced because the layout below is inflated with a null parent, so the root's
        // layout_ attributes are not resolved against any parent.
        @SuppressLint("InflateParams")
        TextView textView;
        View view = LayoutInflater.from(context).inflate(R.layout.fin_mop_plugins_map_info_window, null);

        TextView titleTv = view.findViewById(R.id.titleTv);

        Callout callout = marker.getCallout();
        if (callout != null) {

            BubbleLayout bubbleLayout = view.findViewById(R.id.bubbleLayout);

            textView = titleTv;
            textView.setText(callout.getContent());

            String color = callout.getColor();
            if (color != null) {
                textView.setTextColor(ColorUtils.parseColor(color, 0xFF333333L));
            }

            Number fontSize = callout.getFontSize();
            if (fontSize != null) {
                textView.setTextSize(fontSize.floatValue());
            }

            // Alignment starts as centred. The hashCode switch is followed by an equals check, so
            // only exactly "left" or "right" change it; any other value, such as "center", a
            // different case or an unknown word, stays centred.
            int textAlign = Gravity.CENTER_HORIZONTAL;
            String textAlignValue = callout.getTextAlign();
            if (textAlignValue != null) {
                switch (textAlignValue.hashCode()) {
                    case 3317767:
                        if (textAlignValue.equals("left")) {
                            textAlign = Gravity.LEFT;
                        }
                        break;
                    case 108511772:
                        if (textAlignValue.equals("right")) {
                            textAlign = Gravity.RIGHT;
                        }
                        break;
                }
            }
            textView.setGravity(textAlign);

            String bgColor = callout.getBgColor();
            if (bgColor != null) {
                bubbleLayout.setBubbleColor(ColorUtils.parseColor(bgColor, 0xFFFFFFFFL));
            }

            // The border width in px is kept in a variable because the arrow size further down
            // also depends on it.
            float dpValue = DimensionUtilsKt.dpToPx(context, callout.getBorderWidth());
            bubbleLayout.setStrokeWidth(dpValue);

            String borderColor = callout.getBorderColor();
            if (borderColor != null) {
                bubbleLayout.setStrokeColor(ColorUtils.parseColor(borderColor, 0xFFFFFFFFL));
            }
            bubbleLayout.setCornerRadius(DimensionUtilsKt.dpToPx(context, callout.getBorderRadius()));

            Number padding = callout.getPadding();
            if (padding != null) {
                int paddingIntValue = DimensionUtilsKt.dpToPx(view, padding.floatValue());
                textView.setPadding(paddingIntValue, paddingIntValue, paddingIntValue, paddingIntValue);
            }

            // The arrow is at least 6 dp wide and widens to twice the stroke width for thick
            // borders. Its height is always half its width; e.g. if 6 dp converts to 12 px and the
            // stroke is 8 px, width is max(16, 12) = 16 and height 8.
            bubbleLayout.setArrowWidth(Math.max(dpValue * 2.0F, DimensionUtilsKt.dpToPx(view, 6)));
            bubbleLayout.setArrowHeight(bubbleLayout.getArrowWidth() / 2.0F);
            return view;
        } else {
            // Without a callout the bubble keeps the layout's default styling and shows only the
            // marker title.
            textView = titleTv;
            textView.setText(marker.getTitle());
        }

        return view;
    }

    /**
     * Passes mask 48 (bits 16 and 32 both set), so retainEmpty ends up true and onSizeChanged null
     * whatever literal values are given here.
     */
    public static View createInfoWindow(Context context, Host host, MapView<?, ?> mapView, Marker marker) {
        return createInfoWindow$default(context, host, mapView, marker, true, null, 48, null);
    }

    public static View createInfoWindow$default(Context context,
                                                Host host,
                                                MapView<?, ?> mapView,
                                                Marker marker,
                                                boolean retainEmpty,
                                                Function0<Unit> onSizeChanged,
                                                int mask,
                                                Object handler) {
        // Bit 16 forces the retainEmpty default and bit 32 the onSizeChanged default; a clear bit
        // keeps the caller's value.
        if ((mask & 16) != 0) {
            retainEmpty = true;
        }

        if ((mask & 32) != 0) {
            onSizeChanged = null;
        }

        return createInfoWindow(context, host, mapView, marker, retainEmpty, onSizeChanged);
    }


}
