package com.renlarel.face_sdk;

public class RetryPolicy {
    /** The current timeout in milliseconds. */
    public int timeoutMs;
    /** The current retry count. */
    public int retryCount;
    /** The maximum number of retries. */
    public final int maxRetries;

    /**
     * Constructs a retry policy with a timeout of 2500 ms and one retry.
     */
    public RetryPolicy() {
        this(2500, 1, 1f);
    }

    /**
     * Constructs a new retry policy using the specified timeouts.
     * @param initialTimeoutMs The initial timeout for the policy.
     * @param maxRetries The maximum number of retries.
     * @param backoffMultiplier Ignored.
     */
    public RetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.timeoutMs = initialTimeoutMs;
        this.maxRetries = maxRetries;
    }

}
