package com.renlarel.face_sdk;

public class MessageWrapper extends DefaultRequest {

    public MessageWrapper(HttpResult msg) {
        super(msg);
    }


}
