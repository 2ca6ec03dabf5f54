/*
 * Worker thread that takes requests one at a time from cacheQueue. A missing or expired entry
 * under the request's cacheKey sends the request on to networkQueue. A fresh entry is parsed as if
 * it were a network answer, and its delivery is posted to the delivery's main executor. The loop
 * ends only when the thread is interrupted with quit set.
 */
package com.renlarel.face_sdk;

import java.util.concurrent.BlockingQueue;

/** Answers cacheable requests from the cache while fresh; sends the rest to the network queue. */
public class CacheDispatcher extends Thread {
    public final BlockingQueue<BaseRequest<?>> cacheQueue;
    public final BlockingQueue<BaseRequest<?>> networkQueue;
    public final FileCache cache;
    public final ExecutorDelivery delivery;
    public volatile boolean quit = false;

    public CacheDispatcher(BlockingQueue<BaseRequest<?>> cacheQueue, BlockingQueue<BaseRequest<?>> networkQueue, FileCache cache, ExecutorDelivery delivery) {
        this.cacheQueue = cacheQueue;
        this.networkQueue = networkQueue;
        this.cache = cache;
        this.delivery = delivery;
    }

    @Override
    public void run() {
        while (true) {
            BaseRequest<?> request;
            try {
                request = cacheQueue.take();
            } catch (InterruptedException e) {
                // An interrupt without quit is ignored, so stopping needs quit set to true before
                // the interrupt.
                if (quit) {
                    return;
                }
                continue;
            }
            CacheHeaders.Entry entry = cache.get(request.cacheKey);
            if (entry == null || entry.isExpired()) {
                request.addMarker(entry == null ? "cache-miss" : "cache-hit-expired");
                networkQueue.add(request);
                continue;
            }
            request.addMarker("cache-hit");
            // The cached body and headers are rebuilt as a status-200 result so the request's own
            // parsing applies unchanged.
            Response<?> response = request.parseNetworkResponse(new HttpResult(200, entry.data, entry.responseHeaders, true, 0));
            delivery.mainExecutor.execute(delivery.new DeliveryRunnable(request, response, null));
        }
    }
}
