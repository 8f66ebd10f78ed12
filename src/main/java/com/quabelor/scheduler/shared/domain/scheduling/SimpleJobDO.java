package com.quabelor.scheduler.shared.domain.scheduling;

/**
 * A job submitted over REST; cron is a Quartz expression.
 */
public record SimpleJobDO(String jobRef, String cron, String payload) {
}
