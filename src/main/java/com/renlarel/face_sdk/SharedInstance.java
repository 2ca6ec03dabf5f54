/*
 * Holds a single volatile static slot for a shared instance; nothing in this class assigns it.
 */
package com.renlarel.face_sdk;

public class SharedInstance {
    public static volatile SharedInstance instance;
}
