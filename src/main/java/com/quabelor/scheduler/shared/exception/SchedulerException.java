package com.quabelor.scheduler.shared.exception;

/**
 * Unchecked, so the SDK may throw it from methods that declare nothing.
 */
public class SchedulerException extends RuntimeException {

    public SchedulerException(String message) {
        super(message);
    }

    public SchedulerException(String message, Throwable cause) {
        super(message, cause);
    }
}
