package com.quabelor.scheduler.shared.rest.model;

/**
 * The REST body of a job.
 */
public record JobPost(String jobRef, String cron, String payload) {
}
