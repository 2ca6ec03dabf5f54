package com.renlarel.face_sdk;

/** The renderer's queue of frames for the GL thread; the frames go through GLSurfaceView.queueEvent. */
public class FrameQueue {
}
