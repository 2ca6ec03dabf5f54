/*
 * Worker thread of the request queue. It blocks on networkQueue, runs each request through
 * NetworkExecutor, parses the result and stores cacheable responses in the FileCache. Every
 * outcome, success or error, is then posted as a DeliveryRunnable to delivery's main executor.
 */
package com.renlarel.face_sdk;

import java.util.concurrent.BlockingQueue;

/** Takes requests off the network queue, performs them and posts each reply or error to the main thread. */
public class NetworkDispatcher extends Thread {
    public final BlockingQueue<BaseRequest<?>> networkQueue;
    public final NetworkExecutor network;
    public final FileCache cache;
    public final ExecutorDelivery delivery;
    public volatile boolean quit = false;

    public NetworkDispatcher(BlockingQueue<BaseRequest<?>> networkQueue, NetworkExecutor network, FileCache cache, ExecutorDelivery delivery) {
        this.networkQueue = networkQueue;
        this.network = network;
        this.cache = cache;
        this.delivery = delivery;
    }

    @Override
    public void run() {
        while (true) {
            BaseRequest<?> request;
            try {
                request = networkQueue.take();
            } catch (InterruptedException e) {
                if (quit) {
                    return;
                }
                continue;
            }
            Response<?> response;
            try {
                request.addMarker("network-queue-take");
                HttpResult result = network.performRequest(request);
                response = request.parseNetworkResponse(result);
                // A response is stored only when the request asks for caching and parsing gave an
                // entry. MultipartRequest gets its entry from parseCacheHeaders, which gives null
                // for no-cache or no-store.
                if (request.shouldCache && response.cacheEntry != null) {
                    cache.put(request.cacheKey, response.cacheEntry);
                }
            } catch (RequestError error) {
                response = new Response<>(error);
            } catch (Exception e) {
                response = new Response<>(new RequestError(e));
            }
            delivery.mainExecutor.execute(delivery.new DeliveryRunnable(request, response, null));
        }
    }
}
