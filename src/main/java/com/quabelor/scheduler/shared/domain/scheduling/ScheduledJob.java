package com.quabelor.scheduler.shared.domain.scheduling;

/**
 * A job published on the scheduling topic; cron is a Quartz expression.
 */
public record ScheduledJob(String jobRef, String cron, String payload) {
}
