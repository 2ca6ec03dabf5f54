/*
 * Header that can also return its response source as a TextBuffer.
 */
package com.renlarel.face_sdk;

public interface ResponseSource extends Header {
   TextBuffer getResponseSource();
}
