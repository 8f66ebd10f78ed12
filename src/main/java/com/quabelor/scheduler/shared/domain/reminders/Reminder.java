package com.quabelor.scheduler.shared.domain.reminders;

/**
 * What the scheduling service writes on the reminders topic when a job fires.
 */
public record Reminder(String jobRef, String payload) {
}
