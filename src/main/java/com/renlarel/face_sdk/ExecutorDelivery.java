/*
 * Delivers request results on the thread behind a given Handler. mainExecutor posts each runnable
 * to that Handler. DeliveryRunnable sends a response to the request's error listener or to
 * deliverResponse, then marks or finishes the request and runs an optional follow-up.
 */
package com.renlarel.face_sdk;

import android.os.Handler;

import java.util.concurrent.Executor;

public class ExecutorDelivery implements SdkMarker {
    public final Executor mainExecutor;

    public ExecutorDelivery(final Handler handler) {
        // Every task goes through handler.post, so it runs later on the Handler's thread and never
        // inline in the caller.
        this.mainExecutor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                handler.post(runnable);
            }
        };
    }

    public class DeliveryRunnable implements Runnable {
        public final Runnable afterDelivery;
        public final BaseRequest request;
        public final Response response;

        public DeliveryRunnable(BaseRequest request, Response response, Runnable runnable) {
            this.request = request;
            this.response = response;
            this.afterDelivery = runnable;
        }

        @Override
        public void run() {
            Response response = this.response;
            RequestError error = response.error;
            // An error takes precedence over a result; if the request has no error listener, the
            // error is dropped silently.
            if (error != null) {
                Response.ErrorListener errorListener = this.request.errorListener;
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            } else {
                this.request.deliverResponse(response.result);
            }
            // An intermediate response leaves the request open for a later one; any other response
            // finishes it with "done".
            if (this.response.intermediate) {
                this.request.addMarker("intermediate-response");
            } else {
                this.request.finish("done");
            }
            // Runs after the request has been marked or finished, so the follow-up sees that final
            // state.
            Runnable runnable = this.afterDelivery;
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
