/*
 * A transparent TextureView that draws danmaku through a DanmakuController bound to its own
 * surface. The constructor reads the view's XML attributes once into a single builder. Each time a
 * surface arrives, the builder is reused to build a controller for that surface and size. A
 * surface arrives either through the texture callback or through updateSurface. Size changes are
 * forwarded to the controller, and destroying the texture releases both the surface and the
 * controller. When same-layer mode is set before the texture becomes available, the controller is
 * built but left unstarted.
 */
package com.syvonix.lib.applet.media.video.danmaku.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.media.video.danmaku.DanmakuDirection;
import com.syvonix.lib.applet.media.video.danmaku.DanmakuView;
import com.syvonix.lib.applet.media.video.danmaku.DensityUtil;
import com.syvonix.lib.applet.media.video.danmaku.controller.DanmakuController;
import com.syvonix.lib.applet.media.video.danmaku.controller.SurfaceWrapper;

/**
 * TextureView版的弹幕控件
 */
public class DanmakuTextureView extends TextureView implements TextureView.SurfaceTextureListener, DanmakuView {

    /**
     * The surface the current controller draws on; updateSurface compares it by identity, and it
     * is null after the texture is destroyed.
     */
    private Surface surface;

    private DanmakuController controller;
    /**
     * Shared by every controller this view builds: each build keeps the attribute settings and
     * overwrites only surface, width and height.
     */
    private final DanmakuController.Builder settings;

    /**
     * Only read when the texture becomes available, so it must be set before then to keep the
     * controller from starting.
     */
    private boolean sameLayer = false;

    public DanmakuTextureView(Context context) {
        this(context, null);
    }

    public DanmakuTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DanmakuTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
        // Non-opaque, so whatever lies behind the view shows through around the danmaku.
        setOpaque(false);

        // Defaults apply when an attribute is absent: right-to-left direction, 2dp span, 10dp
        // horizontal and vertical spacing, and 0 for sleep and span time.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DMTextureView, defStyle, 0);
        DanmakuDirection direction = DanmakuDirection.fromValue(typedArray.getInt(R.styleable.DMTextureView_dm_direction, DanmakuDirection.RIGHT_LEFT.value));
        int span = typedArray.getDimensionPixelOffset(R.styleable.DMTextureView_dm_span, DensityUtil.dp2px(context, 2.0f));
        int sleep = typedArray.getInteger(R.styleable.DMTextureView_dm_sleep, 0);
        int spanTime = typedArray.getInteger(R.styleable.DMTextureView_dm_span_time, 0);
        int vSpace = typedArray.getDimensionPixelOffset(R.styleable.DMTextureView_dm_v_space, DensityUtil.dp2px(context, 10.0f));
        int hSpace = typedArray.getDimensionPixelOffset(R.styleable.DMTextureView_dm_h_space, DensityUtil.dp2px(context, 10.0f));
        settings = new DanmakuController.Builder().setDirection(direction).setSpan(span).setSleep(sleep).setSpanTime(spanTime).setHSpace(hSpace).setVSpace(vSpace);
        typedArray.recycle();
    }

    public void updateSurface(Surface surface) {
        // Passing the surface already in use is a no-op, so the existing controller keeps running.
        if (this.surface == surface) {
            return;
        }
        if (this.controller != null) this.controller.release();
        // Uses the view's laid-out width and height, which are 0 if the view has not been measured
        // yet.
        this.controller = settings.setSurface(new SurfaceWrapper(surface)).setWidth(getWidth()).setHeight(getHeight()).build();
        this.surface = surface;
    }

    public DanmakuController getController() {
        return controller;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface newSurface = new Surface(surface);
        this.surface = newSurface;
        controller = settings.setSurface(new SurfaceWrapper(newSurface)).setWidth(width).setHeight(height).build();
        // In same-layer mode the controller is built but not started; the caller starts it through
        // getController().
        if (!sameLayer) {
            controller.start();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (this.surface != null) this.surface.release();
        this.surface = null;
        controller.release();
        // Returning true tells TextureView to release the SurfaceTexture itself once this returns.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Relies on the controller built in onSurfaceTextureAvailable, which TextureView calls
        // before any size change.
        controller.resize(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public void setIsSameLayer(boolean sameLayer) {
        this.sameLayer = sameLayer;
    }
}
