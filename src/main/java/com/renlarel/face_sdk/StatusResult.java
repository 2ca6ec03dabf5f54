/*
 * Holds only a status code; the content argument is not stored.
 */
package com.renlarel.face_sdk;

public class StatusResult{
    public int statusCode;

    public StatusResult(int statusCode, String content) {
        this.statusCode = statusCode;
    }
}
