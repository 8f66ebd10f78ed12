/*
 * Captures what the audit writer prints to stderr for one scheduling error and checks the end of
 * the first line.
 */
package com.quabelor.scheduler.sdk.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SchedulerSdkAuditEventLogWriterTest {

    @Test
    void writesOneEscapedLineWithActionOrganizationJobAndError() {
        UUID organizationId = UUID.randomUUID();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // slf4j-simple writes to System.err.
        System.setErr(new PrintStream(log, true));
        try {
            // The payload holds a real newline, and the expected text has backslash-n, so the
            // writer escapes it and the entry stays on one line.
            new SchedulerSdkAuditEventLogWriter().schedulingError(new ScheduledJob("job-1", "0 0 12 * * ?", "two\nlines"),
                    organizationId, "boom", new IllegalStateException());
        } finally {
            // Restored in finally so that later tests log to the real stderr even if the writer
            // throws.
            System.setErr(err);
        }

        // endsWith skips the logger's own prefix; error=boom follows the five template fields.
        String line = log.toString().lines().findFirst().orElseThrow();
        assertTrue(line.endsWith("action=SDK_FAILED organizationId=" + organizationId
                + " jobRef=job-1 cron=0 0 12 * * ? payload=two\\nlines error=boom"), line);
    }
}
