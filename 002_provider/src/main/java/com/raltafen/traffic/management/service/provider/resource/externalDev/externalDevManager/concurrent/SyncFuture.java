package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot wait for a device's reply: the reading side sets the response once, the sending side
 * waits for it.
 */
public class SyncFuture<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T response;

    public void setResponse(T response) {
        this.response = response;
        latch.countDown();
    }

    public T get() throws InterruptedException {
        latch.await();
        return response;
    }

    /**
     * Null when no response came within the timeout.
     */
    public T get(long timeout, TimeUnit unit) throws InterruptedException {
        if (latch.await(timeout, unit)) {
            return response;
        }
        return null;
    }
}
