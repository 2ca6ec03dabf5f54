package com.renlarel.face_sdk;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the frames queued to the GL thread and not yet uploaded. */
public class FrameQueue {
    public final AtomicInteger pending = new AtomicInteger();
}
