/*
 * Holds the state shared by the request dispatchers. This is a cache queue and a network queue,
 * both ordered by each request's sequence number, plus the set of requests in flight and the
 * requests parked under a cache key. The constructor only sizes the dispatcher array and builds a
 * delivery bound to the main looper. finish takes a completed request out of the current set and
 * moves the requests waiting on its cache key into the cache queue.
 */
package com.renlarel.face_sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** The queues the dispatcher threads take requests from; replies are delivered on the main thread. */
public class RequestQueue {
    public final FileCache cache;
    public final NetworkExecutor network;
    public final ExecutorDelivery delivery;
    public CacheDispatcher cacheDispatcher;
    public final NetworkDispatcher[] dispatchers;
    /**
     * Lower sequence numbers come out first, so requests leave in the order their numbers were
     * handed out. The 11 is only the initial capacity, not a limit.
     */
    public final PriorityBlockingQueue<BaseRequest<?>> cacheQueue = new PriorityBlockingQueue<>(11, RequestQueue::bySequence);
    public final PriorityBlockingQueue<BaseRequest<?>> networkQueue = new PriorityBlockingQueue<>(11, RequestQueue::bySequence);
    public final Set<BaseRequest<?>> currentRequests = new HashSet<>();
    public final AtomicInteger sequenceGenerator = new AtomicInteger();
    public final Map<String, Queue<BaseRequest<?>>> waitingRequests = new HashMap<>();

    public RequestQueue(FileCache cache, NetworkExecutor network, int threadPoolSize) {
        this.cache = cache;
        this.network = network;
        // Only the array is made here, sized by threadPoolSize, and its slots start out null.
        this.dispatchers = new NetworkDispatcher[threadPoolSize];
        this.delivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
    }

    private static int bySequence(BaseRequest<?> a, BaseRequest<?> b) {
        return Integer.compare(a.sequence, b.sequence);
    }

    /** A request is done: it leaves the current set, and requests held for its cache key go to the cache queue. */
    public void finish(BaseRequest<?> request) {
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }
        if (request.shouldCache) {
            synchronized (waitingRequests) {
                // The whole list leaves the map at once, so each waiting request is queued a
                // single time, and a key without waiters adds nothing.
                Queue<BaseRequest<?>> waiting = waitingRequests.remove(request.cacheKey);
                if (waiting != null) {
                    cacheQueue.addAll(waiting);
                }
            }
        }
    }
}
