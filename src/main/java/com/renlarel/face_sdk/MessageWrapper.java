package com.renlarel.face_sdk;

public class MessageWrapper extends ServerError {

    public MessageWrapper(HttpResult msg) {
        super(msg);
    }


}
