/*
 * Kafka topics the SDK uses; topicName lowercases the constant, so REMINDERS gives "reminders".
 */
package com.quabelor.scheduler.shared;

import java.util.Locale;

public enum Topic {
    SCHEDULING,
    REMINDERS;

    public String topicName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
