package com.syvonix.lib.applet.media.camera

import android.opengl.GLES11Ext

/**
 * The kind of texture a renderer samples: an external (SurfaceTexture) texture.
 */
class TextureSource(val type: Type) {
    enum class Type(val target: Int) {
        TEXTURE_EXT(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
    }
}
