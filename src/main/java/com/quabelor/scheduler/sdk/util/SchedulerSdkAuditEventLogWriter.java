/*
 * Writes audit log lines for scheduling requests sent by the SDK, building each from the shared
 * scheduling message template with a sent or failed action, Java-escaping the text, and logging
 * successes at info and failures at error with the exception attached.
 */
package com.quabelor.scheduler.sdk.util;

import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;
import com.quabelor.scheduler.shared.logging.Action;
import com.quabelor.scheduler.shared.logging.MessageFormatTemplate;

import java.text.MessageFormat;
import java.util.UUID;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerSdkAuditEventLogWriter {
    private final Logger logger = LoggerFactory.getLogger(SchedulerSdkAuditEventLogWriter.class);

    public void schedulingSent(ScheduledJob job, UUID orgId) {
        logger.info(StringEscapeUtils.escapeJava(MessageFormatTemplate.toSchedulingMessage(job, orgId, Action.SDK_SENT)));
    }

    public void schedulingError(ScheduledJob job, UUID orgId, String message, Exception e) {
        // Both parts are escaped separately and joined by a space, so line breaks in the message
        // appear as escape sequences rather than new log lines.
        logger.error(StringEscapeUtils.escapeJava(MessageFormatTemplate.toSchedulingMessage(job, orgId, Action.SDK_FAILED))
                + " " + StringEscapeUtils.escapeJava(MessageFormat.format("error={0}", message)), e);
    }
}
