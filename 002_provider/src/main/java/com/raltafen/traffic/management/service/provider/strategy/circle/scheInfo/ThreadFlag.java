/*
 * Records the time at construction and reports whether more than Conf.TIME_OUT_NUM seconds have
 * passed since then.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import java.time.LocalDateTime;

public class ThreadFlag {
    private LocalDateTime startTime;
    private boolean timeOut;

    public ThreadFlag() {
        this.startTime = LocalDateTime.now();
    }

    /**
     * timeOut is set only when this check returns true; getTimeOut reads that flag without
     * checking the clock again.
     */
    public boolean isTimeOut() {
        boolean result = startTime.plusSeconds(Conf.TIME_OUT_NUM).isBefore(LocalDateTime.now());
        if (result) {
            this.timeOut = true;
        }
        return result;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }


    public boolean getTimeOut() {
        return timeOut;
    }
}
