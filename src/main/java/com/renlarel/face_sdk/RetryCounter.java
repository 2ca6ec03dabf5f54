package com.renlarel.face_sdk;

/** How many times the user has retried detection from the retry dialog. */
public class RetryCounter {
    public static int count;
}
