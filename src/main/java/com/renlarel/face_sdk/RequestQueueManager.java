/*
 * Holds the application context and lazily builds one request queue. The queue has a 5242880-sized
 * file cache in the volley cache folder and a network executor over an HttpStack with a 4096
 * buffer pool. It runs one cache dispatcher thread plus a network dispatcher per slot.
 * addToRequestQueue sets a retry policy, registers and numbers the request, then sends it to the
 * network queue or, if cacheable, to the cache queue. A cacheable request whose cache key is
 * already in flight is parked instead.
 */
package com.renlarel.face_sdk;

import android.content.Context;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class RequestQueueManager {

    public static RequestQueueManager instance=null;
	public static Context appContext=null;
    public RequestQueue requestQueue=null;

    public RequestQueueManager(Context context){
        // The context is stored in a static field, so every instance builds its queue from the
        // most recently constructed manager's context.
        appContext = context.getApplicationContext();
        requestQueue=getRequestQueue();
    }

    public RequestQueue getRequestQueue(){

        if(requestQueue==null){

            // Without a context this returns null, and addToRequestQueue then returns false
            // without queuing.
            if(appContext==null) return null;

            Context applicationContext = appContext.getApplicationContext();
            File file = new File(applicationContext.getCacheDir(), "volley");
            try {
                String packageName = applicationContext.getPackageName();
                int versionCode = applicationContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            }

            int poolSize = 4096;
            HttpStack stack = new HttpStack(null);
            NetworkExecutor network = new NetworkExecutor(stack, new BufferPool(poolSize));
            // 5242880 is 5 × 1024 × 1024, the size given to FileCache; 4 is the last constructor
            // argument of RequestQueue.
            RequestQueue queue = new RequestQueue(new FileCache(file, 5242880), network, 4);

            // stop any dispatchers still running before starting new ones
            CacheDispatcher cacheDispatcher = queue.cacheDispatcher;
            if (cacheDispatcher != null) {
                cacheDispatcher.quit = true;
                cacheDispatcher.interrupt();
            }
            for (NetworkDispatcher dispatcher : queue.dispatchers) {
                if (dispatcher != null) {
                    dispatcher.quit = true;
                    dispatcher.interrupt();
                }
            }
            (queue.cacheDispatcher = new CacheDispatcher(queue.cacheQueue, queue.networkQueue, queue.cache, queue.delivery)).start();
            // Each slot of queue.dispatchers gets a new NetworkDispatcher that shares the network
            // queue, network, cache and delivery with the single cache dispatcher started just
            // above.
            for (int i = 0; i < queue.dispatchers.length; i++) {
                NetworkDispatcher dispatcher = new NetworkDispatcher(queue.networkQueue, queue.network, queue.cache, queue.delivery);
                queue.dispatchers[i] = dispatcher;
                dispatcher.start();
            }
            requestQueue = queue;

        }

        return requestQueue;
    }

    public <T> boolean addToRequestQueue(BaseRequest<T> request){
        if(getRequestQueue()==null) return false;
        int timeout = RequestManager.timeoutMs;

        // Each call replaces the request's retry policy with one built from the shared
        // RequestManager timeout and the values 0 and 1.0.
        request.retryPolicy = new RetryPolicy(timeout, 0, 1.0F);
        RequestQueue queue = getRequestQueue();
        request.requestQueue = queue;
        // The request joins currentRequests under that set's own lock. The shared counter then
        // gives each request an increasing sequence number.
        synchronized (queue.currentRequests) {
            queue.currentRequests.add(request);
        }
        request.sequence = queue.sequenceGenerator.incrementAndGet();
        request.addMarker("add-to-queue");
        // Requests that skip the cache go straight to the network queue with no duplicate check.
        if (!request.shouldCache) {
            queue.networkQueue.add(request);
        } else {
            synchronized (queue.waitingRequests) {
                String cacheKey = request.cacheKey;
                if (queue.waitingRequests.containsKey(cacheKey)) {
                    // a request with the same cache key is already in flight: hold this one back
                    Queue waiting = queue.waitingRequests.get(cacheKey);
                    if (waiting == null) {
                        waiting = new LinkedList<>();
                    }
                    waiting.add(request);
                    queue.waitingRequests.put(cacheKey, waiting);
                    if (RequestLog.enabled) {
                        RequestLog.debug("Request for cacheKey=%s is in flight, putting on hold.", cacheKey);
                    }
                } else {
                    // A null entry marks the key as in flight with no waiters yet, and the first
                    // duplicate creates the waiting list. For three cacheable requests with key K,
                    // the first goes to cacheQueue and the second and third wait in one list under
                    // K.
                    queue.waitingRequests.put(cacheKey, null);
                    queue.cacheQueue.add(request);
                }
            }
        }
        return true;
    }
}
