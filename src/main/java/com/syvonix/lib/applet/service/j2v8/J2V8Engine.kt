package com.syvonix.lib.applet.service.j2v8

/** A J2V8 service engine that takes camera frames into a buffer of its own. */
interface J2V8Engine : IJ2V8Engine {
    fun ensureFrameBufferSize(size: Int)
}

/** A J2V8 engine whose JS runs on its own thread: frames are handed to it as they come. */
interface J2V8AsyncEngine : J2V8Engine {
    fun sendFrame(tag: String, frame: ByteArray, width: Int, height: Int)

    fun clearFrameData()
}
