/*
 * Sends requests with method code 1 built from a URL, a parameter map and a header map, and turns
 * each outcome into one ResultCallback call. Success passes the body string; failure passes a
 * status code and body bytes. The request overrides getParams and getHeaders to return the maps
 * passed in. It goes onto one shared RequestQueueManager, created lazily under a class lock.
 * Failures without an HTTP result get negative codes chosen by error type.
 */
package com.renlarel.face_sdk;

import android.content.Context;

import java.util.Map;

public class RequestManager {

    public static int timeoutMs = 2000;

    public static RequestManager instance;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }

        return instance;
    }

    public final void sendRequest(Context context,final String detOutUrl, Map<String, String> postParamsMap, final Map<String, String> header, ResultCallback callback) {
        StringRequest stringRequest = new StringRequest(1, detOutUrl,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object result) {
                        // The result is cast to String; with a null callback it is dropped.
                        String response = (String) result;

                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(RequestError error) {

                // A null error maps to code -1000 with the message "error is null" as bytes.
                if (error == null) {
                    if (callback != null) {
                            String errMsg = "error is null";
                            callback.onFailure(-1000, errMsg.getBytes());
                        return;
                    }
                } else {
                    // With an HTTP result, the server's status code and raw body bytes go to the
                    // callback unchanged.
                    HttpResult response = error.httpResult;
                    if (response != null) {
                        int statusCode = response.statusCode;
                        String ret = new String(response.body);
                        if (callback != null) {
                            callback.onFailure(error.httpResult.statusCode, error.httpResult.body);

                        }
                        return;
                    } else {
                        // Without an HTTP result, the error type picks the code: timeout -1001,
                        // server -1002, network -1003, anything else -1005; each message is sent
                        // as bytes in the platform charset.
                        if (error instanceof TimeoutError) {
                            if (callback != null) {
                                String msg = "TimeoutError";
                                callback.onFailure(-1001, msg.getBytes());
                            }
                        } else if (error instanceof ServerError) {
                            if (callback != null) {
                                String msg = "ServerError";
                                callback.onFailure(-1002, msg.getBytes());
                            }

                        } else if (error instanceof NetworkError) {
                            if (callback != null) {
                                String msg = "NetworkError";
                                callback.onFailure(-1003, msg.getBytes());
                            }
                        } else {
                            if (callback != null) {
                                String msg = "otherError";
                                callback.onFailure(-1005, msg.getBytes());
                            }
                        }

                    }

                }
            }
        }) {
            // Both overrides return the caller's maps themselves, not copies.
            @Override
            public Map<String, String> getParams() {
                return postParamsMap;
            }

            @Override
            public Map<String, String> getHeaders() {
                return header;
            }
        };

        //请求队列设定
        RequestQueueManager queueManager;
        // The queue is created once under the RequestQueueManager class lock, so concurrent
        // senders share one instance; the context of the first caller is the one used to build it.
        synchronized (RequestQueueManager.class) {
            if (RequestQueueManager.instance == null) {
                RequestQueueManager.instance = new RequestQueueManager(context);
            }
            queueManager = RequestQueueManager.instance;
        }
        queueManager.addToRequestQueue(stringRequest);

    }

    /** The upload_logs reply is not used. */
    public class UploadSuccessListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
        }
    }

    /** A failed upload_logs is not reported. */
    public class UploadErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(RequestError error) {
        }
    }
}
