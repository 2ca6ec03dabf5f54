package com.obsavel.plugin.yy_face;

public final class R {
    private R() {
    }
}
