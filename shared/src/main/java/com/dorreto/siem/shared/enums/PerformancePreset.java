package com.dorreto.siem.shared.enums;

/**
 * Preset configurations for common SIEM forwarding scenarios.
 *
 * <p>These presets provide defaults for queue size, worker threads, batching
 * and retries tailored to different deployment requirements.</p>
 */
public enum PerformancePreset {
    /**
     * Balanced preset.
     * <ul>
     *   <li>Queue Size: 1000 events</li>
     *   <li>Worker Threads: 2</li>
     *   <li>Batch Size: 1</li>
     *   <li>Retry Max Retries: 3</li>
     *   <li>Retry Delay: 5 seconds</li>
     * </ul>
     */
    RECOMMENDED(1000, 2, 1, 3, 5),

    /**
     * Preset for high-volume scenarios.
     * <ul>
     *   <li>Queue Size: 5000 events</li>
     *   <li>Worker Threads: 4</li>
     *   <li>Batch Size: 100</li>
     *   <li>Retry Max Retries: 1</li>
     *   <li>Retry Delay: 1 second</li>
     * </ul>
     */
    HIGH_PERFORMANCE(5000, 4, 100, 1, 1),

    /**
     * Preset for high reliability.
     * <ul>
     *   <li>Queue Size: 10000 events</li>
     *   <li>Worker Threads: 2</li>
     *   <li>Batch Size: 1</li>
     *   <li>Retry Max Retries: 5</li>
     *   <li>Retry Delay: 10 seconds</li>
     * </ul>
     */
    HIGH_RELIABILITY(10000, 2, 1, 5, 10);

    /** The queue capacity in events. */
    public final int queueSize;

    /** The number of worker threads processing the queue. */
    public final int workerThreads;

    /** The batch size for batching events before sending. */
    public final int batchSize;

    /** The maximum number of retry attempts. */
    public final int retryAttempts;

    /** The retry delay in seconds. */
    public final int retryDelay;

    /**
     * Constructs an enum constant with the specified performance settings.
     * 
     * @param queueSize the queue capacity in events
     * @param workerThreads the number of worker threads processing the queue
     * @param batchSize the batch size for batching events before sending
     * @param retryAttempts the maximum number of retry attempts
     * @param retryDelay the retry delay in seconds
     */
        PerformancePreset(int queueSize, int workerThreads, int batchSize, int retryAttempts, int retryDelay) {
        // Arguments run queueSize, workerThreads, batchSize, retryAttempts, retryDelay, all as
        // ints, so swapping two of them still compiles. retryDelay is in seconds. HIGH_PERFORMANCE
        // sends 100 events per batch, so a full queue of 5000 drains as 50 batches. The fields are
        // public and final, so a preset's values cannot change at runtime.
        this.queueSize       = queueSize;
        this.workerThreads    = workerThreads;
        this.batchSize        = batchSize;
        this.retryAttempts    = retryAttempts;
        this.retryDelay       = retryDelay;
    }
}
