package com.quabelor.scheduler.sdk.util;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.quabelor.scheduler.shared.exception.SchedulerException;

import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * Computes previous and next fire times for CRON expressions in Quartz format.
 */
public final class CronUtils {

    private static CronDefinition quartzCronDef;

    static {
        // Quartz format has six or seven fields starting with seconds; "0 0 12 * * ?" fires daily
        // at noon.
        quartzCronDef = CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ);
    }

    /**
     * Calculates the last fire time of a CRON expression before a given time.
     *
     * @param cron          The CRON expression
     * @param baseDateTime  The reference time; the last fire time before it is returned.
     * @return optional zoned date time of last occurrence
     */
    public static Optional<ZonedDateTime> getPreviousFireTime(String cron, ZonedDateTime baseDateTime) {
        ExecutionTime executionTime = getExecutionTime(cron);
        // Empty when the expression has no fire time before baseDateTime.
        return executionTime.lastExecution(baseDateTime);
    }

    /**
     * Calculates the next fire time of a CRON expression after a given time.
     *
     * @param cron          The CRON expression
     * @param baseDateTime  The 'starting point'. Based on the CRON expression, the very next fire zoned date time value is retrieved.
     * @return optional zoned date time of next fire
     */
    public static Optional<ZonedDateTime> getNextFireTime(String cron, ZonedDateTime baseDateTime) {
        ExecutionTime executionTime = getExecutionTime(cron);
        // Empty when no fire time follows baseDateTime.
        return executionTime.nextExecution(baseDateTime);
    }

    private static ExecutionTime getExecutionTime(String cron) {
        CronParser parser = new CronParser(quartzCronDef);
        try {
            return ExecutionTime.forCron(parser.parse(cron));
        } catch (IllegalArgumentException e) {
            // cron-utils reports an invalid expression as IllegalArgumentException; callers get
            // SchedulerException with the original as cause.
            throw new SchedulerException("Unable to parse cron expression", e);
        }
    }

    /**
     * Holds only static helpers, so no instances are made.
     */
    private CronUtils() {

    }
}
