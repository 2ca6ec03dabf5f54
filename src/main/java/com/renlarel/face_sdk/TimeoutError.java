package com.renlarel.face_sdk;

/** The request's socket timed out. */
public class TimeoutError extends RequestError {
}
