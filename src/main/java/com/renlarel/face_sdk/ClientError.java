/*
 * A ServerError subtype that carries the same HTTP result as its parent.
 */
package com.renlarel.face_sdk;

public class ClientError extends ServerError {

    public ClientError(HttpResult msg) {
        super(msg);
    }


}
