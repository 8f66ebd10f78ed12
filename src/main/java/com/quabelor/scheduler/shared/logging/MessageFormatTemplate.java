/*
 * Formats the audit line for a scheduled job from one fixed MessageFormat pattern with five
 * positional arguments.
 */
package com.quabelor.scheduler.shared.logging;

import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;

import java.text.MessageFormat;
import java.util.UUID;

public final class MessageFormatTemplate {

    private static final String SCHEDULING_TEMPLATE = "action={0} organizationId={1} jobRef={2} cron={3} payload={4}";

    /**
     * One key=value audit line for a scheduled job.
     */
    public static String toSchedulingMessage(ScheduledJob job, UUID orgId, Action action) {
        // MessageFormat formats the UUID and the enum with toString, giving for example
        // "action=SDK_SENT organizationId=<uuid> jobRef=job-1 cron=0 0 12 * * ? payload=hello".
        return MessageFormat.format(SCHEDULING_TEMPLATE, action, orgId, job.jobRef(), job.cron(), job.payload());
    }

    private MessageFormatTemplate() {

    }
}
